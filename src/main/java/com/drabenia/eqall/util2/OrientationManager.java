/*
 * Reports display rotation changes to weakly held listeners through a process-wide single
 * instance. A sensor-driven OrientationEventListener is enabled when the listener list reaches one
 * entry and disabled when it becomes empty. Each sensor event goes through updateOrientation,
 * which reads the display's current rotation, and listeners are notified only when that rotation
 * differs from the last one seen.
 */
package com.drabenia.eqall.util2;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OrientationManager {
    /**
     * Built from the first Activity passed to getInstance; later arguments are ignored. Only its
     * application context is kept, so the Activity itself is not retained.
     */
    private static OrientationManager instance;
    /**
     * Weak references let listeners be collected without removing themselves; cleared references
     * are pruned during notification.
     */
    private ArrayList<WeakReference<OrientationListener>> listeners = new ArrayList<>(3);
    private final WindowManager windowManager;
    private OrientationEventListener orientationListener;
    /**
     * Both fields start at 0, the value of ROTATION_0.
     */
    private int lastOrientation = 0;
    private int currentOrientation;

    private OrientationManager(Activity context) {
        this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        orientationListener = new RotationEventListener(context.getApplicationContext());
    }

    /**
     * Compares by identity, not equals, and returns null when the listener is not registered.
     */
    private WeakReference<OrientationListener> findReference(OrientationListener listener) {
        for (WeakReference<OrientationListener> wf : listeners) {
            if (wf.get() == listener)
                return wf;
        }
        return null;
    }

    public static OrientationManager getInstance(Activity context) {
        if (instance == null)
            instance = new OrientationManager(context);

        return instance;
    }

    private void notifyListeners() {
        // Cleared references are gathered first and removed after the loop, because removing
        // during the for-each would throw ConcurrentModificationException.
        ArrayList<WeakReference<OrientationListener>> orphanListeners = new ArrayList<>();

        for (WeakReference<OrientationListener> wf : listeners) {
            OrientationListener listener = wf.get();
            if (listener == null) {
                orphanListeners.add(wf);
            } else {
                listener.onDisplayRotationChanged(lastOrientation);
            }
        }

        for (WeakReference<OrientationListener> wf : orphanListeners) {
            listeners.remove(wf);
        }
    }

    private void disableListener() {
        orientationListener.disable();
    }

    private void enableListener() {
        orientationListener.enable();
    }

    private void removeReference(WeakReference<OrientationListener> wr) {
        // A null reference is allowed; the sensor listener is still disabled if the list ends up
        // empty.
        if (wr != null)
            listeners.remove(wr);

        if (listeners.size() == 0)
            disableListener();
    }

    /**
     * A negative angle is ORIENTATION_UNKNOWN and returns false. Otherwise the angle only triggers
     * a check, and the value comes from the display. For example, if the display reports
     * ROTATION_90 while currentOrientation is 0, both fields become 1 and true is returned.
     */
    public boolean updateOrientation(int orientation) {
        int newOrientation;

        if (orientation < 0) {
            return false;
        }

        final int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                newOrientation = Surface.ROTATION_90;
                break;
            case Surface.ROTATION_180:
                newOrientation = Surface.ROTATION_180;
                break;
            case Surface.ROTATION_270:
                newOrientation = Surface.ROTATION_270;
                break;
            case Surface.ROTATION_0:
                newOrientation = Surface.ROTATION_0;
                break;
            default:
                newOrientation = currentOrientation;
                break;
        }
        lastOrientation = newOrientation;

        if (newOrientation != currentOrientation) {
            currentOrientation = newOrientation;
            return true;
        }

        return false;
    }

    public void addListener(OrientationListener listener) {
        WeakReference<OrientationListener> reference = findReference(listener);
        // Registering the same listener twice does not add a second reference.
        if (reference == null) {
            listeners.add(new WeakReference<>(listener));
        }
        // The sensor listener is enabled when the list holds exactly one reference after this
        // call.
        if (listeners.size() == 1)
            enableListener();
    }

    public void removeListener(OrientationListener listener) {
        WeakReference<OrientationListener> reference = findReference(listener);
        removeReference(reference);
    }

    public interface OrientationListener{
        /**
         * @param orientation display rotation index (0-3) as reported by the default display
         */
        void onDisplayRotationChanged(int orientation);
    }

    /**
     * Non-static inner class, so it can call the manager's updateOrientation and notifyListeners.
     */
    private class RotationEventListener extends OrientationEventListener{

        public RotationEventListener(Context context) {
            super(context);
        }
        @Override
        public void onOrientationChanged(int orientation) {
            boolean changed = updateOrientation(orientation);
            if (changed) notifyListeners();
        }
    }
}
