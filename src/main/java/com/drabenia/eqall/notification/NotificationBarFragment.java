/*
 * Fragment for a notification bar holding a voicemail button with a count, a feature-code spinner,
 * a call-forwarding button, an MPK button and a presence spinner. onCreateView inflates the
 * layout, wires the click and selection handlers and fills both spinners from the default account.
 * The public setters afterwards change tint, visibility and selection, and they need the views and
 * context that onCreateView sets. Button clicks and feature-code picks go to the ActionListener,
 * while a presence pick is sent to the registrar of the default account.
 */
package com.drabenia.eqall.notification;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.account.mailbox.IconTextSpinnerAdapter;
import com.drabenia.eqall.account.presence.PresenceStatusSpinnerAdapter;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.PresenceLabels;
import com.drabenia.eqall.views2.UserSelectionActionSpinner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class NotificationBarFragment extends Fragment  {

    private TextView voicemailCountView;
    private UserSelectionActionSpinner presenceSpinner;
    private AppCompatImageButton voicemailButton, ucfButton, mpkButton;
    private UserSelectionActionSpinner voicemailSpinner;
    private PresenceStatusSpinnerAdapter presenceAdapter;
    private IconTextSpinnerAdapter voicemailAdapter;
    private List<PresenceStatus> presenceStatuses;
    private Context context;
    private NotificationBarFragment.ActionListener actionListener;
    /**
     * Feature codes of the default account. When there are more than one, the spinner is used in
     * place of the single voicemail button.
     */
    private LinkedHashSet<FeatureCode> voicemails;
    /**
     * Receives a feature code with its label, and MPK button presses. Each call is skipped while
     * no listener is set.
     */
    public interface ActionListener {
        void onFeatureCodeClicked(String featurecode, String label);
        void onMpkClicked();
    }

    public void setActionListener(NotificationBarFragment.ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Shows the count view whatever its text. updateVoicemailCount hides it again when there are
     * no new messages.
     */
    private void showVoicemailCount() {
        if(voicemailCountView!=null) {
            voicemailCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the spinner from the account's feature codes. With two or more codes the spinner is
     * used and the button is hidden. With one code or none, the adapter is emptied again and the
     * button shown, so a single code is not offered through the spinner. Example: the codes {A}
     * give an empty spinner and a visible button.
     */
    public void updateVoicemails(AccountEntity defaultAccount) {
        voicemailAdapter.clear();
        if(defaultAccount == null) {
            voicemailButton.setVisibility(View.VISIBLE);
            return;
        }

        voicemailAdapter.addAll(defaultAccount.defaultFeatureCodes);
        if(voicemailAdapter.getCount() > 1) {
            voicemailButton.setVisibility(View.GONE);
        }
        else {
            voicemailAdapter.clear();
            voicemailButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the call-forwarding button red when highlighted and grey otherwise. It needs context,
     * which onCreateView sets.
     */
    public void setUcfHighlighted(boolean highlighted) {
        if(highlighted) {
            ImageViewCompat.setImageTintList(ucfButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.drabenia_red)));
        }
        else {
            ImageViewCompat.setImageTintList(ucfButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey_color)));
        }
    }

    /**
     * Selects the status by its position in the adapter and sets whether the user may change it.
     * The spinner's listener ignores selections for which isUserAction is false.
     */
    public void setPresence(PresenceStatus status, boolean enabled) {
       int position = presenceAdapter.getPosition(status);
       presenceSpinner.setSelection(position);
       presenceSpinner.setEnabled(enabled);

    }

    /**
     * Only newMessages is read. A positive value is shown and tints the button red; zero or less
     * hides the count and tints it grey.
     */
    public void updateVoicemailCount(int totalMessages, int newMessages, boolean messagesWaiting) {
        if(newMessages > 0) {
            voicemailCountView.setText(String.valueOf(newMessages));
            ImageViewCompat.setImageTintList(voicemailButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.drabenia_red)));
            voicemailCountView.setVisibility(View.VISIBLE);
        }
        else {
            voicemailCountView.setVisibility(View.GONE );
            ImageViewCompat.setImageTintList(voicemailButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey_color)));
        }
    }

    /**
     * A disabled button gets a lighter grey, so it looks inactive as well as not responding to
     * clicks.
     */
    public void setMpkEnabled(boolean enabled) {
        mpkButton.setEnabled(enabled);
        if(enabled) {
            ImageViewCompat.setImageTintList(mpkButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey_color)));
        }
        else {
            ImageViewCompat.setImageTintList(mpkButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.light_grey_color)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notification_bar, container, false);
        // The default account is read once here. If it is null, both spinners are disabled further
        // down.
        AccountEntity accountEntity = EqallManager.getInstance(getContext()).getDefaultAccount();
        context = getContext();
        voicemailButton = view.findViewById(R.id.voicemail);
        voicemailCountView = view.findViewById(R.id.voicemail_count);
        voicemailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener!=null) {
                    actionListener.onFeatureCodeClicked("*0", getString(R.string.voice_mail));
                }
            }
        });

        ucfButton = view.findViewById(R.id.ucfButton);
        ucfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener!=null) {
                    actionListener.onFeatureCodeClicked("*4", getString(R.string.unconditional_call_forwarding));
                }
            }
        });
        actionListener = null;
        mpkButton = view.findViewById(R.id.mpk_buttons);
        mpkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener!=null) {
                    actionListener.onMpkClicked();
                }
            }
        });
        showVoicemailCount();
        presenceSpinner = view.findViewById(R.id.presence_status_spinner);
        presenceAdapter = new PresenceStatusSpinnerAdapter(getContext(), R.layout.presence_spinner_item);
        presenceSpinner.setAdapter(presenceAdapter);

        presenceStatuses = new ArrayList<>();
        // Each label becomes a status through PresenceStatus.valueOf, so every label must exactly
        // match an enum constant name or valueOf throws. The list order becomes the spinner order,
        // and the listener maps positions back through this same list.
        for (String presenceLabel : PresenceLabels.presenceLabels) {
            presenceStatuses.add(PresenceStatus.valueOf(presenceLabel));
        }
        presenceAdapter.addAll(presenceStatuses);
        presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections the spinner does not report as user actions are ignored. The flag is
                // cleared before acting, so the next update needs a new user action.
                if(!presenceSpinner.isUserAction()) {
                    return;
                }
                presenceSpinner.setUserActionOnSpinner(false);
                AccountEntity accountEntity = EqallManager.getInstance(getContext()).getDefaultAccount();
                presenceSpinner.setSelection(position);
                List<AccountRegistrar> regs = EqallManager.getInstance(getContext()).getRegistrators();
                // Only the registrar whose account id equals the default account's receives the
                // new status. The account is re-read at selection time and must be non-null here;
                // the spinner is disabled at creation when there is none.
                for (AccountRegistrar reg : regs) {
                    if (reg.getAccount().accountId.equals(accountEntity.accountId)) {
                        reg.updatePresence(true, presenceStatuses.get(position), accountEntity );
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        voicemailSpinner = view.findViewById(R.id.voicemail_spinner);
        voicemailAdapter = new IconTextSpinnerAdapter(getContext(), R.layout.image_text_spinner_item);
        voicemailSpinner.setAdapter(voicemailAdapter);

        // Starts empty. When an account exists, it is replaced by that account's own set, not a
        // copy.
        voicemails = new LinkedHashSet<>();
        if(accountEntity == null) {
            voicemailSpinner.setEnabled(false);
            presenceSpinner.setEnabled(false);
        }
        else {
            voicemails = accountEntity.defaultFeatureCodes;
            // Applies the same rule as updateVoicemails: two or more codes fill the spinner and
            // hide the button, otherwise the adapter stays empty.
            if(voicemails.size() > 1) {
                voicemailButton.setVisibility(View.GONE);
                voicemailAdapter.addAll(voicemails);
            }
        }


        voicemailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!voicemailSpinner.isUserAction()) {
                    return;
                }

                // The selected code is looked up by position in the adapter, and a null item is
                // ignored.
                FeatureCode featureCode = voicemailAdapter.getItem(position);
                if(featureCode == null) {
                    return;
                }

                if(actionListener != null) {
                    actionListener.onFeatureCodeClicked(featureCode.getCode(),  featureCode.getLabel());
                }
                voicemailSpinner.setUserActionOnSpinner(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
