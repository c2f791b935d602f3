package com.torsavik.portals;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_weather_notify = 2131230868;
    }

    public static final class id {
        private id() {}
        public static int busy = 2131296344;
        public static int web = 2131296703;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int biometric_sub = 2131755038;
        public static int biometric_title = 2131755039;
        public static int channel_mail = 2131755046;
        public static int channel_mail_desc = 2131755047;
        public static int channel_steps = 2131755048;
        public static int channel_steps_desc = 2131755049;
        public static int channel_weather = 2131755050;
        public static int channel_weather_desc = 2131755051;
        public static int file_chooser_title = 2131755063;
        public static int mail_notify_title = 2131755093;
        public static int steps_notify_title = 2131755190;
        public static int weather_notify_title = 2131755191;
    }

    public static final class style {
        private style() {}
        public static int Theme_MDPortals = 2131821095;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
        public static int nfc_tech_filter = 2131951618;
    }
}
