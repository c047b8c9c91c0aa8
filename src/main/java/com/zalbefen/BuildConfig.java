package com.zalbefen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
