/*
 * Groups integer identifiers into one nested holder class per kind of resource. MainActivity
 * passes the layout, id, color and string values to setContentView, findViewById, getColor and
 * setText while building its screen. The fields are public static but not final, so any code may
 * reassign them, and every later read sees the new value.
 */
package com.lorvolin.unpackdata;

/**
 * Final with a private constructor, so it serves only as a namespace of static fields.
 */
public final class AppResources {
  private AppResources() {
  }

  public static final class color {
    /**
     * color a:color/black
     */
    public static int black = 2131034145;

    /**
     * color a:color/white
     */
    public static int white = 2131035057;

    /**
     * Each nested holder hides its constructor the same way, so none of them can be instantiated
     * from outside AppResources.
     */
    private color() {
    }
  }

  public static final class drawable {
    /**
     * drawable a:drawable/ic_launcher_background
     */
    public static int ic_launcher_background = 2131165331;

    /**
     * drawable a:drawable/ic_launcher_foreground
     */
    public static int ic_launcher_foreground = 2131165332;

    private drawable() {
    }
  }

  /**
   * id.main names the root ViewGroup that createPremiumUI adds its column and fade overlay to.
   */
  public static final class id {
    /**
     * id a:id/main
     */
    public static int main = 2131230972;

    private id() {
    }
  }

  public static final class layout {
    /**
     * layout a:layout/activity_main
     */
    public static int activity_main = 2131427356;

    private layout() {
    }
  }

  public static final class mipmap {
    /**
     * mipmap a:mipmap/ic_launcher
     */
    public static int ic_launcher = 2131558400;

    /**
     * mipmap a:mipmap/ic_launcher_round
     */
    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    /**
     * string a:string/app_name
     */
    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {
    /**
     * style a:style/Base.Theme.Unpackdata
     */
    public static int Base_Theme_Unpackdata = 2131755127;

    /**
     * style a:style/Theme.Unpackdata
     */
    public static int Theme_Unpackdata = 2131755705;

    private style() {
    }
  }

  public static final class xml {
    /**
     * xml a:xml/backup_rules
     */
    public static int backup_rules = 2131886080;

    /**
     * xml a:xml/data_extraction_rules
     */
    public static int data_extraction_rules = 2131886081;

    private xml() {
    }
  }
}
