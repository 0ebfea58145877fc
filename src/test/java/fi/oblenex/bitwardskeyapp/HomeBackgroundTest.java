package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.util.Preferences;
import app.diagnostics.LogcatReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fi.securitas.securitasapp.R;
import standin.StandInMap;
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
    public void mapMarksTheResourcesAndFollowsTheDevicesLocation() {
        HomeActivity home = startLoggedIn();
        StandInMap map = Shadow.extract(home.mapFragment);
        await(() -> map.markers.size() == 2);
        assertEquals(Set.of(new LatLng(60.1699, 24.9384), new LatLng(61.4978, 23.7610)),
                map.markers.stream().map(MarkerOptions::getPosition).collect(Collectors.toSet()));
        assertEquals(new LatLng(60.20151, 24.87733), map.camera.target);

        // location updates start 2 s after the map is ready; then the device gets a fix half a metre from Hill Main
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.497804);
        fix.setLongitude(23.7610);
        fix.setTime(System.currentTimeMillis());
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(61.497804, 23.7610), map.camera.target);
        assertEquals(15f, map.camera.zoom, 0);
        // the list is built again by distance from the fix, the nearest group first
        ListView list = home.findViewById(R.id.resourceListView);
        await(() -> listTexts(list).contains("0 m"));
        assertTrue(listTexts(list), listTexts(list).startsWith("Hill Main\n0 m\n"));
    }

    @Test
    public void updateCheckRunsOnceADayAndIsQuietWithoutAnUpdate() {
        HomeActivity home = startLoggedIn();
        SharedPreferences prefs = home.getSharedPreferences("fi.securitas.securitasapp", Context.MODE_PRIVATE);
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        // the checks run 5 s after the home screen resumes
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        long checked = prefs.getLong("lastCheckTime", 0);
        assertTrue(checked > 0);
        assertSame(loggingIn, ShadowDialog.getLatestDialog());

        OblenexUtil.checkForAppUpdate(home);
        assertEquals(checked, prefs.getLong("lastCheckTime", 0));
    }

    @Test
    public void homeOffersAnUpdateThePlayStoreHas() {
        HomeActivity home = startLoggedIn();
        ((FakeAppUpdateManager) AppUpdateManagerFactory.create(home)).setUpdateAvailable(2);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.new_version_available_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
