package com.pritatix.sdk.channelbase;

public final class R {
    public static final class color {
        public static final int white=2131361850;
    }
    public static final class dimen {
        public static final int icon_size=2131427329;
        public static final int lt_button_size=2131427501;
        public static final int lt_content_size=2131427502;
        public static final int lt_title_size=2131427503;
    }
    public static final class drawable {
        public static final int bg_edit=2130837506;
        public static final int close=2130837510;
        public static final int logo_mini=2130837786;
        public static final int recommend=2130837795;
    }
    public static final class id {
        public static final int activate_edt=2131492974;
        public static final int activate_submit_text=2131492975;
        public static final int pritatix_logo=2131492972;
        public static final int logo=2131492971;
        public static final int ltclose=2131492973;
    }
    public static final class layout {
        public static final int activate_landscape=2130903040;
        public static final int activate_portrait=2130903041;
    }
    public static final class string {
        public static final int app_name=2131165764;
        public static final int lt_10001=2131165773;
        public static final int lt_10002=2131165774;
        public static final int lt_10003=2131165775;
        public static final int lt_10004=2131165776;
        public static final int lt_10005=2131165777;
        public static final int lt_10006=2131165778;
        public static final int lt_10009=2131165779;
        public static final int lt_10010=2131165780;
        public static final int lt_10011=2131165781;
        public static final int lt_10012=2131165782;
        public static final int lt_10016=2131165783;
        public static final int lt_30001=2131165784;
        public static final int lt_30002=2131165785;
        public static final int lt_30003=2131165786;
        public static final int lt_30004=2131165787;
        public static final int lt_30005=2131165788;
        public static final int lt_30006=2131165789;
        public static final int lt_30007=2131165790;
        public static final int lt_30008=2131165791;
        public static final int lt_50001=2131165792;
        public static final int lt_50002=2131165793;
        public static final int lt_50003=2131165794;
        public static final int lt_70001=2131165795;
        public static final int lt_70002=2131165796;
        public static final int lt_70003=2131165797;
        public static final int lt_70004=2131165798;
        public static final int lt_70005=2131165799;
        public static final int lt_70006=2131165800;
        public static final int lt_70007=2131165801;
        public static final int lt_account_switch_msg=2131165802;
        public static final int lt_analyze_page_fail_msg=2131165803;
        public static final int lt_ask_help_fail_msg=2131165804;
        public static final int lt_ask_pay_try_again_msg=2131165805;
        public static final int lt_bind_remind_msg=2131165806;
        public static final int lt_bind_success_msg=2131165807;
        public static final int lt_bind_text=2131165808;
        public static final int lt_cancel_text=2131165809;
        public static final int lt_close_text=2131165810;
        public static final int lt_confirm_text=2131165812;
        public static final int lt_continue_switch_text=2131165813;
        public static final int lt_continue_text=2131165814;
        public static final int lt_data_format_msg=2131165815;
        public static final int lt_decrypt_fail_msg=2131165816;
        public static final int lt_delete_msg=2131165817;
        public static final int lt_delete_text=2131165818;
        public static final int lt_encrypt_fail_msg=2131165819;
        public static final int lt_fail_text=2131165820;
        public static final int lt_hint_text=2131165828;
        public static final int lt_input_activate_msg=2131165834;
        public static final int lt_input_activate_title=2131165835;
        public static final int lt_load_page_fail_msg=2131165838;
        public static final int lt_login_activate_text=2131165839;
        public static final int lt_login_auth_fail_msg=2131165840;
        public static final int lt_login_error_msg=2131165841;
        public static final int lt_login_fail_msg=2131165842;
        public static final int lt_login_success_msg=2131165849;
        public static final int lt_login_text=2131165850;
        public static final int lt_login_verify_text=2131165851;
        public static final int lt_logout_msg=2131165852;
        public static final int lt_logout_success_msg=2131165853;
        public static final int lt_logout_text=2131165854;
        public static final int lt_need_activate_msg=2131165855;
        public static final int lt_network_abnormal_msg=2131165856;
        public static final int lt_never_remind_text=2131165857;
        public static final int lt_next_time_text=2131165858;
        public static final int lt_no_facebook_app_msg=2131165859;
        public static final int lt_no_login_msg=2131165860;
        public static final int lt_no_space_msg=2131165861;
        public static final int lt_order_fail_msg=2131165862;
        public static final int lt_order_info_null_msg=2131165863;
        public static final int lt_package_abnormal_msg=2131165864;
        public static final int lt_package_abnormal_text=2131165865;
        public static final int lt_pay_cancel_msg=2131165869;
        public static final int lt_pay_check_msg=2131165871;
        public static final int lt_pay_error_msg=2131165872;
        public static final int lt_pay_fail_msg=2131165873;
        public static final int lt_pay_inavailable_msg=2131165876;
        public static final int lt_pay_login=2131165877;
        public static final int lt_pay_login_fail=2131165878;
        public static final int lt_pay_login_tip=2131165879;
        public static final int lt_pay_order_text=2131165880;
        public static final int lt_pay_query_fail_msg=2131165881;
        public static final int lt_pay_service_abnormal_msg=2131165883;
        public static final int lt_pay_success_msg=2131165884;
        public static final int lt_pay_text=2131165885;
        public static final int lt_payway_error_msg=2131165887;
        public static final int lt_quit_msg=2131165891;
        public static final int lt_quit_success_msg=2131165892;
        public static final int lt_quit_text=2131165893;
        public static final int lt_register_bind_msg=2131165896;
        public static final int lt_remind_text=2131165897;
        public static final int lt_request_permission_msg=2131165898;
        public static final int lt_request_permission_msg1=2131165899;
        public static final int lt_request_permission_msg2=2131165900;
        public static final int lt_request_permission_msg3=2131165901;
        public static final int lt_share_way_invalid_msg=2131165902;
        public static final int lt_skip_text=2131165903;
        public static final int lt_success_text=2131165904;
        public static final int lt_switch_account_text=2131165905;
        public static final int lt_switch_remind_msg=2131165906;
        public static final int lt_user_cancel_login_msg=2131165908;
        public static final int lt_wait_consume_product_msg=2131165909;
        public static final int lt_wait_data_load_msg=2131165910;
        public static final int lt_wait_login_msg=2131165911;
        public static final int lt_wait_no_finish_order_msg=2131165912;
        public static final int lt_wait_order_msg=2131165913;
        public static final int lt_wait_page_load_msg=2131165914;
        public static final int lt_wait_pay_result_msg=2131165915;
        public static final int lt_wait_query_balance_msg=2131165916;
        public static final int lt_wait_start_pay_service_msg=2131165917;
        public static final int lt_wait_verify_msg=2131165918;
        public static final int lt_warn_text=2131165919;
    }
}
