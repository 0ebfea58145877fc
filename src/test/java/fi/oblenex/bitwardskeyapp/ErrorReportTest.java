package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.logic.MainLogic;
import app.oblenex.OblenexApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.config.CoreConfiguration;
import org.acra.dialog.CrashReportDialog;
import org.acra.sender.SendingConductor;
import org.acra.util.BundleWrapper;
import org.acra.util.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends AppTest {
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void giveBackTheJvmsCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /** ACRA leaves the sending to a scheduled job: runs it as the system would. */
    private static JsonArray runSenderJobs(Application app) {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        await(() -> !jobs.getAllPendingJobs().isEmpty());
        for (JobInfo job : jobs.getAllPendingJobs()) {
            CoreConfiguration config = IOUtils.deserialize(CoreConfiguration.class, job.getExtras().getString("acraConfig"));
            new SendingConductor(app, config).sendReports(false, BundleWrapper.wrap(job.getExtras()));
        }
        jobs.cancelAll();
        return server.state().getAsJsonArray("errorReports");
    }

    /** Starts the app, which sets up its error reports again on this test's application. */
    private static void startWithErrorReports() throws Exception {
        java.lang.reflect.Field initialized = OblenexApi.ErrorReport.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        start();
        CountDownLatch ready = new CountDownLatch(1);
        AppUtil.getHandler("ACRA").post(ready::countDown);
        ready.await(10, TimeUnit.SECONDS);
        // ACRA ends the JVM (exit 10) on any other thread's uncaught exception: the reports here are sent by hand
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void settingsSendsAReportToTheServer() throws Exception {
        startWithErrorReports();
        int before = server.state().getAsJsonArray("errorReports").size();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.send_error_layout).performClick();

        JsonArray reports = runSenderJobs(RuntimeEnvironment.getApplication());
        assertEquals(before + 1, reports.size());
        JsonObject report = reports.get(before).getAsJsonObject();
        assertTrue(report.get("STACK_TRACE").getAsString().contains("User initiated"));
        assertEquals("fi.securitas.securitasapp", report.get("PACKAGE_NAME").getAsString());
    }

    @Test
    public void installationErrorIsSentFromTheDialogWithItsFields() throws Exception {
        startWithErrorReports();
        Application app = RuntimeEnvironment.getApplication();
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));
        int before = server.state().getAsJsonArray("errorReports").size();

        OblenexUtil.reportInstallationErrorDetails(null, "Lock did not answer", null);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity dialog = Robolectric.buildActivity(CrashReportDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonArray reports = runSenderJobs(app);
        assertEquals(before + 1, reports.size());
        JsonObject fields = reports.get(before).getAsJsonObject().getAsJsonObject("CUSTOM_DATA");
        assertEquals("Lock did not answer", fields.get("OBLENEX_MESSAGE").getAsString());
        assertEquals("install", fields.get("OBLENEX_ERROR_CLASS").getAsString());
        assertEquals(USER, fields.get("OBLENEX_USER").getAsString());
    }
}
