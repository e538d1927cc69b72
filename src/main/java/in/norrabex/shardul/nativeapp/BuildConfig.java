package in.norrabex.shardul.nativeapp;

/**
 * Automatic configuration for build metadata.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "in.norrabex.shardul.nativepreview";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "0.13.16";
}
