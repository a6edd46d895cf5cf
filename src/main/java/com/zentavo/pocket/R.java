package com.zentavo.pocket;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070057;
    public static int ic_launcher_foreground = 0x7f070058;
    public static int ic_remind = 0x7f070059;
    public static int wg_bg = 0x7f070069;
    public static int wg_day_today = 0x7f07006a;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;   // res/xml/file_paths.xml
    public static int wg_widget_info = 0x7f100001; // res/xml/wg_widget_info.xml（桌面小组件）
    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;
    private style() {}
  }

  /** 桌面小组件布局引用到的 View id */
  public static final class id {
    public static int wg_root = 0x7f0800b6;
    public static int wg_title = 0x7f0800b8;
    public static int wg_list = 0x7f0800b3;
    public static int wg_empty = 0x7f0800b2;
    public static int wg_room = 0x7f0800b5;
    public static int wg_name = 0x7f0800b4;
    public static int wg_time = 0x7f0800b7;
    public static int wg_day = 0x7f0800b1;
    public static int wg_brand = 0x7f0800b0;
    private id() {}
  }

  /** 桌面小组件布局 */
  public static final class layout {
    /** res/layout/wg_widget.xml */
    public static int wg_widget = 0x7f0b0029;
    /** res/layout/wg_item_day.xml */
    public static int wg_item_day = 0x7f0b0027;
    /** res/layout/wg_item_row.xml */
    public static int wg_item_row = 0x7f0b0028;
    private layout() {}
  }
}
