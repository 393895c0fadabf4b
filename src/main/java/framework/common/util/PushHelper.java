package framework.common.util;

import android.content.Context;

import com.drabenia.eqall.settings.AppSettings;

import java.util.UUID;

import org.linphone.core.tools.Log;

/**
 * Registers this installation for pushes.
 */
public class PushHelper {
    private PushHelper() {
    }

    /**
     * Gives the installation its push token once: an id made here and kept in AppSettings, which
     * the SIP registration hands to the server (pn-tok) so that pushes reach this installation.
     */
    public static void register(Context context) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.getPushToken() == null) {
            settings.setPushToken(UUID.randomUUID().toString());
        }
        Log.i("[PushHelper] Push token: ", settings.getPushToken());
    }
}
