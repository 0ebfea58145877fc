package app.oblenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class OblenexApiTest extends AppTest {

    /** Result code of an async call: 0 for onSuccess, else the error code. */
    private static final class Result implements OblenexApi.ResultCallback {
        Integer code;

        @Override
        public void onError(int errorCode) {
            code = errorCode;
        }

        @Override
        public void onSuccess() {
            code = 0;
        }
    }

    @Test
    public void anExpiredTokenFailsTheCheck() throws Exception {
        OblenexApi api = OblenexApi.getInstance(RuntimeEnvironment.getApplication(), "license");
        Result login = new Result();
        api.connect(new Credentials.Builder(1).setUsername(USER).setPassword(PASSWORD).build(), login);
        await(() -> login.code != null);
        String claims = android.util.Base64.encodeToString("{\"exp\":1}".getBytes(), android.util.Base64.NO_WRAP);
        PreferenceStore.getInstance(AppUtil.getContext()).saveUserCredentials(USER, "e30." + claims + ".x");
        Result check = new Result();
        api.checkAuthToken(check);
        await(() -> check.code != null);
        assertEquals(Integer.valueOf(29), check.code);
    }
}
