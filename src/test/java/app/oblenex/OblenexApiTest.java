package app.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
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
import standin.StandInKeyStore;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class OblenexApiTest extends AppTest {
    private static final String USER = "anna.user@harbour.test";
    private OblenexApi api;

    @Before
    public void startApiOnStandIns() throws Exception {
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
            for (int i = 0; i < 1500 && code == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            return code;
        }
    }

    private int login(String password) throws Exception {
        return login(USER, password);
    }

    private int login(String user, String password) throws Exception {
        Result result = new Result();
        api.connect(new Credentials.Builder(1).setUsername(user).setPassword(password).build(), result);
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

    @Test
    public void refreshReloadsTheList() throws Exception {
        login("Harbour#2024");
        Result result = new Result();
        api.refresh(result);
        assertEquals(0, result.await());
        assertEquals(2, api.getResourceList().size());
    }

    @Test
    public void anExpiredTokenFailsTheCheckAndTheServerCall() throws Exception {
        login("Harbour#2024");
        String claims = android.util.Base64.encodeToString("{\"exp\":1}".getBytes(), android.util.Base64.NO_WRAP);
        PreferenceStore.getInstance(AppUtil.getContext()).saveUserCredentials(USER, "e30." + claims + ".x");
        Result check = new Result();
        api.checkAuthToken(check);
        assertEquals(29, check.await());

        Result refresh = new Result();
        api.refresh(refresh);
        assertEquals(29, refresh.await());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        login("ada.admin@harbour.test", "Admin#2024");
        Result result = new Result();
        api.changePassword("Admin#2024", "Admin#2025x", result);
        assertEquals(0, result.await());
        api.disconnect();
        assertEquals(0, login("ada.admin@harbour.test", "Admin#2025x"));
    }

    @Test
    public void personalDetailsAreReadAndUpdated() throws Exception {
        login("ivan.installer@hill.test", "Install#2024");
        ResourceWrapper2 profile = api.getUserProfile();
        assertEquals("Ivan", profile.getPhone());
        profile.setAddress("Ivana");
        final ResourceWrapper2[] updated = new ResourceWrapper2[1];
        api.updateUserProfile(profile, new OblenexApi.UserProfileCallback() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess(ResourceWrapper2 result) {
                updated[0] = result;
            }
        });
        for (int i = 0; i < 1500 && updated[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("Ivana", updated[0].getPhone());
        assertEquals("Ivana", api.getUserProfile().getPhone());
    }

    @Test
    public void logoutForgetsTheSession() throws Exception {
        login("Harbour#2024");
        api.disconnect();
        assertFalse(api.isConnected());
        assertFalse(app.logic.MainLogic.isLoggedIn());
    }

    @Test
    public void aLockFromTheListOpens() throws Exception {
        login("Harbour#2024");
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock.advertise(BluetoothAdapter.getDefaultAdapter());
        ScanResult2 door = null;
        for (ScanResult2 resource : api.getResourceList()) {
            if (lock.mac.equalsIgnoreCase(resource.getAddress())) {
                door = resource;
            }
        }
        final String[] outcome = new String[1];
        api.connectToResource(door, new OblenexApi.BleResourceCallback() {
            public void onAccessGranted2(ScanResult2 resource) { outcome[0] = "granted"; }
            public void onAccessDenied2(ScanResult2 resource, int errorCode) { outcome[0] = "denied " + errorCode; }
            public void onAccessError(ScanResult2 resource, int errorCode) { outcome[0] = "error " + errorCode; }
            public void onResourceConnected(ScanResult2 resource) { outcome[0] = "not found"; }
            public void onResourcesFound(List<ScanResult2> resources, OblenexApi.ResourceCallback callback) { }
        });
        for (int i = 0; i < 1500 && outcome[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("granted", outcome[0]);
        assertTrue(lock.granted);
    }

    @Test
    public void adminInfosAreTheUsersAccounts() throws Exception {
        login("Harbour#2024");
        List<String> names = new ArrayList<>();
        for (ResourceWrapper account : api.getAdminInfos()) {
            names.add(account.getName());
        }
        assertTrue(names.toString(), names.contains("Harbour Offices") && names.contains("Hill Campus"));
    }

    @Test
    public void aResourcesScheduleGivesItsWeeklyHours() throws Exception {
        login("Harbour#2024");
        for (ScanResult2 resource : api.getResourceList()) {
            if ("Main entrance".equals(resource.getModel())) {
                Schedule.Hours hours = resource.getSchedule().getHours().get(0);
                assertEquals("2-6 420-1080", hours.getFromDay() + "-" + hours.getToDay() + " "
                        + hours.getStartMinutes() + "-" + hours.getEndMinutes());
                return;
            }
        }
        throw new AssertionError("no Main entrance");
    }
}
