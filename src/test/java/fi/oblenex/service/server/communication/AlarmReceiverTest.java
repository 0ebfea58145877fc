package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import app.auth.options.PasswordLoginOptions;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.PreferenceStore;
import app.logic.MainLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void alarmSetAtLoginRefreshesAndSyncsWhenItFires() throws Exception {
        AppUtil.setContext(app);
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());

        alarm.operation.send();
        PreferenceStore store = PreferenceStore.getInstance(app);
        await(() -> store.getAllUserResources().size() == 2);
        assertEquals(2, store.getAllUserResources().size());
        assertNotNull(Preferences.getInstance().getString("last.sync.time"));
    }

    @Test
    public void logoutCancelsTheAlarm() throws Exception {
        AppUtil.setContext(app);
        MainLogic.performLogin(new PasswordLoginOptions(USER, PASSWORD));
        MainLogic.clearDatabases();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
