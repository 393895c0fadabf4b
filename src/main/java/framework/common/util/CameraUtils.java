package framework.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.drabenia.eqall.R;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.util2.StringUtils;

import org.linphone.core.Address;
import org.linphone.core.Factory;

/**
 * Small helpers shared by the app: the main thread, strings, SIP address names, the app's dialog
 * and the camera.
 */
public class CameraUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private CameraUtils() {
    }

    public static void dispatchOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    public static void dispatchOnUIThreadLater(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isNullOrEmpty(text);
    }

    /**
     * The display name of a SIP address, else its user name, else the text itself.
     */
    public static String getAddressDisplayName(String sipAddress) {
        Address address = Factory.instance().createAddress(sipAddress);
        if (address == null) {
            return sipAddress;
        }
        if (!isEmpty(address.getDisplayName())) {
            return address.getDisplayName();
        }
        if (!isEmpty(address.getUsername())) {
            return address.getUsername();
        }
        return sipAddress;
    }

    /**
     * A dialog showing the message, with a delete (R.id.dialog_delete_button) and a cancel
     * (R.id.dialog_cancel_button) button; the caller sets what they do.
     */
    public static Dialog createDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView text = dialog.findViewById(R.id.dialog_message);
        text.setText(message);
        return dialog;
    }

    /**
     * The camera permission is granted: the engine may capture video.
     */
    public static void initCamera() {
        AppSettings.getInstance().setVideoCapture(true);
    }
}
