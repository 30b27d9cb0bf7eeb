package com.dalnozo.nfc;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int icon = 0x7f0700e7;
        private drawable() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0d001c;
        private string() {}
    }
}
