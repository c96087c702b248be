package com.zentalix.eartester;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zentalix.eartester";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 531;
  public static final String VERSION_NAME = "0.5.31";
}
