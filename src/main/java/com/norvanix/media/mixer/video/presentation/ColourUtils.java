package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.media.YUVFrame;

public final class ColourUtils {
    private ColourUtils() {
    }

    /**
     * The Y, U and V bytes of a colour written as {@code #RRGGBB}; a colour that can't be parsed gives
     * the fallback.
     */
    public static byte[] parseColour(String colour, String fallback) {
        return YUVFrame.rgbToYuv(parseRgb(colour, fallback));
    }

    /** The RGB value of a colour written as {@code #RRGGBB}, or of the fallback. */
    public static int parseRgb(String colour, String fallback) {
        try {
            // The "#" may be left out: "#ff8000" and "ff8000" both give 0xff8000. A null, an
            // unparseable value or one past int range falls back. A fallback that fails to parse
            // throws to the caller.
            return Integer.parseInt(colour.trim().replaceFirst("^#", ""), 16);
        } catch (RuntimeException e) {
            return Integer.parseInt(fallback.trim().replaceFirst("^#", ""), 16);
        }
    }
}
