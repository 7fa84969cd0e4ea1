package com.velnenor.socialengine.plugins.facebook_sharefrwk;

/**
 * Wrapper class for resource identifiers.
 */
public final class R {

    public static final class attr {
    }

    public static final class drawable {

        public static final int plugin_large_icon = 0x7f020002;
        public static final int plugin_icon = 0x7f020001;
        public static final int application_icon = 0x7f020000;
        public static final int plugin_medium_icon = 0x7f020003;
    }

    public static final class string {

        public static final int fbp_not_logged_in_text = 0x7f040005;
        public static final int plugin_share_option_name = 0x7f040003;
        public static final int app_name_txt = 0x7f040000;
        public static final int fbp_not_logged_in_settings_button = 0x7f040007;
        public static final int plugin_display_name = 0x7f040001;
        public static final int default_album_name = 0x7f040002;
        public static final int album_title_txt = 0x7f040004;
        public static final int gui_cancel_txt = 0x7f040008;
        public static final int fbp_not_logged_in_title = 0x7f040006;
    }

    public static final class xml {

        public static final int plugin_capabilities = 0x7f030000;
    }
}
