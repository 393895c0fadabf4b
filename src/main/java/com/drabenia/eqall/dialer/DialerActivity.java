/*
 * Dial-pad screen that fills a number from intents or key presses, then places calls, transfers
 * the current call or redials. The layout is inflated asynchronously, so a number that arrives
 * before the views exist is parked in pendingNumber and replayed in the inflate callback, and
 * viewsReady guards code that touches the buttons. A core listener added in onResume and removed
 * in onPause refreshes the call icon and the back-to-call control on each call state change.
 * transferMode, read from the "isTransfer" extra or saved state, makes the call button transfer
 * the current call instead of dialing.
 */
package com.drabenia.eqall.dialer;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.call.MakeCallTask;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;

import org.linphone.call.CallHelper;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.dialer.views.AddressText;
import org.linphone.dialer.views.Digit;
import org.linphone.mediastream.Version;

public class DialerActivity extends MainActivity implements AddressText.AddressChangedListener, View.OnClickListener, View.OnLongClickListener {
	private AddressText addressText;
    private Button digit1Button;
    private Button digit2Button;
    private Button digit3Button;
    private Button digit4Button;
    private Button digit5Button;
    private Button digit6Button;
    private Button digit7Button;
    private Button digit8Button;
    private Button digit9Button;
    private Button digit00Button;
    private Button digitStarButton;
    private Button digitHashButton;
    private ImageButton eraseButton;
    private ImageButton callButton;
    private ImageButton videoCallButton;

    /**
     * At most one launched call task is kept; it is cancelled before a replacement starts and in
     * onPause.
     */
    private MakeCallTask outgoingCallTask;

    /**
     * onResume clears the typed address while this is true; handleIntent sets it false so a number
     * delivered by an intent survives the next resume, and onResume sets it back to true at its
     * end.
     */
    private boolean resetAddressOnResume;
    private boolean transferMode;
    /**
     * Number taken from an intent while addressText was still null; the inflate callback consumes
     * it and resets it to null.
     */
    private String pendingNumber;
    /**
     * Fallback for redial when no last dialed number has been saved.
     */
    private String lastNumber;

    private CoreListenerStub callStateListener;
    /**
     * Set only after setupViews runs in the inflate callback; updateCallIcon dereferences
     * callButton, so callers check this first.
     */
    private boolean viewsReady;

    /**
     * Uses the core's current call; when there is none, falls back to the call whose call-log id
     * equals the CallHelper's answered call id. Returns null with no core or no match.
     */
    private Call findCurrentCall() {
        Call currentCall = null;
        Core core = EqallManager.getCore(this);
        if (core != null) {
            currentCall = core.getCurrentCall();

            if (currentCall == null) {
                CallHelper callHelper = EqallManager.getCallHelper(this);
                if (callHelper != null) {
                    for (Call call : core.getCalls()) {
                        if (call.getCallLog().getCallId().equals(callHelper.getAnsweredCallId())) {
                            currentCall = call;
                            break;
                        }
                    }
                }
            }
        }

        return currentCall;
    }

    public DialerActivity() {
        activityName = "Dialer";
    }

    /**
     * Three paths: the custom CallLaunched action with a NumberToCall extra starts a MakeCallTask
     * right away; ACTION_CALL or tel: data is stripped of its scheme; any other data is resolved
     * to a number through ContactManager.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Keep whatever this intent puts in the address field when onResume runs next.
        resetAddressOnResume = false;

        String uriToCall = null;

        String action = intent.getAction();
        Log.w(activityName, String.format("Handle Intent Params %s. Action %s", activityName, action));
        if ("com.drabenia.eqall.intent.action.CallLaunched".equals(action) && intent.getStringExtra("NumberToCall") != null) {
            // This part is related with custom intent!
            String numberToCall = intent.getStringExtra("NumberToCall");
            org.linphone.core.tools.Log.i("[Dialer] ACTION_CALL_EQALL with number: " + numberToCall);
            if (addressText != null)
                addressText.setText(numberToCall);
            // On a cold start the default account is not registered yet: the task waits for it.
            outgoingCallTask = new MakeCallTask(this, numberToCall);
            // This branch leaves uriToCall null, so the block below does not start a second call
            // for the same intent.
            outgoingCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intent.getData() != null) {
            Uri uri = intent.getData();
            org.linphone.core.tools.Log.i("[Dialer] Intent data is: " + uri.toString());
            // getData() is non-null here, so getDataString() is too.
            if (Intent.ACTION_CALL.equals(action) || intent.getDataString().startsWith("tel:")) {
                uriToCall = intent.getDataString();
                try {
                    // Non-tel URIs may be URL-encoded
                    if (!uriToCall.startsWith("tel:"))
                        uriToCall = URLDecoder.decode(uriToCall, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    org.linphone.core.tools.Log.e("[Dialer] Unable to decode URI " + uriToCall);
                }
                // Both schemes are four characters long, so "tel:123" becomes "123", and an
                // encoded "sip%3Aalice" is decoded to "sip:alice" and becomes "alice".
                if (uriToCall.startsWith("sip:")) {
                    uriToCall = uriToCall.substring(4);
                } else if (uriToCall.startsWith("tel:")) {
                    uriToCall = uriToCall.substring(4);
                }
                org.linphone.core.tools.Log.i("[Dialer] ACTION_CALL with number: " + uriToCall);
            } else {
                ContactManager contactManager = ContactManager.getInstance();
                uriToCall = contactManager.getNumberFromUri(getContentResolver(), uri);
                org.linphone.core.tools.Log.i("[Dialer] " + action + " with number: " + uriToCall);
            }
        } else {
            org.linphone.core.tools.Log.w("[Dialer] Intent data is null for action " + action);
        }

        // When the views exist, the number is shown and any running task is cancelled; a new call
        // starts only for non-tel data, so a tel: link only fills the pad. Before inflation the
        // number waits in pendingNumber.
        if (uriToCall != null) {
            if (addressText != null) {
                addressText.setText(uriToCall);
                // Directly make call
                if (outgoingCallTask != null)
                    outgoingCallTask.cancel(true);
                if (!intent.getDataString().startsWith("tel:")) {
                    outgoingCallTask = new MakeCallTask(this, uriToCall);
                    outgoingCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                pendingNumber = uriToCall;
            }
        }
    }

	/**
	 * Flags are reset before the inflation starts, and handleIntent runs last, after transferMode
	 * is read; during onCreate the views are usually not inflated yet, so most numbers end up in
	 * pendingNumber.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        resetAddressOnResume = true;
        viewsReady = false;

		(new androidx.asynclayoutinflater.view.AsyncLayoutInflater(this)).inflate(R.layout.dialer, null, new androidx.asynclayoutinflater.view.AsyncLayoutInflater.OnInflateFinishedListener() {
			@Override
			public void onInflateFinished(View v, int resid, ViewGroup parent) {
				LinearLayout fragmentContainer = findViewById(R.id.fragmentContainer);
				fragmentContainer.addView(v, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                setupViews(v);

                viewsReady = true;

                // Replays the deferred part of handleIntent: show the number, cancel any running
                // task, and call unless the activity's intent data uses the tel: scheme.
                if (pendingNumber != null) {
                    addressText.setText(pendingNumber);
                    // Directly make call
                    if (outgoingCallTask != null)
                        outgoingCallTask.cancel(true);

                    if (!getIntent().getDataString().startsWith("tel:")) {
                        outgoingCallTask = new MakeCallTask(getApplicationContext(), pendingNumber);
                        outgoingCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // The replayed number is kept for redial when nothing was saved as the last
                    // dialed number.
                    lastNumber = pendingNumber;
                    pendingNumber = null;
                }
			}
		});

        if (isTablet()) {
            View fragment2 = findViewById(R.id.fragmentContainer2);
            fragment2.setVisibility(View.GONE);
        }

        // Created here but registered only in onResume and removed in onPause.
        callStateListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // Until the keypad is inflated there is no call button; setupViews sets its icon.
                if (viewsReady)
                    updateCallIcon();
                updateCallControls();
            }
        };

		// FOREGROUND_SERVICE is only listed from Android P, the API level that introduced that
		// permission.
		if (Version.sdkAboveOrEqual(Build.VERSION_CODES.P)) {
            permissions = new String[] {
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
            };
        }

        transferMode = false;
        if (getIntent() != null) {
            transferMode = getIntent().getBooleanExtra("isTransfer", false);

            // Get the switch button status
            getIntent().getBooleanExtra("callScreenInitialized", false);
        }

        // Called after transferMode is set from the same intent.
        handleIntent(this.getIntent());
	}
	
	@Override
	protected void onDestroy() {
        // The view fields are cleared only if inflation finished and set them.
        if (viewsReady) {
            addressText = null;
            callButton = null;
            videoCallButton = null;
            digit00Button = null;
            digit1Button = null;
            digit2Button = null;
            digit3Button = null;
            digit4Button = null;
            digit5Button = null;
            digit6Button = null;
            digit7Button = null;
            digit8Button = null;
            digit9Button = null;
            digitHashButton = null;
            digitStarButton = null;
            eraseButton = null;
        }

        if (callStateListener != null) {
            callStateListener = null;
        }

		super.onDestroy();
	}

    @Override
    protected void onStart() {
        super.onStart();

        org.linphone.core.tools.Log.i("Dialer onStart");
    }

	/**
	 * Binds each key; only Digit00, Digit1 and erase get long-click handling, matching the cases
	 * in onLongClick. The video button is disabled and greyed when video calls are off in the
	 * settings.
	 */
	private void setupViews(View view) {
        addressText = view.findViewById(R.id.address);
		addressText.setAddressListener(this);

        digit00Button = view.findViewById(R.id.Digit00);
        digit00Button.setOnClickListener(this);
        digit00Button.setOnLongClickListener(this);
        digit1Button = view.findViewById(R.id.Digit1);
        digit1Button.setOnClickListener(this);
        digit1Button.setOnLongClickListener(this);
        digit2Button = view.findViewById(R.id.Digit2);
        digit2Button.setOnClickListener(this);
        digit3Button = view.findViewById(R.id.Digit3);
        digit3Button.setOnClickListener(this);
        digit4Button = view.findViewById(R.id.Digit4);
        digit4Button.setOnClickListener(this);
        digit5Button = view.findViewById(R.id.Digit5);
        digit5Button.setOnClickListener(this);
        digit6Button = view.findViewById(R.id.Digit6);
        digit6Button.setOnClickListener(this);
        digit7Button = view.findViewById(R.id.Digit7);
        digit7Button.setOnClickListener(this);
        digit8Button = view.findViewById(R.id.Digit8);
        digit8Button.setOnClickListener(this);
        digit9Button = view.findViewById(R.id.Digit9);
        digit9Button.setOnClickListener(this);
        digitStarButton = view.findViewById(R.id.DigitStar);
        digitStarButton.setOnClickListener(this);
        digitHashButton = view.findViewById(R.id.DigitHash);
        digitHashButton.setOnClickListener(this);
        eraseButton = view.findViewById(R.id.erase);
        eraseButton.setOnClickListener(this);
        eraseButton.setOnLongClickListener(this);
        callButton = view.findViewById(R.id.call);
        callButton.setOnClickListener(this);
        videoCallButton = view.findViewById(R.id.video_call);
        videoCallButton.setOnClickListener(this);
        boolean videoEnabled = AppSettings.getInstance().isVideoCallEnabled();
        if (!videoEnabled) {
            videoCallButton.setEnabled(false);
            videoCallButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_grey_color)));
        }

        // The SipUri extra is parsed by the core and only its username part goes into the address
        // field.
        if (getIntent() != null) {
            String sipUri = getIntent().getStringExtra("SipUri");

            Core core = EqallManager.getCore(this);
            if (core != null) {
                Address address = core.createAddress(sipUri);
                if (address != null) {
                    addressText.setText(address.getUsername());
                }
            }

            // Update the callButton icon
            if (callButton != null) {
                if (transferMode) {
                    callButton.setImageResource(R.drawable.ic_transfer_dialer);
                }
                else {
                    callButton.setImageResource(R.drawable.ic_phone_call);
                }
            }
        }

		// Runs after callButton is bound, because updateCallIcon dereferences it.
		linkDigitsToAddress(view);
        updateCallIcon();
	}
	
	/**
	 * Depth-first search of the view tree; any ViewGroup is only searched, never added itself,
	 * even if it is an instance of clazz.
	 */
	private <T> Collection<T> findChildrenOfType(ViewGroup viewGroup, Class<T> clazz) {
		Collection<T> children = new ArrayList<T>();

		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				children.addAll(findChildrenOfType((ViewGroup) child, clazz));
			} else if (clazz.isInstance(child)) {
				children.add(clazz.cast(child));
			}
		}

		return children;
	}
	
	/**
	 * Each Digit view found in the inflated layout is given the address field to type into.
	 */
	private void linkDigitsToAddress(View v) {
		if (v == null) {
			return;
		}
		Collection<Digit> digits = findChildrenOfType((ViewGroup) v, Digit.class);
		for (Digit digit : digits) {
			digit.setAddressWidget(addressText);
		}
	}

    /**
     * Shows the transfer icon only when transferMode is on, at least one call exists, and the
     * current call is not in an outgoing setup state; for example, during an outgoing ringing call
     * the phone icon stays even in transfer mode.
     */
    private void updateCallIcon() {
        // Update the callButton icon
        Core core = EqallManager.getCore(this);
        if (core == null) {
            callButton.setImageResource(R.drawable.ic_phone_call);
            return;
        }

        boolean callCanBePaused = true;
        Call call = findCurrentCall();
        if (call != null) {
            Call.State state = call.getState();
            // The outgoing states mean the call is not yet established.
            switch (state) {
                case OutgoingInit:
                case OutgoingProgress:
                case OutgoingRinging: {
                    callCanBePaused = false;
                }
                break;
                default:
                    break;
            }
        }

        // Update the callButton icon
        if (core.getCallsNb() > 0 && callCanBePaused) {
            if (transferMode) {
                callButton.setImageResource(R.drawable.ic_transfer_dialer);
            }
            else {
                callButton.setImageResource(R.drawable.ic_phone_call);
            }
        }
        else {
            callButton.setImageResource(R.drawable.ic_phone_call);
        }
    }

    /**
     * Same rule as updateCallIcon, but it drives the status bar's back-to-call control and needs
     * no inflated views, so the listener calls it even before viewsReady.
     */
    private void updateCallControls() {
        Core core = EqallManager.getCore(this);
        if (core == null) {
            statusBarFragment.setBackToCallVisible(false);
            return;
        }

        boolean callCanBePaused = true;
        Call call = findCurrentCall();
        if (call != null) {
            Call.State state = call.getState();
            switch (state) {
                case OutgoingInit:
                case OutgoingProgress:
                case OutgoingRinging: {
                    callCanBePaused = false;
                }
                break;
                default:
                    break;
            }
        }

        // Show the back-to-call control only when there is a call that is not outgoing
        if (core.getCallsNb() > 0 && callCanBePaused) {
            statusBarFragment.setBackToCallVisible(true);
        }
        else {
            statusBarFragment.setBackToCallVisible(false);
        }
    }
	
	/**
	 * Three cases: erase deletes one character, call or video call dials, transfers or redials,
	 * and any other view is treated as a key button.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.erase) {
			// Delete the character before the cursor
			if (addressText.getText().length() > 0) {
				int start = addressText.getSelectionStart();

                if (start == -1) {
                    start = addressText.getEditableText().length() - 1;
                }

				// A start of 0 means the cursor is at the beginning, so there is nothing before it
				// to delete.
				if (start > 0) {
					addressText.getEditableText().delete(start - 1, start); // Delete on screen
				}

				if (addressText.getText().length() == 0) {
                    //if the address is empty clear focus
                    addressText.clearFocus();
                }
			}
		} else if (id == R.id.call || id == R.id.video_call) {
            // Dialing requires non-empty text and a default account whose registration state is
            // Ok; otherwise a toast is shown and nothing is dialed.
            String extractedDigits = addressText.getEditableText().toString();

            if (!StringUtils.isNullOrEmpty(extractedDigits))
            {
                AccountEntity account = EqallManager.getInstance(this).getDefaultAccount();

                if (account == null) {
                    Toast.makeText(this, getString(R.string.error_no_default_account), Toast.LENGTH_LONG).show();
                    return;
                }

                if (account.registrationState != RegistrationState2.Ok) {
                    Toast.makeText(this, getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
                    return;
                }

                AppSettings appSettings = AppSettings.getInstance();
                appSettings.setLastDialedNumber(extractedDigits);

                // In transfer mode the typed number goes to the current call, if any, and then the
                // screen returns to normal dialing with the phone icon and the video button style
                // restored.
                if (transferMode) {
                    Call call = findCurrentCall();
                    if (call != null) {
                        call.transfer(extractedDigits);
                    }

                    transferMode = false;
                    addressText.setText("");
                    statusBarFragment.setBackToCallVisible(false);
                    callButton.setImageResource(R.drawable.ic_phone_call);
                    videoCallButton.setImageResource(R.drawable.ic_cameraview);
                    videoCallButton.setColorFilter(ContextCompat.getColor(this, R.color.drabenia_green_call_button));
                    boolean videoEnabled = appSettings.isVideoCallEnabled();
                    if (!videoEnabled) {
                        videoCallButton.setEnabled(false);
                        videoCallButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_grey_color)));
                    }
                }
                else {
                    // A RuntimeException from getInstance is logged instead of crashing the click;
                    // with no manager no call is made.
                    EqallManager manager = null;
                    try {
                        manager = EqallManager.getInstance(this);
                    }
                    catch (RuntimeException re) {
                        org.linphone.core.tools.Log.e("[DialerActivity] ", re);
                        re.printStackTrace();
                    }

                    if (manager != null) {
                        if (v.getId() == R.id.call) {
                            manager.startOutgoingCall(extractedDigits, "", false);
                        } else if (v.getId() == R.id.video_call) {
                            manager.startOutgoingCall(extractedDigits, "", true);
                        }
                    }
                }
            }
            else {
                // Empty field: the saved last dialed number is preferred, then lastNumber, and the
                // cursor is put at the end of the recalled text.
                String lastDialedNumber = AppSettings.getInstance().getLastDialedNumber();
                if (lastDialedNumber.isEmpty()) {
                    lastDialedNumber = lastNumber;
                }

                if (!StringUtils.isNullOrEmpty(lastDialedNumber)) {
                    addressText.setText(lastDialedNumber);
                    addressText.setSelection(addressText.getText().toString().length());
                }
            }
        } else {
            // The key's label must contain a newline, and only the text before it is used, for
            // example "2\nABC" gives "2"; without a newline, substring(0, -1) throws.
            String key = ((Button) v).getText().toString();
            key = key.substring(0, key.indexOf("\n"));

            Core core = EqallManager.getCore(this);
            if (core != null) {
                // The previous tone is stopped first so presses do not overlap, then the key plays
                // for 400 ms.
                core.stopDtmf();
                core.playDtmf(key.charAt(0), 400);
            }

            if (addressText != null) {
                int start = addressText.getSelectionStart();
                // With no cursor position the key is appended at the end.
                if (start == -1) {
                    start = addressText.length();
                }
                if (start >= 0) {
                    addressText.getEditableText().insert(start, key);
                }
            }
		}
	}

    /**
     * Returning true consumes the long press so onClick does not also run. A long press on 00
     * inserts "+", on 1 clears the field and calls "*0" only when there are no calls, and on erase
     * clears the whole field.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.Digit00:
                if (addressText != null) {
                    int start = addressText.getSelectionStart();
                    if (start == -1) {
                        start = addressText.length();
                    }
                    if (start >= 0) {
                        addressText.getEditableText().insert(start, "+");
                    }
                }
                return true;
            case R.id.Digit1:
                Core core = EqallManager.getCore(this);
                if (core != null && core.getCalls().length == 0) {
                    addressText.getEditableText().clear();
                    EqallManager.getInstance(this).startOutgoingCall("*0", getString(R.string.voice_mail), false);
                }
                return true;
            case R.id.erase:
                addressText.getEditableText().clear();
                addressText.clearFocus();
                return true;
            default:
                return false;
        }
    }

	/**
	 * handleIntent runs first, then transferMode is kept unless the new intent sets "isTransfer".
	 * Here the raw SipUri text is shown, unlike setupViews, which shows only its username.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

		Log.w(activityName, String.format("Dialer Activity %s new intent", activityName));
		handleIntent(intent);

        if (intent != null) {
            transferMode = intent.getBooleanExtra("isTransfer", transferMode);

            if (addressText != null && intent.getStringExtra("SipUri") != null) {
                addressText.setText(intent.getStringExtra("SipUri"));
            }

            // Get the switch button status
            intent.getBooleanExtra("callScreenInitialized", false);
        }
	}

    /**
     * Undoes what onResume set up: the pending call task is cancelled and the call-state listener
     * is removed.
     */
    @Override
    protected void onPause() {
        if (outgoingCallTask != null) {
            outgoingCallTask.cancel(true);
        }

        Core core = EqallManager.getCore(this);
        if (core != null) {
            core.removeListener(callStateListener);
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the flag written under the same key in onSaveInstanceState.
        transferMode = savedInstanceState.getBoolean("isTransfer");
    }

    /**
     * Marks the dialer tab as selected and registers the call-state listener. With no calls left,
     * transfer mode is switched off and written back into the intent extra, so a later read of
     * "isTransfer" from that intent does not turn it back on.
     */
    @Override
    protected void onResume() {
        super.onResume();

        dialerNormalIcon.setVisibility(View.GONE);
        dialerSelectIcon.setVisibility(View.VISIBLE);
        dialerCaption.setVisibility(View.VISIBLE);

        Core core = EqallManager.getCore(this);
        if (core != null) {
            core.addListener(callStateListener);

            if (core.getCallsNb() == 0) {
                if (transferMode) {
                    transferMode = false;

                    if (getIntent() != null) {
                        getIntent().putExtra("isTransfer", false);
                    }
                }

                statusBarFragment.setBackToCallVisible(false);
            }
            else {
                statusBarFragment.setBackToCallVisible(true);
            }
        }

        // The icon refresh needs inflated views.
        if (viewsReady) {
            updateCallIcon();
            updateCallControls();
        }

        // The fields are looked up again; before inflation findViewById returns null and the null
        // checks skip the updates.
        addressText = findViewById(R.id.address);
        if (addressText != null) {
            if (resetAddressOnResume) {
                addressText.setText("");
            }
        }

        callButton = findViewById(R.id.call);
        if (callButton != null) {
            if (transferMode) {
                callButton.setImageResource(R.drawable.ic_transfer_dialer);
            }
            else {
                callButton.setImageResource(R.drawable.ic_phone_call);
            }
        }

        videoCallButton = findViewById(R.id.video_call);

        // Reset at the end so only the first resume after an intent keeps its number.
        resetAddressOnResume = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("isTransfer", transferMode);
    }

    /**
     * Required by AddressText.AddressChangedListener; edits to the address need no handling here.
     */
    @Override
	public void onAddressChanged() {
	}
}
