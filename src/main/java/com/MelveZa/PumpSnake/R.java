package com.MelveZa.PumpSnake;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 0x7f0f0000;
        public static int app_icon_round = 0x7f0f0001;
        public static int ic_launcher_background = 0x7f0f0011;
        public static int ic_launcher_foreground = 0x7f0f0012;

    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f120022;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120042;
        public static int com_google_firebase_crashlytics_version_control_info = 0x7f120043;
        public static int default_web_client_id = 0x7f120073;
        public static int gcm_defaultSenderId = 0x7f12008e;
        public static int google_api_key = 0x7f12008f;
        public static int google_app_id = 0x7f120090;
        public static int google_crash_reporting_api_key = 0x7f120091;
        public static int google_storage_bucket = 0x7f120094;
        public static int project_id = 0x7f120127;
    }
}
