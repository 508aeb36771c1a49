package com.talnoria.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnoria.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "0.4.55";
  public static final String GATEWAY_BASE_URL = "https://api.interview-service.example/v1";
  public static final boolean DEVELOPMENT_BUILD = false;
  public static final boolean PERSONAL_BUILD = false;
  public static final boolean PUBLIC_HTTPS_BUILD = true;
}
