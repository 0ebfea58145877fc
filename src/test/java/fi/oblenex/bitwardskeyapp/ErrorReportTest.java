package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends AppTest {

    @Test
    public void settingsSendsAReportToTheServer() {
        start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.send_error_layout).performClick();

        runSendJob(settings);
        JsonObject report = server.state().getAsJsonArray("errorReports").get(0).getAsJsonObject();
        assertTrue(report.get("STACK_TRACE").getAsString().contains("User initiated"));
        assertEquals("fi.securitas.securitasapp", report.get("PACKAGE_NAME").getAsString());
    }
}
