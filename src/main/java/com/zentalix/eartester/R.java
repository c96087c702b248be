package com.zentalix.eartester;

@SuppressWarnings("javadoc")
public final class R {
  private R() {}

  @SuppressWarnings("unused")
  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  @SuppressWarnings("unused")
  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    private drawable() {}
  }

  @SuppressWarnings("unused")
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  @SuppressWarnings("unused")
  public static final class raw {
    public static int beep = 0x7f090000;

    public static int test_tone = 0x7f090001;

    public static int test_tone2 = 0x7f090002;

    public static int test_tone3 = 0x7f090003;

    public static int test_tone4 = 0x7f090004;

    public static int test_tone5 = 0x7f090005;

    public static int test_tone6 = 0x7f090006;

    public static int test_tone7 = 0x7f090007;

    private raw() {}
  }

  @SuppressWarnings("unused")
  public static final class string {
    public static int app_name = 0x7f0a0001;

    public static int app_name_en = 0x7f0a0002;

    public static int auto_pair_service_desc = 0x7f0a0003;

    public static int notif_bt_text = 0x7f0a004c;

    public static int notif_bt_title = 0x7f0a004d;

    public static int notif_channel_bt = 0x7f0a004e;

    private string() {}
  }

  @SuppressWarnings("unused")
  public static final class style {
    public static int Theme_EarTester = 0x7f0b000d;

    private style() {}
  }

  @SuppressWarnings("unused")
  public static final class xml {
    public static int accessibility_service_config = 0x7f0d0000;

    public static int backup_rules = 0x7f0d0001;

    public static int data_extraction_rules = 0x7f0d0002;

    private xml() {}
  }
}
