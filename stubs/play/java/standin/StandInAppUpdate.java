// Stand-in (test side): the Play Store's app-update service, which these machines lack; see the class comment.
package standin;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Play Store's update service behind AppUpdateManagerFactory, for tests and the
 * start command (a Robolectric shadow, installed by testutil.AppTest's {@code @Config}): create
 * hands on to the app-update library's own FakeAppUpdateManager, one for each application, which
 * offers no update until a test makes one available on it (setUpdateAvailable).
 */
@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class StandInAppUpdate {
    private static final Map<Context, FakeAppUpdateManager> managers = new WeakHashMap<>();

    @Implementation
    protected static synchronized AppUpdateManager create(Context context) {
        return managers.computeIfAbsent(context.getApplicationContext(), FakeAppUpdateManager::new);
    }
}
