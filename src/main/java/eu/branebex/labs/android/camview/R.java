package eu.branebex.labs.android.camview;

public final class R {
    public static final class drawable {
        public static final int camview_scanner_frame = 2130837620;
    }

    public static final class id {
        public static final int cameraHud = 2131820764;
        public static final int camview_camera = 2131820573;
        public static final int camview_core_msg_livedataprocess_ok = 2131820574;
        public static final int camview_core_msg_livedataprocess_quit = 2131820575;
        public static final int camview_core_msg_livedataprocess_request = 2131820576;
    }

    public static final class layout {
        public static final int camview_view_scanner = 2130903089;
    }

    public static final class raw {
        public static final int camview_beep = 2131230723;
    }

    public static final class string {
        public static final int camview_string_camerainfragment_error = 2131296755;
    }
}
