package in.norrabex.shardul.nativeapp;

/**
 * Generated resource identifiers.
 */
public final class R {
    private R() {}

    /** Application color resources. */
    public static final class color {
        private color() {}

        public static int school_brand_background = 0x7f030011;
    }
    /** Application drawable resources. */
    public static final class drawable {
        private drawable() {}

        /** Notification icon. */
        public static int ic_school_notification = 0x7f05001b;
        public static int school_emblem = 0x7f050029;
        public static int school_icon = 0x7f05002a;
        public static int school_logo = 0x7f05002b;
    }
    /** Bundled font resources. */
    public static final class font {
        private font() {}

        public static int mukta_vaani_regular = 0x7f060000;
        public static int mukta_vaani_semibold = 0x7f060001;
    }
    /** Launcher icon resources. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int school_launcher = 0x7f0a0001;
    }
    /** Raw resources bundled in the APK. */
    public static final class raw {
        private raw() {}

        public static int school_intro = 0x7f0b0001;
    }
    /** App strings resources. */
    public static final class string {
        private string() {}

        /** FCM Sender ID. */
        public static int gcm_defaultSenderId = 0x7f0c0021;
        public static int google_api_key = 0x7f0c0022;
        public static int google_app_id = 0x7f0c0023;
        public static int project_id = 0x7f0c0061;
    }
    /** App theme resources. */
    public static final class style {
        private style() {}

        /** Application base theme. */
        public static int SchoolTheme = 0x7f0d0004;
    }
    /** App xml resources. */
    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0f0000;
        public static int update_paths = 0x7f0f0001;
    }
}
