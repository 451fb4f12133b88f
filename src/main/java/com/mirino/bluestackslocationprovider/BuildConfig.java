package com.mirino.bluestackslocationprovider;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
