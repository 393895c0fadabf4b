/*
 * Base status-bar fragment that shows one account's name and a coloured LED for its registration
 * state. onCreateView binds the two views that every other method uses, so none of them may run
 * before it. updateAccountRegistration turns an account's enabled flag and registration state into
 * an LED drawable through resolveLedIcon and then showLed. onResume checks the manager's registrar
 * list and falls back to a no-account message.
 */
package com.drabenia.eqall.status;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.RegistrationState2;

import java.util.List;

public class BaseStatusBarFragment extends Fragment {
	protected ImageView statusLed;
	protected TextView accountNameText;

	/**
	 * Hides the LED entirely rather than showing a grey one, and puts the no-account string in
	 * place of the name.
	 */
	public void showNoAccount() {
		Log.i("[BaseStatusBarFragment]", "showNoAccountConfigured called.");
		statusLed.setVisibility(View.GONE);
		accountNameText.setText(getString(R.string.no_account));
	}

	/**
	 * A disabled account always gets the disabled LED, whatever its state. An enabled account maps
	 * Ok, Progress and Failed to their own LEDs, and anything else, null included, to
	 * disconnected. For example, enabled with Failed gives led_error.
	 */
	protected int resolveLedIcon(RegistrationState2 state, boolean accountEnable) {
		if (!accountEnable) {

			return R.drawable.led_disabled;
		}
		try {

			if (state == RegistrationState2.Ok) {
				return R.drawable.led_connected;
			} else if (state == RegistrationState2.Progress) {
				return R.drawable.led_inprogress;
			} else if (state == RegistrationState2.Failed) {
				return R.drawable.led_error;
			} else {
				return R.drawable.led_disconnected;
			}
		} catch (Exception e) {
			// Any exception thrown while comparing falls back to the disconnected LED.
			org.linphone.core.tools.Log.e(e);
			return R.drawable.led_disconnected;
		}
	}

	public void updateAccountRegistration(AccountEntity account) {
		Log.i("[BaseStatusBarFragment]", "updateAccountRegistration called, display name: " + account.displayName);
		showLed(resolveLedIcon(account.registrationState, account.enabled));
		accountNameText.setText(account.displayName);
	}

	/**
	 * Makes the LED visible again, which undoes an earlier showNoAccount.
	 */
	public void showLed(int iconResourceId) {
		statusLed.setVisibility(View.VISIBLE);
		statusLed.setImageResource(iconResourceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("[BaseStatusBarFragment]", "onCreateView called");
		View view = inflater.inflate(R.layout.call_status_bar, container, false);
		accountNameText = view.findViewById(R.id.account_name_text);
		statusLed = view.findViewById(R.id.status_led);
		return view;
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("[BaseStatusBarFragment]", "onResume called");

		// Stays null if the manager throws, and that case is then handled the same as having no
		// accounts.
		List<AccountRegistrar> accountRegistrarList = null;
		try {
			accountRegistrarList = EqallManager.getInstance(getContext()).getRegistrators();
		} catch (RuntimeException re) {
			Log.d("[BaseStatusBarFragment]", String.valueOf(re.getMessage()));
		}
		if (accountRegistrarList != null) {
			// An empty list counts as no accounts only once the manager reports they are loaded;
			// before that, the current text is kept.
			if (accountRegistrarList.size() == 0 && EqallManager.getInstance(getContext()).isAccountsLoaded()) {
				showNoAccount();
			}

			// The name text is shown whenever a list was obtained, even an empty one.
			this.accountNameText.setVisibility(View.VISIBLE);
		} else {
			showNoAccount();
		}
	}

	/**
	 * Empty hook that StatusBarFragment calls once its views and click handlers are wired.
	 */
	protected void onStatusBarReady() {
	}
}
