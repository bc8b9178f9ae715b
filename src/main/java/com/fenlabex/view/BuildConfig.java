package com.fenlabex.view;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
