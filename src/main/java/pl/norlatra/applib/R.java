package pl.norlatra.applib;

/** Resource ids owned by the shared AppLib module. */
public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034148;
        public static int surface = 2131034914;
        public static int surface_stroke = 2131034915;
        public static int text_primary = 2131034922;
        public static int text_secondary = 2131034923;
        public static int badge_bg = 2131034147;
        public static int warning_bg = 2131034929;
        public static int warning_fg = 2131034930;
        public static int brand = 2131034149;
        public static int neon_cyan = 2131034887;
        public static int neon_lime = 2131034888;
        public static int neon_orange = 2131034889;
        public static int neon_pink = 2131034890;
        public static int neon_purple = 2131034891;
        public static int neon_yellow = 2131034892;

        private color() {}
    }

    public static final class drawable {
        public static int ic_close = 2131165356;
        public static int ic_warning = 2131165378;
        public static int ic_coffee = 2131165357;
        public static int ic_language = 2131165362;

        private drawable() {}
    }

    public static final class layout {
        public static int view_house_ad = 2131427443;
        public static int view_compatibility_card = 2131427442;
        public static int activity_support = 2131427357;

        private layout() {}
    }

    public static final class string {
        public static int applib_crosspromo_title = 2131689503;
        public static int applib_unsupported_title = 2131689509;
        public static int applib_support_already = 2131689505;
        public static int applib_support_countdown = 2131689507;
        public static int ad_badge = 2131689499;
        public static int applib_support_message = 2131689508;
        public static int applib_support_button = 2131689506;
        public static int applib_dismiss = 2131689504;
        public static int applib_language_system = 2131689500;

        private string() {}
    }

    public static final class id {
        public static int crossPromoName = 2131230881;
        public static int compatClose = 2131230862;
        public static int crossPromoIcon = 2131230880;
        public static int crossPromoCard = 2131230878;
        public static int supportMessage = 2131231217;
        public static int crossPromoTitle = 2131230883;
        public static int compatTitle = 2131230865;
        public static int crossPromoDivider = 2131230879;
        public static int supportCountdown = 2131231214;
        public static int supportIcon = 2131231216;
        public static int crossPromoTagline = 2131230882;
        public static int supportAlready = 2131231212;
        public static int houseAdText = 2131230978;
        public static int houseAdBadge = 2131230976;
        public static int supportAppName = 2131231213;
        public static int compatItems = 2131230864;
        public static int supportDonate = 2131231215;
        public static int houseAdCta = 2131230977;

        private id() {}
    }

    public static final class style {
        public static int PresetButton = 2131755334;
        public static int ShapeCutSmall = 2131755415;
        public static int Theme_Norlatra = 2131755644;
        public static int ShapeCut = 2131755414;
        public static int CyberSlider = 2131755299;

        private style() {}
    }
}
