package ru.dalnoto.clocks;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
