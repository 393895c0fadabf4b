// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ini file ([section] key=value), read when it exists; the factory file gives defaults; sync() writes the file. */
public class Config {
    private final String path;
    private final Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> defaults = new LinkedHashMap<>();

    Config(String path, String factoryPath) {
        this.path = path;
        read(factoryPath, defaults);
        read(path, values);
    }

    private static void read(String path, Map<String, Map<String, String>> into) {
        if (path == null || !new File(path).isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            Map<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = into.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
                } else if (section != null && !line.startsWith("#") && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            org.linphone.core.tools.Log.e("[Config] Can't read ", path, ": ", e);
        }
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> own = values.get(section);
        if (own != null && own.containsKey(key)) {
            return own.get(key);
        }
        Map<String, String> factory = defaults.get(section);
        return factory != null && factory.containsKey(key) ? factory.get(key) : defaultValue;
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        try {
            // Unlike Linphone, which reads a value starting with "0x" as hexadecimal, this stub
            // parses base 10 only, so "0x10" gives the default here.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    public synchronized void setString(String section, String key, String value) {
        Map<String, String> own = values.computeIfAbsent(section, k -> new LinkedHashMap<>());
        if (value == null) {
            own.remove(key);
        } else {
            own.put(key, value);
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    public synchronized int sync() {
        if (path == null) {
            return -1;
        }
        try (Writer writer = new FileWriter(path)) {
            for (Map.Entry<String, Map<String, String>> section : values.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
                writer.write("\n");
            }
            return 0;
        } catch (IOException e) {
            org.linphone.core.tools.Log.e("[Config] Can't write ", path, ": ", e);
            return -1;
        }
    }
}
