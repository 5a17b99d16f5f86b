package com.evlaria.engine.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}
  }

  public static final class style {
    public static int Theme_EngineMobile = 0x7f0a0005;
    public static int Theme_EngineMobile_Base = 0x7f0a0006;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    private xml() {}
  }
}
