package com.dratavio.plus;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        public static final int dratavio_plus_approved_square = 0x7f020000;
        public static final int dratavio_plus_logo = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
        public static final int ic_launcher_foreground = 0x7f020003;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }
}
