package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import testutil.AppTest;

/**
 * The README's start command: starts the stand-in server and the app's launcher activity as
 * Android starts it, prints what each screen shows and follows where it goes. With
 * -Dlogin=email:password (bare -Dlogin, which Maven sets to "true": the seed user) it types the
 * credentials, taps the login button and prints the home screen with its resource list.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin[=email:password]]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

    @Test
    public void startTheApp() {
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/api");
        Activity screen = AppTest.start();
        show(screen);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        if (next == null) {
            return;
        }
        System.out.println("> goes to " + next.getComponent().getShortClassName());
        LoginActivity login = follow(screen, LoginActivity.class);
        show(login);
        String credentials = System.getProperty("login");
        if (credentials == null) {
            return;
        }
        String[] parts = credentials.isEmpty() || credentials.equals("true") ? new String[]{USER, PASSWORD} : credentials.split(":", 2);
        System.out.println("> log in as " + parts[0]);
        typeAndLogin(login, parts[0], parts[1]);
        await(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(fi.securitas.securitasapp.R.id.errorMsg).isShown());
        if (shadowOf(login).peekNextStartedActivity() == null) {
            show(login);
            return;
        }
        HomeActivity home = follow(login, HomeActivity.class);
        await(() -> HomeActivity.listItems != null && !HomeActivity.listItems.isEmpty());
        show(home);
        System.out.println("--- resource list");
        System.out.print(listTexts(home.findViewById(fi.securitas.securitasapp.R.id.resourceListView)));
    }

    private static void show(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName());
        System.out.print(visibleTexts(screen.getWindow().getDecorView()));
    }
}
