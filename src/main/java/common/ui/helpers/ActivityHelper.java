package common.ui.helpers;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.FragmentTransaction;

/**
 * Helpers shared by the screens: fragment transitions and the overlay permission check.
 */
public class ActivityHelper {

    /**
     * Gives the transaction the standard open transition when animated, else none, so the content
     * changes at once (as the screens switch with NO_ANIMATION).
     */
    public static void applyTransition(FragmentTransaction transaction, boolean animated) {
        transaction.setTransition(animated ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE);
    }

    /**
     * Whether the app may draw over other apps (SYSTEM_ALERT_WINDOW); that permission is only granted
     * from the system settings screen, so it is checked again when that screen returns.
     */
    public static boolean isGranted(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }
}
