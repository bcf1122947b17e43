package kg.sdk.cms.resource;

public final class R {
    private R() {
    }

    public static final class color {
        public static int kg_cms__back_translucent = 2131099805;
        public static int kg_cms__gift_window_title = 2131099806;
        public static int kg_cms__tab_text_no_selected = 2131099807;
        public static int kg_cms__tab_text_selected = 2131099808;

        private color() {
        }
    }

    public static final class drawable {
        public static int kg_cms__alipay = 2131230928;
        public static int kg_cms__bg_toast = 2131230929;
        public static int kg_cms__btn_back = 2131230930;
        public static int kg_cms__btn_blue = 2131230931;
        public static int kg_cms__btn_close = 2131230932;
        public static int kg_cms__btn_popup_close = 2131230933;
        public static int kg_cms__btn_red = 2131230934;
        public static int kg_cms__btn_share = 2131230935;
        public static int kg_cms__game_activity = 2131230936;
        public static int kg_cms__gift_title_bg = 2131230937;
        public static int kg_cms__gold_coin = 2131230938;
        public static int kg_cms__gold_count_bg = 2131230939;
        public static int kg_cms__icon_game_activity_bg = 2131230940;
        public static int kg_cms__icon_pay_channel_bg = 2131230941;
        public static int kg_cms__icon_small_gift_bg = 2131230942;
        public static int kg_cms__popup_bg = 2131230943;
        public static int kg_cms__popup_title_bg = 2131230944;
        public static int kg_cms__red_point = 2131230945;
        public static int kg_cms__small_gift = 2131230946;
        public static int kg_cms__tab_off_1_left = 2131230947;
        public static int kg_cms__tab_off_1_right = 2131230948;
        public static int kg_cms__tab_off_2_left = 2131230949;
        public static int kg_cms__tab_off_2_right = 2131230950;
        public static int kg_cms__tab_on_1_left = 2131230951;
        public static int kg_cms__tab_on_1_right = 2131230952;
        public static int kg_cms__tab_on_2_left = 2131230953;
        public static int kg_cms__tab_on_2_right = 2131230954;
        public static int kg_cms__wechat = 2131230955;

        private drawable() {
        }
    }
}
