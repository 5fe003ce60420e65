package jaldano.femto.com.rtsp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jaldano.femto.com.rtsp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "2.4";
}
