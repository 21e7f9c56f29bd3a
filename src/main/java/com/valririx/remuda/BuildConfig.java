package com.valririx.remuda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valririx.remuda.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "2.0.4-lite";
  // Field from product flavor: lite
  public static final String TRACE_ENABLE = "no";
}
