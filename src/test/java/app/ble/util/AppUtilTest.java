package app.ble.util;

import static org.junit.Assert.assertEquals;

import app.database.TokenInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private static TokenInfo token(long from, long to, int days) {
        return new TokenInfo().setOwner("" + from).setLabel("" + to).setValidityDays(days).setData(new byte[] {(byte) days});
    }

    @Test
    public void bestEntryIsTheValidTokenWithoutSchedule() {
        long now = System.currentTimeMillis();
        TokenInfo expired = token(now - 20000, now - 10000, 0);
        TokenInfo valid = token(now - 10000, now + 10000, 0);
        assertEquals(valid, AppUtil.selectBestEntry("id", Arrays.asList(expired, valid)));
    }
}
