package com.pellenia.forge;

/**
 * Resource references the code depends on: the background color, the voice
 * notification icon, the launcher icon, and the theme.
 */
public final class R {
    private R() { }

    public static final class color {
        public static int forge_background = 0x7f02000b;

        private color() { }
    }

    public static final class drawable {
        public static int ic_voice = 0x7f040015;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class style {
        public static int GuildborneTheme = 0x7f0b0000;

        private style() { }
    }
}
