package com.peltalor.planting;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034174;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131165292;

    public static int ic_launcher_foreground = 2131165293;

    public static int planting_bubble = 2131165306;

    public static int secret_bubble = 2131165307;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_description = 2131558427;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;

    public static int DarkAppTheme = 2131624098;

    private style() {}
  }

  public static final class xml {
    public static int accessibility = 2131755008;

    public static int search_input_method = 2131755009;

    private xml() {}
  }
}
