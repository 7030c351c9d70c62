package app.syradex.web;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int brand_black = 2130837506;
        public static int brand_blue = 2130837507;
    }

    public static final class string {
        private string() {}
        public static int shortcut_choose = 2131296264;
        public static int shortcut_choose_long = 2131296265;
    }

    public static final class style {
        private style() {}
        public static int Theme_Syradex = 2131361797;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_shortcut_switch = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2131492864;
    }
}
