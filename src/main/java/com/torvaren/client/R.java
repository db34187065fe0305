package com.torvaren.client;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_background = 2131099681;
        public static int brand_red = 2131099682;
        public static int ic_launcher_background = 2131099718;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230855;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int language_subtitle = 2131689589;
        public static int language_title = 2131689590;
        public static int nav_buy = 2131689670;
        public static int nav_home = 2131689671;
        public static int nav_locations = 2131689672;
        public static int nav_profile = 2131689673;
        public static int power_connected = 2131689676;
        public static int power_connecting = 2131689677;
        public static int power_disconnected = 2131689678;
        public static int profile_current_plan = 2131689679;
        public static int profile_language = 2131689681;
        public static int profile_logout = 2131689682;
        public static int profile_notifications = 2131689684;
        public static int profile_promo = 2131689685;
        public static int profile_referrals = 2131689689;
        public static int profile_routing = 2131689690;
        public static int profile_settings = 2131689692;
        public static int profile_title = 2131689694;
        public static int status_protected = 2131689707;
        public static int status_unprotected = 2131689708;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VPNClient = 2131755290;
        public static int Theme_VPNClient_Splash = 2131755291;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131886080;

        public static int network_security_config = 2131886082;

        public static int update_paths = 2131886083;

        private xml() {
        }
    }
}
