package com.norrotor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrotor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NorroTor";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "1.3.3";
  public static final String ROOT_DIR = "/.NorroTor/";
}
