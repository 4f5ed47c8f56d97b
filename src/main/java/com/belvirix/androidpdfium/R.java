package com.belvirix.androidpdfium;

public final class R {
  private R() {}

  public static final class color {
    public static final int colorAccent=0x7f050039;

    public static final int colorPrimary=0x7f050084;

    public static final int colorPrimaryDark=0x7f050085;

    private color() {}
  }

  public static final class drawable {
    public static final int home_image=0x7f0701ae;

    public static final int ic_launcher_background=0x7f0702b0;

    public static final int ic_launcher_foreground=0x7f0702b2;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0e0017;

    public static final int ic_launcher_round=0x7f0e0018;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name=0x7f120036;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme=0x7f13000c;

    private style() {}
  }
}
