package org.linphone.call;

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
import org.linphone.core.Reason;

/**
 * The incoming call: the caller, answer and decline. Answering opens the in-call screen; the
 * screen closes when its call stops ringing here (ended, or answered elsewhere).
 */
public class CallIncomingActivity extends AppCompatActivity {
    private Core core;
    private Call call;
    private CoreListenerStub listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_incoming);

        core = EqallManager.getCore(this);
        if (core != null) {
            for (Call c : core.getCalls()) {
                if (c.getState() == Call.State.IncomingReceived || c.getState() == Call.State.IncomingEarlyMedia) {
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

        findViewById(R.id.call_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EqallManager.getCallHelper(CallIncomingActivity.this).y(call.getCallLog().getCallId());
                EqallManager.getCallHelper(CallIncomingActivity.this).b(call, false);
                EqallManager.getCallManager(CallIncomingActivity.this).I();
                finish();
            }
        });
        findViewById(R.id.call_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.decline(Reason.Declined);
            }
        });

        listener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call changed, Call.State state, String message) {
                if (changed != call) {
                    return;
                }
                if (state != Call.State.IncomingReceived && state != Call.State.IncomingEarlyMedia) {
                    finish();
                }
            }
        };
        core.addListener(listener);
    }

    @Override
    protected void onDestroy() {
        if (listener != null) {
            core.removeListener(listener);
        }
        super.onDestroy();
    }
}
