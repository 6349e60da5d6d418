package hu.drareto.myozekiandroid;

public final class R {

  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;
    public static final int ic_launcher_background = 0x7f05006b;
    public static final int primary = 0x7f050247;
    public static final int purple_200 = 0x7f050250;
    public static final int purple_500 = 0x7f050251;
    public static final int purple_700 = 0x7f050252;
    public static final int red = 0x7f050254;
    public static final int teal_200 = 0x7f050261;
    public static final int teal_700 = 0x7f050262;
    public static final int white = 0x7f050268;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_drareto = 0x7f070089;
    public static final int drareto_logo = 0x7f0700b4;
    public static final int drareto_logo_2_500x665 = 0x7f0700b5;

    private drawable() {}
  }

  public static final class id {
    public static final int back_to_home = 0x7f080059;
    public static final int download_log = 0x7f0800a5;
    public static final int error_details = 0x7f0800bd;
    public static final int error_title = 0x7f0800be;
    public static final int fragmentContainerView = 0x7f0800d0;
    public static final int log_layout = 0x7f0800fe;
    public static final int log_progress_bar = 0x7f0800ff;
    public static final int log_scroll_view = 0x7f080100;
    public static final int log_tab = 0x7f080101;
    public static final int log_view = 0x7f080102;
    public static final int drareto_logo = 0x7f080154;
    public static final int progressBar = 0x7f080163;
    public static final int retry = 0x7f080169;
    public static final int web_view = 0x7f0801ee;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;
    public static final int fragment_error = 0x7f0b002d;
    public static final int fragment_loading = 0x7f0b002e;
    public static final int fragment_logview = 0x7f0b002f;
    public static final int fragment_logview_tabitem = 0x7f0b0030;
    public static final int fragment_webview = 0x7f0b0031;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0c0000;
    public static final int ic_launcher_foreground = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;
    public static final int base_url = 0x7f0f001e;
    public static final int base_url2 = 0x7f0f001f;
    public static final int config_url = 0x7f0f0039;
    public static final int config_url2 = 0x7f0f003a;
    public static final int default_channel_id = 0x7f0f003b;
    public static final int default_web_client_id = 0x7f0f003c;
    public static final int download_log = 0x7f0f003d;
    public static final int error_details = 0x7f0f003e;
    public static final int error_title = 0x7f0f0040;
    public static final int gcm_defaultSenderId = 0x7f0f0047;
    public static final int google_api_key = 0x7f0f0048;
    public static final int google_app_id = 0x7f0f0049;
    public static final int google_crash_reporting_api_key = 0x7f0f004a;
    public static final int google_storage_bucket = 0x7f0f004b;
    public static final int grant_permission_location_content = 0x7f0f004c;
    public static final int grant_permission_location_title = 0x7f0f004d;
    public static final int grant_permission_notification_content = 0x7f0f004e;
    public static final int grant_permission_notification_title = 0x7f0f004f;
    public static final int grant_permission_write_external_storage_content = 0x7f0f0050;
    public static final int grant_permission_write_external_storage_title = 0x7f0f0051;
    public static final int project_id = 0x7f0f00a2;

    private string() {}
  }

  public static final class style {
    public static final int Theme_MyDraretoAndroid = 0x7f10025d;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;
    public static final int data_extraction_rules = 0x7f120001;
    public static final int file_paths = 0x7f120002;

    private xml() {}
  }
}
