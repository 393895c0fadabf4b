/*
 * Shows the advanced video settings screen and binds its widgets to the AppSettings singleton.
 * onCreate inflates the layout into the parent activity's fragment container and configures the
 * list and text widgets once. Each onResume fetches the settings store, writes the stored values
 * into the widgets and hides them all when video calls are off. It then attaches listeners that
 * save each user edit straight back to the store. Numeric inputs are bounded by an input filter
 * while typing and checked again in their listener before saving.
 */
package com.drabenia.eqall.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.util2.RangeInputFilter;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.VideoDefinition;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.MediastreamerAndroidContext;
import org.linphone.settings.widget.ListSetting;
import org.linphone.settings.widget.TextSetting;

public class AdvancedSettingsActivity extends MainActivity {
    /**
     * Inflated layout added to the container at runtime; every widget lookup in initViews goes
     * through it.
     */
    private View rootView;

    /**
     * Assigned in onResume, so refreshValues and the listeners only work after the first resume.
     */
    private AppSettings settingsStore;

    private ListSetting maxVideoSizeSetting;
    private TextSetting fpsSetting;
    private TextSetting uploadBandwidthSetting;
    private TextSetting downloadBandwidthSetting;
    private ListSetting adaptiveRateSetting;

    private ImageView backButton = null;
    /**
     * Runs once from onCreate after rootView has been added. Each widget field is assigned before
     * its populate method runs, because populateVideoSizes and populateAdaptiveRateOptions write
     * to those fields.
     */
    private void initViews() {
        populateCodecs();

        maxVideoSizeSetting = rootView.findViewById(R.id.pref_max_video_size);
        populateVideoSizes();
        maxVideoSizeSetting.setTitle(getString(R.string.pref_max_video_size));

        fpsSetting = rootView.findViewById(R.id.pref_preferred_fps);
        fpsSetting.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fpsSetting.setTitle(getString(R.string.pref_preferred_fps));
        // The filter bounds typed text to 0–30, and the fps listener enforces the same range
        // again, so changing the range means changing both places.
        fpsSetting.setFilters(new InputFilter[] {new RangeInputFilter("0", "30")});
        fpsSetting.setImeOptions(EditorInfo.IME_ACTION_DONE);

        uploadBandwidthSetting = rootView.findViewById(R.id.pref_upload_bandwidth);
        uploadBandwidthSetting.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        uploadBandwidthSetting.setTitle(getString(R.string.pref_upload_bandwidth));
        // Typing allows 0–2048, but the listener only keeps 256–2048: a typed 100 passes this
        // filter and is saved as 1024.
        uploadBandwidthSetting.setFilters(new InputFilter[] {new RangeInputFilter("0", "2048")});
        uploadBandwidthSetting.setImeOptions(EditorInfo.IME_ACTION_DONE);

        downloadBandwidthSetting = rootView.findViewById(R.id.pref_download_bandwidth);
        downloadBandwidthSetting.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        downloadBandwidthSetting.setTitle(getString(R.string.pref_download_bandwidth));
        downloadBandwidthSetting.setFilters(new InputFilter[] {new RangeInputFilter("0", "2048")});
        downloadBandwidthSetting.setImeOptions(EditorInfo.IME_ACTION_DONE);

        adaptiveRateSetting = rootView.findViewById(R.id.pref_adaptive_rate_control);
        adaptiveRateSetting.setTitle(getString(R.string.pref_adaptive_rate_control));
        populateAdaptiveRateOptions();
    }

    /**
     * Entries are the shown labels and values are what gets stored. The two lists are
     * index-aligned, so choosing "Simple" stores "basic".
     */
    private void populateAdaptiveRateOptions() {
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();

        entries.add("Disabled");
        values.add("disabled");
        entries.add("Simple");
        values.add("basic");
        entries.add("Advanced");
        values.add("advanced");

        adaptiveRateSetting.setItems(entries, values);
    }

    /**
     * Reads the supported codec names from the core only when a core is available; with no core
     * both lists stay empty.
     */
    private void populateCodecs() {
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();

        Core core = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (core != null) {
            // Get all supported codecs
            for (String codec : AppSettings.getInstance().getSupportedCodecs(core)) {
                entries.add(codec);
                values.add(codec);
            }
        }
    }

    /**
     * Each label adds the pixel size to the definition name, while only the bare name is stored.
     * For example, a definition named vga of 640 by 480 is listed as "vga (640x480)" and stored as
     * "vga".
     */
    private void populateVideoSizes() {
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();

        for (VideoDefinition videoSize : Factory.instance().getSupportedVideoDefinitions()) {
            entries.add(
                    videoSize.getName()
                            + " ("
                            + videoSize.getWidth()
                            + "x"
                            + videoSize.getHeight()
                            + ")");
            values.add(videoSize.getName());
        }

        maxVideoSizeSetting.setItems(entries, values);
    }

    private void setupListeners() {
        maxVideoSizeSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onListValueChanged(int index, String entry, String value) {
                        settingsStore.setMaxVideoSize(value);
                    }
                });

        // Any value below 0 or above 30 is replaced by 30, not by the nearer bound. Text that is
        // not an integer, such as an empty field, is logged and nothing is saved.
        fpsSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onTextValueChanged(String newValue) {
                        try {
                            int fps = Integer.parseInt(newValue);
                            if (fps < 0 || fps > 30) {
                                fps = 30;
                            }
                            settingsStore.setFps(fps);
                        } catch (NumberFormatException nfe) {
                            Log.e(nfe);
                        }
                    }
                });
        // Values below 256 or above 2048 fall back to 1024: 200 saves 1024, while 512 saves 512.
        // Text that is not an integer is logged and not saved.
        uploadBandwidthSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onTextValueChanged(String newValue) {
                        try {
                            int bandwidth = Integer.parseInt(newValue);
                            if (bandwidth < 256 || bandwidth > 2048) {
                                bandwidth = 1024;
                            }
                            settingsStore.setUploadBandwidth(bandwidth);
                        } catch (NumberFormatException nfe) {
                            Log.e(nfe);
                        }
                    }
                });

        // Same rule as upload: a value outside 256–2048 is stored as 1024.
        downloadBandwidthSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onTextValueChanged(String newValue) {
                        try {
                            int bandwidth = Integer.parseInt(newValue);
                            if (bandwidth < 256 || bandwidth > 2048) {
                                bandwidth = 1024;
                            }
                            settingsStore.setDownloadBandwidth(bandwidth);
                        } catch (NumberFormatException nfe) {
                            Log.e(nfe);
                        }
                    }
                });

        // The stored value is the lower-case key from populateAdaptiveRateOptions, not the shown
        // label.
        adaptiveRateSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onListValueChanged(int index, String entry, String value) {
                        try {
                            settingsStore.setAdaptiveRateControl(value);
                        } catch (NumberFormatException nfe) {
                            Log.e(nfe);
                        }
                    }
                });
    }

    /**
     * Values are written into the widgets first and the listeners are attached last, and the
     * listeners are set again on every resume.
     */
    private void refreshValues() {
        setVideoOptionsVisible(settingsStore.isVideoCallEnabled());

        maxVideoSizeSetting.setValue(settingsStore.getMaxVideoSize());
        fpsSetting.setValue(settingsStore.getFps());
        uploadBandwidthSetting.setValue(settingsStore.getUploadBandwidth());
        downloadBandwidthSetting.setValue(settingsStore.getDownloadBandwidth());
        adaptiveRateSetting.setValue(settingsStore.getAdaptiveRateControl());

        setupListeners();
    }

    /**
     * All five video widgets share one visibility, so turning video calls off hides the whole
     * group.
     */
    private void setVideoOptionsVisible(boolean visible) {
        maxVideoSizeSetting.setVisibility(visible ? View.VISIBLE : View.GONE);
        fpsSetting.setVisibility(visible ? View.VISIBLE : View.GONE);
        uploadBandwidthSetting.setVisibility(visible ? View.VISIBLE : View.GONE);
        downloadBandwidthSetting.setVisibility(visible ? View.VISIBLE : View.GONE);
        adaptiveRateSetting.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootScreen = false;

        // Inflated without a parent and then added to the container with match-parent size; the
        // container comes from the layout the base class sets up in super.onCreate.
        rootView =
                LayoutInflater.from(this).inflate(R.layout.settings_advanced, null, false);
        LinearLayout layout = findViewById(R.id.fragmentContainer);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(rootView, layoutParams);


        initViews();
        backButton = rootView.findViewById(R.id.back);
        backButton.setOnClickListener(v -> finishActivity());
    }

    @Override
    protected void onDestroy() {
        backButton = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume, before refreshValues reads from it.
        settingsStore = AppSettings.getInstance();
        refreshValues();
    }
}
