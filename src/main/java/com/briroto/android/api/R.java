package com.briroto.android.api;

public final class R {
    private R() {
    }

    public final static class plurals {
        public static int common_days_1d = 2131558400;

        private plurals() {}
    }

    public final static class string {
        public static int arrived_at_destination = 2131689502;
        public static int click_to_expire = 2131689510;
        public static int click_to_reply = 2131689511;
        public static int click_to_view = 2131689512;
        public static int eta_title = 2131689532;
        public static int briroto_gdpr_accept = 2131689535;
        public static int briroto_gdpr_message = 2131689536;
        public static int briroto_was_received = 2131689537;
        public static int group_invitation_was_received = 2131689542;
        public static int low_battey_warning = 2131689544;
        public static int no_active_glympses = 2131689545;
        public static int no_network_connection = 2131689546;
        public static int rate_limited = 2131689548;
        public static int remaining_details = 2131689549;
        public static int remaining_title = 2131689550;
        public static int remaining_title_briroto = 2131689551;
        public static int reply_with_a_briroto = 2131689552;
        public static int request_was_received = 2131689553;

        private string() {}
    }

    public final static class drawable {
        public static int bg_wru = 2131165263;
        public static int glogo_v2 = 2131165293;
        public static int notification_00 = 2131165307;
        public static int notification_01 = 2131165308;
        public static int notification_02 = 2131165309;
        public static int notification_03 = 2131165310;
        public static int notification_04 = 2131165311;
        public static int notification_05 = 2131165312;
        public static int notification_06 = 2131165313;
        public static int notification_07 = 2131165314;
        public static int notification_08 = 2131165315;
        public static int notification_09 = 2131165316;
        public static int notification_arrived = 2131165318;
        public static int notification_low_battery = 2131165326;
        public static int notification_received = 2131165328;
        public static int notification_warning = 2131165332;

        private drawable() {}
    }

    public final static class style {
        public static int NotificationText = 2131755176;
        public static int NotificationTitle = 2131755177;

        private style() {}
    }
}
