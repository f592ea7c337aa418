package com.dalnevio.nebu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
