package login;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void loginDetailsFetchedFromServerAreReadBackFromPreferences() {
        List<LoginDetails> fetched = new Gson().fromJson(
                "[{\"domain\":\"corp\",\"loginUrl\":\"http://127.0.0.1/login\",\"name\":\"Corp\"}]",
                new TypeToken<List<LoginDetails>>(){}.getType());

        PreferenceStore.init(RuntimeEnvironment.getApplication());
        PreferenceStore.putList("LOGIN_DETAILS_LIST", fetched);

        List<LoginDetails> stored = PreferenceStore.getStoredLoginDetails("LOGIN_DETAILS_LIST");
        assertEquals(1, stored.size());
        assertEquals("corp", stored.get(0).getDomain());
        assertEquals("http://127.0.0.1/login", stored.get(0).getLoginUrl());
        assertEquals("Corp", stored.get(0).getName());
    }
}
