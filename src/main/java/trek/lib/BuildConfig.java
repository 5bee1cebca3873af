package trek.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rez.mobile.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playFree";
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = "4.3.6";
}
