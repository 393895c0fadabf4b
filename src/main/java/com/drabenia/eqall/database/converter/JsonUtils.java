/*
 * Static helpers that turn lists of host entries, MPKs and strings into Gson JSON and back, and
 * turn string sets and presence statuses into plain strings and back, so each value can be held as
 * one text value.
 */
package com.drabenia.eqall.database.converter;

import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.linphone.core.tools.Log;

/**
 * Contains JSON serialization and deserialization methods
 */
public class JsonUtils {

    /**
     * Returns the JSON array text, or an empty string if Gson throws; the exception's message is
     * logged and not rethrown.
     */
    public static String serializeRecords(List<HostEntry> entries) {
        String result = "";
        Gson gson = new Gson();
        try {
            result = gson.toJson(entries);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
        return result;
    }

    /**
     * Same contract as serializeRecords: an empty string rather than an exception on failure.
     */
    public static String serializeMpks(List<MPK> mpks) {
        String result = "";
        Gson gson = new Gson();
        try {
            result = gson.toJson(mpks);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
        return result;
    }

    public static String describeStatus(PresenceStatus presenceStatus) {
        return presenceStatus.toString();
    }

    /**
     * A null, empty or "[]" input gives an empty set; anything else is split on commas.
     * String.split drops trailing empty pieces, so "a,b," yields {"a","b"}, which lets joinSet's
     * output parse back.
     */
    public static HashSet<String> parseSet(final String data) {
        HashSet<String> result = new HashSet<>();

        if (data == null || data.isEmpty() || data.equals("[]")) {
            return result;
        }

        String [] set = data.split(",");
        result.addAll(Arrays.asList(set));
        return result;
    }

    /**
     * Appends every item followed by a comma, so {"a","b"} gives "a,b," or "b,a," depending on
     * HashSet iteration order. An empty set, or any item equal to "[]", yields "[]", which
     * parseSet reads back as an empty set.
     */
    public static String joinSet(HashSet<String> data) {
        if (data.isEmpty()) {
            return "[]";
        }
        final StringBuilder stringBuilder = new StringBuilder();
        for (String item : data) {
            if (item.equals("[]")) {
                return "[]";
            }
            stringBuilder.append(item).append(",");
        }

        return stringBuilder.toString();
    }

    /**
     * Unlike serializeRecords and serializeMpks, a Gson failure propagates to the caller.
     */
    public static String serializeStrings(List<String> entries) {
        Gson gson = new Gson();
        return gson.toJson(entries);
    }

    /**
     * The anonymous TypeToken subclass captures the generic list type so Gson can build typed
     * elements; a null input or the JSON literal null gives null rather than an empty list.
     */
    public static List<String> parseStrings(String data) {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(data, type);
    }

    public static List<HostEntry> parseRecords(String data) {
        Type type = new TypeToken<List<HostEntry>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(data, type);
    }

    public static List<MPK> parseMpks(String data) {
        Type type = new TypeToken<List<MPK>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(data, type);
    }

    /**
     * The input must exactly match a name that PresenceStatus.valueOf accepts.
     */
    public static PresenceStatus parseStatus(String data) {
        return PresenceStatus.valueOf(data);
    }
}
