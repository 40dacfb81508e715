package jp.lorlevik.mediation.rvunityads;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "jp.lorlevik.mediation.rvunityads";
    public static final String BUILD_TYPE = "debug";
    @Deprecated
    public static final String APPLICATION_ID = "jp.lorlevik.mediation.rvunityads";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 68;
    public static final String VERSION_NAME = "8.10.2";
}
