/*
 * InputFilter that accepts an edit only when the text it would produce parses as an integer inside
 * an inclusive range.
 */
package com.drabenia.eqall.util2;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public RangeInputFilter(String minValue, String maxValue) {
        // Non-numeric bounds make the constructor throw NumberFormatException.
        this.minValue = Integer.parseInt(minValue);
        this.maxValue = Integer.parseInt(maxValue);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String prefix = dest.toString().substring(0, dstart);
            String postfix = dest.toString().substring(dend, dest.toString().length());
            String concatenated = prefix + postfix;

            int receivedValue = Integer.parseInt(concatenated.substring(0, dstart) + source.toString() + concatenated.substring(dstart, concatenated.length()));

            if (isInRange(minValue, maxValue, receivedValue))
                return null;
        } catch (NumberFormatException ignored) {}

        return "";
    }

    private boolean isInRange(int minValue, int maxValue, int value) {
        // The bounds may be given in either order: (100, 1) behaves like (1, 100).
        return maxValue > minValue ? value >= minValue && value <= maxValue : value >= maxValue && value <= minValue;
    }
}
