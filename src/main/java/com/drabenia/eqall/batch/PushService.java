/*
 * Handles push intents queued by PushReceiver on a JobIntentService worker thread, but only those
 * Batch says should be displayed. A title starting with "#silent" causes a background action
 * instead of a notification. A "sync" topic re-runs remote provisioning for the account named in
 * the JSON body, and every other topic refreshes SIP registrations on the core. Other pushes read
 * "message" and "number" from the JSON body in the "msg" extra. They post a high-priority
 * notification whose tap opens the launcher activity with those values. createNotificationChannel
 * runs before each notification is built, so the channel exists on API 26+.
 */
package com.drabenia.eqall.batch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.batch.android.Batch;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.AppLauncherActivity;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.service.AccountsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Core;
import org.linphone.core.tools.Log;

/**
 * Handles Batch push messages in the background.
 */
public class PushService extends JobIntentService {
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // This id must match the one given to NotificationCompat.Builder in onHandleWork, or
            // notifications posted on API 26+ would have no channel.
            NotificationChannel channel = new NotificationChannel("QX/UC_NOTIFICATIONS", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A unique job id is needed per push receiver, otherwise job will be overriden.
     **/

    static void enqueuePushWork(Context context, Intent intent) {
        // Every push uses job id 1002, so all of them go into the same work queue and onHandleWork
        // processes them one after another.
        JobIntentService.enqueueWork(context, PushService.class, 1002, intent);
    }

    /**
     * Returns null when the key is absent or its value can't be read as a string, so callers must
     * handle null. For example, with {"message":"hi"} and key "number" the result is null.
     */
    private String getJsonString(JSONObject object, String key) {
        String value = null;
        try {
            value = object.getString(key);


        } catch (JSONException e) {
            Log.e("[PushService] ", e);
            e.printStackTrace();
        }
        return value;

    }

    /**
     * onHandleWork passes the push title as the voicemail argument, so the title reaches the
     * launcher under the "VOICE_MAIL" extra.
     */
    private Intent buildContentIntent(String number, String voicemail) {
        Intent notifIntent = new Intent(this, AppLauncherActivity.class);
        // NEW_TASK with CLEAR_TASK opens the app through its launcher in a fresh task and drops
        // any activities already in it.
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifIntent.putExtra("NUMBER", number);
        notifIntent.putExtra("VOICE_MAIL", voicemail);
        return notifIntent;
    }

    /**
     * As we're using JobIntentService, this will be called in another thread not marked as a background service. It is safe to perform long actions.
     **/

    @Override
    protected void onHandleWork(Intent intent) {
        // Logs the raw extras before the Batch display check, so pushes that are dropped later are
        // still logged.
        android.util.Log.i("[PushService] ", "Push Notification Received, Body Key:" + intent.getStringExtra("msg") + " Title Key" + intent.getStringExtra("title"));

        // Check whether the push should actually be displayed.
        if (Batch.Push.shouldDisplayPush(PushService.this, intent)) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("msg");
            // content and number start empty, so a body that is not JSON leaves content empty and
            // no notification is shown.
            String content = "";
            String number = "";
            JSONObject jobject = null;

            try {
                // If msg is not valid JSON, jobject stays null: silent pushes other than sync
                // still run, but a regular push then displays nothing.
                jobject = new JSONObject(message);
            } catch (JSONException e) {
                Log.e("[PushService] ", e);
                e.printStackTrace();

            }
            // "#silent" is 7 characters, and the length check keeps the substring in range. For
            // example, "#silent incoming" gives the topic "incoming" after skipping one separator
            // at index 7.
            if (title != null && title.length() >= 7 && title.substring(0, Math.min(title.length(), 7)).equals("#silent")) {
                // For a title of exactly "#silent", Math.min(7, 8) is 7, so the topic is "" and
                // the final else branch refreshes registrations.
                String topic = title.substring(Math.min(title.length(), 8));
                // This topic match ignores case, but the "sync" match below is case-sensitive, so
                // "#silent SYNC" falls to the else branch.
                if (topic.toLowerCase().substring(0, Math.min(topic.length(), 8)).equals("incoming")) {
                    // getCore may return null, and then the push has no effect.
                    Core core = EqallManager.getCore(getApplicationContext());

                    if (core != null) {
                        core.refreshRegisters();
                    }
                } else if (topic.substring(0, Math.min(topic.length(), 4)).equals("sync")) {
                    // A sync push whose body is not JSON does nothing.
                    if (jobject != null) {
                        // The account named by user and unit id fetches its provisioning again.
                        AccountEntity account = AccountsManager.findAccountByOwnerAndServer(getJsonString(jobject, "sip_auth_username_id"), getJsonString(jobject, "unit_id"));
                        if (account != null) {
                            EqallManager manager = EqallManager.getInstance(getApplicationContext());
                            // Re-provisions from the account's stored provisioning URI, using the
                            // registrator the manager has for that account.
                            manager.provisionRemoteConfig(account.provisioningUri, manager.findRegistratorByAccount(account));
                        }
                    }
                } else {
                    Core core = EqallManager.getCore(getApplicationContext());
                    if (core != null) {
                        core.refreshRegisters();
                    }
                }
            } else {
                if (jobject != null) {
                    content = getJsonString(jobject, "message");
                    number = getJsonString(jobject, "number");
                }

                // A missing key gives null and an empty value gives "", and both end handling
                // without a notification or a display report to Batch.
                if (content != null && !content.isEmpty()) {

                    createNotificationChannel();
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this, "QX/UC_NOTIFICATIONS")
                                    .setSmallIcon(R.drawable.ic_eqall_logo)
                                    .setContentTitle(title);
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(content);
                    builder.setStyle(style);

                    builder.setColor(ResourcesCompat.getColor(getResources(), R.color.red_color, null));
                    builder.setTicker(content);
                    // Sound, vibration and priority set on the builder apply below API 26; on
                    // newer versions the channel's importance governs.
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // Vibration pattern: wait 0 ms, then vibrate for 100 ms.
                    builder.setVibrate(new long[]{0, 100});
                    builder.setAutoCancel(true);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // Set the intent that will fire when the user taps the notification
                    Intent notifIntent = buildContentIntent(number, title);
                    // Copies Batch's tracking data from the push intent into the tap intent.
                    Batch.Push.appendBatchData(intent, notifIntent);
                    // Request code 0 and the same target activity make every notification share
                    // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with this
                    // push's number and title.
                    PendingIntent pendingIntent = PendingIntent.getActivity(PushService.this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    // A random id in [0, Integer.MAX_VALUE) keeps each push as a separate
                    // notification instead of replacing the previous one.
                    int NOTIFICATION_ID = (int) (Math.random() * Integer.MAX_VALUE);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                    // Batch is told about the display only after notify has been called.
                    Batch.Push.onNotificationDisplayed(this, intent);
                } else {
                    return;
                }
            }
        }
    }
}
