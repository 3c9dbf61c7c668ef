package dev.dalritec;

/**
 * Resource ids assigned at resource compilation; do not edit.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
    }

    public static final class drawable {
        private drawable() {}
        public static int dialog_bg = 0x7f07006c;
        public static int ic_launcher_bg = 0x7f070075;
        public static int ic_launcher_fg = 0x7f070076;
        public static int ic_launcher_mono = 0x7f070077;
        public static int ic_stat = 0x7f070078;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Dialog_DalriTec = 0x7f0e00a1;
        public static int Theme_DalriTec = 0x7f0e010b;
    }
}
