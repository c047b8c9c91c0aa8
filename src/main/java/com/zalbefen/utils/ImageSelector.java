/*
 * Lets an activity pick an image or video from the gallery or capture one with the camera.
 * openChooser shows a three-option dialog that dispatches to openGallary or openCamera. Both start
 * an activity for result with IMAGE_GALLARY or IMAGE_CAPTURE, which the caller's onActivityResult
 * must tell apart. Image captures are written to the shared static file, and getImagePath resolves
 * a gallery result URI to a file path through the media store DATA column.
 */
package com.zalbefen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ImageSelector {

    public static final int IMAGE_GALLARY = 1000;
    public static final int IMAGE_CAPTURE = 1001;

    /**
     * A single fixed path, so each image capture overwrites the previous one. Initializing it
     * loads Const, which creates the directories.
     */
    public static File file = new File(Const.CACHE_DIR, "Temp.png");

    public static void openChooser(final Activity act, final boolean isImage) {
        final String[] DIALOG_OPTIONS = {"Choose from Gallery", isImage ? "Capture Photo" : "Record Video", "Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(isImage ? "Select Picture" : "Select Video");
        builder.setItems(DIALOG_OPTIONS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Position 2 (Cancel) matches neither branch, so the dialog just closes.
                if (position == 0)
                    openGallary(act, isImage);
                else if (position == 1)
                    openCamera(act, isImage);
            }
        });
        builder.create().show();
    }

    public static void openGallary(Activity act, boolean isImage) {
        Intent gallery = new Intent();
        gallery.setType(isImage ? "image/*" : "video/*");
        gallery.setAction(Intent.ACTION_GET_CONTENT);
        act.startActivityForResult(Intent.createChooser(gallery, isImage ? "Select Picture" : "Select Video"), IMAGE_GALLARY);
    }

    public static void openCamera(Activity act, boolean isImage) {
        Intent camera = new Intent(isImage ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        // Only image capture gets EXTRA_OUTPUT, so a recorded video's location has to come from
        // the result intent instead.
        if (isImage)
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        act.startActivityForResult(camera, IMAGE_CAPTURE);
    }

    @SuppressWarnings("deprecation")
    public static String getImagePath(Activity act, Intent data) {
        String imagePath = "";
        try {
            Uri uri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor's lifetime to the activity.
            Cursor cursor = act.managedQuery(uri, projection, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
            imagePath = null;
        }
        return imagePath;
    }

}
