package org.linphone.call;

import android.content.Context;
import android.content.Intent;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;

import framework.common.util.CameraUtils;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.tools.Log;

/**
 * The call helper: places and answers calls with the engine and remembers the id of the call
 * answered last. A placed call opens the outgoing-call screen.
 */
public class p {
    private final Context context;
    private String answeredCallId;

    public p(Context context) {
        this.context = context;
    }

    /**
     * Remembers the id of the call being answered.
     */
    public void y(String callId) {
        answeredCallId = callId;
    }

    /**
     * The id remembered by y(), or null.
     */
    public String k() {
        return answeredCallId;
    }

    /**
     * Answers the call, with video or without.
     */
    public void b(Call call, boolean video) {
        Core core = call.getCore();
        CallParams params = core.createCallParams(call);
        params.enableVideo(video);
        call.acceptWithParams(params);
    }

    /**
     * Places an audio call to the address, shown under the given name.
     */
    public void l(Address address, String displayName, boolean encrypt) {
        if (!CameraUtils.isEmpty(displayName)) {
            address.setDisplayName(displayName);
        }
        m(address, false, encrypt);
    }

    /**
     * Places a call to the address. Encrypted calls ask for SRTP; the others use the core's media
     * encryption.
     */
    public void m(Address address, boolean video, boolean encrypt) {
        Core core = EqallManager.getCore(context);
        if (core == null) {
            Log.e("[Call Helper] No core, can't call ", address.asStringUriOnly());
            return;
        }

        CallParams params = core.createCallParams(null);
        params.enableVideo(video);
        if (encrypt) {
            params.setMediaEncryption(MediaEncryption.SRTP);
        }

        Call call = core.inviteAddressWithParams(address, params);
        if (call == null) {
            Log.e("[Call Helper] Couldn't call ", address.asStringUriOnly());
            return;
        }

        Intent intent = new Intent(context, CallOutgoingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Places a call to a number or SIP address typed or picked by the user; a bare number goes to
     * the default account's domain.
     */
    public void dial(String address, String displayName, boolean video) {
        Core core = EqallManager.getCore(context);
        if (core == null) {
            Log.e("[Call Helper] No core, can't call ", address);
            return;
        }

        Address to = core.interpretUrl(address);
        if (to == null) {
            Log.e("[Call Helper] Couldn't convert to String to Address : ", address);
            return;
        }

        if (!CameraUtils.isEmpty(displayName)) {
            to.setDisplayName(displayName);
        }
        m(to, video, !CameraUtils.isEmpty(App.getInstance().getDeviceId()));
    }
}
