package live.vcan.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "live.vcan.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.3.1";
  // Fields from product flavor: production
  public static final String API_HOST = "http://api.production.canvass-app.example";
  public static final boolean PRODUCTION = true;
}
