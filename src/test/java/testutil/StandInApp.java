package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.PreferenceStore;
import app.logic.MainLogic;
import app.oblenex.OblenexApi;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.OblenexUtil;
import standin.AndroidHttp;
import standin.StandInServer;

/**
 * Test helper: a fresh stand-in server (from stubs/server/seed.json) for each login, the app's
 * settings pointed at it, a seed user logged in and HomeActivity.apiClient set up as the app does.
 */
public final class StandInApp {
    public static StandInServer server;

    public static OblenexApi login(String email, String password) throws Exception {
        AndroidHttp.install();
        if (server != null) {
            server.stop();
        }
        server = new StandInServer(Paths.get("stubs/server/seed.json"), 0);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String base = "http://127.0.0.1:" + server.port();
        meta.putString("oblenex.environment.url", base + "/api");
        meta.putString("oblenex.oauth2.url", base + "/oauth2");
        meta.putString("oblenex.error.report.uri", base + "/error-report");
        // each test has a new application: the singletons are built again on it
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, Preferences.class, OblenexApi.class}) {
            Field instance = c.getDeclaredField(c == OblenexApi.class ? "oblenexApi" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppUtil.setContext(app);
        MainLogic.performLogin(new PasswordLoginOptions(email, password));
        // the client as the app's screens obtain it (OblenexUtil.obtainService)
        java.lang.reflect.Method obtain = OblenexUtil.class.getDeclaredMethod("obtainService", android.content.Context.class);
        obtain.setAccessible(true);
        HomeActivity.apiClient = (OblenexApi) obtain.invoke(null, app);
        return HomeActivity.apiClient;
    }

    /** Runs the main looper until the condition holds (the app's calls run on its own threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
