package app.raldebex.browser;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_back = 0x7f040001;
        public static int ic_forward = 0x7f040008;
        public static int ic_refresh = 0x7f040011;
        public static int ic_go = 0x7f04000a;
        public static int ic_close = 0x7f040003;
        public static int ic_shield_outline = 0x7f040016;
        public static int ic_shield_filled = 0x7f040015;
        public static int ic_home = 0x7f04000c;
        public static int ic_globe = 0x7f040009;
        public static int ic_incognito = 0x7f04000d;
        public static int ic_add = 0x7f040000;
        public static int ic_edit = 0x7f040006;
        public static int ic_delete = 0x7f040004;
        public static int ic_download = 0x7f040005;
        public static int ic_folder = 0x7f040007;
        public static int ic_script = 0x7f040012;
        public static int ic_bookmark = 0x7f040002;
        public static int ic_history = 0x7f04000b;
        public static int ic_settings = 0x7f040014;
        public static int ic_raldebex = 0x7f040010;
        public static int ic_menu = 0x7f04000e;
        public static int ic_more = 0x7f04000f;
        public static int ic_search = 0x7f040013;
        public static int ic_star_outline = 0x7f040018;
        public static int ic_star_filled = 0x7f040017;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;
    }
}
