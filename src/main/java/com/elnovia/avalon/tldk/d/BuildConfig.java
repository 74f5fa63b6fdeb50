package com.elnovia.avalon.tldk.d;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
