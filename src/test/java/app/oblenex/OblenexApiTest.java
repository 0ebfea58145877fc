package app.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.PreferenceStore;
import standin.AndroidHttp;
import standin.StandInKeyStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OblenexApiTest {
    private static final String USER = "anna.user@harbour.test";
    private static StandInServer server;
    private OblenexApi api;

    @Before
    public void startApiOnStandIns() throws Exception {
        if (server == null) {
            AndroidHttp.install();
            server = new StandInServer(Paths.get("stubs/server/seed.json"), 0);
            server.start();
        }
        StandInKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("oblenex.environment.url", "http://127.0.0.1:" + server.port() + "/api");
        meta.putString("oblenex.oauth2.url", "http://127.0.0.1:" + server.port() + "/oauth2");
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, Preferences.class, OblenexApi.class}) {
            Field instance = c.getDeclaredField(c == OblenexApi.class ? "oblenexApi" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.NFC, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        api = OblenexApi.getInstance(app, "license");
    }

    /** Result code of an async call: 0 for onSuccess, else the error code. */
    private static final class Result implements OblenexApi.ResultCallback {
        Integer code;

        @Override
        public void onError(int errorCode) {
            code = errorCode;
        }

        @Override
        public void onSuccess() {
            code = 0;
        }

        int await() throws InterruptedException {
            for (int i = 0; i < 500 && code == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            return code;
        }
    }

    private int login(String password) throws Exception {
        Result result = new Result();
        api.connect(new Credentials.Builder(1).setUsername(USER).setPassword(password).build(), result);
        return result.await();
    }

    @Test
    public void loginBringsTheSeedsResourcesIntoTheStore() throws Exception {
        assertEquals(0, login("Harbour#2024"));

        assertTrue(api.isConnected());
        List<String> serials = new ArrayList<>();
        for (ScanResult2 resource : api.getResourceList()) {
            serials.add(resource.getId());
        }
        assertEquals(2, serials.size());
        assertEquals(USER, PreferenceStore.getInstance(AppUtil.getContext()).getUserEmail());
    }

    @Test
    public void wrongPasswordIsReportedAsBadCredentials() throws Exception {
        assertEquals(6, login("harbour#2024"));
        assertFalse(api.isConnected());
    }
}
