package com.talnoria.mobile;

public final class R {

  private R() {
  }

  public static final class bool {

    public static int launch_light_bars = 2130837504;

    private bool() {
    }
  }

  public static final class color {

    public static int launch_canvas = 2130903044;

    public static int launch_ink = 2130903045;

    public static int launch_muted = 2130903046;

    public static int launcher_background = 2130903047;

    private color() {
    }
  }

  public static final class drawable {

    public static int ic_launcher_foreground = 2131034124;

    public static int ic_launcher_monochrome = 2131034125;

    public static int launch_ribbon = 2131034127;

    public static int launch_transition = 2131034128;

    private drawable() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 2131361796;

    private string() {
    }
  }

  public static final class style {

    public static int AppStartingTheme = 2131427328;

    public static int AppTheme = 2131427329;

    public static int AppThemeBase = 2131427330;

    private style() {
    }
  }

  public static final class xml {

    public static int data_extraction_rules = 2131558400;

    public static int update_paths = 2131558401;

    private xml() {
    }
  }
}
