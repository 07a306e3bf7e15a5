package com.jalromex.eegdream;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f040006;
    public static int sleep_mask_hero = 0x7f040014;
  }

  public static final class style {
    private style() {}

    public static int Theme_DreamEeg = 0x7f09000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0b0000;
    public static int file_paths = 0x7f0b0001;
  }
}
