package top.gartania.lishige;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010002;
        public static final int surface = 0x7f010005;
        public static final int text = 0x7f010006;
        public static final int textSub = 0x7f010007;
        public static final int accent = 0x7f010000;
        public static final int accent2 = 0x7f010001;
        public static final int line = 0x7f010004;
        public static final int ic_launcher_background = 0x7f010003;
    }
    public static final class drawable {
        public static final int ic_home = 0x7f020001;
        public static final int ic_grid = 0x7f020000;
        public static final int ic_me = 0x7f020003;
        public static final int ic_msg = 0x7f020004;
        public static final int ic_launcher_foreground = 0x7f020002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int slogan = 0x7f040001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int AppTheme_Splash = 0x7f050001;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }
}
