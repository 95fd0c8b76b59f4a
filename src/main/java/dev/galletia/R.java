package dev.galletia;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_tuner = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int allow = 0x7f090000;
        public static int app_name = 0x7f090004;
        public static int audio_error = 0x7f090005;
        public static int bass = 0x7f090006;
        public static int cents_format = 0x7f09000e;
        public static int frequency_format = 0x7f090014;
        public static int guitar = 0x7f090015;
        public static int loosen = 0x7f090018;
        public static int mic_active = 0x7f09005b;
        public static int mic_inactive = 0x7f09005c;
        public static int no_note = 0x7f09005e;
        public static int open_settings = 0x7f090060;
        public static int permission = 0x7f090061;
        public static int permission_settings = 0x7f090062;
        public static int play_string = 0x7f090063;
        public static int precise_mode = 0x7f090064;
        public static int reference = 0x7f090067;
        public static int retry = 0x7f090068;
        public static int scale_accessibility = 0x7f090069;
        public static int selected_string = 0x7f09006b;
        public static int stabilizing = 0x7f09006d;
        public static int standard_mode = 0x7f09006e;
        public static int standard_scale_accessibility = 0x7f09006f;
        public static int standard_tuning = 0x7f090070;
        public static int starting = 0x7f090071;
        public static int tighten = 0x7f090079;
        public static int tuned = 0x7f09007c;
        public static int uncertain = 0x7f09007d;
        public static int zero_cents = 0x7f09007e;
    }

    public static final class style {
        public static int Theme_GalleTia = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0c0000;
    }
}
