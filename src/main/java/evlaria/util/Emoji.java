/*
 * Constants written as UTF-16 escapes. A constant made of two escapes is a surrogate pair, so its
 * `length()` is 2 while it shows one symbol.
 */
package evlaria.util;

/**
 * Emoji used as markers in log tags.
 */
public final class Emoji {
    public static final String SATELLITE_ANTENNA = "\uD83D\uDCE1";
    public static final String SPIDER_WEB = "\uD83D\uDD78";
    public static final String ELECTRIC_PLUG = "\uD83D\uDD0C";
    public static final String UP_ARROW = "\u2B06";
    public static final String DOWN_ARROW = "\u2B07";

    private Emoji() {
    }
}
