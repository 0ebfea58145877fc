package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.acra.sender.JobSenderService;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.oblenex.bitwardskeyapp.WelcomeActivity;
import fi.securitas.securitasapp.R;
import standin.AndroidHttp;
import standin.StandInAppUpdate;
import standin.StandInKeyStore;
import standin.StandInLocation;
import standin.StandInMap;
import standin.StandInServer;

/**
 * Shared start for the screen tests and the start command: the stand-in server, the app pointed
 * at it, and the app started from WelcomeActivity as Android starts it, on a device with the
 * permissions granted and a screen lock set (a person's setup, unless a test withholds them).
 * Google Play services' map, fused location provider and update check run on the stand-ins.
 */
@Config(shadows = {StandInMap.class, StandInLocation.class, StandInAppUpdate.class})
public abstract class AppTest {
    public static final String USER = "anna.user@harbour.test";
    public static final String PASSWORD = "Harbour#2024";
    public static StandInServer server;

    @Before
    public void pointAppAtStandIn() throws Exception {
        StandInKeyStore.install();
        AndroidHttp.install();
        int port = 0;
        if (server != null) {
            port = server.port();
            server.stop();
        }
        // a fresh server from the seed for each test, on the port the app already knows
        server = new StandInServer(Paths.get("stubs/server/seed.json"), port);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String base = "http://127.0.0.1:" + server.port();
        meta.putString("oblenex.environment.url", base + "/api");
        meta.putString("oblenex.oauth2.url", base + "/oauth2");
        meta.putString("oblenex.error.report.uri", base + "/error-report");
        meta.putString("oblenex.uri.base", base + "/key");
        // each test has a new application: the app's singletons are built again on it
        reset("app.oblenex.OblenexApi", "oblenexApi");
        reset("app.database.PreferenceStore", "instance");
        reset("app.ble.util.Preferences", "instance");
        reset("api.ApiClient", "instance");
        reset("fi.oblenex.bitwardskeyapp.OblenexUtil", "oblenexService");
        reset("app.oblenex.OblenexApi$ErrorReport", "initialized"); // start() sets ACRA up on this test's application
        // Robolectric ends the previous test's handler threads: the app starts its own again (a dead one it reports)
        Field handlers = Class.forName("app.ble.util.AppUtil").getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((java.util.Map<?, ?>) handlers.get(null)).clear();
        resetBluetooth();
        HomeActivity.apiClient = null;
        HomeActivity.currentUser = null;
        reset("app.items.ResourceListAdapter", "communicationOngoing"); // an earlier test's lock exchange clears it only 4 s later
        setDevice(true, true);
    }

    private static void reset(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
    }

    /** The Bluetooth service is a singleton on the test's adapter; the next test has another. */
    private static void resetBluetooth() throws Exception {
        for (String field : new String[]{"instance", "scanRunning", "connecting"}) {
            reset("ble.BleResourceService", field);
        }
    }

    /** The device as its owner set it up: Bluetooth and location permissions, a screen lock. */
    protected static void setDevice(boolean permissions, boolean screenLock) {
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's install-time permissions, which Android grants on installing
        shadowOf(app).grantPermissions(Manifest.permission.NFC, Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        if (permissions) {
            shadowOf(app).grantPermissions(perms);
        } else {
            shadowOf(app).denyPermissions(perms);
        }
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(screenLock);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (!location.isLocationEnabled()) {
            shadowOf(location).setLocationEnabled(true);
        }
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static final List<ActivityController<?>> stopped = new ArrayList<>();

    /** Ends the screens a test started, as Android does when the app goes away. */
    @After
    public void closeScreens() throws Exception {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = started.get(i);
            if (stopped.contains(screen)) {
                screen.destroy();
            } else if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        started.clear();
        stopped.clear();
        resetBluetooth();
    }

    /** The user leaves the app for the launcher: Android pauses and stops its screens. */
    public static void leaveApp() {
        for (ActivityController<?> screen : started) {
            if (!screen.get().isDestroyed() && !stopped.contains(screen)) {
                stopped.add(screen.pause().stop());
            }
        }
    }

    private static <T extends Activity> T run(ActivityController<T> screen) {
        started.add(screen);
        return screen.setup().get();
    }

    /** Starts the launcher activity. */
    public static WelcomeActivity start() {
        WelcomeActivity welcome = run(Robolectric.buildActivity(WelcomeActivity.class));
        // the error reports set up on the "ACRA" thread make ACRA the JVM's crash handler, which
        // ends the whole test run (exit 10) on any thread's uncaught exception: give the JVM's back
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        app.ble.util.AppUtil.getHandler("ACRA").post(ready::countDown);
        try {
            ready.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        return welcome;
    }

    /** Starts the activity the given one went to, as Android would; fails if it went elsewhere. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " went nowhere", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return run(Robolectric.buildActivity(expected, next));
    }

    /** Runs the main looper until the condition holds (the app's server calls run on threads). */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the drawer row with the label on the home screen and returns the screen it opens. */
    public static <T extends Activity> T fromDrawer(HomeActivity home, int label, Class<T> screen) {
        tapDrawer(home, label);
        return follow(home, screen);
    }

    /** Taps the drawer row with the label on the home screen. */
    public static void tapDrawer(HomeActivity home, int label) {
        ListView nav = home.findViewById(R.id.navList);
        await(() -> rowOf(nav, home.getString(label)) >= 0);
        View row = nav.getAdapter().getView(rowOf(nav, home.getString(label)), null, nav);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static int rowOf(ListView nav, String label) {
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            if (label.equals(nav.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    /** Runs ACRA's pending send job as the system does: binds its JobSenderService and starts the job. */
    public static void runSendJob(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        await(() -> !jobs.getAllPendingJobs().isEmpty());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        JobSenderService sender = Robolectric.setupService(JobSenderService.class);
        sender.onBind(new Intent());
        sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        await(() -> server.state().getAsJsonArray("errorReports").size() > 0);
    }

    /** Types the credentials into the login screen and taps its button. */
    public static void typeAndLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.user_e_mail)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs the seed user in from the start; returns the home screen. */
    public static HomeActivity startLoggedIn() {
        HomeActivity home = startLoggedIn(USER, PASSWORD);
        await(() -> HomeActivity.listItems != null && !HomeActivity.listItems.isEmpty());
        return home;
    }

    /** Logs the user in from the start; returns the home screen. */
    public static HomeActivity startLoggedIn(String email, String password) {
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, email, password);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, HomeActivity.class);
    }

    /** The home list's shown row of the resource with this name. */
    public static View resourceRow(HomeActivity home, String name) {
        ListView list = home.findViewById(R.id.resourceListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** The texts of every row of a list, as a person sees them scrolling through it. */
    public static String listTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** The texts a person sees on the screen, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !(view instanceof EditText && ((EditText) view).getInputType() == 129)) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
