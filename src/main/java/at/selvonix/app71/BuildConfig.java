package at.selvonix.app71;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
