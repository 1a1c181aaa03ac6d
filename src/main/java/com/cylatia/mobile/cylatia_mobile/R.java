package com.cylatia.mobile.cylatia_mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131230837;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int launcher_icon = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
    }
}
