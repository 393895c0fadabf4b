/*
 * Shows the general call settings (device ringtone, vibration, auto answer and its delay) inside
 * the parent activity's container and keeps them in step with the AppSettings singleton. onCreate
 * inflates the layout and finds the widgets. onResume loads the stored values and then attaches
 * listeners that save each change at once. onPause also saves the auto-answer delay from the text
 * field.
 */
package com.drabenia.eqall.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;

import org.linphone.core.tools.Log;
import org.linphone.settings.widget.SwitchSetting;
import org.linphone.settings.widget.TextSetting;

public class GeneralSettingsActivity extends MainActivity {
    private SwitchSetting ringtoneSetting;
    private SwitchSetting vibrateSetting;
    private SwitchSetting autoAnswerSetting;
    private TextSetting autoAnswerTimeSetting;

    /**
     * Set in onResume; the listeners and saveAutoAnswerTime rely on it being set before they run.
     */
    private AppSettings settingsStore;
    private ImageView backButton = null;
    /**
     * Uses the activity's findViewById, which finds these widgets only after onCreate has added
     * the inflated layout to the container.
     */
    private void initViews() {
        ringtoneSetting = findViewById(R.id.pref_device_ringtone);
        vibrateSetting = findViewById(R.id.pref_vibrate_on_incoming_calls);
        autoAnswerSetting = findViewById(R.id.pref_auto_answer);
        autoAnswerTimeSetting = findViewById(R.id.pref_auto_answer_time);
        autoAnswerTimeSetting.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Saves the field's current text on pause, independent of the text listener. An empty or
     * non-numeric field is logged and leaves the stored value unchanged.
     */
    private void saveAutoAnswerTime() {
        try {
            settingsStore.setAutoAnswerTime(Integer.parseInt(autoAnswerTimeSetting.getValue()));
        } catch (NumberFormatException nfe) {
            Log.e(nfe);
        }
    }

    private void setupListeners() {
        ringtoneSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onBoolValueChanged(boolean newValue) {
                        // The setting is saved only when storage read permission is already
                        // granted; otherwise a permission request is made and this change is not
                        // stored.
                        if (getPackageManager()
                                        .checkPermission(
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                getPackageName())
                                == PackageManager.PERMISSION_GRANTED) {
                            settingsStore.setDeviceRingtone(newValue);
                        } else {
                            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }
                });

        vibrateSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onBoolValueChanged(boolean newValue) {
                        settingsStore.setVibrateOnIncomingCalls(newValue);
                    }
                });

        autoAnswerSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onBoolValueChanged(boolean newValue) {
                        settingsStore.setAutoAnswer(newValue);
                        // Visibility follows the value read back from the store, so the delay
                        // field shows only while auto answer is on.
                        autoAnswerTimeSetting.setVisibility(
                                settingsStore.isAutoAnswer() ? View.VISIBLE : View.GONE);
                    }
                });

        autoAnswerTimeSetting.setListener(
                new org.linphone.settings.widget.SettingListener() {
                    @Override
                    public void onTextValueChanged(String newValue) {
                        try {
                            settingsStore.setAutoAnswerTime(Integer.parseInt(newValue));
                        } catch (NumberFormatException nfe) {
                            Log.e(nfe);
                        }
                    }
                });
    }

    /**
     * Loads stored values into the widgets before the listeners are attached, and hides the delay
     * field when auto answer is off.
     */
    private void refreshValues() {
        ringtoneSetting.setChecked(settingsStore.isDeviceRingtone());
        vibrateSetting.setChecked(settingsStore.isVibrateOnIncomingCalls());
        autoAnswerSetting.setChecked(settingsStore.isAutoAnswer());
        autoAnswerTimeSetting.setValue(settingsStore.getAutoAnswerTime());
        autoAnswerTimeSetting.setVisibility(
                settingsStore.isAutoAnswer() ? View.VISIBLE : View.GONE);

        setupListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootScreen = false;

        View view = LayoutInflater.from(this).inflate(R.layout.settings_general, null, false);
        LinearLayout lLayout = findViewById(R.id.fragmentContainer);
        LinearLayout.LayoutParams llp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        lLayout.addView(view, llp);
        initViews();

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(v -> finishActivity());
    }

    @Override
    protected void onDestroy() {
        backButton = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the delay before the base class pauses.
        saveAutoAnswerTime();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsStore = AppSettings.getInstance();
        refreshValues();
    }
}
