package evlaria.util;

import android.text.TextUtils;

/**
 * A centralized TextUtils
 */

public class BringgTextUtils {

    /**
     * Return last {@param numberOfChars} characters of a given {@param str}.
     *
     * @param str - a {@link String}.
     * @param numberOfChars - the number of characters to preserve.
     */
    public static String getLastChars(String str, int numberOfChars) {
        // Null, empty, or already short strings come back unchanged, e.g. ("12345678", 4) gives
        // "5678".
        if(! (TextUtils.isEmpty(str)) && str.length() > numberOfChars) {
            return str.substring(str.length()  - numberOfChars, str.length());
        } else {
            return str;
        }
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }

        // Trimming happens after the first empty check, so whitespace-only input also gives "".
        // For example, "  john doe " gives "John doe".
        s = s.trim();

        if (s.isEmpty()) {
            return "";
        }

        return  Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Converts string to title case, capitalizing the first letter for all words in the string
     */
    public static String toTitleCase(String givenString) {
        if (givenString == null || givenString.isEmpty()) {
            return "";
        }

        // Splitting on single spaces turns repeated spaces into empty parts. These are skipped, so
        // "a  bc" becomes "A Bc". Letters after the first are kept as they are.
        String[] numberParts = givenString.split(" ");
        StringBuilder parsedNumberBuilder = new StringBuilder("");

        for (String part : numberParts) {
            if (part.isEmpty())
                continue;

            if (part.length() == 1) {
                parsedNumberBuilder.append(Character.toUpperCase(part.charAt(0))).append(" ");
            } else {
                parsedNumberBuilder.append(Character.toUpperCase(part.charAt(0))) .append(part.substring(1)).append(" ");
            }
        }

        return parsedNumberBuilder.toString().trim();
    }
}
