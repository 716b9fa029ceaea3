package com.obvetro.aioproxy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int ic_bg = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    public static int ic_notification = 0x7f040009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Theme_AioProxy = 0x7f0a000a;
  }
}
