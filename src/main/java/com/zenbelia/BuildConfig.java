package com.zenbelia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
