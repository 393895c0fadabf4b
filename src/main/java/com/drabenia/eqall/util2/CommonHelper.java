/*
 * Static helpers for day truncation of timestamps, time-based strings, presence colours and
 * marking selected contacts. timestampNow shares one counter across all calls through nextCounter.
 */
package com.drabenia.eqall.util2;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.R;
import com.drabenia.eqall.contact.PhoneNumber;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.presence2.PresenceStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonHelper {
    /**
     * Cycles through 0 to 299 and is appended to timestampNow results.
     */
    private static int counter = 0;

    /**
     * The timestamp is in seconds, hence the multiplication by 1000. The date is printed as
     * day/month/year in the default time zone and parsed back, which drops the time of day. For
     * example, 90061 s (1 day, 1 h, 1 min, 1 s) in a UTC zone becomes 86400000 ms, midnight of the
     * second day. If parsing fails, the untruncated date is returned.
     */
    public static Date truncateToDay(long timestamp) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Date callDate = new Date(timestamp * 1000);
        String stringDate = dateFormatter.format(callDate);

        try {
            callDate = dateFormatter.parse(stringDate);
        } catch (Exception ignored) {}

        return callDate;
    }

    public static String timestampNow() {
        DateFormat timeFormatter = DateFormat.getTimeInstance();
        timeFormatter.setTimeZone(TimeZone.getTimeZone("utc"));

        // The result is the UTC time in the default locale's style followed by the counter, for
        // example "10:15:30 AM" plus "7", so calls within the same second usually differ.
        return timeFormatter.format(new Date()) + CommonHelper.nextCounter();
    }

    public static String buildUniqueTag() {
        // No counter is appended here, so two calls within the same second return the same tag.
        return "eqall-" + UtcTimeFormatter.formatUtcTime();
    }

    public static ColorStateList presenceColor(PresenceStatus status, Context context) {
        ColorStateList stateList;
        // Null is treated as Unknown; the default branch covers any other enum value.
        status = status == null ? PresenceStatus.Unknown : status;
        switch (status) {
            case Online:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_online));
                break;
            case Busy:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_busy));
                break;
            case Away:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_away));
                break;
            case DND:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_dnd));
                break;
            case Meeting:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_meeting));
                break;
            case Vacation:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_vacation));
                break;
            case Lunch:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_lunch));
                break;
            case Offline:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_offline));
                break;
            case Unknown:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_unknown));
                break;
            default:
                stateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.presence_default));
                break;
        }
        return stateList;
    }

    private static int nextCounter() {
        // Resets when the counter is past 299. For example, with counter at 300 it returns 0 and
        // leaves 1 for the next call.
        if (counter > 299) {
            counter = 0;
        }

        return counter++;
    }

    /**
     * Changes the contacts in place and returns the same list. For each contact, only its first
     * office number counts: starred and contact type are reset, then starred is set when that
     * number's display name equals any selected name. Contacts without an office number are left
     * untouched.
     */
    public static List<PersonalContact> markSelectedContacts(List<PersonalContact> toBeMarked, HashSet<String> selectedContacts) {
        for (PersonalContact target : toBeMarked) {
            for (PhoneNumber number : target.getNumbers()) {
                if (number.isOffice()) {
                    target.setStarred(false);
                    target.setContactType(PresenceStatus.Unknown);


                    for (String contactName : selectedContacts) {
                        if (number.getDisplayName().equals(contactName)) {
                            target.setStarred(true);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return toBeMarked;
    }

}
