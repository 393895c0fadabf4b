package org.linphone.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.dialer.DialerActivity;

import framework.common.util.CameraUtils;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * The call in progress: the other party, hang up and transfer (the dialer in transfer mode).
 * Closes when the call ends.
 */
public class CallActivity extends AppCompatActivity {
    private Core core;
    private Call call;
    private CoreListenerStub listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);

        core = EqallManager.getCore(this);
        if (core != null) {
            // Both sides of a call between two accounts of this phone share its id: the screen
            // takes the side it was opened for (the call answered here, unless "Outgoing").
            String callId = getIntent().getStringExtra("CallId");
            if (callId == null) {
                callId = EqallManager.getCallHelper(this).k();
            }
            Call.Dir dir = getIntent().getBooleanExtra("Outgoing", false) ? Call.Dir.Outgoing : Call.Dir.Incoming;
            for (Call c : core.getCalls()) {
                if (c.getDir() == dir && c.getCallLog().getCallId().equals(callId)) {
                    call = c;
                    break;
                }
            }
            if (call == null) {
                call = core.getCurrentCall();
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
        findViewById(R.id.call_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CallActivity.this, DialerActivity.class);
                intent.putExtra("isTransfer", true);
                startActivity(intent);
            }
        });

        listener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call changed, Call.State state, String message) {
                if (changed == call && (state == Call.State.End || state == Call.State.Released || state == Call.State.Error)) {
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
