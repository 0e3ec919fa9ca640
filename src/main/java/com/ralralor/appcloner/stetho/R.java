package com.ralralor.appcloner.stetho;

public final class R {
  public static final class style {
    public static final int AppTheme = 2130968576;
  }
  public static final class string {
    public static final int app_name = 2130903040;
  }
  public static final class mipmap {
    public static final int ic_launcher = 2130837504;
  }
  public static final class layout {
    public static final int main = 2130771968;
  }
}
