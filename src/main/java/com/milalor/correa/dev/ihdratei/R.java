package com.milalor.correa.dev.ihdratei;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int iconBackground = 2131034226;
        public static int notification_icon_color = 2131034883;
        public static int splashscreen_background = 2131034899;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165352;
        public static int notification_icon = 2131165430;
        public static int rn_edit_text_material = 2131165441;
        public static int splashscreen_logo = 2131165443;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131296324;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {
        }

        public static int water_sound = 2131689473;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755039;
        public static int expo_splash_screen_resize_mode = 2131755112;
        public static int expo_splash_screen_status_bar_translucent = 2131755113;
        public static int expo_system_ui_user_interface_style = 2131755114;
        public static int react_native_dev_server_ip = 2131755239;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820557;
        public static int Theme_App_SplashScreen = 2131821094;
    }

    public static final class xml {
        private xml() {
        }

        public static int locales_config = 2131951618;
    }
}
