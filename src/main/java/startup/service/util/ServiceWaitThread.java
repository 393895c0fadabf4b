/*
 * Polls LinphoneService.isReady() every 30 ms on its own thread. Once it is true, it posts
 * onServiceReady to the main looper, so the listener runs on the UI thread and not on this one.
 */
package startup.service.util;

import android.os.Handler;
import android.os.Looper;

import com.drabenia.eqall.service.LinphoneService;

/**
 * Waits for LinphoneService to be ready, then calls the listener's onServiceReady on the main
 * thread.
 */
public class ServiceWaitThread extends Thread {
    private final ServiceWaitListener listener;

    public ServiceWaitThread(ServiceWaitListener listener) {
        super("Service wait");
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!LinphoneService.isReady()) {
            try {
                sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the wait quietly, and the listener is then never called.
                return;
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceReady();
            }
        });
    }
}
