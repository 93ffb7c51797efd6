package com.garvotix.pckaiteki;

public final class R {

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 2131689499;
        public static int accessibility_service_label = 2131689500;
        public static int app_name = 2131689502;
        public static int apps_hint = 2131689504;
        public static int apps_save_button = 2131689505;
        public static int apps_saved = 2131689506;
        public static int apps_title = 2131689507;
        public static int autodetect_hint = 2131689508;
        public static int autodetect_none_found = 2131689509;
        public static int autodetect_save_button = 2131689510;
        public static int autodetect_saved = 2131689511;
        public static int autodetect_title = 2131689512;
        public static int block_app_message = 2131689513;
        public static int block_close_button = 2131689514;
        public static int block_time_message = 2131689515;
        public static int block_unlock_button = 2131689516;
        public static int call_autodelete_switch = 2131689523;
        public static int call_callback_switch = 2131689524;
        public static int call_child_silent_switch = 2131689525;
        public static int call_hint = 2131689526;
        public static int call_numbers_hint = 2131689534;
        public static int call_numbers_label = 2131689535;
        public static int call_permission_button = 2131689536;
        public static int call_role_button = 2131689537;
        public static int call_role_unavailable = 2131689538;
        public static int call_save_button = 2131689539;
        public static int call_saved = 2131689540;
        public static int call_schedule_switch = 2131689541;
        public static int call_title = 2131689542;
        public static int cancel = 2131689543;
        public static int main_title = 2131689572;
        public static int ok = 2131689657;
        public static int password_cleared = 2131689658;
        public static int password_hint = 2131689659;
        public static int password_input_hint = 2131689660;
        public static int password_required_title = 2131689661;
        public static int password_save_button = 2131689662;
        public static int password_saved = 2131689663;
        public static int password_title = 2131689664;
        public static int password_wrong = 2131689666;
        public static int permission_accessibility_button = 2131689671;
        public static int permission_accessibility_hint = 2131689672;
        public static int permission_ng = 2131689673;
        public static int permission_ok = 2131689674;
        public static int permission_overlay_button = 2131689675;
        public static int permission_overlay_hint = 2131689676;
        public static int permission_title = 2131689677;
        public static int produced_by = 2131689678;
        public static int reset_button = 2131689679;
        public static int reset_done = 2131689680;
        public static int reset_title = 2131689681;
        public static int risky_hint = 2131689682;
        public static int risky_none_found = 2131689683;
        public static int risky_save_button = 2131689684;
        public static int risky_saved = 2131689685;
        public static int risky_title = 2131689686;
        public static int schedule_enable_switch = 2131689687;
        public static int schedule_end_label = 2131689688;
        public static int schedule_hint = 2131689689;
        public static int schedule_save_button = 2131689690;
        public static int schedule_saved = 2131689691;
        public static int schedule_start_label = 2131689692;
        public static int schedule_title = 2131689693;
        public static int sns_hint = 2131689700;
        public static int sns_none_found = 2131689701;
        public static int sns_save_button = 2131689702;
        public static int sns_saved = 2131689703;
        public static int sns_title = 2131689704;
        public static int status_apps_blocked = 2131689705;
        public static int status_password_set = 2131689707;
        public static int status_password_unset = 2131689708;
        public static int status_schedule_off = 2131689709;
        public static int status_schedule_on = 2131689710;
        public static int status_title = 2131689711;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PcKaiteki = 2131755633;
        public static int Theme_PcKaiteki_Block = 2131755634;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131886080;
    }

    private R() {
    }
}
