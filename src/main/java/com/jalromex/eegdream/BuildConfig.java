package com.jalromex.eegdream;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalromex.eegdream";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "6.6.6";
  public static final int VERSION_CODE = 666;
}
