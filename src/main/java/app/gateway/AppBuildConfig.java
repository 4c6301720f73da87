package app.gateway;

/**
 * The build's constants, in the form Android's generated BuildConfig has, for ACRA's reports.
 */
public final class AppBuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "it.aldea.verticalman";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
}
