package com.Nortato.Nortato5Site;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.Nortato.Nortato5Site";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 108925;
  public static final String VERSION_NAME = "5.16.5";
}
