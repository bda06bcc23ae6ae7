package ru.lorvedex.carlink.head;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f0a0000;
        public static int background = 0x7f0a0001;
        public static int card = 0x7f0a0002;
        public static int icon = 0x7f0a0003;
        public static int primary_button = 0x7f0a0004;
        public static int primary_button_text = 0x7f0a0005;
        public static int status_bad = 0x7f0a0006;
        public static int status_ok = 0x7f0a0007;
        public static int status_wait = 0x7f0a0008;
        public static int text_primary = 0x7f0a0009;
        public static int text_secondary = 0x7f0a000a;
        public static int tile = 0x7f0a000b;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button = 0x7f020000;
        public static int bg_card = 0x7f020001;
        public static int bg_icon_button = 0x7f020002;
        public static int bg_qr = 0x7f020003;
        public static int bg_tile = 0x7f020004;
        public static int car_top = 0x7f020005;
        public static int ic_music = 0x7f020006;
        public static int ic_notification = 0x7f020007;
        public static int ic_settings = 0x7f020008;

        private drawable() {}
    }

    public static final class id {
        public static int code = 0x7f030000;
        public static int how_to_android = 0x7f030001;
        public static int how_to_iphone = 0x7f030002;
        public static int menu_debug = 0x7f030003;
        public static int menu_log = 0x7f030004;
        public static int menu_new_code = 0x7f030005;
        public static int menu_player = 0x7f030006;
        public static int menu_restart = 0x7f030007;
        public static int menu_server = 0x7f030008;
        public static int player = 0x7f030009;
        public static int player_card = 0x7f03000a;
        public static int qr = 0x7f03000b;
        public static int server = 0x7f03000c;
        public static int settings = 0x7f03000d;
        public static int status = 0x7f03000e;
        public static int status_dot = 0x7f03000f;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;
        public static int footer = 0x7f040001;
        public static int header = 0x7f040002;
        public static int how_to_card = 0x7f040003;
        public static int player_card = 0x7f040004;
        public static int status_card = 0x7f040005;

        private layout() {}
    }

    public static final class menu {
        public static int main = 0x7f050000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f070000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int channel_name = 0x7f080001;
        public static int code_value = 0x7f080002;
        public static int debug_empty = 0x7f080003;
        public static int how_to_android = 0x7f080004;
        public static int how_to_iphone = 0x7f080005;
        public static int log_empty = 0x7f080006;
        public static int menu_debug = 0x7f080007;
        public static int menu_log = 0x7f080008;
        public static int menu_new_code = 0x7f080009;
        public static int menu_player = 0x7f08000a;
        public static int menu_restart = 0x7f08000b;
        public static int menu_server = 0x7f08000c;
        public static int new_code_confirm = 0x7f08000d;
        public static int new_code_warning = 0x7f08000e;
        public static int notification_text = 0x7f08000f;
        public static int player_settings_missing = 0x7f080010;
        public static int player_title = 0x7f080011;
        public static int qr_description = 0x7f080012;
        public static int qr_hint = 0x7f080013;
        public static int restarted = 0x7f080014;
        public static int save = 0x7f080015;
        public static int server_hint = 0x7f080016;
        public static int server_invalid = 0x7f080017;
        public static int server_value = 0x7f080018;
        public static int settings = 0x7f080019;
        public static int status_connecting = 0x7f08001a;
        public static int status_phone = 0x7f08001b;
        public static int status_stopped = 0x7f08001c;
        public static int status_waiting_phone = 0x7f08001d;

        private string() {}
    }

    public static final class style {
        public static int Theme_CarLink = 0x7f090000;
        public static int Theme_CarLink_Log = 0x7f090001;

        private style() {}
    }
}
