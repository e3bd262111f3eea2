package com.telvitro.client;

public final class BuildConfig {
  public static final boolean INCLUDE_GAME_DATA = false;
  public static final boolean RDEVS_CUSTOMER_BUILD = false;
  public static final String GAME_DATA_VERSION = "1";

  public static final int PACKAGED_ASSET_FILE_COUNT = 0;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvitro.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "update";
  public static final int VERSION_CODE = 5310;
  public static final String VERSION_NAME = "5.2.0-update";
}
