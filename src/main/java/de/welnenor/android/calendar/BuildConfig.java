package de.welnenor.android.calendar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.welnenor.android.calendar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 460;
  public static final String VERSION_NAME = "1.66.1";
}
