package com.bravetra.board;

/**
 * Automatic BuildConfig for this project.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravetra.board";

  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.9";
  public static final int VERSION_CODE = 219;
  public static final String CALL_API_BASE_URL = "https://call-service.example";
}
