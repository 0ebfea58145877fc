package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import app.ble.util.Preferences;
import diagnostics.AppConfig;
import fi.securitas.securitasapp.R;
import standin.StandInPdfRenderer;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTest {

    /** Taps the view that shows the text. */
    static void click(Activity activity, int text) {
        assertNotNull(activity.getString(text), find(activity.getWindow().getDecorView(), activity.getString(text)));
        find(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static <T extends Activity> T fromSettings(int row, Class<T> screen) {
        SettingsActivity settings = fromDrawer(startLoggedIn(), R.string.settings, SettingsActivity.class);
        click(settings, row);
        return follow(settings, screen);
    }

    @Test
    public void eachSettingsSwitchIsSavedAndReadBack() {
        SettingsActivity settings = fromDrawer(startLoggedIn(), R.string.settings, SettingsActivity.class);
        int[] switches = {R.id.send_error_report_switch, R.id.enable_development_switch, R.id.automatic_sorting_switch, R.id.vibration_switch};
        for (int id : switches) settings.findViewById(id).performClick();
        Preferences preferences = Preferences.getInstance(settings);
        assertTrue(preferences.isEnabled("diagnostic.enabled") && preferences.isEnabled("show.logger"));
        assertTrue(AppConfig.getBoolean("ENABLE_AUTOMATIC_SORTING", false));
        assertFalse(preferences.getBoolean("vibration.enabled", true));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(i < 3, ((SwitchCompat) again.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() throws Exception {
        ChangePasswordActivity change = fromSettings(R.string.change_password, ChangePasswordActivity.class);
        click(change, R.string.send_password);
        assertEquals(change.getString(R.string.fill_password), ((TextView) change.findViewById(R.id.password_error)).getText().toString());
        type(change, R.id.old_password, PASSWORD);
        for (String weak : new String[]{"harbour2025", "Harbour#2025"}) {
            type(change, R.id.new_password, weak);
            type(change, R.id.confirm_new_password, weak);
            click(change, R.string.send_password);
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        await(() -> "Harbour#2025".equals(server.user(USER).get("password").getAsString()));
        HomeActivity.apiClient.disconnect();
        // the user leaves the app and starts it again: the first home screen pauses
        leaveApp();
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, USER, "Harbour#2025");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        follow(login, HomeActivity.class);
    }

    @Test
    public void editedPersonalDetailsShowOnReopening() {
        PersonalDetailsActivity details = fromSettings(R.string.personal_details, PersonalDetailsActivity.class);
        assertEquals("Anna", ((TextView) details.findViewById(R.id.first_name)).getText().toString());
        type(details, R.id.first_name, "Annika");
        type(details, R.id.city, "Turku");
        click(details, R.string.save);
        await(() -> "Turku".equals(server.user(USER).get("city").getAsString()));
        PersonalDetailsActivity again = Robolectric.buildActivity(PersonalDetailsActivity.class).setup().get();
        assertEquals("Annika", ((TextView) again.findViewById(R.id.first_name)).getText().toString());
        assertEquals("Turku", ((TextView) again.findViewById(R.id.city)).getText().toString());
    }

    @Test
    public void theSupportListShowsTheSeedsAccounts() {
        AccountSupportActivity support = fromDrawer(startLoggedIn(), R.string.contacts_and_support, AccountSupportActivity.class);
        View list = support.findViewById(R.id.account_support_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        String shown = visibleTexts(list);
        assertTrue(shown, shown.contains("Harbour Offices") && shown.contains("support@harbour.test") && shown.contains("Hill Campus"));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutTheAppActivity about = fromSettings(R.string.about_the_app, AboutTheAppActivity.class);
        assertEquals("2.7.6", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    @Config(shadows = StandInPdfRenderer.class)
    public void thePrivacyPolicyShowsItsPage() {
        PrivacyPolicyActivity policy = fromSettings(R.string.privacy_policy, PrivacyPolicyActivity.class);
        View page = policy.findViewById(R.id.privacy_policy_pdf_viewer);
        page.measure(View.MeasureSpec.makeMeasureSpec(612, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(792, View.MeasureSpec.AT_MOST));
        page.layout(0, 0, 612, page.getMeasuredHeight());
        Bitmap shown = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        // the asset's one page (612 x 792 points) fills the view; its title is drawn at its top left
        assertEquals(792, page.getMeasuredHeight());
        assertEquals(Color.WHITE, shown.getPixel(400, 600));
        boolean title = false;
        for (int x = 72; x < 200; x++) for (int y = 16; y < 36; y++) title |= Color.red(shown.getPixel(x, y)) < 80;
        assertTrue(title);
    }
}
