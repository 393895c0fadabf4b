/*
 * Shows a call while it is being placed. onCreate takes the first engine call in Idle or in an
 * outgoing state before connection, and closes if none is found. Hang up terminates it. A core
 * listener, registered in onCreate and removed in onDestroy, hands over to CallActivity with the
 * call's id and Outgoing set when the call connects, and closes the screen when the call ends, is
 * released or fails.
 */
package org.linphone.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;

import framework.common.util.CameraUtils;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * The outgoing call while it rings: the callee and hang up. Opens the in-call screen when the call
 * connects, and closes when the call ends.
 */
public class CallOutgoingActivity extends AppCompatActivity {
    private Core core;
    private Call call;
    private CoreListenerStub listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_outgoing);

        core = EqallManager.getCore(this);
        if (core != null) {
            // The first matching call is taken; CallHelper.placeCall starts this screen right
            // after inviteAddressWithParams returns.
            for (Call c : core.getCalls()) {
                Call.State state = c.getState();
                // A call placed a moment ago may still be Idle until the engine starts it.
                if (state == Call.State.Idle || state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress
                        || state == Call.State.OutgoingRinging || state == Call.State.OutgoingEarlyMedia) {
                    call = c;
                    break;
                }
            }
        }
        if (call == null) {
            finish();
            return;
        }

        TextView name = findViewById(R.id.call_peer_name);
        name.setText(CameraUtils.getAddressDisplayName(call.getRemoteAddress().asString()));

        findViewById(R.id.call_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.terminate();
            }
        });

        listener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call changed, Call.State state, String message) {
                if (changed != call) {
                    return;
                }
                if (state == Call.State.Connected) {
                    Intent intent = new Intent(CallOutgoingActivity.this, CallActivity.class);
                    // CallActivity matches on both call id and direction, so Outgoing selects this
                    // side even when the other side of the call, with the same id, is on this
                    // phone too.
                    intent.putExtra("CallId", call.getCallLog().getCallId());
                    intent.putExtra("Outgoing", true);
                    startActivity(intent);
                    // Finishing after startActivity replaces this screen rather than leaving it
                    // under the in-call screen.
                    finish();
                } else if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    finish();
                }
            }
        };
        core.addListener(listener);
    }

    @Override
    protected void onDestroy() {
        // The listener is null when onCreate returned early, in which case none was added.
        if (listener != null) {
            core.removeListener(listener);
        }
        super.onDestroy();
    }
}
