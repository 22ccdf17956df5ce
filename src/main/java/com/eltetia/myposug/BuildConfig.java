package com.eltetia.myposug;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eltetia.myrestaurantug";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "restaurant";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.0.66";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
