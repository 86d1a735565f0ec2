package ir.galvinia.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f010000;
    }
}
