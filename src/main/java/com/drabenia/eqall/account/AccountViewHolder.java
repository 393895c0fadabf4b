/*
 * Row holder for account_cell: it looks up the row's views, fills the presence spinner from
 * PresenceLabels, and turns each click into an AccountActionListener call carrying the row's
 * adapter position. The account switch also changes the row's own visibility at once, before the
 * listener hears of it. Tapping the account data area expands or collapses the controls.
 * AccountListAdapter sets the public flags and views again on each bind.
 */
package com.drabenia.eqall.account;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;
import com.drabenia.eqall.account.presence.PresenceStatusSpinnerAdapter;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.PresenceLabels;
import com.drabenia.eqall.views2.UserSelectionActionSpinner;

import java.util.ArrayList;
import java.util.List;

import org.linphone.mediastream.MediastreamerAndroidContext;

public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Callbacks receive getAdapterPosition(), which is RecyclerView.NO_POSITION when the holder is
     * no longer tied to adapter data, so implementations must check it before indexing.
     */
    public interface AccountActionListener {
        void onStatusClicked(int position);
        void onEditClicked(int position);
        void onPresenceClicked(int position);
        void onEnabledChanged(int position, boolean enabled);
        void onHomeClicked(int position);
        void onControlsToggled(int position);
        void onPresenceSelected(int position, PresenceStatus status);
        void onDeleteClicked(int position);
    }

    public final ImageView editButton;
    public final ImageView presenceButton;
    public final ImageView deleteButton;
    public final ImageView homeButton;
    public final ImageView regStatus;
    public final UserSelectionActionSpinner presenceSpinner;
    public final LinearLayout controlsHolder;
    public final TextView displayName;
    public final TextView regAddress;
    public final Switch accountSwitch;

    private final RelativeLayout accountData;
    private final AccountActionListener listener;
    private List<PresenceStatus> presenceStatuses;

    public final PresenceStatusSpinnerAdapter presenceAdapter;

    /**
     * Written by the adapter on bind: selected marks the default account, while editing and
     * enabled both follow the account's enabled flag, as opposites.
     */
    public boolean selected;
    public boolean editing = false;
    public boolean enabled = true;

    public AccountViewHolder(View view, AccountActionListener listener) {
        super(view);
        deleteButton = view.findViewById(R.id.delete);
        presenceButton = view.findViewById(R.id.phonebook_presence_btn);
        editButton = view.findViewById(R.id.edit);
        homeButton = view.findViewById(R.id.home);
        presenceSpinner= view.findViewById(R.id.presence_status_spinner);
        // editing is still false here, so the spinner starts enabled.
        presenceSpinner.setEnabled(!editing);
        displayName = view.findViewById(R.id.displayname);
        regAddress = view.findViewById(R.id.regAddress);
        accountSwitch = view.findViewById(R.id.account_switch);
        accountData = view.findViewById(R.id.account_data);
        view.findViewById(R.id.selector);
        regStatus = view.findViewById(R.id.regStatus);
        controlsHolder = view.findViewById(R.id.controlsHolder);
        this.listener = listener;

        accountData.setOnClickListener(this);

        presenceStatuses = new ArrayList<>();
        // PresenceStatus.valueOf throws IllegalArgumentException for any label that is not a
        // constant's exact name, which would fail the row's construction. The list keeps the
        // labels' order, and the adapter gets the same order, so a spinner position also indexes
        // presenceStatuses.
        for(String status : PresenceLabels.presenceLabels) {
            presenceStatuses.add(PresenceStatus.valueOf(status));
        }
        presenceAdapter = new PresenceStatusSpinnerAdapter(MediastreamerAndroidContext.getContext(), R.layout.presence_spinner_item);
        presenceAdapter.addAll(presenceStatuses);

        presenceSpinner.setAdapter(presenceAdapter);

        accountSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the switch already shows its new state, so unchecked
                // means the account was just disabled: editing turns on, the presence button hides
                // and the spinner is locked. The row changes before the listener call, so it
                // reflects the toggle even if no rebind follows.
                editing = !accountSwitch.isChecked();
                enabled = !editing;
                presenceButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
                regStatus.setVisibility(editing ? View.VISIBLE : View.GONE);
                presenceSpinner.setEnabled(!editing);
                if (listener != null) listener.onEnabledChanged(getAdapterPosition(), accountSwitch.isChecked());
            }
        });
        presenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onPresenceClicked(getAdapterPosition());
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onEditClicked(getAdapterPosition());
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onHomeClicked(getAdapterPosition());
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onDeleteClicked(getAdapterPosition());
            }
        });
        regStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onStatusClicked(getAdapterPosition());
            }
        });
        presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the user's picks are passed on, not the bind's setSelection.
                if (!presenceSpinner.isUserAction()) {
                    return;
                }
                // Clearing the flag first makes the setSelection below, and later selections made
                // by binds, hit the early return instead of being reported again.
                presenceSpinner.setUserActionOnSpinner(false);
                if (listener != null) listener.onPresenceSelected(getAdapterPosition(), presenceStatuses.get(position));
                presenceSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Tapping the account area toggles the controls, but the listener hears only about
        // opening; collapsing stays local. A later bind resets this to visible only for the
        // default account.
        if (controlsHolder.getVisibility() == View.VISIBLE) {
            controlsHolder.setVisibility(View.GONE);
        } else {
            controlsHolder.setVisibility(View.VISIBLE);
            if (listener != null) listener.onControlsToggled(getAdapterPosition());
        }
    }
}
