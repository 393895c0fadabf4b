package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.activities.AppLauncherActivity;
import com.drabenia.eqall.database.AccountDao;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.service.LinphoneService;
import com.drabenia.eqall.settings.AppSettings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.mediastream.MediastreamerAndroidContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host: does Android's part in starting and running the app under Robolectric, and no more. It
 * resolves the launcher activity from the manifest, builds each activity the app starts (bringing an
 * existing one to the front for REORDER_TO_FRONT, delivering results to the activity that asked),
 * starts each service the app asks for, runs the work it queues for a JobIntentService (see JobQueue),
 * answers the camera with a photo of a QR code, and runs the main looper while the app works. Tests
 * use it as a rule (`@Rule public final AppHost host = new AppHost();`) and drive the app through it;
 * run as a test class it is the README's start command (system properties app.extras, app.camera,
 * app.taps, app.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost extends ExternalResource {
    /** What the device camera sees: the camera answers a photo request with a QR code of this text. */
    public String cameraText;
    /** Intents for the system's own screens (mail chooser, settings, home...), in order. */
    public final List<Intent> systemIntents = new ArrayList<>();

    private final List<Screen> screens = new ArrayList<>();
    private final List<Class<?>> services = new ArrayList<>();
    private Bitmap frame;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the launcher icon: starts the manifest's MAIN/LAUNCHER activity with these extras. */
    public Activity launch(Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app(), found.get(0).activityInfo.name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent, null, -1);
        waitFor(() -> !(current() instanceof AppLauncherActivity), 20000);
        return current();
    }

    /** Another app sends an intent (a tel: link...): the manifest's matching activity takes it. */
    public Activity open(Intent intent) {
        intent.setClassName(app(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        startActivity(intent, screens.isEmpty() ? null : screens.get(screens.size() - 1), -1);
        moment();
        return current();
    }

    /** The activity on top. */
    public Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /**
     * Runs the app (main looper, the app's requests to the host) until the condition holds; false on
     * timeout. A busy test machine runs the app slower than a phone, so the wait allows three times
     * the time given.
     */
    public boolean waitFor(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + 3 * maxMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app for a while. */
    public void run(long millis) {
        run(millis, 0);
    }

    /**
     * The moment the app runs after a user's action: 200 ms, and ten rounds however slow the test
     * machine, so that a chain of screens (one asking another for a result) gets through.
     */
    private void moment() {
        run(200, 10);
    }

    /** Runs the app for the time given and at least the rounds given. */
    private void run(long millis, int rounds) {
        long end = System.currentTimeMillis() + millis;
        for (; rounds > 0 || System.currentTimeMillis() < end; rounds--) {
            step();
        }
    }

    /** One round: background threads get some time, the main looper and its clock move 20 ms, the screen draws, requests are served. */
    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        drawFrame();
        serveRequests();
    }

    /** The display draws the top screen, as a device does every frame (drawers and scrolls move on when drawn). */
    private void drawFrame() {
        View root = current() == null ? null : current().getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    private void serveRequests() {
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = classOf(service);
            if (!services.contains(type)) {
                services.add(type);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
        }
        while (!JobQueue.work.isEmpty()) {
            runJob(JobQueue.work.remove(0));
        }
        // Robolectric hands out the most recent start first: serve them in the order the app made them.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            int requestCode = -1;
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top.controller.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    requestCode = shadowOf(top.controller.get()).getNextStartedActivityForResult().requestCode;
                }
            }
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                takePhoto(top, intent, requestCode);
            } else if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                systemIntents.add(intent);
            } else {
                startActivity(intent, top, requestCode);
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            if (screen.controller.get().isFinishing()) {
                finish(screen);
            }
        }
    }

    /**
     * The JobScheduler's queue as the host sees it: Robolectric's JobScheduler drops the work a job is enqueued with,
     * this one keeps it so that the host runs it. A test class whose app queues JobIntentService work (a push) declares
     * it: {@code @Config(shadows = AppHost.JobQueue.class)}.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[]{job, item});
            return super.enqueue(job, item);
        }
    }

    /** Runs queued work as Android runs a JobIntentService's: the service is created, handles the intent, and ends. */
    private void runJob(Object[] queued) {
        JobInfo job = (JobInfo) queued[0];
        ServiceController<? extends Service> service = Robolectric.buildService(classOf(job.getService())).create();
        try {
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(service.get(), ((JobWorkItem) queued[1]).getIntent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        service.destroy();
    }

    private void startActivity(Intent intent, Screen caller, int requestCode) {
        Class<? extends Activity> type = classOf(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (Screen screen : screens) {
                if (screen.controller.get().getClass() == type) {
                    pauseTop();
                    screens.remove(screen);
                    screens.add(screen);
                    screen.controller.newIntent(intent).restart().resume().visible();
                    return;
                }
            }
        }
        pauseTop();
        screens.add(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode));
    }

    private void pauseTop() {
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1).controller;
            if (!top.get().isFinishing()) {
                top.pause().stop();
                // Android stops a stopped screen's window too (Robolectric keeps it going): it no
                // longer lays out or draws until the screen restarts.
                ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "setStoppedState",
                        ClassParameter.from(IBinder.class, ReflectionHelpers.getField(top.get(), "mToken")),
                        ClassParameter.from(boolean.class, true));
            }
        }
    }

    private void finish(Screen screen) {
        boolean wasTop = screen == screens.get(screens.size() - 1);
        Activity activity = screen.controller.get();
        screens.remove(screen);
        if (wasTop) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        if (screen.requestCode >= 0 && screens.contains(screen.caller)) {
            ShadowActivity finished = shadowOf(activity);
            shadowOf(screen.caller.controller.get()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.restart().resume().visible();
        }
    }

    private void takePhoto(Screen caller, Intent request, int requestCode) {
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (cameraText != null) {
            data = new Intent().putExtra("data", qrCode(cameraText));
            result = Activity.RESULT_OK;
        }
        if (caller != null && requestCode >= 0) {
            shadowOf(caller.controller.get()).receiveResult(request, result, data);
        }
    }

    /** A photo of a QR code holding the text. */
    private static Bitmap qrCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> Class<T> classOf(Intent intent) {
        return classOf(intent.getComponent());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(ComponentName component) {
        try {
            return (Class<T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a view as a user would; then the app runs for a moment. */
    public void tap(View view) {
        view.performClick();
        moment();
    }

    public void tap(int id) {
        tap(current().findViewById(id));
    }

    /** Presses the device's Back key on the activity on top; then the app runs for a moment. */
    public void back() {
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        moment();
    }

    /**
     * Answers the last permission request of the screen on top as the system's dialog would: the
     * screen pauses while the dialog shows, then gets the user's answer and resumes.
     */
    public void answerPermissions(boolean grant) {
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1).controller;
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        top.pause();
        for (int i = 0; i < results.length; i++) {
            setPermission(request.requestedPermissions[i], grant);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        top.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        top.resume();
        moment();
    }

    /**
     * Records whether the user has granted a permission the manifest asks for, for both of the
     * app's ways to check it: Context.checkSelfPermission and PackageManager.checkPermission (which
     * Robolectric grants to every permission of the app's manifest unless it is left out there).
     */
    public static void setPermission(String permission, boolean granted) {
        if (granted) {
            shadowOf(app()).grantPermissions(permission);
        } else {
            shadowOf(app()).denyPermissions(permission);
        }
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        List<String> held = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        held.remove(permission);
        if (granted) {
            held.add(permission);
        }
        info.requestedPermissions = held.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[held.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    /** The texts of the shown views of the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown views under the root (a dialog's window, a list's row...), in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The names a list shows, once the app's background work (filters, loaders) has settled. */
    public void assertNames(List<?> expected, Supplier<List<String>> names) {
        waitFor(() -> {
            try {
                return expected.equals(names.get());
            } catch (RuntimeException notLaidOut) {
                return false;
            }
        }, 5000);
        assertEquals(expected, names.get());
    }

    /** The app's engine. */
    public static Core core() {
        return EqallManager.getCore(app());
    }

    /** Another phone on the PBX, with these extensions registered (the first one calls); the test runs its engine. */
    public static Core phone(String... users) {
        Core phone = Factory.instance().createCore(app().getFilesDir() + "/phone.cfg", null, app());
        for (String user : users) {
            phone.addAuthInfo(Factory.instance().createAuthInfo(user, null, "pw" + user, null, "", "pbx.example"));
            ProxyConfig proxy = phone.createProxyConfig();
            proxy.setIdentityAddress(Factory.instance().createAddress("sip:" + user + "@pbx.example"));
            proxy.setServerAddr("sip:pbx.example:5060");
            proxy.enableRegister(true);
            phone.addProxyConfig(proxy);
            if (phone.getDefaultProxyConfig() == null) phone.setDefaultProxyConfig(proxy);
        }
        phone.start();
        return phone;
    }

    /** How many of the app's accounts are registered. */
    public static int registered() {
        int count = 0;
        for (AccountEntity account : AccountsManager.getAccounts()) {
            if (account.registrationState == RegistrationState2.Ok) count++;
        }
        return count;
    }

    /** Runs a call on the app's accounts table on a worker thread, as the app's tasks do (Room refuses the main thread). */
    public static <T> T accountTable(Function<AccountDao, T> call) {
        AccountDao dao = DatabaseHolder.getInstance(app()).getDatabase().accountDao();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(() -> call.apply(dao)).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            worker.shutdown();
        }
    }

    /** The call the app placed: its callee and the default account it went out on; then it ends and the dialer is back. */
    public void assertCalled(String number) {
        assertTrue(number, waitFor(() -> core().getCallsNb() > 0, 5000));
        Call call = core().getCalls()[0];
        assertEquals(number, call.getRemoteAddress().getUsername());
        assertEquals(EqallManager.getInstance(app()).getDefaultAccount().userName, call.getCallLog().getLocalAddress().getUsername());
        call.terminate();
        assertTrue(waitFor(() -> current() instanceof DialerActivity && core().getCallsNb() == 0, 5000));
    }

    /** Draws the screen into a PNG file. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Ends the app's process state between tests, as a new process would: Robolectric keeps static
     * fields from one test to the next, so the app's singletons, timers and engine are cleared here.
     */
    @Override
    protected void after() {
        try {
            endProcess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void endProcess() throws Exception {
        App app = App.getInstance();
        if (app != null && app.getManager() != null) {
            for (AccountRegistrar registrar : new ArrayList<>(app.getManager().getRegistrators())) {
                registrar.suspend();
                cancelTimers(registrar);
            }
            cancelTimers(app.getManager());
            Core core = (Core) field(EqallManager.class, "core").get(app.getManager());
            if (core != null) {
                core.stop();
            }
        }
        // The app's background tasks (those queued one after the other too) end with its process: one left
        // to start in the next test would wait there in EqallManager.getInstance, holding its lock, for a
        // service that cannot start without that lock.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier idle = () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
        int waited = 0;
        do {
            Thread.sleep(20);
        } while (++waited < 1500 && !idle.getAsBoolean());
        assertTrue("the app's background tasks end", idle.getAsBoolean());
        Field database = field(DatabaseHolder.class, "instance");
        if (database.get(null) != null) {
            ((DatabaseHolder) database.get(null)).getDatabase().close();
        }
        clearStatics(App.class, LinphoneService.class, AppSettings.class, DatabaseHolder.class, EqallManager.class,
                MediastreamerAndroidContext.class);
        field(AccountsManager.class, "accounts").set(null, new ArrayList<>());
        JobQueue.work.clear();
        // Its screens and services go with it: the next intent or launch starts the app again.
        screens.clear();
        services.clear();
    }

    private static void cancelTimers(Object owner) throws Exception {
        for (Field f : owner.getClass().getDeclaredFields()) {
            if (f.getType() == Timer.class) {
                f.setAccessible(true);
                Timer timer = (Timer) f.get(owner);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    private static void clearStatics(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The start command: launches the app, prints the screen it shows and writes it to a PNG. */
    @Test
    public void start() throws Exception {
        Bundle extras = new Bundle();
        for (String pair : System.getProperty("app.extras", "").split(",")) {
            if (pair.contains("=")) {
                extras.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        cameraText = System.getProperty("app.camera");
        launch(extras);
        for (String id : System.getProperty("app.taps", "").split(",")) {
            if (!id.isEmpty()) {
                tap(app().getResources().getIdentifier(id, "id", app().getPackageName()));
                run(3000);
            }
        }
        run(1000);
        Activity screen = current();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File(System.getProperty("app.png", "target/screen.png"));
        screenshot(screen, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
