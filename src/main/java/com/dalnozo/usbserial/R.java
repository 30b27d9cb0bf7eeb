package com.dalnozo.usbserial;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 2131165415;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558428;

        private string() {
        }
    }
}
