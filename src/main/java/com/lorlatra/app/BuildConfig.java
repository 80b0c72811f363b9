package com.lorlatra.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorlatra.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000005505;
  public static final String VERSION_NAME = "0.17.70-video-recovery";
  public static final String AUTH_PROTOCOL = "xtream";
  public static final String CONFIG_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoVDdkL1zrvjfkbn0wor9KoQk56aW+AW4CFjVVAreA4d3e95QHHPuIgbM5Z7KQ1r+/Ai1Hp5fQcodeSfQznJzZaB72so5Ofia+9V4ebW0epVKsKcZy9sXatOGYQBTZ95YdIZDprY37s5EN1BFM4f+HCLVbT2CJMs9LDPP7JzAw0hoJpc2EO6gmn9VweW+tBBAbvn/foJ7E6HzMUOICKib5oZWurSBctNRtu35glMVSN0SVJJ6YzbCWbFpWG+vhl6XhJOWrU4WHrTayNX0FiWwBxlZ9UjFpizb9IHKvngY2Y0nTVwcX5d/KvH+AZmdNDuZX+obRvmVm3EhVOaXceesnQIDAQAB";
  public static final String CONFIG_URL = "https://portal.example/app-config.json";
  public static final String FAVORITES_BASE_URL = "https://portal.example/profile";
  public static final String LINK_BASE_URL = "https://portal.example/link";
  public static final String SERVICE_URL = "http://media.example:25461";
}
