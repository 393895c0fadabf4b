/*
 * Runs the SIP side of the app: it creates, starts and configures the linphone Core, drives its
 * iteration from a timer, and reacts to call events by declining when the phone is busy, auto
 * answering, restoring the ringer mode and deferring remote video upgrades. It keeps one
 * AccountRegistrar per account, filled by onEntriesChanged or by remote provisioning, and
 * subscribes itself to each. registerAccount turns an account's host queue into auth info and a
 * proxy config on the core, and setDefaultAccount moves the single active flag between registrars.
 * The manager is reached through the static getInstance, which may start LinphoneService and wait
 * for it. Methods that use the core field directly expect startCore to have run first.
 */
package com.drabenia.eqall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.chat.LoadChatsTask;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.listeners.AccountFlagsListener;
import com.drabenia.eqall.listeners.AccountListener;
import com.drabenia.eqall.listeners.ContactListener;
import com.drabenia.eqall.listeners.EntriesListener;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.provisioning2.ProvisioningConfig;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.service.LinphoneService;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.util2.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import framework.common.util.CameraUtils;
import framework.common.util.EqallHelper;
import framework.common.util.PushHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.linphone.call.CallManager;
import org.linphone.call.CallHelper;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.ChatRoom;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.FriendList;
import org.linphone.core.ImNotifPolicy;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceBasicStatus;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.TransportType;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.core.tools.H264Helper;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.Version;

/**
 * Manages the linphone core, the account registrators, calls and the proximity sensor.
 */
public class EqallManager implements SensorEventListener, EntriesListener, AccountFlagsListener, AccountListener
{
    /**
     * Used for system services, resources, string lookups, starting LinphoneService and building
     * AccountRegistrars, Volley queues and dialogs.
     */
    private final Context context;
    /**
     * All paths are built once in the constructor under the app's private files directory and
     * handed to the core in configureCore.
     */
    private final String filesPath, callLogDbPath,friendsDbPath, ringtonePath, ringbackPath,userCertsPath,rootCaPath;
    /**
     * Set true by onEntriesChanged and addRegistrator, so it reports that at least one account
     * batch or provisioned account has reached this manager.
     */
    private boolean accountsLoaded;
    /**
     * Order matters: onEntriesChanged and removeAccount fall back to the first element as the
     * default account, and the find methods return the first match.
     */
    private List<AccountRegistrar> registrators;
    /**
     * Holds the ringer mode saved by setPhoneBusy when a telephony call starts ringing, so it can
     * be put back when the phone goes idle or a SIP call ends.
     */
    private int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;


    private CallManager callManager;
    private final EqallHelper helper;
    /**
     * May be null; every provisioning outcome checks it before calling onProvisioningCompleted or
     * onProvisioningFailed.
     */
    private ContactListener provisioningListener;
    private final AppSettings settings;
    /**
     * When true, getCore returns null and getInstance throws instead of handing out the manager.
     */
    private boolean coreDestroyed = false;

    private final PowerManager powerManager;
    /**
     * Created in configureCore, so it is null until the core has been configured; onSensorChanged
     * and setProximityEnabled(false) use it without a null check.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private final SensorManager sensorManager;
    /**
     * SensorManager.getDefaultSensor returns null on devices without a proximity sensor.
     */
    private final Sensor proximitySensor;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Static and shared by all instances: true while the telephony state is ringing or off hook,
     * false once it is idle. setPhoneBusy reads it before the listener updates it.
     */
    private static boolean phoneStateActive;
    private CallHelper callHelper;
    /**
     * Read by the core listener to decline incoming SIP calls with Reason.Busy and to suppress
     * auto answer; reset to false in configureCore.
     */
    private boolean phoneBusy;
    private CoreListenerStub coreListener;
    private Core core;
    /**
     * Guards startCore against creating a second core; it becomes true only after configureCore
     * has finished without throwing.
     */
    private boolean coreStarted;
    /**
     * A new auto answer Timer is created for each auto answered call and replaces the previous
     * reference; schedulerTimer drives core iteration every 20 ms.
     */
    private Timer autoAnswerTimer, schedulerTimer;
    /**
     * Posted to the UI thread by the scheduler task so that core.iterate always runs on the main
     * thread.
     */
    private Runnable iterateRunnable;
    /**
     * Keeps sensor listener registration and release balanced across repeated setProximityEnabled
     * calls.
     */
    private boolean proximityRegistered;

    /**
     * Sets up paths, system services, the telephony listener and the core listener, but creates no
     * core; startCore does that and attaches coreListener.
     */
    public EqallManager(Context context)
    {
        this.context = context;
        // getFilesDir is the app's private directory, so the call log, friends, ringtone,
        // ringback, certificate and root CA paths all live under it.
        filesPath = context.getFilesDir().getAbsolutePath();
        callLogDbPath = filesPath + "/linphone-log-history.db";
        friendsDbPath = filesPath + "/linphone-friends.db";
        ringtonePath = filesPath + "/share/sounds/linphone/rings/ringtone.wav";
        ringbackPath = filesPath + "/share/sounds/linphone/ringback.wav";
        userCertsPath = filesPath + "/user-certs";
        rootCaPath = filesPath + "/share/linphone/rootca.pem";
        accountsLoaded = false;
        registrators = new ArrayList<>();
        previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
        settings = AppSettings.getInstance();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Stays null when the device has no proximity sensor.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the three telephony states onto setPhoneBusy and phoneStateActive; any other state
        // value falls through the switch without effect.
        phoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String ignored)
            {
                switch (state)
                {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.i("[eQallManager] Phone state is idle");
                        setPhoneBusy(false);
                        phoneStateActive = false;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.i("[eQallManager] Phone state is ringing");
                        setPhoneBusy(true);
                        phoneStateActive = true;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.i("[eQallManager] Phone state is off hook");
                        setPhoneBusy(true);
                        phoneStateActive = true;
                        break;
                }
            }
        };

        Log.i("[eQallManager] Registering phone state listener");
        // The listener is registered at construction, so telephony state changes are tracked even
        // before the core is started.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        callHelper = new CallHelper(context);

        // The user certificate directory is created if missing; a failed mkdir is only logged and
        // configureCore still passes the path to the core.
        File file = new File(userCertsPath);

        if (!file.exists())
        {
            if (!file.mkdir())
            {
                Log.e("[eQallManager] " + userCertsPath + " can't be created.");
            }
        }
        helper = new EqallHelper(context);
        // This listener is added to the core in startCore next to the caller's own listener, so
        // both receive every core callback.
        coreListener = new CoreListenerStub()
        {
            @SuppressLint("Wakelock")
            @Override
            public void onCallStateChanged(Core core, final Call call, Call.State state, String message)
            {
                Log.i("[eQallManager] Call state is [", state, "]");
                // An incoming call that is not the current call and replaces another call is the
                // new leg of an attended transfer; returning here skips the busy decline and auto
                // answer below.
                if (state == Call.State.IncomingReceived && !call.equals(core.getCurrentCall()))
                {
                    if (call.getReplacedCall() != null)
                    {
                        // attended transfer
                        return;
                    }
                }

                // Both IncomingReceived and IncomingEarlyMedia are declined with Reason.Busy while
                // a telephony call keeps phoneBusy set, so the SIP call never rings over a GSM
                // call.
                if ((state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia) && isPhoneBusy())
                {
                    // The outer core field is checked because the callback receives its own core
                    // parameter, while the decline is only done when this manager still holds a
                    // core.
                    if (EqallManager.this.core != null)
                    {
                        call.decline(Reason.Busy);
                    }
                }
                else if (state == Call.State.IncomingReceived && AppSettings.getInstance().isAutoAnswer() && !isPhoneBusy())
                {
                    // Auto answer fires after settings.getAutoAnswerTime() milliseconds on a
                    // separate timer thread. The task checks the core and the call count again
                    // because the call may be gone by then.
                    TimerTask lTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // getCallsNb greater than zero only proves some call is alive, not
                            // that it is this call; the accepted call is the one captured when the
                            // event fired.
                            if (EqallManager.this.core != null && EqallManager.this.core.getCallsNb() > 0)
                            {
                                // Recording the call id lets getCurrentCall find this call again
                                // when the core reports no current call.
                                callHelper.setAnsweredCallId(call.getCallLog().getCallId());
                                callHelper.acceptCall(call, false);
                                callManager.openInCallScreen();
                            }
                        }
                    };

                    // The timer is named for thread dumps and fires once after the configured
                    // delay.
                    autoAnswerTimer = new Timer("Auto answer");
                    autoAnswerTimer.schedule(lTask, settings.getAutoAnswerTime());
                }
                else if (state == Call.State.End || state == Call.State.Error)
                {
                    // End and Error share the cleanup path: the ringer mode is restored only while
                    // a telephony call is active, and proximity handling is switched off once no
                    // SIP calls remain.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null)
                    {
                        try
                        {
                            // previousRingerMode was saved by setPhoneBusy when telephony first
                            // became busy, so restoring it only makes sense while phoneStateActive
                            // is still true.
                            if (phoneStateActive)
                            {
                                audioManager.setRingerMode(previousRingerMode);
                            }
                        }
                        catch (SecurityException lSE)
                        {
                            Log.e(lSE);
                        }
                        catch (Exception lE)
                        {
                            Log.e(lE);
                        }
                    }

                    // The outer core field is read directly here, unlike the null-checked access
                    // in the busy branch.
                    if (EqallManager.this.core.getCallsNb() == 0)
                    {
                        setProximityEnabled(false);
                    }
                }
                else if (state == Call.State.UpdatedByRemote)
                {
                    // A remote re-INVITE that adds video while the local side has none is
                    // deferred, not accepted, unless video auto accept is on; calls in a
                    // conference are left to the core.
                    boolean remoteVideo = call.getRemoteParams().videoEnabled();
                    boolean localVideo = call.getCurrentParams().videoEnabled();
                    boolean autoAcceptVideo = AppSettings.getInstance().isVideoAutoAccept();
                    // Example: remote offers video, local video is off and auto accept is false,
                    // so the update is deferred; with auto accept true the core handles it
                    // normally.
                    if (remoteVideo && !localVideo && !autoAcceptVideo)
                    {
                        if (EqallManager.this.core.getConference() == null)
                        {
                            call.deferUpdate();
                        }
                    }
                }
            }

            @Override
            public void onFriendListCreated(Core core, FriendList list)
            {
                // ContactManager listens to new friend lists only once the application is
                // initialized. The removal in onFriendListRemoved has no such check.
                if (App.isInitialized())
                {
                    list.addListener(ContactManager.getInstance());
                }
            }

            @Override
            public void onFriendListRemoved(Core core, FriendList list)
            {
                list.removeListener(ContactManager.getInstance());
            }

            @Override
            public void onVersionUpdateCheckResultReceived(Core core, final VersionUpdateCheckResult result, final String version, final String url)
            {
                // Only NewVersionAvailable shows a dialog; other results are ignored. The dialog
                // is posted later to the UI thread because this callback comes from core
                // iteration.
                if (result == VersionUpdateCheckResult.NewVersionAvailable)
                {
                    CameraUtils.dispatchOnUIThreadLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getString(R.string.update_available) + ": " + version);
                            builder.setCancelable(false);
                            builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The OK button only opens a browser when the core supplied a
                                    // URL; FLAG_ACTIVITY_NEW_TASK is needed because the context
                                    // may be a service or application context.
                                    if (url != null)
                                    {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    }
                                }
                            });
                            builder.show();
                        }
                    }, 1000);
                }
            }
        };
    }


    /**
     * Goes through getInstance, so it can block while LinphoneService starts; the result is null
     * until configureCore has created the CallManager.
     */
    public static synchronized CallManager getCallManager(final Context context)
    {
        return getInstance(context).callManager;
    }



    /**
     * Also goes through getInstance and can block on the same service start.
     */
    public static synchronized CallHelper getCallHelper(Context context)
    {
        return getInstance(context).callHelper;
    }


    /**
     * Returns null instead of throwing when the app is not initialized or the manager was
     * destroyed, so callers must null-check the result.
     */
    public static synchronized Core getCore(Context context)
    {
        if (!App.isInitialized())
        {
            return null;
        }

        if (getInstance(context).coreDestroyed)
        {
            return null;
        }

        return getInstance(context).core;
    }



    /**
     * Blocks the caller and polls every 30 ms until LinphoneService reports ready, with no time
     * limit, letting go of this class's lock meanwhile, which the service takes while it starts. An
     * interrupt while waiting ends in a RuntimeException.
     */
    public static synchronized EqallManager getInstance(final Context context)
    {
        // Three paths: the app is initialized and its manager is returned; the service is ready
        // but the app is not, so an App is built here; or neither is ready, so the service is
        // started and polled.
        App application = App.getInstance();

        if (!App.isInitialized())
        {
            // LinphoneService is running but the App was not initialized in this process, so a new
            // App is created and initialized from the given context.
            if (LinphoneService.isReady())
            {
                Log.f("[eQallManager] ", "LinphoneService is run and eQallContext not initialized,eQallManager is initialized within eQallContext");
                application = new App(context);
                application.initialize(false);
            }
            else
            {
                Log.f("[eQallManager] ", "LinphoneService is not run and eQallContext, eQallManager are not initialized, trying to start LinphoneService");
                context.startService(new Intent().setClass(context, LinphoneService.class));

                while (!LinphoneService.isReady())
                {
                    try
                    {
                        EqallManager.class.wait(30);
                    }
                    catch (InterruptedException ie)
                    {
                        throw new RuntimeException("waiting thread sleep() has been interrupted");
                    }
                }
                // After the wait, App.getInstance is read again because the service start is
                // expected to have created the App.
                application = App.getInstance();
            }
        }

        // When the App exists but has no manager yet, initialize(false) is called again to create
        // one and a warning is logged.
        EqallManager manager = application.getManager();

        if (manager == null)
        {
            application.initialize(false);
            manager = application.getManager();
            Log.w("[eQallManager] eQallManager should be created before accessed");
        }

        // A destroyed manager is never returned; callers that must tolerate this should use
        // getCore and check for null.
        if (manager.coreDestroyed)
        {
            throw new RuntimeException("[eQallManager] Manager was already destroyed. Better use getCore and check returned value");
        }

        return manager;
    }


    /**
     * Shorthand for resource lookups through the stored context.
     */
    private String getString(int id)
    {
        return context.getString(id);
    }



    /**
     * Acquires the proximity wake lock when an object is near and releases it when it moves away;
     * the isHeld checks keep acquire and release calls paired.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Events with a zero timestamp are skipped.
        if (event.timestamp == 0)
        {
            return;
        }

        if (isProximityNear(event))
        {
            if (!proximityWakeLock.isHeld())
            {
                proximityWakeLock.acquire();
            }
        }
        else
        {
            if (proximityWakeLock.isHeld())
            {
                proximityWakeLock.release();
            }
        }
    }



    /**
     * Matches on accountId only, so a registrar is found even when the caller holds a different
     * AccountEntity object for the same account; returns null when none matches.
     */
    public AccountRegistrar findRegistratorByAccount(AccountEntity account)
    {
        for (AccountRegistrar registrar : registrators)
        {
            if (registrar.getAccount().accountId.equals(account.accountId))
            {
                return registrar;
            }
        }

        return null;
    }


    public AccountRegistrar findRegistratorById(String id)
    {
        for (AccountRegistrar registrar : registrators)
        {
            if (registrar.getAccount().accountId.equals(id))
            {
                return registrar;
            }
        }

        return null;
    }

    /**
     * Matches both the address username and the registrar's current defaultDomain, which
     * registerAccount rewrites each time it picks a host, so the result depends on the host in use
     * at the time.
     */
    public AccountRegistrar findRegistratorByAddress(Address address)
    {
        String username = address.getUsername();
        String domain = address.getDomain();

        for (AccountRegistrar registrar : registrators)
        {
            if ((registrar.getAccount().userName.equals(username)) && ((registrar.getAccount().defaultDomain.equals(domain))))
            {
                return registrar;
            }
        }

        return null;
    }


    /**
     * Returns the first registrar flagged active; setDefaultAccount clears every active flag
     * before setting it on the matching registrar. Returns null when none is active.
     */
    public AccountRegistrar getDefaultRegistrator()
    {
        for (AccountRegistrar registrator : registrators)
        {
            if (registrator.isActive())
            {
                return registrator;
            }
        }

        return null;
    }



    /**
     * Near means the reading is below 4.001 cm, or below the sensor's maximum range when that is
     * smaller. Example: max range 5 gives threshold 4.001, so 0 is near and 5 is far; a sensor
     * with max range 1 that reports only 0 or 1 gives threshold 1, so 0 is near and 1 is far.
     */
    private boolean isProximityNear(SensorEvent event)
    {
        float distanceInCm = event.values[0];
        float maxRange = event.sensor.getMaximumRange();
        Log.d("[eQallManager] Proximity sensor report [" + distanceInCm + "] , for max range [" + maxRange + "]");
        float threshold = 4.001f;
        return distanceInCm < (maxRange > threshold ? threshold : maxRange);
    }




    /**
     * Only the username is compared, not the domain, and only active registrars qualify; a null
     * address returns null.
     */
    public AccountRegistrar findActiveRegistratorByUsername(Address address)
    {
        if (address != null)
        {
            String username = address.getUsername();
            for (AccountRegistrar registrar : registrators)
            {
                if (registrar.isActive() && registrar.getAccount().userName.equals(username))
                {
                    return registrar;
                }
            }
        }

        return null;
    }

    /**
     * 등록자 목록을 리턴한다.
     * @return 등록자 목록
     */
    public List<AccountRegistrar> getRegistrators()
    {
        // Returns the live list, not a copy, so callers see later additions and removals.
        return registrators;
    }

    public boolean isPhoneBusy()
    {
        return phoneBusy;
    }

    public void setProvisioningListener(ContactListener listener)
    {
        provisioningListener = listener;
    }

    /**
     * Reorders the audio payloads so the listed codecs come first, in list order, followed by
     * every other payload, then enables only the listed codecs. A rate of -1 matches any clock
     * rate.
     */
    private void configureAudioCodecs()
    {
        List<PayloadType> enabledpayloads = new ArrayList<>();

        String[] codecnames = {"PCMU", "PCMA", "opus", "G729", "iLBC"};    //codecs to enable, in this order
        int[] codecrates = {-1, -1, 48000, 8000, -1};                        //And these are respective sample rates

        // Example: if the core holds speex/16000, PCMU/8000 and opus/48000, this loop collects
        // PCMU then opus, the next loop appends speex, and the final loop enables PCMU and opus
        // and disables speex.
        for (int i = 0; i < codecnames.length; i++)
        {
            PayloadType pt = core.getPayloadType(codecnames[i], codecrates[i], -1);

            if (pt != null)
            {
                enabledpayloads.add(pt);
            }
        }

        // Payloads already matched by name and rate are skipped so that none appears twice in the
        // new order; the same name with a different rate, such as G729 not at 8000, is appended as
        // an extra payload.
        for (PayloadType pt : core.getAudioPayloadTypes())
        {
            boolean add = true;
            for (int i = 0; i < codecnames.length; i++)
            {
                if (codecnames[i].equals(pt.getMimeType()))
                {
                    if (codecrates[i] == -1 || pt.getClockRate() == codecrates[i])
                    {
                        add = false;
                        break;
                    }
                }
            }

            if (add)
            {
                enabledpayloads.add(pt);
            }
        }

        PayloadType[] joint = new PayloadType[enabledpayloads.size()];
        enabledpayloads.toArray(joint);
        core.setAudioPayloadTypes(joint);

        // Enabling is a second pass over the core's list because setAudioPayloadTypes replaces the
        // order but does not decide which payloads are enabled.
        for (PayloadType pt : core.getAudioPayloadTypes())
        {
            boolean enable = false;
            for (int i = 0; i < codecnames.length; i++)
            {
                if (codecnames[i].equals(pt.getMimeType()))
                {
                    if (codecrates[i] == -1 || pt.getClockRate() == codecrates[i])
                    {
                        enable = true;
                        break;
                    }
                }
            }
            pt.enable(enable);
        }

        // Flushes the codec changes to the configuration file so they survive a restart.
        settings.getConfig().sync();
    }

    /**
     * Same scheme as configureAudioCodecs, but video codecs match by name only, at any rate: H264,
     * H265 and VP8 come first and are enabled, and all other video payloads are placed after them
     * and disabled.
     */
    private void configureVideoCodecs()
    {
        List<PayloadType> enabledpayloads = new ArrayList<>();

        String[] codecnames = {"H264", "H265", "VP8"};

        for (String codecname : codecnames)
        {
            PayloadType pt = core.getPayloadType(codecname, -1, -1);

            if (pt != null)
            {
                enabledpayloads.add(pt);
            }
        }

        for (PayloadType pt : core.getVideoPayloadTypes())
        {
            boolean add = true;
            for (String codecname : codecnames)
            {
                if (codecname.equals(pt.getMimeType()))
                {
                    add = false;
                    break;
                }
            }

            if (add)
            {
                enabledpayloads.add(pt);
            }
        }

        PayloadType[] joint = new PayloadType[enabledpayloads.size()];
        enabledpayloads.toArray(joint);
        core.setVideoPayloadTypes(joint);

        for (PayloadType pt : core.getVideoPayloadTypes())
        {
            boolean enable = false;
            for (String codecname : codecnames)
            {
                if (codecname.equals(pt.getMimeType()))
                {
                    enable = true;
                    break;
                }
            }
            pt.enable(enable);
        }

        settings.getConfig().sync();
    }

    /**
     * A null codec, for example when the core has no such payload, is skipped; otherwise the fmtp
     * strings are set and the codec is enabled even if the earlier passes disabled it.
     */
    private void configureCodec(PayloadType codec, String sendFmtp, String recvFmtp)
    {
        if (codec == null)
        {
            return;
        }
        codec.setRecvFmtp(recvFmtp);
        codec.setSendFmtp(sendFmtp);
        codec.enable(true);
    }

    /**
     * Keeps only chat rooms whose local address username belongs to an active registrar, so chats
     * of non-default accounts are hidden; returns an empty array when getCore yields null.
     */
    public ChatRoom[] getChatRooms()
    {
        List<ChatRoom> rooms = new ArrayList<>();
        Core core = getCore(context);

        if (core != null)
        {
            ChatRoom[] roomlist = core.getChatRooms();
            Log.i("Chat ", "Total ", roomlist.length, " native chats read");

            for (ChatRoom room : roomlist)
            {
                if (findActiveRegistratorByUsername(room.getMe().getAddress()) != null)
                {
                    rooms.add(room);
                }
            }
        }

        return rooms.toArray(new ChatRoom[rooms.size()]);
    }

    /**
     * When the core has no current call, for example while calls are paused, the call whose call
     * id matches callHelper.getAnsweredCallId() is returned instead.
     */
    public Call getCurrentCall()
    {
        // Reads the core field directly, so this expects startCore to have run.
        Call call = core.getCurrentCall();

        if (call != null)
        {
            return call;
        }
        // Fetched through the static accessor, which goes through getInstance, rather than the
        // field.
        CallHelper callHelper = EqallManager.getCallHelper(context);

        if (callHelper != null)
        {
            for (Call c : core.getCalls())
            {
                if (c.getCallLog().getCallId().equals(callHelper.getAnsweredCallId()))
                {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Get Default Account
     * @return
     */
    public AccountEntity getDefaultAccount()
    {
        // Delegates to the App singleton; returns null with a warning when the App does not exist
        // yet.
        App application = App.getInstance();

        if (application == null)
        {
            Log.w("[eQallManager] ", "getDefaultAccount(), eQallContext is null returning null");
            return null;
        }
        return application.getDefaultAccount();
    }

    /**
     * Get helper instance
     * @return
     */
    public EqallHelper getHelper()
    {
        return helper;
    }

    /**
     * place new Call
     * @param displayname
     * @param urladdress
     */
    public void placeCall(String displayname, String urladdress)
    {
        // Audio-only variant of startOutgoingCall: both arguments must be non-null, the default
        // account must exist and be registered, and the dialed address takes that account's domain
        // and port.
        if(urladdress == null || displayname == null)
        {
            return;
        }
        AccountEntity account = getDefaultAccount();

        if(account == null)
        {
            Toast.makeText(context, this.context.getString(R.string.error_no_default_account), Toast.LENGTH_LONG).show();
            return;
        }
        else if(account.registrationState != RegistrationState2.Ok)
        {
            Toast.makeText(context, this.context.getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
            return;
        }
        AppSettings.getInstance();
        Core core = EqallManager.getCore(context);
        // interpretUrl returns null for text it cannot turn into a SIP address; that case is
        // logged and the call is dropped.
        Address address = core.interpretUrl(urladdress);

        if (address == null)
        {
            Log.e("[Call Manager] Couldn't convert to String to Address : " + urladdress);
            return;
        }

        // Whatever domain and port the user typed are overwritten, so every call goes to the
        // account's current server.
        address.setDomain(account.defaultDomain);
        address.setPort(account.defaultPort);
        ProxyConfig proxy = core.getDefaultProxyConfig();

        // With the forbid_self_call resource set, calling the default proxy's own identity is
        // silently ignored.
        if (context.getResources().getBoolean(R.bool.forbid_self_call) && proxy != null && address.weakEqual(proxy.getIdentityAddress()))
        {
            return;
        }

        // Encryption is requested only when the App has a non-empty device id.
        boolean encryptCall = !CameraUtils.isEmpty(App.getInstance().getDeviceId());

        // With no reachable network the user sees a toast and nothing is placed.
        if(core.isNetworkReachable())
        {
            callHelper.placeAudioCall(address, displayname, encryptCall);
        }
        else
        {
            Toast.makeText(context, this.context.getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
            Log.e("[Call Manager] Error: " + context.getString(R.string.error_network_unreachable));
        }
    }

    public boolean isAccountsLoaded()
    {
        return accountsLoaded;
    }

    /**
     * start new Call
     * @param urladdress to Number
     * @param displayname Display name
     * @param isVideo ? Video Call : Audio Call
     */
    public void startOutgoingCall(String urladdress, String displayname, boolean isVideo)
    {
        // Unlike placeCall, only urladdress must be non-null; the display name may be null and is
        // still set on the address.
        if (urladdress == null)
        {
            return;
        }

        AccountEntity account = getDefaultAccount();

        if (account == null)
        {
            Toast.makeText(context, this.context.getString(R.string.error_no_default_account), Toast.LENGTH_LONG).show();
            return;
        }
        else if (account.registrationState != RegistrationState2.Ok)
        {
            Toast.makeText(context, this.context.getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
            return;
        }

        AppSettings settings = AppSettings.getInstance();
        Core core = EqallManager.getCore(context);
        // getCore can return null before initialization, and interpretUrl is called on its result
        // without a check.
        Address address = core.interpretUrl(urladdress);

        if (address == null)
        {
            Log.e("[Call Manager] Couldn't convert to String to Address : " + urladdress);
            return;
        }

        address.setDomain(account.defaultDomain);
        address.setPort(account.defaultPort);
        // The App and default account are read a second time here; both reads go to the same App
        // singleton used by getDefaultAccount above.
        App application = App.getInstance();

        if (application == null)
        {
            Log.w("[eQallManager] ", "newOutgoingCall() eQallContext is null canceling call.");
            return;
        }

        AccountEntity def = application.getDefaultAccount();

        if (def == null)
        {
            Log.w("[eQallManager] ", "newOutgoingCall() defaultAccount is null canceling call.");
            return;
        }

        // The transport comes from the default account: "udp", "tcp" and "tls" in any case map to
        // the matching TransportType, and anything else falls back to UDP. Example: "TLS" is
        // lowercased to "tls" and yields TransportType.Tls.
        switch (def.transport.toLowerCase())
        {
            case "udp":
                address.setTransport(TransportType.Udp);
                break;
            case "tcp":
                address.setTransport(TransportType.Tcp);
                break;
            case "tls":
                address.setTransport(TransportType.Tls);
                break;
            default:
                address.setTransport(TransportType.Udp);
                break;
        }

        ProxyConfig proxy = core.getDefaultProxyConfig();

        if (context.getResources().getBoolean(R.bool.forbid_self_call) && proxy != null && address.weakEqual(proxy.getIdentityAddress()))
        {
            return;
        }
        // A transport mismatch between the account and the default proxy is only logged; the call
        // still uses the account's transport.
        if (proxy != null && !def.transport.toLowerCase().equals(proxy.getTransport().toLowerCase()))
        {
            Log.w("[eQallManager] ", "newOutgoingCall defaultProxy and accountEntity transport doesn't match");
        }
        address.setDisplayName(displayname);
        boolean encryptCall = !CameraUtils.isEmpty(App.getInstance().getDeviceId());

        if (core.isNetworkReachable())
        {
            // Video is asked for only on video-capable devices and only when the settings allow
            // it. Example: isVideo true with video calls disabled in settings yields an audio
            // call.
            if (Version.isVideoCapable())
            {
                // The requested flag is written to settings first, then read back through
                // isVideoCallEnabled and combined with the request before being saved.
                settings.setVideoCall(isVideo);
                boolean isVideoCallWithCertainAccount = settings.isVideoCallEnabled();
                isVideo = isVideoCallWithCertainAccount && isVideo;
                settings.saveSettings();
                callHelper.placeCall(address, isVideo, encryptCall);
            }
            else
            {
                callHelper.placeCall(address, false, encryptCall);
            }
        }
        else
        {
            Toast.makeText(context, this.context.getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
            Log.e("[Call Manager] Error: " + context.getString(R.string.error_network_unreachable));
        }
    }

    /**
     * Unsubscribe RegistrationListeners and AccountListeners from all known AccountRegistrars
     */

    public void unsubscribeRegistrators()
    {
        // Suspends each registrar and detaches this manager as account, registration and lifecycle
        // listener; subscribeRegistrators reattaches them.
        Log.i("[eQallManager] ", "UnSubscribe from Registrator events");
        for (AccountRegistrar registrar : registrators)
        {
            registrar.suspend();
            registrar.removeAccountListener(this);
            registrar.removeRegistrationListener(this);
            registrar.removeLifecycleListener(this);
        }
    }

    /**
     * Picks a host for the account from its session queue, then ensures auth info and a proxy
     * config for it on the core and enables registration. Synchronized so that concurrent calls do
     * not rotate the same queue twice.
     */
    public synchronized void registerAccount(AccountRegistrar registrar)
    {
        AccountEntity accountEntity = registrar.getAccount();

        if (accountEntity == null)
        {
            return;
        }

        // A disabled account is not registered: its state becomes None, configUpdated is set so
        // the next enabled pass rebuilds the queue, and defaultDomain is cleared.
        if (!accountEntity.enabled)
        {
            Log.i("[", accountEntity.userName, "] Account is disabled: ");
            registrar.setRegistrationState(RegistrationState2.None);
            registrar.setConfigUpdated(true);
            accountEntity.defaultDomain = "";
            return;
        }

        Core lInstance = getCore(context);

        if (lInstance != null)
        {
            // Without preferred interfaces every available domain is a candidate; with them, only
            // matching domains are queued.
            if (accountEntity.preferredNetworkInterfaces.size() == 0)
            {
                // After a configuration change the queue is rebuilt. Example: availableDomains A,
                // B, C with defaultDomain B gives B as the host and a queue of A, C, B; later
                // retries without a change poll A, then C, then B, then refill.
                if (registrar.isConfigUpdated())
                {
                    // Looks for the current defaultDomain among the available domains so a
                    // still-valid host is kept after a configuration change.
                    HostEntry active = null;
                    registrar.getSessionQueue().clear();
                    for (HostEntry domainEntry : accountEntity.availableDomains)
                    {
                        if (domainEntry.getHost().equals(accountEntity.defaultDomain))
                        {
                            active = domainEntry;
                            break;
                        }
                    }

                    if (active != null)
                    {
                        accountEntity.defaultDomain = active.getHost();
                        // A host port of 0 falls back to accountEntity.ringTimeout. The same rule
                        // is applied wherever a host is taken from the queue, and again when the port is resolved below.
                        accountEntity.defaultPort = (active.getPort() == 0 ? accountEntity.ringTimeout : active.getPort());

                        // The kept host is queued last so that the next retries try the other
                        // hosts first before coming back to it.
                        HostEntry domain = null;

                        for (HostEntry domainEntry : accountEntity.availableDomains)
                        {
                            if (domainEntry.getHost().equals(accountEntity.defaultDomain))
                            {
                                domain = domainEntry;
                            }
                            else
                            {
                                Log.i("[eQallManager] ", String.format("Domain: " + domainEntry.getHost()));
                                registrar.getSessionQueue().add(domainEntry);
                            }
                        }
                        if (domain != null)
                        {
                            registrar.getSessionQueue().add(domain);
                            Log.i("[eQallManager] ", String.format("Domain: " + domain.getHost()));
                        }
                    }
                    else
                    {
                        // When the old default host is no longer available, copies of all domains
                        // are queued and the first is used at once.
                        for (HostEntry domainEntry : accountEntity.availableDomains)
                        {
                            HostEntry newDomain = new HostEntry();
                            newDomain.setHost(domainEntry.getHost());
                            newDomain.setPort(domainEntry.getPort());
                            registrar.getSessionQueue().add(newDomain);
                        }

                        android.util.Log.d("", String.format("Total %d domains in queue", registrar.getSessionQueue().size()));
                        // An empty availableDomains list leaves the queue empty, so poll returns
                        // null and the previous defaultDomain and port stay in place.
                        active = registrar.getSessionQueue().poll();

                        if (active != null)
                        {
                            accountEntity.defaultDomain = active.getHost();
                            accountEntity.defaultPort = (active.getPort() == 0 ? accountEntity.ringTimeout : active.getPort());
                        }
                    }

                    // Cleared so the following retries take the rotation branch below instead of
                    // rebuilding the queue.
                    registrar.setConfigUpdated(false);
                }
                else
                {
                    // Each retry without a configuration change takes the next queued host,
                    // refilling from availableDomains once the queue runs empty, so hosts are
                    // tried in round robin.
                    if (registrar.getSessionQueue().size() == 0)
                    {
                        for (HostEntry domainEntry : accountEntity.availableDomains)
                        {
                            HostEntry newDomain = new HostEntry();
                            newDomain.setHost(domainEntry.getHost());
                            newDomain.setPort(domainEntry.getPort());
                            registrar.getSessionQueue().add(newDomain);
                        }
                    }

                    HostEntry active = registrar.getSessionQueue().poll();

                    if (active != null)
                    {
                        accountEntity.defaultDomain = active.getHost();
                        accountEntity.defaultPort = (active.getPort() == 0 ? accountEntity.ringTimeout : active.getPort());
                    }
                }
            }
            else
            {
                // The preferred list is checked with contains on a new HostEntry built from the
                // host alone, so the match depends on HostEntry equality.
                if (registrar.getSessionQueue().size() == 0)
                {
                    for (HostEntry domainEntry : accountEntity.availableDomains)
                    {
                        if (accountEntity.preferredNetworkInterfaces.contains(new HostEntry(domainEntry.getHost())))
                        {
                            HostEntry newDomain = new HostEntry();
                            newDomain.setHost(domainEntry.getHost());
                            newDomain.setPort(domainEntry.getPort());
                            registrar.getSessionQueue().add(newDomain);
                        }
                    }
                }

                HostEntry active = registrar.getSessionQueue().poll();

                // No available domain matches a preferred interface, so the preferences are
                // dropped and the method runs again; the second pass takes the branch without
                // preferred interfaces, which ends the recursion.
                if (active == null)
                {
                    accountEntity.preferredNetworkInterfaces.clear();
                    registerAccount(registrar);
                    return;
                }
                accountEntity.defaultDomain = active.getHost();
                // In this branch the host port is used as given, with no fallback for 0. The port
                // is resolved again below, with the fallback.
                accountEntity.defaultPort = active.getPort();
            }
            // A null domain skips the login; the disabled branch above sets an empty string, not
            // null.
            if (accountEntity.defaultDomain == null)
            {
                return; // do not perform the login
            }

            // The chosen host and port are persisted before registering, so the stored account
            // shows the server actually used.
            AccountsManager.getInstance().updateAccount(accountEntity);

            android.util.Log.d("[eQallManager] ", String.format("[%s] Using default domain %s:%d", accountEntity.userName, accountEntity.defaultDomain, accountEntity.defaultPort));
            Log.i("[eQallManager] ", String.format("[%s] Registering account %s@%s:%d %s", accountEntity.userName, accountEntity.userName, accountEntity.defaultDomain, accountEntity.defaultPort, accountEntity.accountId));
            android.util.Log.d("", String.format("[%s] Start Registration Guard Timer", accountEntity.userName));

            // The registration guard is started only when more than one preferred interface
            // exists; its timed-out flag is reset on every attempt.
            if (registrar.getAccount().preferredNetworkInterfaces.size() > 1)
            {
                registrar.startRegisterGuard();
            }
            registrar.registerGuardTimedOut = false;

            // These flags mark a registration in flight for the registrar's own state tracking.
            registrar.waitingForRegister = true;
            registrar.waitingForUnregister = false;
            // The presence note carries the host in use.
            accountEntity.presenceNote = accountEntity.defaultDomain;
            String domain = accountEntity.defaultDomain;
            // A port of 0 falls back to the same field as in the host selection. The expiry falls
            // back to 1800 when the account has 0 or less.
            int port = accountEntity.defaultPort == 0 ? accountEntity.ringTimeout : accountEntity.defaultPort;
            registrar.setRegistrationState(RegistrationState2.Progress);
            String outboundHost = "";
            int outboundPort = 5060;
            int expires = accountEntity.sipRegistrationExpires > 0 ? accountEntity.sipRegistrationExpires : 1800;
            List<String> networks = new ArrayList<String>();
            networks.add("192.168.");
            networks.add("172.30.");
            networks.add("172.28.");
            networks.add("172.40.");
            networks.add("172.");
            boolean publicdomain = true;
            for (String network : networks)
            {
                if (domain.startsWith(network))
                {
                    publicdomain = false;
                    break;
                }
            }
            if (publicdomain && accountEntity.useOutboundProxy)
            {
                outboundHost = accountEntity.obProxyHost;
                outboundPort = accountEntity.obProxyPort;
            }

            String contactUri = registrar.buildContactUri();
            // Example: domain "pbx.local", port 5060 and transport "TCP" give
            // "sip:pbx.local:5060;transport=tcp"; Locale.US keeps the port digits ASCII.
            String serverAddress = String.format(Locale.US, "sip:%s:%d;transport=%s", domain, port, accountEntity.transport.toLowerCase());
            // Auth info is looked up by username and domain with an empty realm and created only
            // when none exists; an existing entry is reused as is.
            AuthInfo authInfo = lInstance.findAuthInfo("", accountEntity.userName, domain);

            if (authInfo == null)
            {
                android.util.Log.d("[eQallManager] ", String.format("Auth info not found: Creating %s Realm:%s", accountEntity.userName, accountEntity.realm));
                // An empty or null authId is passed as null.
                authInfo = Factory
                        .instance().createAuthInfo(accountEntity.userName, StringUtils.isNullOrEmpty(accountEntity.authId) ? null : accountEntity.authId, accountEntity.password, null, "", domain);

                if (authInfo != null)
                {
                    lInstance.addAuthInfo(authInfo);
                }
            }

            // The primary contact is core-wide, so the last account registered sets it.
            lInstance.setPrimaryContact(contactUri);
            ProxyConfig linphoneProxyConfig = null;
            ProxyConfig[] configList = lInstance.getProxyConfigList();
            // An existing proxy is reused only when its identity matches domain, port and
            // username; a different port or host leads to a new proxy config.
            for (ProxyConfig proxy : configList)
            {
                if (proxy.getIdentityAddress().getDomain().equals(domain) && proxy.getIdentityAddress().getPort() == port && proxy.getIdentityAddress().getUsername().equals(accountEntity.userName))
                {
                    linphoneProxyConfig = proxy;
                    break;
                }
            }
            String exception;
            // The new proxy is added with registration off; the shared block below rewrites its
            // route and identity before registration is enabled at the end.
            if (linphoneProxyConfig == null)
            {
                Address address = Factory.instance().createAddress(contactUri);
                android.util.Log.d("[eQallManager] ", String.format("Proxy not found. Creating new proxy %s@%s:%d", accountEntity.userName, domain, port));
                linphoneProxyConfig = lInstance.createProxyConfig();

                linphoneProxyConfig.setIdentityAddress(address);
                linphoneProxyConfig.setAvpfMode(AppSettings.getInstance().getAvpfMode());
                linphoneProxyConfig.setAvpfRrInterval(3);
                linphoneProxyConfig.setExpires(expires);
                linphoneProxyConfig.setServerAddr(serverAddress);
                linphoneProxyConfig.setRoute(serverAddress);
                linphoneProxyConfig.setRealm("");
                // Registration stays off here. It is switched on only at the end, after the route,
                // push parameters and default proxy have been set.
                linphoneProxyConfig.enableRegister(false);
                linphoneProxyConfig.setUserData(accountEntity.accountId);
                linphoneProxyConfig.setRefKey(String.format(Locale.getDefault(), "%s_%s:%d", accountEntity.accountId, accountEntity.defaultDomain, accountEntity.defaultPort));
                try
                {
                    lInstance.addProxyConfig(linphoneProxyConfig);
                }
                catch (Exception ex)
                {
                    Log.e("Failed to add proxy: ", ex);
                }
            }
            else
            {
                // A found proxy whose identity transport differs from the account's transport is
                // disabled, removed and recreated, because transport is not part of the lookup
                // above.
                String transport = accountEntity.transport.toLowerCase();
                if (!transport.equals(linphoneProxyConfig.getIdentityAddress().getTransport().toString().toLowerCase()))
                {
                    // Registration is switched off inside edit and done before removal, and a
                    // failing done is ignored so removal still happens.
                    linphoneProxyConfig.edit();
                    linphoneProxyConfig.enableRegister(false);
                    try
                    {
                        linphoneProxyConfig.done();
                    }
                    catch (Exception ignored)
                    {
                    }
                    core.removeProxyConfig(linphoneProxyConfig);
                    Address address = Factory.instance().createAddress(contactUri);
                    android.util.Log.d("[eQallManager] ", String.format("Creating new proxy %s@%s:%d;transport=%s", accountEntity.userName, domain, port, transport));
                    linphoneProxyConfig = lInstance.createProxyConfig();

                    linphoneProxyConfig.setIdentityAddress(address);
                    linphoneProxyConfig.setAvpfMode(AppSettings.getInstance().getAvpfMode());
                    linphoneProxyConfig.setAvpfRrInterval(3);
                    linphoneProxyConfig.setExpires(expires);
                    linphoneProxyConfig.setServerAddr(serverAddress);
                    linphoneProxyConfig.setRoute(serverAddress);
                    linphoneProxyConfig.setRealm("");
                    linphoneProxyConfig.enableRegister(false);
                    linphoneProxyConfig.setUserData(accountEntity.accountId);
                    // This key carries the transport suffix. It is reset at the end to the shape
                    // without the suffix.
                    linphoneProxyConfig.setRefKey(String.format(Locale.getDefault(), "%s_%s:%d;%s", accountEntity.accountId, accountEntity.defaultDomain, accountEntity.defaultPort, accountEntity.transport));

                    try
                    {
                        lInstance.addProxyConfig(linphoneProxyConfig);
                    }
                    catch (Exception ex)
                    {
                        Log.e("Failed to add proxy: ", ex);
                    }
                }
            }
            // This iterates over the core's current list, so a proxy added above is included.
            // Each proxy of the same user is bracketed by edit() and done() while the chosen
            // proxy's route and identity are rewritten.
            for (ProxyConfig proxy : lInstance.getProxyConfigList())
            {
                if (proxy.getIdentityAddress().getUsername().equals(accountEntity.userName))
                {
                    proxy.edit();
                    try
                    {
                        // With an outbound host chosen above, the server address and route are
                        // rewritten to the outbound proxy, keeping the account transport. Example:
                        // "sip:<outbound host>:5060;transport=udp".
                        if (!StringUtils.isNullOrEmpty(outboundHost))
                        {
                            android.util.Log.d("[eQallManager] ", String.format("Using outbound proxy %s:%d AccountID: %s", outboundHost, outboundPort, accountEntity.accountId));
                            serverAddress = String.format(Locale.US, "sip:%s:%d;transport=%s", outboundHost, outboundPort, accountEntity.transport.toLowerCase());
                        }
                        linphoneProxyConfig.setServerAddr(serverAddress);
                        linphoneProxyConfig.setRoute(serverAddress);
                        linphoneProxyConfig.setUserData(accountEntity.accountId);
                        linphoneProxyConfig.setRefKey(String.format(Locale.getDefault(), "%s_%s:%d", accountEntity.accountId, accountEntity.defaultDomain, accountEntity.defaultPort));
                        linphoneProxyConfig.setRealm("");
                        linphoneProxyConfig.getIdentityAddress().setDisplayName(accountEntity.displayName);
                        linphoneProxyConfig.setIdentityAddress(Factory.instance().createAddress(contactUri));
                        proxy.enableRegister(false);
                        proxy.done();
                    }
                    catch (Exception ex)
                    {
                        exception = String.format("Failed to update proxy: %s", ex.getCause());
                        android.util.Log.e("[eQallManager] ", exception);
                    }
                }
            }
            // Only the active registrar's proxy becomes the core's default proxy, which calls use
            // for their identity.
            if (registrar.isActive())
            {
                lInstance.setDefaultProxyConfig(linphoneProxyConfig);
            }

            // Runs before registration is enabled so the push contact parameters are already set
            // when the first REGISTER is sent; it finds the proxy by the refKey shape set just
            // above.
            updateProxyPushParams(registrar);

            // Registration is enabled last, after route, identity, default proxy and push
            // parameters are settled; the refKey is written again in the shape
            // updateProxyPushParams searches for.
            linphoneProxyConfig.edit();
            try
            {
                linphoneProxyConfig.enableRegister(true);
                linphoneProxyConfig.setUserData(accountEntity.accountId);
                linphoneProxyConfig.setRefKey(String.format(Locale.getDefault(), "%s_%s:%d", accountEntity.accountId, accountEntity.defaultDomain, accountEntity.defaultPort));
                linphoneProxyConfig.setRealm("");
                linphoneProxyConfig.done();
            }
            catch (Exception ex)
            {
                Log.e("Failed to enable proxy: %s", ex.getCause());
            }

            // Core-wide network, call limit and encryption settings follow the active account
            // only; registering other accounts leaves them unchanged.
            if (registrar.isActive())
            {
                EqallManager.getInstance(context).applyAccountSettings(accountEntity);
            }
        }
        else
        {
            Log.e("Core is not initialized");
        }
    }

    /**
     * Creates, subscribes and registers a registrator for a newly provisioned account
     * @param accountEntity account
     */
    private void addRegistrator(AccountEntity accountEntity)
    {
        // Adds a registrar for an account just created by remote provisioning: it attaches
        // listeners, decides whether it becomes the default, announces the change and starts
        // registration.
        Log.i("Add new registrator: " + accountEntity.userName);
        accountsLoaded = true;
        String defaultHashId = AppSettings.getInstance().getDefaultAccountId();
        AccountRegistrar registrar = new AccountRegistrar(getInstance(context).context);
        registrar.setAccount(accountEntity);
        registrar.startCoreListener();
        registrar.addAccountListener(this);
        registrar.addRegistrationListener(this);
        registrar.addLifecycleListener(this);
        // The registrar is active when its id equals the saved default id; the App default is set
        // directly here, without the deactivation pass of setDefaultAccount.
        if (accountEntity.accountId.equals(defaultHashId))
        {
            App.getInstance().setDefaultAccount(accountEntity);
            registrar.setActive(true);
        }
        registrators.add(registrar);
        // With no saved default and this as the only registrar, it becomes the default through
        // setDefaultAccount; a non-default registrar only has its contacts refreshed.
        if (StringUtils.isNullOrEmpty(defaultHashId) && registrators.size() == 1)
        {
            setDefaultAccount(accountEntity.accountId);
        }
        else if (!registrar.isActive())
        {
            ContactManager.getInstance().refreshContacts(accountEntity, false, true);
        }
        AccountsManager.getInstance().notifyStarted();
        registrar.retryRegistration();
    }

    /**
     * Called when the accounts have been loaded
     * @param entries of AccountEntity
     */
    @Override
    public void onEntriesChanged(List<AccountEntity> entries)
    {
        // Appends one registrar per loaded entry, marks the saved default active, starts remote
        // provisioning and contact refresh for each, then picks a fallback default, announces the
        // start, retries registration for enabled accounts and loads chats in the background.
        Log.i("[eQallManager] ", "OnAccounts loaded");
        accountsLoaded = true;
        String defaultHashId = AppSettings.getInstance().getDefaultAccountId();
        for (AccountEntity entry : entries)
        {
            AccountRegistrar registrar = new AccountRegistrar(context);
            registrar.setAccount(entry);

            // Each new registrar is reset for a new domain before listening, so it starts from a
            // clean host selection.
            registrar.resetForNewDomain();
            registrar.startCoreListener();
            registrar.addAccountListener(this);
            registrar.addRegistrationListener(this);
            registrar.addLifecycleListener(this);
            if (entry.accountId.equals(defaultHashId))
            {
                setDefaultAccount(entry.accountId);
                registrar.setActive(true);
            }
            registrators.add(registrar);
            // Provisioning is asynchronous through Volley; its result may later update the account
            // and call updateConfiguration on this registrar.
            EqallManager.getInstance(context).provisionRemoteConfig(entry.provisioningUri, registrar);
            // The active registrar refreshes contacts with the first flag true and the others with
            // false; the meaning of the flags lies in ContactManager.
            if (registrar.isActive())
            {
                ContactManager.getInstance().refreshContacts(entry, true, true);
            }
            else
            {
                ContactManager.getInstance().refreshContacts(entry, false, true);
            }
        }

        // When no entry matched the saved default id, the first registrar in the list becomes the
        // default.
        if (App.getInstance().getDefaultAccount() == null && registrators.size() > 0)
            setDefaultAccount(registrators.get(0).getAccount().accountId);

        AccountsManager.getInstance().notifyStarted();

        // Registration is retried only after every registrar exists and the default is settled, so
        // the active one already has its flag when registerAccount applies core-wide settings.
        for (AccountRegistrar registrar : registrators)
        {
            if (registrar.getAccount().enabled)
                registrar.retryRegistration();
        }

        // Chat loading runs on the shared thread pool so the caller's thread is not blocked.
        new LoadChatsTask(ChatManager.getInstance()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void initSettings()
    {
        // Delegates to the AppSettings singleton with this manager's context; configureCore calls
        // it before configuring codecs.
        AppSettings.getInstance().initialize(context);
    }

    /**
     * Add listeners and subscribe to events in core
     */
    public void subscribeRegistrators()
    {
        // Reverses unsubscribeRegistrators: restarts each core listener, reattaches this manager
        // and retries registration for accounts not in state Ok.
        Log.i("[eQallManager] ", "Subscribe for Registrator events");
        for (AccountRegistrar registrar : registrators)
        {
            registrar.startCoreListener();
            registrar.addAccountListener(this);
            registrar.addRegistrationListener(this);
            registrar.addLifecycleListener(this);
            if (registrar.getAccount().registrationState != RegistrationState2.Ok)
            {
                registrar.retryRegistration();
            }
        }
    }

    public void setPhoneBusy(boolean busy)
    {
        // The flag is stored before any audio handling, so the core listener sees the new value
        // even if an audio call below throws.
        phoneBusy = busy;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When the phone becomes busy, the ringer mode is saved, and set to vibrate during a call.
        // It is restored when busy is cleared or the call ends.
        if (busy && core != null && audioManager != null)
        {
            // The telephony listener calls this before updating phoneStateActive, so the flag
            // still holds the previous state. Idle to ringing: not active yet, so the ringer mode
            // is saved. Ringing to off hook: already active, so all SIP calls are paused. Off hook
            // to idle: busy is false and active still true, so the ringer mode is restored.
            if (phoneStateActive)
                core.pauseAllCalls();
            else
                previousRingerMode = audioManager.getRingerMode();
            // Vibrate is set only while a SIP call is current.
            if (core.getCurrentCall() != null)
            {
                try
                {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                catch (SecurityException lSE)
                {
                    Log.e(lSE);
                }
            }
        }
        else
        {
            try
            {
                if (audioManager != null)
                {
                    if (phoneStateActive)
                    {
                        audioManager.setRingerMode(previousRingerMode);
                    }
                }
            }
            catch (SecurityException lSE)
            {
                Log.e(lSE);
            }
        }
    }

    /**
     * Set default account
     * @param accountId
     */
    public void setDefaultAccount(String accountId)
    {
        // Saves the id, clears subscriptions on every registrar and moves the active flag to the
        // registrar with this id, which then subscribes and publishes its presence. removeAccount
        // passes null when no registrar remains; then no registrar matches and contacts are
        // refreshed with null.
        AppSettings.getInstance().setDefaultAccountId(accountId);
        boolean rebind = false;
        AccountEntity current = AccountsManager.findAccountById(accountId);
        App.getInstance().setDefaultAccount(current);
        for (AccountRegistrar registrator : registrators)
        {
            registrator.clearSubscriptions();
            if (registrator.isActive())
            {
                registrator.setActive(false);
                rebind = true;
            }
        }
        for (AccountRegistrar registrator : registrators)
        {
            if (registrator.getAccount().accountId.equals(accountId))
            {
                registrator.setActive(true);
                registrator.subscribeAll(false);
                // A stored Offline status is published as Online; any other stored status is
                // published as is. Example: Busy stays Busy, Offline becomes Online.
                PresenceStatus currentPresence = PresenceStatus.Online;
                if (current != null)
                {
                    if (current.presenceStatus != PresenceStatus.Offline)
                    {
                        currentPresence = current.presenceStatus;
                    }
                    registrator.updatePresence(true, currentPresence, current);
                }

                rebind = true;
            }
        }
        // notifyStopped is sent when any registrar was deactivated or activated.
        if (rebind)
        {
            AccountsManager.getInstance().notifyStopped();
        }

        if (null != current)
        {
            ContactManager.getInstance().refreshContacts(current, true, false);
        }
        else
        {
            ContactManager.getInstance().refreshContacts(null, false, false);
        }

        new LoadChatsTask(ChatManager.getInstance()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Writes push parameters into the contact URI of the proxy whose refKey matches this account's
     * current domain and port; nothing happens without a push token or a core.
     */
    public void updateProxyPushParams(AccountRegistrar registrar)
    {
        String pushId = AppSettings.getInstance().getPushToken();
        String senderId = getString(R.string.gcm_defaultSenderId);
        if (pushId != null)
        {
            Core lInstance = getCore(context);

            if (lInstance == null)
            {
                return;
            }
            // Example refKey: account id "abc", domain "pbx.local" and port 5060 give
            // "abc_pbx.local:5060", the same shape registerAccount sets at its end.
            String refKey = String.format(Locale.getDefault(), "%s_%s:%d", registrar.getAccount().accountId, registrar.getAccount().defaultDomain, registrar.getAccount().defaultPort);
            for (ProxyConfig proxy : lInstance.getProxyConfigList())
            {
                if (proxy == null || !proxy.getRefKey().equals(refKey))
                {
                    continue;
                }
                String contactInfo = "app-id=" + senderId + ";pn-type=" + getString(R.string.push_type) + ";pn-timeout=0;" + "pn-tok=" + pushId + ";pn-silent=1";
                String prevContactParams = proxy.getContactParameters();
                // The proxy is edited only when the parameters differ, so an unchanged token does
                // not cause a needless edit and done cycle.
                if (prevContactParams == null || (prevContactParams.compareTo(contactInfo) != 0))
                {
                    proxy.edit();
                    proxy.setPushNotificationAllowed(false);

                    proxy.setContactUriParameters(contactInfo);

                    proxy
                            .done();
                }
            }
        }
    }

    /**
     * Creates the Core from the settings' config and factory config files, attaches both
     * listeners, starts it, begins iteration every 20 ms and configures it. A repeated call
     * returns at once; a failure is logged and leaves coreStarted false, so a later call tries
     * again.
     */
    public synchronized void startCore(boolean isPush, CoreListener coreListener)
    {
        try
        {
            if (coreStarted)
            {
                Log.i("[eQallManager] LibLinphoneStarted already");
                return;
            }

            core = Factory.instance().createCore(settings.getConfigFile(), settings.getFactoryConfigFile(), context);

            // The caller's listener is added before this manager's own, so it is notified first
            // for each event.
            core.addListener(coreListener);
            core.addListener(this.coreListener);

            // After a push wake-up the core enters background mode before start, so it comes up in
            // its background state.
            if (isPush)
            {
                Log.w("[eQallManager] We are here because of a received push notification, enter background mode before starting the Core");
                core.enterBackground();
            }

            Log.i("[eQallManager] ", "Starting core");
            core.start();

            iterateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (core != null)
                    {
                        core.iterate();
                    }
                }
            };

            // The timer thread only posts work; core.iterate runs on the UI thread through
            // iterateRunnable.
            TimerTask lTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    CameraUtils.dispatchOnUIThread(iterateRunnable);
                }
            };

            schedulerTimer = new Timer("eQall scheduler");
            // No initial delay and a 20 ms period give about fifty iterations per second.
            schedulerTimer.schedule(lTask, 0, 20);
            // configureCore runs while coreStarted is still false, since it returns early once the
            // flag is set.
            configureCore();
            coreStarted = true;
        }
        catch (Exception e)
        {
            Log.e(e, "[eQallManager] Cannot start eQall");
        }
        H264Helper.setH264Mode(H264Helper.MODE_AUTO, core);
    }


    /**
     * Copies the database id from AccountsManager's copy of each account into the registrar's own
     * AccountEntity, matched by accountId.
     */
    public void refreshAccountIds()
    {
        for (AccountEntity accountEntity : AccountsManager.getAccounts())
        {
            AccountRegistrar registrar = findRegistratorByAccount(accountEntity);
            if (registrar != null)
            {
                registrar.getAccount().id = accountEntity.id;
            }
        }
    }

    /**
     * Applies the account's network, call limit and encryption settings to the core; these are
     * core-wide, so the most recent call wins. Example: a freshly provisioned account's
     * lineAppearance 8 allows 8 simultaneous calls.
     */
    public void applyAccountSettings(AccountEntity newEntry)
    {
        Core lInstance = getCore(context);

        if (lInstance != null)
        {
            applyNetworkSettings(newEntry);
            lInstance.setMaxCalls(newEntry.lineAppearance);
            applyMediaEncryption(newEntry);
            applyAccountOptions(newEntry);
        }
    }

    private void applyAccountOptions(AccountEntity accountEntity)
    {
    }

    private void applyNetworkSettings(AccountEntity acountEntity)
    {
        // IPv6 is only switched when it differs from the account setting.
        boolean ip6Enabled = core.ipv6Enabled();
        if (ip6Enabled != acountEntity.enableIp6)
        {
            core.enableIpv6(acountEntity.enableIp6);
        }

        // The STUN server string is set whether or not STUN is on. Example: server "stun.local"
        // with port 3478 gives "stun.local:3478".
        core.setStunServer(acountEntity.stunServer + ":" + acountEntity.stunPort);

        NatPolicy natPolicy = core.getNatPolicy();

        // ICE stays off in both branches; only STUN follows the account flag.
        if (acountEntity.enableStun)
        {
            natPolicy.enableStun(true);
            natPolicy.enableIce(false);
            Log.i("[eQallManager] ", "STUN Enabled for " + acountEntity.displayName);
        }
        else
        {
            natPolicy.enableStun(false);
            natPolicy.enableIce(false);
            Log.i("[eQallManager] ", "STUN Disabled for " + acountEntity.displayName);
        }

        // With QoS off all three DSCP values are 0. Example: a provisioned account with QoS on
        // uses 24 for SIP and 46 for audio and video.
        core.setSipDscp(acountEntity.enableQos ? acountEntity.sipDscp : 0);
        core.setAudioDscp(acountEntity.enableQos ? acountEntity.audioDscp : 0);
        core.setVideoDscp(acountEntity.enableQos ? acountEntity.videoDscp : 0);
    }

    public void applyMediaEncryption(AccountEntity acountEntity)
    {
        MediaEncryption me = core.getMediaEncryption();
        // Only the exact string "SRTP" selects SRTP; any other value means no media encryption.
        MediaEncryption cme = acountEntity.encryption.equals("SRTP") ? MediaEncryption.SRTP : MediaEncryption.None;
        // The core is changed only when the encryption type or the mandatory flag differ from the
        // current state.
        if (me != cme || acountEntity.mandatorySecure != core.isMediaEncryptionMandatory())
        {
            core.setMediaEncryption(cme);
            core.setMediaEncryptionMandatory(acountEntity.mandatorySecure);
            Log.i("Set Media Encryption. Mandatory:", core.isMediaEncryptionMandatory(), " Encryption: ", core.getMediaEncryption());
        }
    }

    /**
     * reconfiguration of LibLinphone, add some custom settings
     */
    private synchronized void configureCore()
    {
        // Returns early when the core has already started; startCore calls this before setting
        // coreStarted, so the body runs once per core.
        if (coreStarted)
        {
            Log.i("[eQallManager] Configuring Core");
            return;
        }
        Log.i("[eQallManager] Configuring Core");
        // The CallManager is created here, so getCallManager returns null before the core is
        // configured.
        callManager = new CallManager(context);
        core.setZrtpSecretsFile(filesPath + "/zrtp_secrets");
        AppSettings settings = AppSettings.getInstance();
        String userAgentApp = this.settings.getAppVersion(context);
        String userAgentSDK = "API" + Build.VERSION.SDK_INT;
        String userAgent = "Northwind eQall/1.3.8 (" + userAgentSDK + ")";
        core.setUserAgent(userAgent, userAgentApp);
        // Set the sqlite file for the call logs database
        core.setCallLogsDatabasePath(callLogDbPath);
        // Set the sqlite file for friends off the main thread
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                core.setFriendsDatabasePath(friendsDbPath);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Server certificate and CN checks are enabled against the bundled root CA file.
        core.setUserCertificatesPath(userCertsPath);
        core.setRootCa(rootCaPath);
        core.verifyServerCn(true);
        core.verifyServerCertificates(true);

        setRingEnabled(this.settings.isDeviceRingtone());
        core.setRingback(ringbackPath);
        Log.w("[eQallManager] MediaStreamer : " + Runtime.getRuntime().availableProcessors() + " cores detected and configured");
        core.migrateLogsFromRcToDb();

        if (context.getResources().getBoolean(R.bool.enable_push_id))
        {
            PushHelper.register(context);
        }

        // The proximity wake lock is created here, after the core, which is why proximity handling
        // depends on configureCore having run.
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, context.getPackageName() + ";manager_proximity_sensor");

        // Settings are initialized before the codec passes because those passes sync the settings'
        // config.
        initSettings();
        configureAudioCodecs();
        configureVideoCodecs();
        //re-correct specific codecs
        configureCodec(core.getPayloadType("H264", 90000, -1), null, "packetization-mode=1;profile-level-id=42801F");

        // These settings are written on every configuration, overriding whatever was stored
        // before.
        phoneBusy = false;
        settings.setEchoCanceller(false);
        settings.setAudioPort(57538);
        settings.setVideoCapture(false);
        settings.setDtmfInband(false);

        settings.setPlaybackGain(0.0f);
        settings.setCaptureGain(0.0f);

        settings.setPushEnabled(false);

        // Defaults applied only once
        SharedPreferences mPrefs = settings.getPreferences(context);
        // The preference flag makes these defaults apply once per installation, so user changes to
        // them survive later starts.
        if (!mPrefs.getBoolean(getString(R.string.key_default_settings_loaded), false))
        {
            settings.setRetryCount(30);
            settings.setPacketSize(1024);
            settings.setQualityPreset("basic");

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(getString(R.string.key_default_settings_loaded), true);
            editor.apply();
        }

        core.setNortpTimeout(0);
        core.enableKeepAlive(true);
        core.setInCallTimeout(0);
        core.setIncTimeout(1800);
        // Delivery, display and composing notifications are all switched off.
        ImNotifPolicy imnotifpol = core.getImNotifPolicy();
        imnotifpol.setSendImdnDelivered(false);
        imnotifpol.setSendImdnDisplayed(false);
        imnotifpol.setSendIsComposing(false);

        setMediaEnabled(true);

        core.enableVideoPreview(true);
        core.enableQrcodeVideoPreview(false);
        core.setNativePreviewWindowId(null);
        core.enableVideoAdaptiveJittcomp(true);

        // Raw configuration keys are set on the settings' config and synced to disk at the end.
        Config config = this.settings.getConfig();
        config.setString("storage", "backend", "sqlite");
        config.setInt("sip", "tcp_tls_keepalive", 1);
        config.setInt("sip", "keepalive_period", 60000);
        config.setInt("sip", "auto_net_state_mon", 1);
        config.setInt("sip", "keep_srtp_keys", 1);
        config.setInt("sip", "chat_msg_with_contact", 1);
        config.setInt("sip", "sip_random_port", 0);
        config.setInt("sip", "ping_with_options", 1);
        config.setString("sip", "srtp_crypto_suites", "AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32");
        config.setInt("sip", "composing_idle_timeout", -1);
        config.setInt("sip", "composing_refresh_timeout", -1);
        config.setInt("sip", "composing_remote_refresh_timeout", -1);
        config.setInt("sip", "allow_out_of_subscribe_presence", 1);
        config.setInt("sip", "publish_msg_with_contact", 1);
        config.setInt("misc", "store_friends", 1);
        config.setInt("misc", "store_rtt_messages", 0);
        config.setInt("misc", "hide_empty_chat_rooms", 1);
        config.setInt("misc", "hide_chat_rooms_from_removed_proxies", 0);
        config.setInt("rtp", "nortp_timeout", 0);
        config.setInt("rtp", "rtcp_xr_enabled", 0);
        config.setInt("sound", "conference_rate", 16000);
        config.setInt("sound", "agc", 1);
        config.setInt("misc", "telephone_event_pt", 101);
        config.setInt("misc", "hide_empty_chat_rooms", 1);
        config.setInt("misc", "hide_chat_rooms_from_removed_proxies", 0);


        config.sync();
        Log.i("[eQallManager] Core configured");
    }



    /**
     * Registers the listener at most once; disabling unregisters it and releases the wake lock if
     * held, so the screen does not stay off after a call.
     */
    public void setProximityEnabled(boolean enable)
    {
        if (enable)
        {
            if (!proximityRegistered)
            {
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                proximityRegistered = true;
            }
        }
        else
        {
            if (proximityRegistered)
            {
                sensorManager.unregisterListener(this);
                proximityRegistered = false;
                if (proximityWakeLock.isHeld())
                {
                    proximityWakeLock.release();
                }
            }
        }
    }


    public void setRingEnabled(boolean enable)
    {
        if (enable)
        {
            core.setRing(null);
        }
        else
        {
            core.setRing(ringtonePath);
        }
    }

    public void setMediaEnabled(boolean enabled)
    {
        // Only stores the flag in AppSettings; the core is not touched here.
        AppSettings.getInstance().setMediaEnabled(enabled);
    }

    /**
     * Publishes an Open basic presence for the whole core; a missing core is a no-op.
     */
    public void updatePresence()
    {
        if (core == null)
        {
            return;
        }

        PresenceModel presence = core.createPresenceModel();
        presence.setBasicStatus(PresenceBasicStatus.Open);
        core.setPresenceModel(presence);
    }

    /**
     * Asks the core for an update check at most once per time_between_update_check and stores the
     * check time; the result arrives in onVersionUpdateCheckResultReceived. No URL means no check.
     */
    public void checkForUpdate()
    {
        String updateUrl = AppSettings.getInstance().getUpdateUrl();

        if (updateUrl == null || updateUrl.isEmpty())
        {
            return;
        }

        int lastCheck = AppSettings.getInstance().getLastUpdateCheck();
        int now = (int) System.currentTimeMillis();
        int timeSpan = context.getResources().getInteger(R.integer.time_between_update_check);

        // A stored value of 0 means no check has run yet, so the first call always checks.
        if (lastCheck == 0 || (now - lastCheck >= timeSpan))
        {
            core.checkForUpdate("1.3.8");
            AppSettings.getInstance().setLastUpdateCheck(now);
        }
    }
    public void removeAccount(AccountEntity accountEntity, boolean deleteFiles)
    {
        // Tears down the registrar, deletes the account's chats and record, announces the change
        // and, when the removed account was the default, moves the default to the first remaining
        // registrar or to none.
        AccountRegistrar registrar = findRegistratorByAccount(accountEntity);
        boolean active;

        if (registrar != null)
        {
            registrar.suspend();
            // The active flag is read before teardown because resetAll may clear it.
            active = registrar.isActive();
            // The registrar leaves the list before setDefaultAccount runs, so the new default is
            // chosen only among the remaining accounts.
            registrators.remove(registrar);
            registrar.clearSubscriptions();
            registrar.unregister();
            registrar.removeProxyConfigs();
            registrar.dispose();
            registrar.resetAll();
        }
        else
        {
            active = false;
        }

        // Chats and the stored account are removed even when no registrar was found.
        ChatManager.getInstance().removeAllChats(accountEntity.accountId);
        AccountsManager.getInstance().deleteAccount(accountEntity, deleteFiles);

        AccountsManager.getInstance().notifyStarted();

        if (active)
        {
            if (registrators.size() > 0)
            {
                setDefaultAccount(registrators.get(0).getAccount().accountId);
            }
            else
            {
                setDefaultAccount(null);
            }
        }
    }


    /**
     * unregister / register an account after enable
     * @param accountEntity account
     */
    public void refreshAccount(AccountEntity accountEntity)
    {
        // Applies an enable or disable change to every registrar with this account id: enabling
        // retries registration, disabling clears subscriptions, requests unregistration and resets
        // host selection.
        for (AccountRegistrar registrar : registrators)
        {
            if (registrar.getAccount().accountId.equals(accountEntity.accountId))
            {
                if (accountEntity.enabled)
                {
                    registrar.retryRegistration();
                }
                else
                {
                    registrar.clearSubscriptions();
                    registrar.requestUnregister();
                    registrar.resetForNewDomain();
                }
            }
        }
    }

    /**
     * Provisioning from remote Server, SIP Account Provisioning
     * @param url provisioning URL
     * @param registrator local registrator might be null for new account
     */
    public void provisionRemoteConfig(final String url, final AccountRegistrar registrator)
    {
        // Fetches the account configuration with a GET through a new Volley queue; Volley delivers
        // both callbacks on the main thread. A null registrator creates a new account; otherwise
        // the registrator's account is updated.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try
            {
                // The response must carry a "configuration" field holding Base64 of UTF-8 JSON. A
                // missing field or bad encoding ends in the catch below.
                byte[] bytes = Base64.decode(response.getString("configuration"), Base64.DEFAULT);
                // An unsupported charset or a missing field leads to the catch at the end, which
                // reports apply_or_download.
                String jsonResponse = new String(bytes, "UTF-8");
                // Lenient parsing accepts loosely formed JSON; a parse failure leaves config null
                // and is reported as invalid data.
                GsonBuilder builder = new GsonBuilder();
                builder.setLenient();
                Gson gson = builder.create();
                ProvisioningConfig config = null;

                try
                {
                    config = gson.fromJson(jsonResponse, ProvisioningConfig.class);
                }
                catch (Exception ex)
                {
                    Log.e(ex);
                }

                if (config == null)
                {
                    if (provisioningListener != null)
                    {
                        provisioningListener.onProvisioningFailed(url, "Invalid configuration data");
                    }

                    return;
                }

                // Fields are sanitized before the credential check, so values cleared by
                // sanitizing count as empty.
                config.sanitizeFields();

                // Both username and password are required; either missing fails provisioning.
                if (StringUtils.isNullOrEmpty(config.sipAuthPassword) || StringUtils.isNullOrEmpty(config.sipAuthUsername))
                {
                    if (provisioningListener != null)
                    {
                        provisioningListener.onProvisioningFailed(url, getString(R.string.remote_provisioning_failure_empty_auth_data));
                    }

                    return;
                }

                if (registrator == null)
                {
                    // An account is matched by provisioning username and unit id, which keeps the
                    // same account from being added twice.
                    AccountEntity accountEntity = AccountsManager.findAccountByOwnerAndServer(config.sipAuthUsername, config.unitId);

                    // Host priority is LAN, then WAN, then NAT, then the PBX hostname; the first
                    // non-empty one is taken. It is only checked for emptiness here before the
                    // defaults below are filled.
                    String host = config.sipServerLanHost;

                    if (StringUtils.isNullOrEmpty(host))
                    {
                        host = config.sipServerWanHost;
                    }
                    if (StringUtils.isNullOrEmpty(host))
                    {
                        host = config.sipServerNatHost;
                    }
                    if (StringUtils.isNullOrEmpty(host))
                    {
                        host = config.pbxHostname;
                    }

                    if (accountEntity == null)
                    {
                        if (StringUtils.isNullOrEmpty(host))
                        {
                            if (provisioningListener != null)
                            {
                                provisioningListener.onProvisioningFailed(url, getString(R.string.remote_provisioning_failure_invalid_host));
                            }

                            return;
                        }

                        // Defaults are filled first and then overwritten by config.applyTo, so
                        // provisioned values win. defaultPort -1 and an empty defaultDomain leave
                        // host selection to registerAccount.
                        AccountEntity account = new AccountEntity();
                        account.provisioningUri = url;
                        account.accountId = UUID.randomUUID().toString();
                        account.enableStun = false;
                        account.stunPort = 3478;
                        account.stunServer = "stun.northwind.example";
                        account.preferredNetworkInterfaces = new ArrayList<>();
                        account.orderedNetworkInterfaces = new ArrayList<>();
                        account.defaultDomain = "";
                        account.defaultPort = -1;
                        account.natPort = 5060;
                        account.wanPort = 5060;
                        account.sipRegistrationExpires = 1800;
                        account.sipSubscriptionExpires = 1800;
                        account.enableIp6 = false;
                        account.transport = "udp";
                        account.realm = "northwind";
                        account.audioDscp = 46;
                        account.videoDscp = 46;
                        account.enableVideo = true;
                        account.enabled = true;
                        account.presenceStatus = PresenceStatus.Online;
                        account.sipDscp = 24;
                        account.lineAppearance = 8;
                        account.useOutboundProxy = true;
                        account.dtmfAsSipInfo = false;
                        account.dtmfAsRfc2833 = true;
                        account.mandatorySecure = false;
                        account.encryption = "None";
                        account.obProxyHost = "proxy.sip.northwind.example";
                        account.obProxyPort = 5060;
                        account.lastMissedSeen = "CURRENT_TIMESTAMP";
                        account.enableQos = true;
                        config.applyTo(account);
                        // The account is stored before its registrar is created, so addRegistrator
                        // can resolve the saved default against it.
                        AccountsManager.getInstance().addAccount(account);
                        addRegistrator(account);

                        if (provisioningListener != null)
                        {
                            provisioningListener.onProvisioningCompleted(url, config);
                        }
                    }
                    else
                    {
                        // An account with the same owner and unit id already exists, so nothing is
                        // added.
                        if (provisioningListener != null)
                        {
                            provisioningListener.onProvisioningFailed(url, getString(R.string.remote_provisioning_failure_already_in_list));
                        }
                    }
                }
                else
                {
                    if (StringUtils.isNullOrEmpty(config.sipAuthUsername))
                    {
                        Log.w(String.format("[%s] AP Completed Invalid registration user", "Null username"));
                        return;
                    }

                    AccountEntity account = registrator.getAccount();
                    boolean restoreRegistration = false;
                    // A changed username, password or transport sets restoreRegistration, which is
                    // handed to updateConfiguration. Example: only the transport changes from
                    // "udp" to "TCP"; the lowercase comparison differs, so the flag is true.
                    if (!config.sipAuthUsername.equals(account.userName) || !config.sipAuthPassword.equals(account.password) || !config.sipTransport.toLowerCase().equals(account.transport.toLowerCase()))
                    {
                        restoreRegistration = true;
                    }

                    //if exists, update entity; else the registrar's own account takes the new user name or unit id
                    AccountEntity localAccount = AccountsManager.findAccountByOwnerAndServer(config.sipAuthUsername, config.unitId);
                    if (localAccount == null)
                    {
                        localAccount = account;
                    }

                    if (localAccount != null)
                    {
                        config.applyTo(localAccount);
                        AccountsManager.getInstance().updateAccount(localAccount);
                    }
                    // The registrator switches to the account found by owner and unit id, or keeps
                    // its own updated account.
                    registrator.setAccount(localAccount);
                    // Only the active registrar clears and renews subscriptions and republishes
                    // Online presence.
                    if (registrator.isActive())
                    {
                        registrator.clearSubscriptions();
                        registrator.subscribeAll(false);
                        registrator.updatePresence(true, PresenceStatus.Online, localAccount);
                    }

                    registrator.updateConfiguration(restoreRegistration);
                }
            }
            catch (UnsupportedEncodingException | JSONException ex)
            {
                if (provisioningListener != null)
                {
                    provisioningListener.onProvisioningFailed(url, getString(R.string.remote_provisioning_failure_apply_or_download));
                }

                Log.e(ex);
            }
        }, error -> {
            // Maps Volley error types to messages: timeouts, no connection, server, network, parse
            // and other client errors use apply_or_download, HTTP 404 uses not_found. An unlisted
            // error type leaves the message empty.
            String errorMessage = "";
            if (error instanceof TimeoutError || error instanceof NoConnectionError)
            {
                errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
            }
            else if (error instanceof ClientError)
            {
                int statusCode = error.networkResponse.statusCode;
                switch (statusCode)
                {
                    case 404:
                        errorMessage = getString(R.string.remote_provisioning_failure_not_found);
                        break;
                    // A 400 for an existing account removes it, deleting its files; without a
                    // registrator there is nothing to remove and the generic message is used.
                    case 400:

                        if (registrator != null)
                        {
                            removeAccount(registrator.getAccount(), true);
                            errorMessage = getString(R.string.remote_provisioning_failure_not_found);
                        }
                        else
                        {
                            errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
                        }

                        break;
                    default:
                        errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
                        break;
                }
            }
            else if (error instanceof ServerError)
            {
                errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
            }
            else if (error instanceof NetworkError)
            {
                errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
            }
            else if (error instanceof ParseError)
            {
                errorMessage = getString(R.string.remote_provisioning_failure_apply_or_download);
            }


            if (provisioningListener != null)
            {
                provisioningListener.onProvisioningFailed(url, errorMessage);
            }

            Log.e(error);
        });


        // Each call creates a fresh request queue for this single request.
        Volley.newRequestQueue(context).add(request);
    }

    @Override
    public void onAccountFlagsChanged(AccountRegistrar registrar, boolean online, boolean settled, boolean keepStatus)
    {

    }

    @Override
    public void onAccountChanged(AccountRegistrar registrar)
    {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
}
