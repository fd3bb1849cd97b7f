package com.bravetra.board;

/**
 * Resource identifiers for this project.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f02000f;
    public static int launcher_icon_background = 0x7f020010;
    private color() {}
  }

  public static final class drawable {
    public static int avatar_erkek_cocuk = 0x7f040000;
    public static int avatar_kiz_cocuk = 0x7f040001;
    public static int bravetra_logo = 0x7f040015;
    public static int ic_launcher_foreground = 0x7f04001e;
    public static int launcher_foreground = 0x7f04001f;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int launcher_icon = 0x7f080001;
    private mipmap() {}
  }

  public static final class raw {
    public static int call_alarm = 0x7f090000;
    public static int sound_bravetra = 0x7f090002;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int call_alert_dismiss = 0x7f0a0002;
    public static int call_alert_open = 0x7f0a0003;
    public static int call_channel_desc = 0x7f0a0004;
    public static int call_channel_name = 0x7f0a0005;
    public static int gcm_defaultSenderId = 0x7f0a0025;
    public static int google_api_key = 0x7f0a0026;
    public static int google_app_id = 0x7f0a0027;
    public static int google_crash_reporting_api_key = 0x7f0a0028;
    public static int google_storage_bucket = 0x7f0a0029;
    public static int overlay_call_text = 0x7f0a0067;
    public static int overlay_default_text = 0x7f0a0068;
    public static int overlay_notification_text = 0x7f0a0069;
    public static int overlay_notification_title = 0x7f0a006a;
    public static int poll_channel_name = 0x7f0a006b;
    public static int poll_notification_text = 0x7f0a006c;
    public static int poll_notification_title = 0x7f0a006d;
    public static int project_id = 0x7f0a006e;
    private string() {}
  }

  public static final class style {
    public static int Theme_BraveTraBoard = 0x7f0b000a;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;
    public static int network_security_config = 0x7f0d0001;
    private xml() {}
  }
}
