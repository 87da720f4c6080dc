package com.ellefen.sleepyclockfree;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
