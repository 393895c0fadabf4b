/*
 * Formats the current time of day, with no date, in UTC using the default locale's time style.
 */
package com.drabenia.eqall.util2;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcTimeFormatter {
    public static String formatUtcTime() {
        DateFormat timeFormatter = DateFormat.getTimeInstance();
        timeFormatter.setTimeZone(TimeZone.getTimeZone("utc"));

        return timeFormatter.format(new Date());
    }
}
