package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.logic.BleException;
import app.logic.MainLogic;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends AppTest {

    @Before
    public void setContext() {
        AppUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void passwordLoginStoresTheServersTokenWithItsExpiry() throws Exception {
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));

        assertTrue(MainLogic.isLoggedIn());
        long left = MainLogic.getAuthTokenExpiry().getTime() - System.currentTimeMillis();
        assertTrue(left > 3500_000 && left <= 3600_000);
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));
        try {
            MainLogic.changePassword("Harbour#2023", "Renewed#2025");
            throw new AssertionError("changed");
        } catch (BleException e) {
            assertEquals("Password change failed, old password does not match", e.getResult());
        }
    }
}
