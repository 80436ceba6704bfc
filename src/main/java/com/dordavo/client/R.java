package com.dordavo.client;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int pulse = 2130772010;
        public static int shake = 2130772011;
        public static int slide_in_right = 2130772012;
    }

    public static final class animator {
        private animator() {}
        public static int sos_button_press = 2130837538;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_sos_button = 2131165309;
        public static int ic_car = 2131165348;
        public static int ic_coin = 2131165351;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_sos_launcher = 2131165367;
        public static int ic_sos_main = 2131165368;
        public static int logo_brand = 2131165369;
    }

    public static final class id {
        private id() {}
        public static int btn_back_to_login = 2131230820;
        public static int btn_back_to_menu = 2131230821;
        public static int btn_finish_no = 2131230822;
        public static int btn_finish_yes = 2131230823;
        public static int btn_goto_register = 2131230824;
        public static int btn_login = 2131230825;
        public static int btn_login_submit = 2131230826;
        public static int btn_poll_no = 2131230827;
        public static int btn_poll_yes = 2131230828;
        public static int btn_register = 2131230829;
        public static int btn_register_submit = 2131230830;
        public static int category_chips = 2131230841;
        public static int chat_author_name = 2131230850;
        public static int chat_input_container = 2131230851;
        public static int chat_input_text = 2131230852;
        public static int chat_message_text = 2131230853;
        public static int chat_messages_container = 2131230854;
        public static int chat_messages_scroll = 2131230855;
        public static int chat_progress = 2131230856;
        public static int chat_response_card = 2131230857;
        public static int chat_send_btn = 2131230858;
        public static int chat_status_hint = 2131230859;
        public static int chat_status_title = 2131230860;
        public static int chip_tag = 2131230863;
        public static int client_status = 2131230867;
        public static int coin_container = 2131230872;
        public static int drawer_container = 2131230919;
        public static int drawer_layout = 2131230920;
        public static int et_invite_code = 2131230934;
        public static int et_name = 2131230935;
        public static int et_password = 2131230936;
        public static int et_phone = 2131230937;
        public static int finish_container = 2131230946;
        public static int login_password = 2131231002;
        public static int login_phone = 2131231003;
        public static int login_progress = 2131231004;
        public static int logo_guest = 2131231005;
        public static int menu_button = 2131231032;
        public static int menu_item_icon = 2131231033;
        public static int menu_item_text = 2131231034;
        public static int menu_items_container = 2131231035;
        public static int message_author = 2131231037;
        public static int message_card = 2131231038;
        public static int message_root = 2131231039;
        public static int message_text = 2131231040;
        public static int message_time = 2131231041;
        public static int nav_be_master = 2131231075;
        public static int nav_call = 2131231076;
        public static int nav_feedback = 2131231077;
        public static int nav_history = 2131231078;
        public static int nav_price = 2131231079;
        public static int nav_profile = 2131231080;
        public static int nav_unlock = 2131231081;
        public static int panel_login = 2131231107;
        public static int panel_main_menu = 2131231108;
        public static int panel_register = 2131231109;
        public static int poll_container = 2131231121;
        public static int profile_group = 2131231126;
        public static int reg_password = 2131231132;
        public static int reg_phone = 2131231133;
        public static int register_progress = 2131231134;
        public static int review_comment_edit = 2131231136;
        public static int review_rating_bar = 2131231137;
        public static int service_description = 2131231181;
        public static int service_name = 2131231182;
        public static int service_price = 2131231183;
        public static int services_loader = 2131231184;
        public static int services_recycler = 2131231185;
        public static int sos_button_container = 2131231200;
        public static int sos_button_image = 2131231201;
        public static int sos_container = 2131231202;
        public static int sos_footer = 2131231203;
        public static int sos_footer_container = 2131231204;
        public static int sos_map = 2131231205;
        public static int sos_map_container = 2131231206;
        public static int sos_progress = 2131231207;
        public static int tag_recycler = 2131231240;
        public static int tv_go_to_login = 2131231279;
        public static int tv_go_to_register = 2131231280;
        public static int user_avatar = 2131231286;
        public static int user_phone = 2131231287;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_register = 2131427358;
        public static int dialog_review = 2131427376;
        public static int dialog_services_catalog = 2131427377;
        public static int form_login = 2131427378;
        public static int form_register = 2131427379;
        public static int item_chat_message = 2131427380;
        public static int item_service_card = 2131427381;
        public static int item_tag = 2131427382;
        public static int layout_sos_chat = 2131427383;
        public static int menu_item_custom = 2131427403;
        public static int nav_header = 2131427436;
        public static int panel_header_login = 2131427443;
        public static int panel_header_register = 2131427444;
    }

    public static final class menu {
        private menu() {}
        public static int client_menu = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int master_found = 2131689589;
        public static int searching_master = 2131689686;
        public static int select_tag_error = 2131689689;
        public static int share_sos_button = 2131689694;
        public static int share_sos_message = 2131689695;
        public static int sos_button_text = 2131689699;
        public static int sos_error = 2131689700;
        public static int sos_footer_text = 2131689701;
        public static int sos_help_subtext = 2131689702;
        public static int sos_help_text = 2131689703;
        public static int sos_sending = 2131689704;
        public static int sos_success = 2131689705;
    }

    public static final class style {
        private style() {}
        public static int CircleAppearance = 2131755292;
        public static int Theme_DordaVoSOS = 2131755545;
    }
}
