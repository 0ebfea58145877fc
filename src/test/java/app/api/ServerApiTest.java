package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.auth.options.OAuth2LoginOptions;
import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.logic.BleException;
import app.logic.MainLogic;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends AppTest {
    private static final String USER = "anna.user@harbour.test";

    @Before
    public void rebuildSingletons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the settings ServerUrls reads: the manifest meta-data, here set to the stand-in's port
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("oblenex.environment.url", "http://127.0.0.1:" + server.port() + "/api");
        meta.putString("oblenex.oauth2.url", "http://127.0.0.1:" + server.port() + "/oauth2");
        // each test has a new application: the singletons are built again on it
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, Preferences.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppUtil.setContext(app);
    }

    private static String resultOf(ThrowingRunnable call) {
        try {
            call.run();
            return null;
        } catch (BleException e) {
            return e.getResult();
        }
    }

    private interface ThrowingRunnable {
        void run() throws BleException;
    }

    @Test
    public void passwordLoginStoresTheServersTokenWithItsExpiry() throws Exception {
        MainLogic.performLogin(new PasswordLoginOptions(USER, "Harbour#2024"));

        assertTrue(MainLogic.isLoggedIn());
        long left = MainLogic.getAuthTokenExpiry().getTime() - System.currentTimeMillis();
        assertTrue(left > 3500_000 && left <= 3600_000);
    }

    @Test
    public void wrongPasswordIsLoginFailed() {
        assertEquals("RESULT_LOGIN_FAILED", resultOf(() -> MainLogic.performLogin(new PasswordLoginOptions(USER, "harbour#2024"))));
    }

    @Test
    public void oauth2CodeLogsInOnce() {
        OAuth2LoginOptions code = new OAuth2LoginOptions("corp.test", "code-carl-1", "", "authorization_code", "keyapp://oauth2redirect");
        assertEquals(null, resultOf(() -> MainLogic.performLogin(code)));
        assertEquals("carl.corporate@corp.test", PreferenceStore.getInstance(AppUtil.getContext()).getUserEmail());
        assertEquals("RESULT_OAUTH_LOGIN_FAILED", resultOf(() -> MainLogic.performLogin(code)));
    }

    @Test
    public void profileIsReadFromTheServer() throws Exception {
        MainLogic.performLogin(new PasswordLoginOptions(USER, "Harbour#2024"));

        assertEquals("Anna", MainLogic.getUserProfile(true).getFirstName());
        assertEquals("ROLE_USER", MainLogic.getUserProfile(false).getFax());
    }

    @Test
    public void syncStoresTheUsersResourcesAndTokens() throws Exception {
        MainLogic.performLogin(new PasswordLoginOptions(USER, "Harbour#2024"));

        List<String> doors = new ArrayList<>();
        for (DbResource r : MainLogic.getResources(true)) {
            doors.add(r.getDescription());
            assertTrue(r.getCurrentToken() != null);
        }
        assertEquals(2, doors.size());
        assertTrue(doors.contains("Main entrance") && doors.contains("Bike storage"));
    }

    @Test
    public void changedPasswordIsWhatTheNextLoginNeeds() throws Exception {
        String installer = "ivan.installer@hill.test";
        MainLogic.performLogin(new PasswordLoginOptions(installer, "Install#2024"));
        assertEquals("Password change failed, old password does not match",
                resultOf(() -> MainLogic.changePassword("Install#2023", "Renewed#2025")));

        MainLogic.changePassword("Install#2024", "Renewed#2025");
        assertEquals("RESULT_LOGIN_FAILED", resultOf(() -> MainLogic.performLogin(new PasswordLoginOptions(installer, "Install#2024"))));
        assertEquals(null, resultOf(() -> MainLogic.performLogin(new PasswordLoginOptions(installer, "Renewed#2025"))));
    }

    @Test
    public void missingTokenTakesTheExpiredPath() {
        assertEquals("RESULT_AUTH_TOKEN_EXPIRED", resultOf(() -> MainLogic.getUserProfile(true)));
    }
}
