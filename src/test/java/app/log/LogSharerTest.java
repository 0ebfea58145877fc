package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.diagnostics.LogcatReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogSharerTest {

    @Test
    public void sharedLogFilesCarryTheLogcatReaderText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogSharer.shareLogs(activity, "support@vendor.example");

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, files.size());
        assertEquals(activity.getPackageName() + ".log.provider", files.get(0).getAuthority());
        File shared = new File(new File(activity.getFilesDir(), "logs"), files.get(0).getLastPathSegment());
        String text = new String(Files.readAllBytes(shared.toPath()));
        assertTrue(text.startsWith(LogcatReader.getDeviceHeader() + LogcatReader.getInstance().getLines(false, true)));
    }
}
