package jp.co.gallanix.mynicigas;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.gallanix.mynicigas";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 20901201;
  public static final String VERSION_NAME = "2.09.01201";
}
