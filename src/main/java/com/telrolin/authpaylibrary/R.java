package com.telrolin.authpaylibrary;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int anim_dialog_hide = 0x7f01000c;
        public static int anim_dialog_show = 0x7f01000d;
    }

    public static final class attr {
        private attr() {}

        public static int cornerColor = 0x7f03015f;
        public static int lineColor = 0x7f0302cd;
        public static int scanFrameHeight = 0x7f0303c6;
        public static int scanFrameWidth = 0x7f0303c7;
    }

    public static final class color {
        private color() {}

        public static int cr_22C0FF = 0x7f050064;
        public static int rc_pay_bg = 0x7f050310;
        public static int transparent = 0x7f050320;
    }

    public static final class dimen {
        private dimen() {}

        public static int close_btn_height = 0x7f060060;
        public static int name_sz = 0x7f060320;
        public static int pay_shop_content_bottom_pading = 0x7f060330;
        public static int pay_shop_content_h_pading = 0x7f060331;
        public static int pay_shop_content_top_pading = 0x7f060332;
        public static int price_size = 0x7f060333;
        public static int prod_name_b_margin = 0x7f060334;
        public static int prod_name_t_margin = 0x7f060335;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_black60_radius12 = 0x7f0700b7;
        public static int bg_progress_small_white = 0x7f0700b8;
        public static int cursor_reg_input = 0x7f0700f0;
        public static int ic_loading_white = 0x7f070102;
    }

    public static final class id {
        private id() {}

        public static int clGoogleLogin = 0x7f09009b;
        public static int clGuestLogin = 0x7f09009c;
        public static int clOpenPhotoAlbum = 0x7f09009d;
        public static int cvRootView = 0x7f0900c4;
        public static int dbv_custom = 0x7f0900c7;
        public static int edCodeInput = 0x7f0900ea;
        public static int edEmailInput = 0x7f0900eb;
        public static int emailLoginLoading = 0x7f0900f0;
        public static int icFirstBonus = 0x7f09011c;
        public static int icPayBtn = 0x7f09011d;
        public static int icProdBonus = 0x7f09011e;
        public static int icProdBonusView = 0x7f09011f;
        public static int icProdSel = 0x7f090120;
        public static int icRightClose = 0x7f090121;
        public static int ivCloseView = 0x7f090136;
        public static int ivCodeSend = 0x7f090137;
        public static int ivDialogClose = 0x7f090290;
        public static int ivEmailLogin = 0x7f090138;
        public static int ivGuestLogin = 0x7f090291;
        public static int ivPayTitle = 0x7f090139;
        public static int ivProdIcon = 0x7f09013a;
        public static int ivScanImage = 0x7f09013b;
        public static int llProdName = 0x7f09014b;
        public static int payShopItemView0 = 0x7f0901c7;
        public static int payShopItemView1 = 0x7f0901c8;
        public static int payShopItemView2 = 0x7f0901c9;
        public static int payShopItemView3 = 0x7f0901ca;
        public static int payShopItemView4 = 0x7f0901cb;
        public static int payShopItemView5 = 0x7f0901cc;
        public static int payShopLine1 = 0x7f0901cd;
        public static int payShopLine2 = 0x7f0901ce;
        public static int pay_fragment_container = 0x7f0901cf;
        public static int rvEmailLogin = 0x7f0901e7;
        public static int rvTitleBar = 0x7f0901e8;
        public static int snacl_bar_image = 0x7f09020f;
        public static int snacl_bar_tip = 0x7f090210;
        public static int snacl_bar_title = 0x7f090211;
        public static int tvLoginOr = 0x7f09025d;
        public static int tvProdName = 0x7f09025e;
        public static int tvProdPrice = 0x7f09025f;
        public static int vCodeInputRootView = 0x7f090267;
        public static int vContentRootView = 0x7f090268;
        public static int vEmailInputRootView = 0x7f090269;
        public static int vProdRoot = 0x7f09026a;
        public static int vRootView = 0x7f09026b;
        public static int vWebView = 0x7f09026c;
        public static int zxing_barcode_surface = 0x7f090283;
        public static int zxing_status_view = 0x7f09028c;
        public static int zxing_viewfinder_view = 0x7f09028d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_capture = 0x7f0c001c;
        public static int dialog_bind = 0x7f0c0038;
        public static int dialog_login = 0x7f0c0039;
        public static int dialog_web = 0x7f0c003a;
        public static int fragment_pay = 0x7f0c003b;
        public static int layout_barcode_scanner = 0x7f0c003e;
        public static int layout_prod = 0x7f0c003f;
        public static int snack_bar_layout = 0x7f0c009d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int bg_prod_0 = 0x7f0f0002;
        public static int bg_prod_1 = 0x7f0f0003;
        public static int bg_prod_2 = 0x7f0f0004;
        public static int bg_prod_3 = 0x7f0f0005;
        public static int bg_prod_4 = 0x7f0f0006;
        public static int bg_prod_5 = 0x7f0f0007;
        public static int ic_code_send = 0x7f0f0008;
        public static int ic_code_send_tw = 0x7f0f0009;
        public static int ic_coin_flag = 0x7f0f000a;
        public static int ic_email_bg = 0x7f0f000b;
        public static int ic_first_bonus = 0x7f0f000c;
        public static int ic_first_bonus_tw = 0x7f0f000d;
        public static int ic_gg_bg = 0x7f0f000e;
        public static int ic_guest_bg = 0x7f0f000f;
        public static int ic_input_bg = 0x7f0f0010;
        public static int ic_login_or = 0x7f0f0013;
        public static int ic_page_exit = 0x7f0f0014;
        public static int ic_pay_bg = 0x7f0f0015;
        public static int ic_pay_close = 0x7f0f0016;
        public static int ic_pay_disable = 0x7f0f0017;
        public static int ic_pay_disable_tw = 0x7f0f0018;
        public static int ic_pay_enable = 0x7f0f0019;
        public static int ic_pay_enable_tw = 0x7f0f001a;
        public static int ic_pay_mask = 0x7f0f001b;
        public static int ic_pay_title = 0x7f0f001c;
        public static int ic_pay_title_tw = 0x7f0f001d;
        public static int ic_prod_bonus = 0x7f0f001e;
        public static int ic_prod_sel = 0x7f0f001f;
        public static int ic_scan_image = 0x7f0f0020;
        public static int ic_title_email = 0x7f0f0021;
        public static int ic_title_email_tw = 0x7f0f0022;
        public static int ic_title_facebook = 0x7f0f0023;
        public static int ic_title_gg = 0x7f0f0024;
        public static int ic_title_guest = 0x7f0f0025;
    }

    public static final class string {
        private string() {}

        public static int err_already_owned = 0x7f120075;
        public static int err_billing_unavailable = 0x7f120076;
        public static int err_developer_error = 0x7f120077;
        public static int err_item_not_existed = 0x7f120078;
        public static int err_item_not_owned = 0x7f120079;
        public static int err_item_unavailable_ = 0x7f12007a;
        public static int err_not_supported = 0x7f12007b;
        public static int err_pay = 0x7f12007c;
        public static int err_service_disconnected = 0x7f12007d;
        public static int err_service_timeout = 0x7f12007e;
        public static int err_service_unavailable = 0x7f12007f;
        public static int err_service_unknown = 0x7f120080;
        public static int err_user_cancel = 0x7f120081;
        public static int facebook_app_id = 0x7f120087;
        public static int facebook_client_token = 0x7f120088;
        public static int fb_login_protocol_scheme = 0x7f12008c;
        public static int google_iap_setup_error = 0x7f120092;
        public static int google_s_no_available = 0x7f120093;
        public static int google_sub_no_available = 0x7f120095;
        public static int group_scan_failed_prompt = 0x7f120096;
        public static int login_code_hint = 0x7f1200a3;
        public static int login_code_hint_tw = 0x7f1200a4;
        public static int login_email_hint = 0x7f1200a5;
        public static int login_email_hint_tw = 0x7f1200a6;
        public static int login_gg_excep = 0x7f1200a7;
        public static int pay_cancel = 0x7f120120;
        public static int pay_err_appstore = 0x7f120121;
        public static int pay_exception = 0x7f120122;
        public static int pay_in = 0x7f120123;
        public static int pay_no_init = 0x7f120124;
        public static int pay_not_find = 0x7f120125;
        public static int pay_wait = 0x7f120126;
        public static int risk_warning_content = 0x7f120140;
        public static int risk_warning_content_tw = 0x7f120141;
        public static int risk_warning_got_it = 0x7f120142;
        public static int risk_warning_got_it_tw = 0x7f120143;
        public static int risk_warning_title = 0x7f120144;
        public static int risk_warning_title_tw = 0x7f120145;
    }

    public static final class style {
        private style() {}

        public static int Activity_theme = 0x7f130000;
        public static int CustomProgressBar_White = 0x7f130126;
        public static int No_Dim_Web_NoAnim = 0x7f13014a;
        public static int anim_com_dialog = 0x7f13047a;
        public static int base_style_dialog = 0x7f13047b;
        public static int com_anim_dialog = 0x7f130497;
        public static int login_form_dialog = 0x7f130498;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] FinderView = { 0x7f03015f, 0x7f0302cd, 0x7f0303c6, 0x7f0303c7 };
        public static int FinderView_cornerColor = 0;
        public static int FinderView_lineColor = 1;
        public static int FinderView_scanFrameHeight = 2;
        public static int FinderView_scanFrameWidth = 3;

    }
}
