package com.talbevex.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int kajy_red = 2131034165;
        public static int kajy_red_dark = 2131034166;
        public static int kajy_white = 2131034167;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_launcher_monochrome = 2131165280;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}
