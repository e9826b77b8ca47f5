package app.orbit.tv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        /** Immagine del banner della sezione TV. */
        public static int banner = 0x7f020000;
    }
    public static final class color {
        private color() {}
        /** Tinta del background del banner TV. */
        public static int bg = 0x7f010000;
    }
    public static final class style {
        private style() {}
        /** Tema della activity principale. */
        public static int Orbit = 0x7f040000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
    public static final class xml {
        private xml() {}
        /** Network configuration. */
        public static int network = 0x7f050000;
    }
}
