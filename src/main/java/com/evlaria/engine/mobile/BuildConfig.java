package com.evlaria.engine.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evlaria.engine.mobile";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
  /** Relay endpoint used when none is configured. */
  public static final String DEFAULT_RELAY_URL = "https://relay-host.example/relay/";
}
