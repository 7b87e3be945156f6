package com.lge.tv.nfcapps;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
