package com.garsavel.wuweijidanci;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garsavel.wuweijidanci";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultConfig";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "5.20241129";
  public static final boolean STUDY_PROGRESS = false;
}
