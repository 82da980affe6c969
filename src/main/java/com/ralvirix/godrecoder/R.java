package com.ralvirix.godrecoder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 2131034141;
        public static int border = 2131034146;
        public static int brand_primary = 2131034147;
        public static int brand_primary_dark = 2131034148;
        public static int foreground = 2131034207;
        public static int foreground_soft = 2131034210;
        public static int muted = 2131034867;
        public static int rec_red = 2131034878;
        public static int text_secondary = 2131034891;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 2131165305;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_notif_rec = 2131165337;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int micLevelBar = 2131230988;
        public static int micSwitch = 2131230989;
        public static int startButton = 2131231140;
        public static int statusText = 2131231146;
        public static int testButton = 2131231166;
        public static int testPanel = 2131231167;
        public static int titleText = 2131231187;
        public static int versionText = 2131231209;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int home_subtitle = 2131689525;
        public static int home_title = 2131689526;
        public static int mic_hint = 2131689567;
        public static int mic_label = 2131689568;
        public static int notif_action_stop = 2131689631;
        public static int notif_channel_recording = 2131689632;
        public static int notif_channel_result = 2131689633;
        public static int notif_done_text = 2131689634;
        public static int notif_done_title = 2131689635;
        public static int notif_failed_text = 2131689636;
        public static int notif_failed_title = 2131689637;
        public static int notif_recording_text = 2131689638;
        public static int notif_recording_title = 2131689639;
        public static int permission_denied = 2131689645;
        public static int recording_status = 2131689646;
        public static int requesting = 2131689647;
        public static int start_button = 2131689654;
        public static int stop_button = 2131689656;
        public static int test_button = 2131689657;
        public static int test_button_stop = 2131689658;
        public static int test_denied = 2131689659;
        public static int test_hint = 2131689660;
    }

    public static final class style {
        private style() {}
        public static int Theme_GodRecoder = 2131755559;
    }
}
