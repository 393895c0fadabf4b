/*
 * Stand-in for the Batch push SDK (com.batch.android): only the members this app calls. Not the real SDK; part of
 * this project's stubs/. There is no push service and no network here: a push reaches the app as a broadcast to its
 * PushReceiver carrying the extras "title" and "msg".
 */
package com.batch.android;

import android.content.Context;
import android.content.Intent;

public final class Batch {
    private static Config config;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    public static final class Push {
        private static final String TITLE_KEY = "title";
        private static final String MESSAGE_KEY = "msg";

        // Set on the main thread by the application, read on PushService's worker thread.
        private static volatile boolean manualDisplay;

        private Push() {
        }

        public static void setManualDisplay(boolean manualDisplay) {
            Push.manualDisplay = manualDisplay;
        }

        /**
         * True for a push (an intent with a "msg" extra) while the app displays pushes itself.
         */
        public static boolean shouldDisplayPush(Context context, Intent intent) {
            return manualDisplay && intent.hasExtra(MESSAGE_KEY);
        }

        /**
         * Copies the push's own extras ("title", "msg") into the intent its notification opens.
         */
        public static void appendBatchData(Intent pushIntent, Intent intent) {
            for (String key : new String[]{TITLE_KEY, MESSAGE_KEY}) {
                if (pushIntent.hasExtra(key)) {
                    intent.putExtra(key, pushIntent.getStringExtra(key));
                }
            }
        }

        public static void onNotificationDisplayed(Context context, Intent intent) {
            // The real SDK reports the display to its server, which is not rebuilt here.
        }
    }
}
