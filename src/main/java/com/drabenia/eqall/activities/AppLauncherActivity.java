/*
 * Routes each launch to one screen once LinphoneService is up. If the service is already ready,
 * onStart calls onServiceReady directly; otherwise it starts the service and a ServiceWaitThread
 * that calls onServiceReady later. onServiceReady picks the target, optionally asks EqallManager
 * for an update check, forwards the launch intent's data, finishes the launcher, and finally asks
 * EqallManager to update presence.
 */
package com.drabenia.eqall.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.chat.ChatActivity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.LinphoneService;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.settings.SettingsActivity;

import startup.service.util.ServiceWaitListener;
import startup.service.util.ServiceWaitThread;

import org.linphone.contacts.ContactsActivity;
import org.linphone.history.HistoryActivity;

/**
 * Entry screen: waits for LinphoneService, then forwards to one target screen, carrying over the
 * launch intent's extras, action, type and data, and finishes.
 */
public class AppLauncherActivity extends Activity implements ServiceWaitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The portrait lock is controlled by a boolean resource.
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so routing can happen on every
		// start.
		if(LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent().setClass(this, LinphoneService.class)); // needs to be started first
			new ServiceWaitThread(this).start(); // will call onServiceReady when ready
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onServiceReady() {
		final Class<?> activity;

		// The first-launch assistant takes precedence over the extras, e.g. an "Activity" extra of
		// "Chat" on a first launch still opens AccountsActivity.
		if(getResources().getBoolean(R.bool.display_account_assistant_at_first_start)
				&& AppSettings.getInstance().isFirstLaunch()) {
			activity = AccountsActivity.class;
		} else if (getIntent().getExtras() != null) {
			// A missing key yields null and any unmatched name such as "Calls" falls through to
			// DialerActivity.
			String intentActivity = getIntent().getExtras().getString("Activity",null);
			if ("Chat".equals(intentActivity)) {
				activity = ChatActivity.class;
			} else if("History".equals(intentActivity)) {
				activity = HistoryActivity.class;
			} else if ("Contacts".equals(intentActivity)) {
				activity = ContactsActivity.class;
			} else if ("Settings".equals(intentActivity)) {
				activity = SettingsActivity.class;
			} else if ("SoftwareAgreement".equals(intentActivity)) {
				activity = SwAgreementActivity.class;
			} else if ("PrivacyStatement".equals(intentActivity)) {
				activity = PrivacyStatementActivity.class;
			} else if ("Troubleshooting".equals(intentActivity)) {
				activity = TroubleshootingActivity.class;
			} else {
				activity = DialerActivity.class;
			}
		} else {
			activity = DialerActivity.class;
		}

		if (getResources().getBoolean(R.bool.check_for_update_when_app_starts)) {
			EqallManager eqallManager = null;
				// A RuntimeException from getInstance is swallowed, so the update check is simply
				// skipped.
				try {
					eqallManager = EqallManager.getInstance(getApplicationContext());
				} catch (RuntimeException re) {
				}

			if (eqallManager != null) { eqallManager.checkForUpdate(); }
		}

		Intent intentToSend = new Intent();
		intentToSend.setClass(this, activity);
		// Extras are copied only when present, while action, type and data are copied even when
		// null.
		if(getIntent() != null && getIntent().getExtras() != null) {
			intentToSend.putExtras(getIntent().getExtras());
		}
		intentToSend.setAction(getIntent().getAction());
		intentToSend.setType(getIntent().getType());
		intentToSend.setData(getIntent().getData());
		startActivity(intentToSend);
		// finish removes the launcher so Back from the target screen does not return to it.
		finish();

		// The presence update runs after the target has been started and the launcher finished;
		// failure to obtain the manager skips it silently.
		EqallManager eqallManager = null;
			try {
				eqallManager = EqallManager.getInstance(getApplicationContext());
			} catch (RuntimeException re) {
			}

		if (eqallManager != null) { eqallManager.updatePresence(); }
	}
}
