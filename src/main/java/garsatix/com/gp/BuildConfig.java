package garsatix.com.gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.mp.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mp";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.1.0";
}
