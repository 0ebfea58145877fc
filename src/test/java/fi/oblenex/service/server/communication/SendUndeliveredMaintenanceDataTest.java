package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.database.EventLog;
import app.database.PreferenceStore;
import app.logic.MainLogic;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SendUndeliveredMaintenanceDataTest extends AppTest {

    @Test
    public void lockLogKeptOfflineReachesTheServerWhenTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.setContext(app);
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));
        MainLogic.getResources(true);
        ShadowLooper.idleMainLooper();
        EventLog log = new EventLog().setResourceId(AppUtil.hexToBase64("0A1B2C3D4E5F6071"))
                .setSerialNr("00112233").setBatteryLevel("80").setData("[4242]");
        // scheduled a minute ago while offline, so still undelivered
        PreferenceStore.getInstance(app).saveResourceMaintenanceData(log, "SCHEDULED_TO_SEND_TO_SERVER",
                "NO_STATUS_CODE", System.currentTimeMillis() - 60_000);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the resend waits a second on its handler
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        await(() -> server.state().toString().contains("\"4242\""));
        assertTrue(server.state().toString().contains("\"4242\""));
    }
}
