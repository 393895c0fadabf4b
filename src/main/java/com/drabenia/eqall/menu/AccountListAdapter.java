/*
 * Backs the side menu's list of non-default accounts. The constructor copies only registrars whose
 * isActive() is false, and getView binds each one to a side_menu_account_cell row with a name, an
 * address, an enable switch and a status LED. Toggling a switch updates the LED and address at
 * once. It then reloads the account by the id kept in the switch tag, sets enabled, forces Offline
 * presence on disable, saves through AccountsManager and calls EqallManager.refreshAccount.
 */
package com.drabenia.eqall.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.service.AccountsManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.tools.Log;

class AccountListAdapter extends BaseAdapter {
	private final Context context;
	private List<AccountRegistrar> accounts;

	AccountListAdapter(Context context, List<AccountRegistrar> accounts) {
		this.context = context;
		// A new list, so the filtering never alters the caller's list.
		this.accounts = new ArrayList<>();
		// the default account is shown separately, so it is left out of the list
		for (AccountRegistrar r : accounts) {
			if (!r.isActive()) {
				this.accounts.add(r);
			}
		}
	}

	@Override
	public int getCount() {
		return accounts != null ? accounts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AccountRegistrar registrar = (AccountRegistrar) getItem(position);
		View view;

		// Recycled rows are reused as they are; every value below, including the switch listener,
		// is bound again, so no stale data from an earlier account remains.
		if (convertView != null) {
			view = convertView;
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.side_menu_account_cell, parent, false);
		}
		
		int ledIcon;
		final ImageView icon = view.findViewById(R.id.account_status);
		TextView name = view.findViewById(R.id.account_display_name);
		final TextView address = view.findViewById(R.id.account_address);
		Switch swtch = view.findViewById(R.id.account_switch);
		swtch.setChecked(registrar.getAccount().enabled);
		// The click handler reads the account id from this tag and reloads the stored entity by
		// it.
		swtch.setTag(registrar.getAccount().accountId);
		swtch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((Switch) v).isChecked();
				int ledIcon = ledIconFor(registrar.getAccount().registrationState,isChecked);
				icon.setImageResource(ledIcon);
				if (!isChecked) {

					// Disabled rows show the bare user name. Enabled rows get the SIP address only
					// after the lookup below finds the account.
					address.setText(registrar.getAccount().userName);
				}

				AccountEntity account = AccountsManager.findAccountById(swtch.getTag().toString());
				if (account != null) {
					account.enabled = isChecked;
					if(!isChecked) {
						account.presenceStatus = PresenceStatus.Offline;
					}

					AccountsManager.getInstance().saveAccount(account);
					EqallManager.getInstance(context).refreshAccount(account);
					if (isChecked) {
						address.setText(registrar.getAccount().toSipAddress(false));
					}
				}
			}
		});

		name.setText(registrar.getAccount().displayName);
		address.setText(registrar.getAccount().toDisplayAddress());
		view.setTag(registrar.getAccount().accountId);
		ledIcon = ledIconFor(registrar.getAccount().registrationState,registrar.getAccount().enabled);
		icon.setImageResource(ledIcon);
		return view;
	}


	/**
	 * Disabled always gives led_disabled. Enabled gives connected for Ok, inprogress for Progress,
	 * error for Failed, and led_disconnected for any other state, null included.
	 */
	private int ledIconFor(RegistrationState2 status, boolean isEnabled) {
		int ledIcon = R.drawable.led_disconnected;
		if(!isEnabled) {
			ledIcon = R.drawable.led_disabled;
		} else {
			try {
				if (status == RegistrationState2.Ok ) {
					ledIcon = R.drawable.led_connected;
				} else if (status == RegistrationState2.Progress ) {
					ledIcon = R.drawable.led_inprogress;
				} else if (status == RegistrationState2.Failed ) {
					ledIcon = R.drawable.led_error;
				}
			} catch (Exception e) {
				Log.e(e);
			}
		}

		return ledIcon;
	}

}
