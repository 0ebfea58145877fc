/*
 * Keeps an offset between device time and server time so callers can read an approximate server
 * clock. setServerTimeMillis stores offset = device time − server time in Preferences under
 * "server.time". getServerTimeMillis subtracts that offset from the device clock, loading it
 * lazily from Preferences until a load or set succeeds. A broadcast that the device time changed
 * resets the offset to zero.
 */
package fi.oblenex.service.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

public class ServerTime {

    /**
     * Example: device time 10_000 and server time 9_400 give offset 600, so a later device reading
     * of 10_100 returns 9_500.
     */
    private static long offset = 0;

    private static boolean synced = false;

    public synchronized static long getServerTimeMillis() {
        if (! synced) {
            loadOffset();
        }

        long utcTime = System.currentTimeMillis();
        return utcTime - offset;
    }

    /**
     * A missing or unparseable value makes parseLong throw. synced then stays false, so the next
     * read tries again.
     */
    private static void loadOffset() {
        try {
            offset = Long.parseLong(Preferences.getInstance().getString("server.time"));
            synced = true;
        } catch (Throwable e) {
            // intentionally ignore
        }
    }

    public synchronized static void setServerTimeMillis(long serverTimeMillis) {
        if (serverTimeMillis == 0) {
            offset = 0;
        }
        else {
            offset = System.currentTimeMillis() - serverTimeMillis;
        }

        Preferences.getInstance().putString("server.time", offset + "");
        synced = true;
    }

    public static class TimeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtil.logInfo("ServerTime", "Device's time changed");
            AppUtil.setContext(context.getApplicationContext());

            // Reset the stored server time offset
            ServerTime.setServerTimeMillis(0);
        }
    }

}
