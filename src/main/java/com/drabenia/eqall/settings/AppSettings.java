/*
 * Reads and writes the app's settings through the one instance from getInstance. Every getter goes
 * to its store on each call: either a SharedPreferences key defined below or a section and key in
 * the running core's Config, which getConfig finds through EqallManager. Preference writes go
 * through apply(). Config writes change the core's Config, and saveSettings syncs it to its file.
 * Every store lookup goes through getContext, which prefers the context set by initialize.
 */
package com.drabenia.eqall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.AVPFMode;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.linphone.core.tools.Log;

/**
 * The app's settings. The app's own choices are kept in SharedPreferences; what the engine uses is
 * kept in the engine's Config (the core's, so it is there once the core runs; before that the
 * getters give their defaults and the setters do nothing). Usable before initialize(Context): it
 * then works with the App's context.
 */
public class AppSettings {
    /**
     * File name only; getConfigFile prefixes it with the files directory.
     */
    private static final String CONFIG_FILE = "eqall.cfg";
    private static final String FACTORY_CONFIG_FILE = "eqall_factory.cfg";

    /**
     * Keys in the SharedPreferences file; renaming any of these strings leaves values stored under
     * the old key behind, and the getter falls back to its default.
     */
    private static final String KEY_DEFAULT_ACCOUNT_ID = "default_account_id";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check";
    private static final String KEY_LAST_DIALED_NUMBER = "last_dialed_number";
    private static final String KEY_STORAGE_ACCESS_GRANTED = "storage_access_granted";
    private static final String KEY_NEEDS_REFRESH = "needs_refresh";
    private static final String KEY_VERBOSE_LOGGING = "verbose_logging";
    private static final String KEY_ADVANCED_ENABLED = "advanced_enabled";
    private static final String KEY_ORGANIZATION_SHOWN = "organization_shown";
    private static final String KEY_DEVICE_RINGTONE = "device_ringtone";
    private static final String KEY_VIBRATE_ON_INCOMING_CALLS = "vibrate_on_incoming_calls";
    private static final String KEY_AUTO_ANSWER = "auto_answer";
    private static final String KEY_AUTO_ANSWER_TIME = "auto_answer_time";

    /**
     * Created by the first getInstance call and never set back to null, so it lasts as long as the
     * process.
     */
    private static AppSettings instance;

    /**
     * Application context set by initialize; while it is null, getContext falls back to the App's
     * context.
     */
    private Context context;

    private AppSettings() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each build their own instance.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void initialize(Context context) {
        // Keeping the application context instead of the one passed in means the singleton holds
        // no Activity; a second call simply replaces the stored context.
        this.context = context.getApplicationContext();
    }

    /**
     * Values are read from the preferences and the Config each time, so there is nothing cached
     * to read again.
     */
    public void reload() {
    }

    private Context getContext() {
        // The App fallback applies only while no context is stored; when neither exists this
        // returns null, and a preference lookup then throws a NullPointerException.
        if (context == null && App.getInstance() != null) {
            return App.getInstance().getContext();
        }
        return context;
    }

    public SharedPreferences getPreferences(Context context) {
        // Private file named after the package plus "_preferences"; for package a.b that is
        // a.b_preferences, the same file the default shared preferences use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private SharedPreferences getPreferences() {
        return getPreferences(getContext());
    }

    /**
     * The running core's Config, or null while there is no core.
     */
    public Config getConfig() {
        // The core is looked up on every call and not kept, so a core started or stopped after
        // this object was made is seen by the next read or write.
        Core core = EqallManager.getCore(getContext());
        return core != null ? core.getConfig() : null;
    }

    /**
     * The Config getters return the default both when there is no core and when the key is absent,
     * so a caller cannot tell the two apart.
     */
    private String getConfigString(String section, String key, String defaultValue) {
        Config config = getConfig();
        return config != null ? config.getString(section, key, defaultValue) : defaultValue;
    }

    private int getConfigInt(String section, String key, int defaultValue) {
        Config config = getConfig();
        return config != null ? config.getInt(section, key, defaultValue) : defaultValue;
    }

    private boolean getConfigBool(String section, String key, boolean defaultValue) {
        Config config = getConfig();
        return config != null ? config.getBool(section, key, defaultValue) : defaultValue;
    }

    /**
     * The Config setters drop the value when there is no core; nothing is queued, so a setting
     * made before the core starts is lost and the getter later returns its default.
     */
    private void setConfigString(String section, String key, String value) {
        Config config = getConfig();
        if (config != null) {
            config.setString(section, key, value);
        }
    }

    private void setConfigInt(String section, String key, int value) {
        Config config = getConfig();
        if (config != null) {
            config.setInt(section, key, value);
        }
    }

    private void setConfigBool(String section, String key, boolean value) {
        Config config = getConfig();
        if (config != null) {
            config.setBool(section, key, value);
        }
    }

    /**
     * Writes the Config to its file.
     */
    public void saveSettings() {
        // Does nothing while there is no core.
        Config config = getConfig();
        if (config != null) {
            config.sync();
        }
    }

    // ---- files and versions

    public String getConfigFile() {
        // Plain string joining: a files directory of /x/files gives /x/files/eqall.cfg.
        // getFactoryConfigFile builds its path the same way, and neither checks that the file
        // exists.
        return getContext().getFilesDir().getAbsolutePath() + "/" + CONFIG_FILE;
    }

    /**
     * Defaults for the Config; the engine reads it only when it exists.
     */
    public String getFactoryConfigFile() {
        return getContext().getFilesDir().getAbsolutePath() + "/" + FACTORY_CONFIG_FILE;
    }

    public String getAppVersion(Context context) {
        // Uses the context passed in, not the stored one, so it works before initialize; a failed
        // package lookup is logged and returns "" instead of throwing.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            return "";
        }
    }

    /**
     * The URL the engine checks for a newer version: Config misc/version_check_url_root, empty
     * unless set.
     */
    public String getUpdateUrl() {
        // Since this is read from the Config, it returns "" while there is no core, even when the
        // key is set.
        return getConfigString("misc", "version_check_url_root", "");
    }

    public int getLastUpdateCheck() {
        // Returns 0 until a value has been stored.
        return getPreferences().getInt(KEY_LAST_UPDATE_CHECK, 0);
    }

    public void setLastUpdateCheck(int time) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so the next getter already sees the new value; every preference setter here works this
        // way.
        getPreferences().edit().putInt(KEY_LAST_UPDATE_CHECK, time).apply();
    }

    // ---- app state

    /**
     * True while the app has no account set up yet (no default account stored).
     */
    public boolean isFirstLaunch() {
        String accountId = getDefaultAccountId();
        // An empty id counts as a missing one, so after setDefaultAccountId("") this still returns
        // true.
        return accountId == null || accountId.isEmpty();
    }

    public String getDefaultAccountId() {
        return getPreferences().getString(KEY_DEFAULT_ACCOUNT_ID, null);
    }

    /**
     * null removes the stored id.
     */
    public void setDefaultAccountId(String accountId) {
        getPreferences().edit().putString(KEY_DEFAULT_ACCOUNT_ID, accountId).apply();
    }

    /**
     * The push token of this installation, null until PushHelper registers one.
     */
    public String getPushToken() {
        return getPreferences().getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String token) {
        getPreferences().edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public void setPushEnabled(boolean enabled) {
        // Stored in the Config section "app", not in the preferences, so it only takes hold while
        // a core exists; setMediaEnabled below behaves the same.
        setConfigBool("app", "push_notification", enabled);
    }

    public void setMediaEnabled(boolean enabled) {
        setConfigBool("app", "media_enabled", enabled);
    }

    /**
     * Never null: "" when nothing was dialed yet.
     */
    public String getLastDialedNumber() {
        return getPreferences().getString(KEY_LAST_DIALED_NUMBER, "");
    }

    public void setLastDialedNumber(String number) {
        getPreferences().edit().putString(KEY_LAST_DIALED_NUMBER, number).apply();
    }

    public void setStorageAccessGranted(boolean granted) {
        getPreferences().edit().putBoolean(KEY_STORAGE_ACCESS_GRANTED, granted).apply();
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        getPreferences().edit().putBoolean(KEY_NEEDS_REFRESH, needsRefresh).apply();
    }

    public boolean isVerboseLoggingEnabled() {
        return getPreferences().getBoolean(KEY_VERBOSE_LOGGING, false);
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_VERBOSE_LOGGING, enabled).apply();
    }

    public boolean isAdvancedEnabled() {
        // Defaults to true, unlike every other preference flag read here, which defaults to false.
        return getPreferences().getBoolean(KEY_ADVANCED_ENABLED, true);
    }

    public boolean isOrganizationShown() {
        return getPreferences().getBoolean(KEY_ORGANIZATION_SHOWN, false);
    }

    // ---- incoming calls

    public boolean isDeviceRingtone() {
        return getPreferences().getBoolean(KEY_DEVICE_RINGTONE, false);
    }

    public void setDeviceRingtone(boolean useDeviceRingtone) {
        getPreferences().edit().putBoolean(KEY_DEVICE_RINGTONE, useDeviceRingtone).apply();
    }

    public boolean isVibrateOnIncomingCalls() {
        return getPreferences().getBoolean(KEY_VIBRATE_ON_INCOMING_CALLS, false);
    }

    public void setVibrateOnIncomingCalls(boolean vibrate) {
        getPreferences().edit().putBoolean(KEY_VIBRATE_ON_INCOMING_CALLS, vibrate).apply();
    }

    public boolean isAutoAnswer() {
        return getPreferences().getBoolean(KEY_AUTO_ANSWER, false);
    }

    public void setAutoAnswer(boolean autoAnswer) {
        getPreferences().edit().putBoolean(KEY_AUTO_ANSWER, autoAnswer).apply();
    }

    /**
     * Milliseconds an incoming call rings before it is answered automatically.
     */
    public int getAutoAnswerTime() {
        // Defaults to 0, meaning no delay; the value is not range-checked, so a negative number
        // stored through setAutoAnswerTime comes back unchanged.
        return getPreferences().getInt(KEY_AUTO_ANSWER_TIME, 0);
    }

    public void setAutoAnswerTime(int milliseconds) {
        getPreferences().edit().putInt(KEY_AUTO_ANSWER_TIME, milliseconds).apply();
    }

    // ---- video

    /**
     * Whether calls may use video.
     */
    public boolean isVideoCallEnabled() {
        // Defaults to true, so with no core or no key, video counts as allowed.
        return getConfigBool("video", "enabled", true);
    }

    /**
     * Whether the next call is started with video.
     */
    public void setVideoCall(boolean video) {
        setConfigBool("video", "automatically_initiate", video);
    }

    public boolean isVideoAutoAccept() {
        // Defaults to false: with no core or no key, incoming video is not accepted automatically.
        return getConfigBool("video", "automatically_accept", false);
    }

    public void setVideoCapture(boolean enabled) {
        setConfigBool("video", "capture", enabled);
    }

    /**
     * The name of a video definition, e.g. "vga".
     */
    public String getMaxVideoSize() {
        // Falls back to "vga" when there is no core or no key; the setter stores whatever name it
        // is given, unchecked.
        return getConfigString("video", "size", "vga");
    }

    public void setMaxVideoSize(String name) {
        setConfigString("video", "size", name);
    }

    public int getFps() {
        // Frames per second; 30 when the Config has no value.
        return getConfigInt("video", "framerate", 30);
    }

    public void setFps(int fps) {
        setConfigInt("video", "framerate", fps);
    }

    // ---- network and media

    public int getUploadBandwidth() {
        // Both bandwidth getters default to 1024 when there is no core or no stored value.
        return getConfigInt("net", "upload_bw", 1024);
    }

    public void setUploadBandwidth(int kbits) {
        setConfigInt("net", "upload_bw", kbits);
    }

    public int getDownloadBandwidth() {
        return getConfigInt("net", "download_bw", 1024);
    }

    public void setDownloadBandwidth(int kbits) {
        setConfigInt("net", "download_bw", kbits);
    }

    /**
     * "disabled", "basic" or "advanced".
     */
    public String getAdaptiveRateControl() {
        // Defaults to "basic"; setQualityPreset writes the same key, so whichever of the two
        // setters ran last decides what this returns.
        return getConfigString("net", "adaptive_rate_algorithm", "basic");
    }

    public void setAdaptiveRateControl(String algorithm) {
        setConfigString("net", "adaptive_rate_algorithm", algorithm);
    }

    /**
     * The quality preset is the adaptive rate algorithm ("basic", ...).
     */
    public void setQualityPreset(String preset) {
        // For example, setAdaptiveRateControl("advanced") followed by setQualityPreset("basic")
        // leaves "basic".
        setConfigString("net", "adaptive_rate_algorithm", preset);
    }

    public void setPacketSize(int size) {
        setConfigInt("net", "mtu", size);
    }

    public void setRetryCount(int count) {
        setConfigInt("sip", "register_retry_count", count);
    }

    /**
     * Config rtp/avpf: 1 enabled, 0 disabled, otherwise the engine's default.
     */
    public AVPFMode getAvpfMode() {
        // A missing key reads as -1, which maps to Default, as does any value other than 0 or 1,
        // such as 2.
        switch (getConfigInt("rtp", "avpf", -1)) {
            case 1:
                return AVPFMode.Enabled;
            case 0:
                return AVPFMode.Disabled;
            default:
                return AVPFMode.Default;
        }
    }

    public void setEchoCanceller(boolean enabled) {
        setConfigBool("sound", "echocancellation", enabled);
    }

    public void setAudioPort(int port) {
        setConfigInt("rtp", "audio_rtp_port", port);
    }

    public void setDtmfInband(boolean inband) {
        setConfigBool("sound", "inband_dtmf", inband);
    }

    public void setPlaybackGain(float gain) {
        // The gain is stored as text via Float.toString, so 3.5f becomes "3.5" and -2f becomes
        // "-2.0"; setCaptureGain does the same.
        setConfigString("sound", "playback_gain_db", Float.toString(gain));
    }

    public void setCaptureGain(float gain) {
        setConfigString("sound", "mic_gain_db", Float.toString(gain));
    }

    /**
     * The names of the engine's audio and video codecs.
     */
    public Iterable<String> getSupportedCodecs(Core core) {
        // Audio names come first, then video names; a name that appears in both lists, or twice in
        // one list, is added each time.
        List<String> codecs = new ArrayList<>();
        // Uses the core passed by the caller rather than getConfig's lookup, so a null core is not
        // skipped here the way the Config helpers skip it.
        for (PayloadType payloadType : core.getAudioPayloadTypes()) {
            codecs.add(payloadType.getMimeType());
        }
        for (PayloadType payloadType : core.getVideoPayloadTypes()) {
            codecs.add(payloadType.getMimeType());
        }
        return codecs;
    }
}
