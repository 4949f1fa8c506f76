package com.calsavik;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.calsavik";
  public static final String BUILD_TYPE = "debug";
  public static final boolean AsyncStorage_useDedicatedExecutor = false;
  public static final Long AsyncStorage_db_size = Long.valueOf(6L);
}
