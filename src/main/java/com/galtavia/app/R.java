package com.galtavia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int arka = 2130837506;

        public static int ikon_arka = 2130837509;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fore = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_adi = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Tema_GaltaVia = 2131361792;
    }
}
