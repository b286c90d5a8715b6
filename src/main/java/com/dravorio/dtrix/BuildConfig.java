package com.dravorio.dtrix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
