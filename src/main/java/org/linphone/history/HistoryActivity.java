/*
 * Shows the call history list and, pushed over it, the details of one remote address.
 * showHistoryDetails stores the address in displayedAddress before adding the fragment, which
 * reads it in onCreateView. The details screen filters the core's call logs down to that address
 * and offers call back and, when no contact matches, creating one via openCreateContact.
 * finishActivity pops the details first and hides the title bar they set.
 */
package org.linphone.history;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.history.HistoryFragment;

import framework.common.util.CameraUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.linphone.contacts.views.ContactAvatar;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;

/**
 * The call history screen (HistoryFragment) and the details of one address: its calls, with call
 * back and add-to-contacts.
 */
public class HistoryActivity extends MainActivity {

    private Address displayedAddress;

    public HistoryActivity() {
        activityName = "History";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, since after a recreation the fragment manager restores the list
        // already shown.
        if (savedInstanceState == null) {
            showFragment(new HistoryFragment(), "History", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        historyNormalIcon.setVisibility(View.GONE);
        historySelectIcon.setVisibility(View.VISIBLE);
        historyCaption.setVisibility(View.VISIBLE);
    }

    /**
     * Back and the top bar's cancel leave the details first.
     */
    @Override
    public void finishActivity() {
        // After leaving the details, the title bar they showed is hidden again.
        if (popBackStack()) {
            hideTopBar();
        } else {
            super.finishActivity();
        }
    }

    public void showHistoryDetails(Address address) {
        // Set before the fragment is added, because the details fragment reads it while building
        // its view.
        displayedAddress = address;
        showFragment(new HistoryDetailsFragment(), "HistoryDetails", true);
    }

    public void showEmptyDetails() {
        showEmptyFragment();
    }

    /**
     * The name (a contact's, else the address's) and every call with the address, newest first.
     */
    public static class HistoryDetailsFragment extends Fragment {
        private String name;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final HistoryActivity activity = (HistoryActivity) getActivity();
            final Address address = activity.displayedAddress;
            View view = inflater.inflate(R.layout.history_detail, container, false);

            PersonalContact contact = ContactManager.getInstance().findContactFromAddress(address);
            // Without a matching contact the name is derived from the address string.
            name = contact != null ? contact.getDisplayName() : CameraUtils.getAddressDisplayName(address.asString());
            ((TextView) view.findViewById(R.id.contact_name)).setText(name);
            ((TextView) view.findViewById(R.id.contact_address)).setText(address.asStringUriOnly());
            RelativeLayout avatarLayout = view.findViewById(R.id.avatar_layout);
            if (contact != null) {
                // A known contact gets its own avatar without presence colouring; otherwise the
                // initials come from the derived name.
                ContactAvatar.displayContactAvatar(contact, avatarLayout, false);
            } else {
                ContactAvatar.displayNameAvatar(name, avatarLayout);
            }

            view.findViewById(R.id.call_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startCall(address.asStringUriOnly(), false);
                }
            });
            View addContact = view.findViewById(R.id.add_contact);
            // Add-to-contacts appears only when no contact matched the address.
            addContact.setVisibility(contact == null ? View.VISIBLE : View.GONE);
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openCreateContact(address);
                }
            });

            LinearLayout calls = view.findViewById(R.id.history_detail_list);
            Core core = EqallManager.getCore(getContext());
            // Without a core the call list stays empty while the rest of the screen is still
            // shown.
            if (core != null) {
                for (CallLog log : core.getCallLogs()) {
                    // The remote side depends on direction: the caller for incoming calls and the
                    // callee for outgoing ones.
                    Address remote = log.getDir() == Call.Dir.Incoming ? log.getFromAddress() : log.getToAddress();
                    if (isSameAddress(remote, address)) {
                        calls.addView(createCallRow(inflater, calls, log));
                    }
                }
            }
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            ((HistoryActivity) getActivity()).showTopBarTitle(name);
        }

        private static boolean isSameAddress(Address remote, Address address) {
            // Only username and domain are compared, so URIs that differ in other parts still
            // match; a log with no remote address or no username never matches.
            return remote != null && remote.getUsername() != null
                    && remote.getUsername().equals(address.getUsername())
                    && remote.getDomain().equals(address.getDomain());
        }

        /**
         * Direction (red when missed or unanswered), date and time, and duration of an answered
         * call.
         */
        private View createCallRow(LayoutInflater inflater, ViewGroup parent, CallLog log) {
            View row = inflater.inflate(R.layout.history_detail_cell, parent, false);
            ImageView direction = row.findViewById(R.id.call_direction_icon);
            boolean incoming = log.getDir() == Call.Dir.Incoming;
            // An incoming call counts as answered unless its status is Missed, and an outgoing one
            // only if it lasted at least one second, so a 0-second outgoing call shows red.
            boolean answered = incoming ? log.getStatus() != Call.Status.Missed : log.getDuration() >= 1;
            direction.setImageResource(incoming ? R.drawable.ic_arrow_incoming : R.drawable.ic_arrow_outgoing);
            direction.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), answered ? R.color.mpk_idle_color : R.color.red_color)));

            // Call log start dates are in seconds, while Date takes milliseconds.
            String date = new SimpleDateFormat("d-MMM-yy HH:mm", Locale.getDefault()).format(new Date(log.getStartDate() * 1000));
            ((TextView) row.findViewById(R.id.call_date_text)).setText(date);
            // Duration in minutes and seconds, e.g. 125 s gives "2" + minutes + "5" + seconds;
            // unanswered calls show no duration.
            String duration = answered
                    ? (log.getDuration() / 60) + getString(R.string.minutes) + (log.getDuration() % 60) + getString(R.string.seconds)
                    : "";
            ((TextView) row.findViewById(R.id.call_duration_text)).setText(duration);
            return row;
        }
    }
}
