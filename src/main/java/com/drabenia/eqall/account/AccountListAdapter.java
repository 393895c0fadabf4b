/*
 * RecyclerView adapter that renders account entities into account_cell rows built by
 * AccountViewHolder, whose clicks go to the listener passed in. Each bind derives the row's look
 * from three things: the entity's enabled flag, its registration state, and whether its accountId
 * matches the app's default account. setAccounts swaps the backing list and redraws everything,
 * and getItem and getItemCount read that same list.
 */
package com.drabenia.eqall.account;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.App;
import com.drabenia.eqall.R;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.RegistrationState2;

import java.util.List;

import org.linphone.core.tools.Log;

import common.ui.util.SelectableAdapter;
import common.ui.util.SnackBarHelper;

public class AccountListAdapter extends SelectableAdapter<AccountViewHolder> implements SectionIndexer {
    private List<AccountEntity> accounts;

    private String[] sections;

    private final Context context;
    private final AccountViewHolder.AccountActionListener listener;

    /**
     * Maps a registration state to a status LED drawable. Null, or any state other than Ok,
     * Progress or Failed, gets the disconnected LED, which is also the fallback if the choice
     * throws.
     */
    private int getStatusIcon(RegistrationState2 status) {
        int statusIcon;

        try {
            if (status == RegistrationState2.Ok) {
                statusIcon = R.drawable.led_connected;
            } else if (status == RegistrationState2.Progress) {
                statusIcon = R.drawable.led_inprogress;
            } else if (status == RegistrationState2.Failed) {
                statusIcon = R.drawable.led_error;
            } else {
                statusIcon = R.drawable.led_disconnected;
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            statusIcon = R.drawable.led_disconnected;
        }
        return statusIcon;
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, int position) {
        AccountEntity account = (AccountEntity) getItem(position);
        holder.displayName.setText(account.displayName);
        holder.regAddress.setText(account.toDisplayAddress());
        holder.regStatus.setImageResource(getStatusIcon(account.registrationState));
        holder.accountSwitch.setChecked(account.enabled);
        AccountEntity defaultAccount = App.getInstance().getDefaultAccount();
        // An account is the default only when a default exists and the accountIds match; with no
        // default, every row is treated as non-default.
        boolean isDefault = (defaultAccount != null && defaultAccount.accountId.equals(account.accountId));
        if (isDefault) {
            holder.homeButton.setColorFilter(ContextCompat.getColor(context, R.color.settings_accent_color), PorterDuff.Mode.SRC_IN);
        } else {
            holder.homeButton.setColorFilter(ContextCompat.getColor(context, R.color.grey_color), PorterDuff.Mode.SRC_IN);
        }
        holder.presenceSpinner.setSelection(holder.presenceAdapter.getPosition(account.presenceStatus));
        holder.selected = isDefault;
        // A disabled account is shown in editing mode: the delete button is visible, the
        // registration LED and presence button are gone, and the address is hidden but still takes
        // its space. Default rows also get their controls expanded and an accent-tinted home
        // button.
        holder.editing = !account.enabled;
        holder.enabled = account.enabled;
        holder.regStatus.setVisibility(account.enabled ? View.VISIBLE : View.GONE);
        holder.controlsHolder.setVisibility(isDefault? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(holder.editing ? View.VISIBLE : View.INVISIBLE);
        holder.presenceButton.setVisibility(holder.enabled ? View.VISIBLE : View.GONE);
        // Each button's caption shares its parent with it in account_cell.
        ((View) holder.deleteButton.getParent()).setVisibility(holder.deleteButton.getVisibility());
        ((View) holder.presenceButton.getParent()).setVisibility(holder.presenceButton.getVisibility());
        holder.regAddress.setVisibility(account.enabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.account_cell, viewGroup, false);
        return new AccountViewHolder(view, listener);
    }

    public AccountListAdapter(Context context, List<AccountEntity> accounts, AccountViewHolder.AccountActionListener listener, SnackBarHelper
            selectionHelper) {
        super(selectionHelper);
        this.context = context;
        setAccounts(accounts);
        this.listener = listener;
    }

    /**
     * Stores the given list itself, not a copy, and redraws every row.
     */
    public void setAccounts(List<AccountEntity> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int index) {
        // Indexes at or past the end return null instead of throwing.
        if (index >= getItemCount()) {
            return null;
        }
        return accounts.get(index);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Section indexing is flat: every section maps to position 0 and every position to section 0.
     */
    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    /**
     * Ids are row positions, so an account's id changes when rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }
}
