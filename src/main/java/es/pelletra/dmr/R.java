package es.pelletra.dmr;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fondo = 2130771968;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {
        }
    }

    public static final class style {
        public static int Tema = 2130968576;

        private style() {
        }
    }
}
