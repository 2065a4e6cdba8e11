package com.lanrivel.callerlocator;

public final class R {
    public static final class array {
        public static final int toast_duration_entries=0x7f050000;
        public static final int toast_duration_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int caller_locator72=0x7f020000;
    }
    public static final class id {
        public static final int caller_edit=0x7f070000;
        public static final int prefix_edit=0x7f070001;
    }
    public static final class layout {
        public static final int alert_dialog_prefix=0x7f030000;
    }
    public static final class string {
        public static final int add=0x7f06001c;
        public static final int add_prefix_summary=0x7f06000b;
        public static final int add_prefix_title=0x7f06000a;
        public static final int already_exists=0x7f060021;
        public static final int app_name=0x7f060000;
        public static final int call_duration_detail=0x7f060010;
        public static final int call_duration_opt=0x7f06000f;
        public static final int caller_=0x7f06001a;
        public static final int caller_locator=0x7f060001;
        public static final int cancel=0x7f06001e;
        public static final int credits=0x7f060013;
        public static final int delete=0x7f06001f;
        public static final int duration=0x7f060018;
        public static final int edit_prefix_title=0x7f06000d;
        public static final int eof_call=0x7f060016;
        public static final int extras_features=0x7f06000e;
        public static final int general_options=0x7f060002;
        public static final int locate_caller_detail=0x7f060004;
        public static final int locate_caller_opt=0x7f060003;
        public static final int my_apps_detail=0x7f060015;
        public static final int my_apps_opt=0x7f060014;
        public static final int ok=0x7f06001d;
        public static final int only_unknown_detail=0x7f060006;
        public static final int only_unknown_opt=0x7f060005;
        public static final int personal_prefixes_summary=0x7f060009;
        public static final int personal_prefixes_title=0x7f060008;
        public static final int prefix_=0x7f06001b;
        public static final int prefix_already_exists=0x7f060022;
        public static final int prefixes=0x7f06000c;
        public static final int start_with_plus=0x7f060020;
        public static final int to=0x7f060017;
        public static final int toast_duration_opt=0x7f060007;
        public static final int unknown_location=0x7f060019;
        public static final int vibrate_detail=0x7f060012;
        public static final int vibrate_opt=0x7f060011;
    }
    public static final class xml {
        public static final int canada=0x7f040000;
        public static final int ch=0x7f040001;
        public static final int countries=0x7f040002;
        public static final int france=0x7f040003;
        public static final int india1=0x7f040004;
        public static final int option_prefs=0x7f040005;
        public static final int uk=0x7f040006;
        public static final int us=0x7f040007;
    }
}
