/*
 * Drives the navigation drawer. It shows a menu list that starts the settings, troubleshooting,
 * recordings, assistant and about screens, a card for the default account with an enable switch,
 * and a list of the other accounts. setDrawer must be called before the open and close helpers do
 * anything. onCreateView must run before updateAccountView or refreshAccounts, because both use
 * views it looks up. refreshAccounts builds a new AccountListAdapter and then redraws the card.
 * Picking a row makes that account the default through EqallManager.
 */
package com.drabenia.eqall.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.activities.AboutActivity;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.activities.TroubleshootingActivity;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AdvancedSettingsActivity;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.settings.GeneralSettingsActivity;
import com.drabenia.eqall.settings.SettingsActivity;

import ui.common.menu.SideMenuItem;
import ui.common.menu.SideMenuAdapter;
import ui.common.recordings.RecordingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.tools.Log;

public class SideMenuFragment extends Fragment {
	private ListView itemList;
	private RelativeLayout accountCard;
	/**
	 * Null until setDrawer is called; while null, setDrawerOpen and isOpened do nothing or report
	 * closed.
	 */
	private DrawerLayout drawerLayout;
	private RelativeLayout drawerContent;
	private Switch accountSwitch;
	/**
	 * Assigned in onCreateView; updateAccountView and refreshAccounts use it without a null check.
	 */
	private ListView accountsList;

	/**
	 * Sets the drawer.
	 * @param drawerLayout
	 * @param drawerContent
	 */
	public void setDrawer(DrawerLayout drawerLayout, RelativeLayout drawerContent) {
		this.drawerLayout = drawerLayout;
		this.drawerContent = drawerContent;
	}


	/**
	 * Sets the drawer open.
	 * @param show
	 * @param animate
	 */
	public void setDrawerOpen(boolean show, boolean animate) {
		if (drawerLayout != null && drawerContent != null) {
			if (show) {
				drawerLayout.openDrawer(drawerContent, animate);
			} else {
				drawerLayout.closeDrawer(drawerContent, animate);
			}
		}
	}

	/**
	 * Update account view.
	 * @param account
	 */
	public void updateAccountView(AccountRegistrar account) {
		ImageView icon;
		TextView name;
		TextView address;

		// Only an active registrar updates the card; for any other registrar, or null, the method
		// still refreshes the account list below.
		if (account != null && account.isActive()) {
			icon = accountCard.findViewById(R.id.main_account_status);
			address = accountCard.findViewById(R.id.main_account_address);
			name = accountCard.findViewById(R.id.main_account_display_name);

			address.setText(account.getAccount().toDisplayAddress());
			name.setText(account.getAccount().displayName);
			int ledIcon = ledIconFor(account.getAccount().registrationState, account.getAccount().enabled);
			icon.setImageResource(ledIcon);
		}
		// The adapter stays null until refreshAccounts has found more than one registrar.
		AccountListAdapter alist = ((AccountListAdapter)accountsList.getAdapter());
		if(alist!=null) {
			// Rows are redrawn from the registrars the adapter already holds; which accounts
			// appear is not recomputed.
			alist.notifyDataSetChanged();
		}
	}

	/**
	 * Close drawer.
	 */
	public void closeDrawer() {
		setDrawerOpen(false, false);
	}

	/**
	 * Checks if is opened.
	 * @return true, if is opened
	 */
	public boolean isOpened() {
		// Always checks the drawer on the left edge, whatever view setDrawer was given.
		return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.side_menu, container, false);
		List<SideMenuItem> menuList = new ArrayList<>();
		
		// Menu entries are chosen once, from resource flags and AppSettings, when the view is
		// created; later changes appear only after the view is rebuilt.
		if(!getResources().getBoolean(R.bool.hide_assistant_from_side_menu)){
			menuList.add(new SideMenuItem(getResources().getString(R.string.menu_assistant), R.drawable.menu_assistant));
		}

		menuList.add(new SideMenuItem(getResources().getString(R.string.menu_general), R.drawable.menu_options));

		if(AppSettings.getInstance().isAdvancedEnabled()){
			menuList.add(new SideMenuItem(getResources().getString(R.string.menu_advanced_settings), R.drawable.ic_cameraview));
		}

		menuList.add(new SideMenuItem(getResources().getString(R.string.menu_troubleshooting), R.drawable.menu_options));

		if(!getResources().getBoolean(R.bool.hide_recordings_from_side_menu)){
			menuList.add(new SideMenuItem(getResources().getString(R.string.menu_recordings), R.drawable.menu_recordings));
		}
		itemList = view.findViewById(R.id.item_list);
		itemList.setAdapter(new SideMenuAdapter(getActivity(), R.layout.side_menu_item_cell, menuList));
	
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dispatch compares the item's toString() text with each menu string, so item
				// labels must match these string resources exactly.
				String itemValue = itemList.getAdapter().getItem(position).toString();
				if(itemValue.equals(getString(R.string.menu_logout))){

					// Clears the default proxy, the auth info and the proxy configs from the core,
					// then opens AccountsActivity and finishes the host. With no core, nothing
					// happens, not even navigation.
					Core core = EqallManager.getCore(getContext());
					if(core!=null)
					{
					core.setDefaultProxyConfig(null);
					core.clearAllAuthInfo();
					core.clearProxyConfig();

					startActivity(new Intent().setClass(getActivity(), AccountsActivity.class));
					getActivity().finish();
					}
				}
				else if(itemValue.equals(getString(R.string.menu_settings))) {
					startActivity(new Intent(getActivity(), SettingsActivity.class));
				
				} else if(itemValue.equals(getString(R.string.menu_troubleshooting))) {
					startActivity(new Intent(getActivity(), TroubleshootingActivity.class));
				} else if(itemValue.equals(getString(R.string.menu_general))) {
					startActivity(new Intent(getActivity(), GeneralSettingsActivity.class));
				} else if(itemValue.equals(getString(R.string.menu_advanced_settings))) {
					startActivity(new Intent(getActivity(), AdvancedSettingsActivity.class));
				} else if(itemValue.equals(getString(R.string.menu_assistant))) {
					Intent intent = new Intent(getActivity(), AccountsActivity.class);
					startActivity(intent);
				} else if(itemValue.equals(getString(R.string.menu_recordings))) {
					startActivity(new Intent(getActivity(), RecordingsActivity.class));
				} else if(itemValue.equals(getString(R.string.menu_about))) {
					startActivity(new Intent(getActivity(), AboutActivity.class));
				}
				
				
			}
		});


		accountsList = view.findViewById(R.id.accounts_list);
		accountCard = view.findViewById(R.id.default_account);
		accountSwitch = accountCard.findViewById(R.id.main_account_switch);
		accountSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((Switch)v).isChecked();

				// The entity comes from EqallManager, while updateDefaultAccount reads App's
				// default account for display.
				AccountEntity defAccount =  EqallManager.getInstance(getContext()).getDefaultAccount();

				if(defAccount!=null) {
					defAccount.enabled = isChecked;
					// A disabled account is also marked offline; enabling leaves presenceStatus as it
					// was.
					if(!isChecked) {
						defAccount.presenceStatus = PresenceStatus.Offline;
					}


					// The card is redrawn from the in-memory change first; the account is then
					// saved and passed to refreshAccount.
					updateDefaultAccount();
					AccountsManager.getInstance().saveAccount(defAccount);
					EqallManager.getInstance(getContext()).refreshAccount(defAccount);
				}


			}
		});

		RelativeLayout aboutSide = view.findViewById(R.id.side_menu_about);
		aboutSide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AboutActivity.class));
			}
		});
	

		return view;
	}

	/**
	 * Refresh accounts.
	 */
	public void refreshAccounts() {
		// The account list is shown only with two or more registrars. For example, three
		// registrars with one active give two rows. With one or none the list is hidden and only
		// the card remains.
		List<AccountRegistrar> accounts = EqallManager.getInstance(getContext()).getRegistrators();

		if(accounts!=null && accounts.size()>1)
		{
			accountsList.setVisibility(View.VISIBLE);
			accountsList.setAdapter(null);
			accountsList.setAdapter(new AccountListAdapter(getActivity(), accounts));
			accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row tag, set by AccountListAdapter.getView, holds the account id; rows
					// without a tag are ignored.
					if (view != null && view.getTag() != null) {
						EqallManager.getInstance(getContext()).setDefaultAccount(view.getTag().toString());
					}
				}
			});
		} else {
			accountsList.setVisibility(View.GONE);
		}

		// The card is redrawn on every refresh, whether or not the list is shown.
		updateDefaultAccount();


	}


	private void updateDefaultAccount() {
		// The card becomes visible on every call, even when the checks below leave its contents as
		// they were.
		accountCard.setVisibility(View.VISIBLE);
		ImageView icon = accountCard.findViewById(R.id.main_account_status);
		TextView address = accountCard.findViewById(R.id.main_account_address);
		TextView name = accountCard.findViewById(R.id.main_account_display_name);
		Switch swtch = accountCard.findViewById(R.id.main_account_switch);

		// Without a started App and a core, the card keeps whatever it showed before.
		if (App.isStarted() && EqallManager.getCore(getContext()) != null) {
			AccountEntity defaultAccount = App.getInstance().getDefaultAccount();
			// With no default account the card shows no_account, hides the LED and the switch, and
			// drops its click listener.
			if (defaultAccount == null) {
					name.setText(getString(R.string.no_account));
					icon.setVisibility(View.GONE);
					address.setText("");
					accountCard.setOnClickListener(null);
					swtch.setVisibility(View.GONE);

			} else {
                int ledIcon = ledIconFor(defaultAccount.registrationState, defaultAccount.enabled);

				// Enabled accounts show toDisplayAddress() and disabled ones only the user name,
				// the same rule the list rows follow after a toggle.
				if(defaultAccount.enabled) {
					address.setText(defaultAccount.toDisplayAddress());
				} else {
					address.setText(defaultAccount.userName);
				}

				name.setText(defaultAccount.displayName);
				icon.setImageResource(ledIcon);
				// When hosted by MainActivity, the same LED is mirrored on its status bar.
				if((getActivity() instanceof MainActivity)) {
					((MainActivity)getActivity()).getStatusBar().showLed(ledIcon);
				}
				icon.setVisibility(View.VISIBLE);
				swtch.setChecked(defaultAccount.enabled);
				swtch.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same mapping as AccountListAdapter: disabled gives led_disabled; enabled Ok, Progress and
	 * Failed give connected, inprogress and error; any other state gives led_disconnected.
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
