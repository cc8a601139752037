package pl.norlatra.photog;

/** Build-time flags for the main PhotoG app module. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.norlatra.photog";
    public static final String BUILD_TYPE = "demo";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";

    public static final String ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String AD_FEED_URL = "";
}
