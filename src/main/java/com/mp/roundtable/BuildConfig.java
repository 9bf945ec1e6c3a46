package com.mp.roundtable;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
