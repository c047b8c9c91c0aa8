/*
 * Creates the app's root, web and cache directories under external storage the first time this
 * class loads, and holds shared key strings. ImageSelector's temporary capture file lives in
 * CACHE_DIR.
 */
package com.zalbefen.utils;

import android.os.Environment;

import java.io.File;

public class Const {
    public static final File ROOT_DIR = new File(Environment.getExternalStorageDirectory(), "Fedora");
    public static final File WEB_DIR;
    public static final File CACHE_DIR;

    static {
        // Utils.createNoMediaFile runs only when the root directory did not exist yet.
        if (!ROOT_DIR.exists()) {
            ROOT_DIR.mkdirs();
            Utils.createNoMediaFile(ROOT_DIR);
        }
        WEB_DIR = new File(ROOT_DIR, "web");
        if (!WEB_DIR.exists())
            WEB_DIR.mkdirs();

        CACHE_DIR = new File(ROOT_DIR, "Cache");
        if (!CACHE_DIR.exists())
            CACHE_DIR.mkdirs();
    }

    public static final String EXTRA_DATA = "extraData";
    public static final String ID = "id";
    public static final String SHOW_NEW_FEATURE_ALERT = "showNewFeatureAlert";
    public static final String LANGUAGE = "language";
}
