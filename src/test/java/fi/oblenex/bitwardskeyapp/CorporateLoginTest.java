package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.database.PreferenceStore;
import app.logic.MainLogic;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class CorporateLoginTest extends AppTest {
    private static final String CARL = "carl.corporate@corp.test";

    private static LoginActivity login() {
        LoginActivity login = follow(start(), LoginActivity.class);
        // the login details arrive on the HTTP client's thread (no Android main-thread executor on the JVM): wait for the last step
        await(() -> login.findViewById(R.id.login_without_email_domain_relative_layout).hasOnClickListeners());
        return login;
    }

    private static Oauth2LoginActivity signIn(String redirect) throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.login_without_email_domain_relative_layout).performClick();
        return signIn(follow(login, Oauth2LoginActivity.class), redirect);
    }

    /** What the web view does on the sign-in page: the form posted, the page the server redirects to loaded. */
    private static Oauth2LoginActivity signIn(Oauth2LoginActivity oauth, String redirect) throws Exception {
        WebView web = oauth.findViewById(R.id.webview);
        HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(shadowOf(web).getLastLoadedUrl()))
                .POST(HttpRequest.BodyPublishers.ofString("email=carl.corporate%40corp.test&password=Corp%232024")).build(), HttpResponse.BodyHandlers.discarding());
        String url = redirect != null ? redirect : page.headers().firstValue("Location").get();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
        return oauth;
    }

    @Test
    public void theDomainRowShowsTheSeedsLoginDetails() {
        LoginActivity login = login();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_without_email_domain_relative_layout).getVisibility());
        assertEquals("Corp Test", ((TextView) login.findViewById(R.id.login_without_email_domain_company_name)).getText().toString());
    }

    /** The home screen the signed-in app goes to, once its resource list is shown. */
    private static String homeList(Oauth2LoginActivity oauth) {
        await(() -> shadowOf(oauth).peekNextStartedActivity() != null);
        HomeActivity home = follow(oauth, HomeActivity.class);
        await(() -> HomeActivity.listItems != null && !HomeActivity.listItems.isEmpty());
        return visibleTexts(home.findViewById(R.id.resourceListView));
    }

    @Test
    public void anEmailOfNoCorporateLoginShowsTheMessage() {
        LoginActivity login = login();
        login.findViewById(R.id.corporate_login_layout).performClick();
        CorporateLoginActivity corp = follow(login, CorporateLoginActivity.class);
        EditText email = corp.findViewById(R.id.corporate_login_email);
        email.setText("carl@other.test");
        corp.findViewById(R.id.corporate_login_button).performClick();
        assertEquals(corp.getString(R.string.email_not_recognized), ((TextView) corp.findViewById(R.id.corporate_login_error_message)).getText().toString());
        assertNull(shadowOf(corp).getNextStartedActivity());
    }

    @Test
    public void theSignInCodeLogsInAndOpensHomeWithTheUsersResources() throws Exception {
        String shown = homeList(signIn(null));
        assertTrue(shown, shown.contains("Bike storage") && !shown.contains("Main entrance"));
    }

    /** Carl types his corporate email and signs in on his company's page, which hands the app an id token. */
    private static Oauth2LoginActivity signInWithIdToken() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.corporate_login_layout).performClick();
        CorporateLoginActivity corp = follow(login, CorporateLoginActivity.class);
        ((EditText) corp.findViewById(R.id.corporate_login_email)).setText(CARL);
        corp.findViewById(R.id.corporate_login_button).performClick();
        return signIn(follow(corp, Oauth2LoginActivity.class), null);
    }

    @Test
    public void aCorporateEmailSignsInWithAnIdTokenThatTheAlarmPostsAgainToRenewTheSession() throws Exception {
        Oauth2LoginActivity oauth = signInWithIdToken();
        String shown = homeList(oauth);
        assertTrue(shown, shown.contains("Bike storage") && !shown.contains("Main entrance"));

        // when the alarm fires the session token has run out, and the server has given Carl another resource
        PreferenceStore store = PreferenceStore.getInstance(oauth);
        store.saveUserCredentials(CARL, "run-out");
        server.user(CARL).getAsJsonArray("resources").add("0A1B2C3D4E5F6071");
        shadowOf(oauth.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        await(() -> store.getAllUserResources().size() == 2);
        assertEquals(2, store.getAllUserResources().size());
        assertNotEquals("run-out", store.getAuthTokenJson());
    }

    @Test
    public void aSessionTokenThatRunsOutWhileTheAppRunsIsRenewedAtItsExpiry() throws Exception {
        Field db = server.getClass().getDeclaredField("db");
        db.setAccessible(true);
        ((JsonObject) db.get(server)).addProperty("tokenLifetimeSeconds", 2);
        Oauth2LoginActivity oauth = signInWithIdToken();
        await(() -> shadowOf(oauth).peekNextStartedActivity() != null);
        PreferenceStore store = PreferenceStore.getInstance(oauth);
        String first = store.getAuthTokenJson();
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(() -> !first.equals(store.getAuthTokenJson()));
        assertTrue(MainLogic.isAuthTokenValid());
    }

    @Test
    public void aRefusedCodeReturnsToLoginWithTheMessage() throws Exception {
        Oauth2LoginActivity oauth = signIn("keyapp://oauth2redirect?code=not-issued");
        await(() -> message().startsWith(oauth.getString(R.string.failed_to_login)));
        assertEquals(oauth.getString(R.string.failed_to_login) + "\nWrong email or password.", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(oauth::isFinishing);
        assertTrue(oauth.isFinishing());
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }
}
