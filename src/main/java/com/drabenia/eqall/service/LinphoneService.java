package com.drabenia.eqall.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;

import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.LogCollectionState;
import org.linphone.core.tools.Log;

/**
 * Starts the app: builds the App and its managers, starts the engine core, the chats and the
 * account load. isReady() turns true once all of that is done.
 */
public class LinphoneService extends Service {
    private static volatile boolean ready;

    public static boolean isReady() {
        return ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The engine's log goes to filesDir/eqall*.log, where LogMailer collects it.
        Core.setLogCollectionPath(getFilesDir().getAbsolutePath());
        Core.setLogCollectionPrefix("eqall");
        Core.enableLogCollection(LogCollectionState.Enabled);
        Log.i("[LinphoneService] Starting");

        App app = new App(this);
        app.initialize(false);

        // An incoming call opens the incoming-call screen.
        CoreListenerStub coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                if (state == Call.State.IncomingReceived) {
                    Intent intent = new Intent(LinphoneService.this, CallIncomingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };

        EqallManager manager = app.getManager();
        manager.startCore(false, coreListener);
        app.getChatManager().start();
        app.getAccountsManager().addAccountsListener(manager);
        app.getAccountsManager().initSync();

        ready = true;
        Log.i("[LinphoneService] Ready");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
