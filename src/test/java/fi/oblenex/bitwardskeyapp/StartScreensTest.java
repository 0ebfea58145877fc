package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends AppTest {

    private static String errorText(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.errorMsg)).getText().toString();
    }

    @Test
    public void withoutPermissionsTheWelcomeGuidanceAsksForThem() {
        setDevice(false, true);
        WelcomeActivity welcome = start();
        assertFalse(visibleTexts(welcome.findViewById(R.id.welcome_text)).isEmpty());
        welcome.findViewById(R.id.continue_button).performClick();
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void withoutScreenLockTheButtonOpensLockSetup() {
        setDevice(true, false);
        WelcomeActivity welcome = start();
        welcome.findViewById(R.id.continue_button).performClick();
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(welcome).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreShown() {
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, USER, "");
        assertEquals(login.getString(R.string.fill_password), errorText(login));
        typeAndLogin(login, USER, "wrong");
        await(() -> errorText(login).equals(login.getString(R.string.username_password_incorrect)));
        assertEquals(login.getString(R.string.username_password_incorrect), errorText(login));
    }

    @Test
    public void rightPasswordOpensHomeWithTheSeedResources() {
        HomeActivity home = startLoggedIn();
        String shown = listTexts(home.findViewById(R.id.resourceListView));
        assertTrue(shown, shown.contains("Main entrance") && shown.contains("Bike storage"));
    }

    @Test
    public void refreshReReadsTheList() {
        HomeActivity home = startLoggedIn();
        server.user(USER).getAsJsonArray("resources").remove(0);
        home.findViewById(R.id.refreshButton).performClick();
        ListView list = home.findViewById(R.id.resourceListView);
        await(() -> !listTexts(list).contains("Main entrance"));
        assertTrue(listTexts(list).contains("Bike storage") && !listTexts(list).contains("Main entrance"));
    }

    @Test
    public void logOutReturnsToLogin() {
        HomeActivity home = startLoggedIn();
        tapDrawer(home, R.string.log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        LoginActivity login = follow(home, LoginActivity.class);
        assertFalse(HomeActivity.apiClient.isConnected());
        // the screens behind are gone, so back does not return to them
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anExpiredTokenReturnsToLogin() throws Exception {
        HomeActivity home = startLoggedIn();
        Field secret = server.getClass().getDeclaredField("secret");
        secret.setAccessible(true);
        Arrays.fill((byte[]) secret.get(server), (byte) 7); // the tokens it signed no longer hold
        home.findViewById(R.id.refreshButton).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        follow(home, LoginActivity.class);
    }
}
