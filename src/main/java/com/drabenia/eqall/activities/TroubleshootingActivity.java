/*
 * Lets the user switch verbose logging on or off, send the collected logs through LogMailer, and
 * clear them, and shows a full-screen wait dialog while the core reports an upload in progress.
 * onCreate adds the screen's layout to the base container, ties the clickability of the send and
 * reset buttons to the verbose-logging setting, and builds a core listener. onResume registers
 * that listener and onPause removes it, so upload states reach the screen only while it is in the
 * foreground. Sending needs the storage permission: without it, the send click asks for it, and
 * onRequestPermissionsResult completes the send once it is granted. The uploadInProgress flag and
 * the reused progress dialog are the state that the listener and showWaitDialog share.
 */
package com.drabenia.eqall.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.permissions.PermissionHelper;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.util2.LogMailer;

import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.settings.widget.SwitchSetting;
import org.linphone.settings.widget.SettingListener;

public class TroubleshootingActivity extends MainActivity {
    /**
     * Singleton fetched in onCreate; the verbose-logging flag read and written through it decides
     * whether the log buttons are clickable.
     */
    private AppSettings settings;
    private SwitchSetting verboseLogSwitch = null;
    private Button sendLogsButton = null;
    private Button resetLogsButton = null;
    /**
     * Built once in onCreate so that the add in onResume and the remove in onPause act on the same
     * instance.
     */
    private CoreListenerStub logUploadListener;
    private ImageView backButton = null;

    /**
     * True from the first InProgress state until Delivered or NotDelivered, which stops repeated
     * InProgress reports from showing the dialog again.
     */
    private boolean uploadInProgress;
    private ProgressDialog progressDialog;

    /**
     * Only the upload listener calls this, on the InProgress state; each call made while no upload
     * is marked rebuilds the window's look and content before showing, so the reused dialog looks
     * the same every time.
     */
    private void showWaitDialog() {
        if (uploadInProgress) { return; }
        uploadInProgress = true;

        // Created once and reused for later uploads. Its own content is made here, so the wait
        // layout set below replaces it on the first show too.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.create();
        }

        // Cover the screen with a translucent background
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.light_grey_color));
        // Alpha 200 of 255 leaves the grey about 78% opaque, so the screen beneath shows faintly.
        d.setAlpha(200);
        // A full-screen window, so the backdrop covers the whole activity while waiting.
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressDialog.getWindow().setBackgroundDrawable(d);
        progressDialog.setContentView(R.layout.wait_layout);

        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isRootScreen = false;

        View view = LayoutInflater.from(this).inflate(R.layout.troubleshooting, null, false);
        LinearLayout layout = findViewById(R.id.fragmentContainer);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        settings = AppSettings.getInstance();

        verboseLogSwitch = view.findViewById(R.id.verbose_log_level);
        sendLogsButton = view.findViewById(R.id.send_logs_button);
        resetLogsButton = view.findViewById(R.id.reset_logs_button);

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(v -> finishActivity());

        // The initial state mirrors the saved setting, so the buttons can be tapped only while
        // verbose logging is on.
        if (settings.isVerboseLoggingEnabled()) {
            verboseLogSwitch.setChecked(true);
            sendLogsButton.setClickable(true);
            resetLogsButton.setClickable(true);
        } else {
            verboseLogSwitch.setChecked(false);
            sendLogsButton.setClickable(false);
            resetLogsButton.setClickable(false);
        }

        // Each toggle saves the new value and switches both buttons to match, keeping the setting
        // and the buttons in step.
        verboseLogSwitch.setListener(new SettingListener() {
            @Override
            public void onBoolValueChanged(boolean newValue) {
                if (newValue){
                    settings.setVerboseLoggingEnabled(true);
                    sendLogsButton.setClickable(true);
                    resetLogsButton.setClickable(true);
                }
                else {
                    settings.setVerboseLoggingEnabled(false);
                    sendLogsButton.setClickable(false);
                    resetLogsButton.setClickable(false);
                }
            }
        });

        sendLogsButton.setOnClickListener(v -> {
            Core core = EqallManager.getCore(getApplicationContext());
            // With no core there is nothing to send, and the click does nothing.
            if (core != null) {

                // Verbose logging is switched off, both in the setting and on the switch, before
                // the logs go out.
                settings.setVerboseLoggingEnabled(false);
                verboseLogSwitch.setChecked(false);
                try {
                    // If the storage permission is already held, the logs are sent now; otherwise
                    // the permission is requested, and the send happens later in
                    // onRequestPermissionsResult if the user grants it.
                    if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        LogMailer.sendLogs(TroubleshootingActivity.this);
                    } else {
                        org.linphone.core.tools.Log.w("WRITE_EXTERNAL_STORAGE permission not granted, won't be able to send log file");
                        PermissionHelper.requestStoragePermission(TroubleshootingActivity.this);
                    }
                } catch (IOException e) {
                    org.linphone.core.tools.Log.e("[TroubleshootingActivity] ", e);
                    e.printStackTrace();
                }
            }
        });

        resetLogsButton.setOnClickListener(v -> {
            Core core = EqallManager.getCore(getApplicationContext());
            if (core != null) {
                // Clears the core's collected logs; the toast confirms this only after the reset
                // call returns.
                core.resetLogCollection();
                Toast.makeText(this, getString(R.string.toast_reset_confirm), Toast.LENGTH_LONG).show();
            }
        });
        // Setting the click listeners made both buttons clickable: back to the verbose setting.
        sendLogsButton.setClickable(settings.isVerboseLoggingEnabled());
        resetLogsButton.setClickable(settings.isVerboseLoggingEnabled());

        logUploadListener = new CoreListenerStub() {
            @Override
            public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
            }

            @Override
            public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
                // InProgress opens the wait dialog, and the two end states clear the flag and
                // close it; any other state leaves both as they are.
                if (state == Core.LogCollectionUploadState.InProgress) {
                    showWaitDialog();
                } else if (state == Core.LogCollectionUploadState.Delivered || state == Core.LogCollectionUploadState.NotDelivered) {
                    // Cleared before dismissing so that a later upload can show the dialog again.
                    uploadInProgress = false;
                    // The null check covers an end state that arrives with no earlier InProgress,
                    // when no dialog was ever made.
                    if (progressDialog != null) { progressDialog.dismiss(); }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        backButton = null;
        // The upload's end no longer reaches this screen: its wait dialog goes with it.
        if (progressDialog != null) { progressDialog.dismiss(); }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Removed before the base pause; without this, the core would keep calling a screen that
        // is not visible.
        Core core = EqallManager.getCore(getApplicationContext());
        if (core != null) {
            core.removeListener(logUploadListener);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // permissions and results are parallel arrays. The request code is not checked, so any
        // result that grants the storage permission starts a send, and the return after the first
        // match limits each result to one send.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && results[i] == PackageManager.PERMISSION_GRANTED) {
                try {
                    LogMailer.sendLogs(TroubleshootingActivity.this);
                } catch (IOException e) {
                    org.linphone.core.tools.Log.e("[TroubleshootingActivity] ", e);
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        Core core = EqallManager.getCore(getApplicationContext());
        if (core != null) {
            // Registered before the base resume, pairing with the removal in onPause, so the
            // listener is on the core only while this screen is in the foreground.
            core.addListener(logUploadListener);
        }

        super.onResume();
    }
}
