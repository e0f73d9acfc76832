package com.ralmevia.misprestamos;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class drawable {
        public static int app_icon = 2131230806;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131820545;
        private xml() {}
    }
}
