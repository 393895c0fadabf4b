/*
 * Static string helpers: null-safe empty and blank tests, stripping one outer pair of brackets or
 * quotes, and integer parsing with a fallback.
 */
package com.drabenia.eqall.util2;

public class StringUtils {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Blank means every character is a space, a code point from 0x09 to 0x0D, 0xA0 or 0x85; null
     * and the empty string both count as blank.
     */
    public static boolean isNullOrBlank(String str) {
        if (str == null) {
            return true;
        }
        char WHITE_SPACE = (char) Integer.parseInt("0009", 16);
        char WHITE_SPACE_END = (char) Integer.parseInt("000d", 16);
        char NO_BREAK_SPACE = (char) Integer.parseInt("00a0", 16);
        char NEXT_LINE = (char) Integer.parseInt("0085", 16);

        for (int i = 0; i < str.length(); i++) {
            char target = str.charAt(i);
            if (!(target == ' ' || (target >= WHITE_SPACE && target <= WHITE_SPACE_END) || target == NO_BREAK_SPACE || target == NEXT_LINE)) {
                return false;
            }
        }
        return true;
    }

    private static String trimBrackets(String str) {
        char LEFT_BRACKET = '[';
        char RIGHT_BRACKET = ']';

        int leftIdx = str.indexOf(LEFT_BRACKET);
        int rightIdx = str.lastIndexOf(RIGHT_BRACKET);
        int length = str.length();

        // Requires the first '[' at index 0 and the last ']' at the end. For example, "[a]b]" has
        // its last ']' at index 4, equal to length-1, and becomes "a]b".
        if (leftIdx == 0 && rightIdx == length - 1) {
            str = str.substring(1, length - 1);
        }
        return str;
    }

    public static String unwrapBrackets(String str) {
        // The argument must not be null. Only one layer is removed, so "[[x]]" becomes "[x]", and
        // "[]" becomes "".
        if (str.startsWith("[") && str.endsWith("]")) {
            str = trimBrackets(str);
        }
        return str;
    }

    public static String unwrapQuotes(String str) {
        // The argument must not be null. Only one outer pair of double quotes is removed.
        if (str.startsWith("\"") && str.endsWith("\"")) {
            str = trimQuotes(str);
        }
        return str;
    }

    private static String trimQuotes(String str) {
        char QUOTE = '"';

        int leftIdx = str.indexOf(QUOTE);
        int rightIdx = str.lastIndexOf(QUOTE);
        int length = str.length();

        if (leftIdx == 0 && rightIdx == length - 1) {
            str = str.substring(1, length - 1);
        }
        return str;
    }

    public static int parseIntOrDefault(String value, int defaultVal) {
        try {
            // A null value also makes parseInt throw NumberFormatException, so it yields
            // defaultVal as well.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
