package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import app.ble.util.Preferences;
import app.diagnostics.LogcatReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class HomeBackgroundTest extends AppTest {

    /** FileProvider keeps each authority's folders for the process; each test has new folders. */
    @Before
    @After
    public void forgetTheFileProvidersFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void loggerShowsTheLogAndSharesItThroughTheFileProvider() throws Exception {
        Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.writeBoolean("show.logger", true);
        prefs.writeBoolean("logcat-do-not-follow", true);
        HomeActivity home = startLoggedIn();
        assertEquals(View.VISIBLE, home.findViewById(R.id.logcatview).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String shown = shadowOf((WebView) home.findViewById(R.id.logcat)).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("javascript:setLogcat('"));

        home.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        List<Uri> files = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, files.size());
        assertEquals(home.getPackageName() + ".log.provider", files.get(0).getAuthority());
        String text = new String(Files.readAllBytes(new File(new File(home.getFilesDir(), "logs"), files.get(0).getLastPathSegment()).toPath()));
        assertTrue(text.startsWith(LogcatReader.getDeviceHeader() + LogcatReader.getInstance().getLines(false, true)));
    }

    @Test
    public void updateCheckRunsOnceADayAndIsQuietWithoutPlay() {
        HomeActivity home = startLoggedIn();
        SharedPreferences prefs = home.getSharedPreferences("fi.securitas.securitasapp", Context.MODE_PRIVATE);
        // the checks run 5 s after the home screen resumes
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        long checked = prefs.getLong("lastCheckTime", 0);
        assertTrue(checked > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        OblenexUtil.checkForAppUpdate(home);
        assertEquals(checked, prefs.getLong("lastCheckTime", 0));
    }
}
