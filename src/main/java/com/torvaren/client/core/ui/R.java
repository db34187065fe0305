package com.torvaren.client.core.ui;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 2130903040;

    public static int com_google_android_gms_fonts_certs_dev = 2130903041;

    public static int com_google_android_gms_fonts_certs_prod = 2130903042;

    private array() {}
  }

  public static final class drawable {
    public static int ic_bell = 2131230840;

    public static int ic_brand_mark = 2131230841;

    public static int ic_check = 2131230848;

    public static int ic_devices = 2131230849;

    public static int ic_gift = 2131230850;

    public static int ic_globe = 2131230851;

    public static int ic_google = 2131230852;

    public static int ic_help = 2131230853;

    public static int ic_key = 2131230854;

    public static int ic_lock = 2131230856;

    public static int ic_logout = 2131230857;

    public static int ic_mail = 2131230858;

    public static int ic_nav_cart = 2131230859;

    public static int ic_nav_home = 2131230860;

    public static int ic_nav_locations = 2131230861;

    public static int ic_nav_user = 2131230862;

    public static int ic_pay_aura = 2131230866;

    public static int ic_pay_googlepay = 2131230867;

    public static int ic_pay_payhot = 2131230868;

    public static int ic_pay_wata = 2131230869;

    public static int ic_pay_wata_light = 2131230870;

    public static int ic_plus = 2131230871;

    public static int ic_refresh_arrows = 2131230872;

    public static int ic_routing = 2131230873;

    public static int ic_settings = 2131230874;

    public static int ic_support = 2131230875;

    public static int ic_tag = 2131230876;

    public static int ic_theme = 2131230877;

    public static int ic_users = 2131230878;

    public static int ic_wifi = 2131230880;

    private drawable() {}
  }

  public static final class string {
    public static int auth_continue = 2131689504;

    public static int auth_email_placeholder = 2131689505;

    public static int auth_google = 2131689506;

    public static int auth_legal_and = 2131689507;

    public static int auth_legal_prefix = 2131689508;

    public static int auth_legal_privacy = 2131689509;

    public static int auth_legal_terms = 2131689510;

    public static int auth_or = 2131689511;

    public static int auth_otp_change_email = 2131689512;

    public static int auth_otp_no_letter = 2131689513;

    public static int auth_otp_resend = 2131689514;

    public static int auth_otp_subtitle_prefix = 2131689515;

    public static int auth_otp_title = 2131689516;

    public static int auth_sending = 2131689517;

    public static int auth_skip = 2131689518;

    public static int auth_verifying = 2131689519;

    public static int auth_welcome_subtitle = 2131689520;

    public static int auth_welcome_title = 2131689521;

    public static int buy_cta_gb = 2131689522;

    public static int buy_cta_subscribe = 2131689523;

    public static int buy_custom_gb = 2131689524;

    public static int buy_gb_desc = 2131689525;

    public static int buy_gb_unit = 2131689526;

    public static int buy_month_1 = 2131689527;

    public static int buy_month_few = 2131689528;

    public static int buy_month_many = 2131689529;

    public static int buy_per_month = 2131689530;

    public static int buy_saving = 2131689531;

    public static int buy_sub_desc = 2131689532;

    public static int buy_tab_gigabytes = 2131689533;

    public static int buy_tab_subscription = 2131689534;

    public static int buy_title = 2131689535;

    public static int common_back = 2131689545;

    public static int common_cancel = 2131689546;

    public static int common_understand = 2131689565;

    public static int home_buy_gb = 2131689574;

    public static int home_choose_location = 2131689575;

    public static int home_download = 2131689576;

    public static int home_low_sub = 2131689577;

    public static int home_low_title = 2131689578;

    public static int home_no_server = 2131689579;

    public static int home_out_title = 2131689580;

    public static int home_package_left = 2131689581;

    public static int home_percent_used = 2131689582;

    public static int home_unlimited_sub = 2131689583;

    public static int home_unlimited_title = 2131689584;

    public static int home_unlimited_used = 2131689585;

    public static int home_upload = 2131689586;

    public static int language_subtitle = 2131689589;

    public static int language_title = 2131689590;

    public static int locations_auth_cta = 2131689600;

    public static int locations_auth_sub = 2131689601;

    public static int locations_auth_title = 2131689602;

    public static int locations_buy_sub = 2131689603;

    public static int locations_locked_sub = 2131689604;

    public static int locations_locked_title = 2131689605;

    public static int locations_ping_check = 2131689606;

    public static int locations_search = 2131689607;

    public static int locations_section = 2131689608;

    public static int locations_tab_free = 2131689609;

    public static int locations_tab_normal = 2131689610;

    public static int locations_tab_whitelist = 2131689611;

    public static int locations_title = 2131689612;

    public static int nav_buy = 2131689670;

    public static int nav_home = 2131689671;

    public static int nav_locations = 2131689672;

    public static int nav_profile = 2131689673;

    public static int power_connected = 2131689676;

    public static int power_connecting = 2131689677;

    public static int power_disconnected = 2131689678;

    public static int profile_current_plan = 2131689679;

    public static int profile_free_plan = 2131689680;

    public static int profile_language = 2131689681;

    public static int profile_logout = 2131689682;

    public static int profile_new_count = 2131689683;

    public static int profile_notifications = 2131689684;

    public static int profile_promo = 2131689685;

    public static int profile_promo_hint = 2131689686;

    public static int profile_promotions = 2131689687;

    public static int profile_promotions_hint = 2131689688;

    public static int profile_referrals = 2131689689;

    public static int profile_routing = 2131689690;

    public static int profile_routing_hint = 2131689691;

    public static int profile_settings = 2131689692;

    public static int profile_theme = 2131689693;

    public static int profile_title = 2131689694;

    public static int profile_voucher = 2131689695;

    public static int profile_voucher_hint = 2131689696;

    public static int promotions_empty = 2131689697;

    public static int promotions_title = 2131689698;

    public static int status_protected = 2131689707;

    public static int status_unprotected = 2131689708;

    public static int theme_dark = 2131689712;

    public static int theme_light = 2131689713;

    public static int theme_subtitle = 2131689714;

    public static int theme_system = 2131689715;

    private string() {}
  }
}
