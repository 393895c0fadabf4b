package startup.service.util;

/**
 * Told on the main thread once LinphoneService is ready.
 */
public interface ServiceWaitListener {
    void onServiceReady();
}
