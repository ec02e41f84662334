package com.pelvotec.easyknx;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.pelvotec.easyknx.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "easyKnxLite";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.8.7";
  public static final boolean IS_LITE = true;
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
}
