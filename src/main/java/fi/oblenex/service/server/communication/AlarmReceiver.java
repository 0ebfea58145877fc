/*
 * Periodic background job driven by AlarmManager. enable turns the receiver component on and
 * schedules an exact elapsed-realtime alarm, while disable turns the component off and cancels the
 * alarm. When the alarm fires with ACTION_EXECUTE, the receiver refreshes the auth token,
 * synchronises with the server if the last sync is more than four hours old, and schedules the
 * next alarm, all posted to the "OblenexServiceHandler" handler. On boot it schedules a first
 * alarm two minutes out. Any broadcast that arrives while the user is logged out disables the
 * receiver.
 */
package fi.oblenex.service.server.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import app.api.DefaultApiTask;
import app.api.IdentityTransform;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.logic.BleException;
import app.logic.MainLogic;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Scheduling and cancelling use the same request code and action, so both refer to the single
     * pending alarm.
     */
    private static final int REQUEST_CODE_BASE = 234324223;
    private static final String ACTION_EXECUTE = "fi.oblenex.service.server.communication.AlarmReceiver.ACTION_EXECUTE";

    private static void disableComponent(Context context) {
        ComponentName component = new ComponentName(context, AlarmReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Shares the class lock with enable and cancelAlarm, so enable and disable calls cannot
     * interleave.
     */
    public synchronized static void disable(Context context) {
        if (! isEnabled(context)) {
            AppUtil.logInfo("AlarmReceiver", "AlarmReceiver already disabled!");
        }
        else {
            AppUtil.logInfo("AlarmReceiver", "Disabling AlarmReceiver...");
            disableComponent(context);
            cancelAlarm(context);
        }
    }

    private static void enableComponent(Context context) {
        ComponentName component = new ComponentName(context, AlarmReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Both branches schedule the alarm and differ only in the component state change. Calling
     * enable again therefore reschedules the next alarm from the current time.
     */
    public synchronized static void enable(Context context) {
        if (isEnabled(context)) {
            AppUtil.logInfo("AlarmReceiver", "AlarmReceiver already enabled!");
            scheduleAlarm(context, getNextAlarmDelaySeconds());
        }
        else {
            AppUtil.logInfo("AlarmReceiver", "Enabling AlarmReceiver...");
            enableComponent(context);
            scheduleAlarm(context, getNextAlarmDelaySeconds());
        }
    }

    private static long getLastSyncTime() {
        String syncTime = Preferences.getInstance().getString("last.sync.time");
        // 0 means no sync has been recorded. A stored value that is not a number would make
        // parseLong throw.
        return syncTime == null ? 0 : Long.parseLong(syncTime);
    }

    /**
     * Picks whichever comes first, the next sync or one minute before token expiry, with a floor
     * of one minute. Example: a sync 1 h ago leaves 4 h − 1 h = 3 h until the next sync. A token
     * expiring in 30 min comes earlier, so the delay is 30 − 1 = 29 min, returned as 1740 seconds.
     */
    private static int getNextAlarmDelaySeconds() {
        final long MINIMUM_DELAY = 60_000; // 1 minute
        final long MAXIMUM_DELAY = 4 * 60 * 60_000; // 4 hours

        long now = System.currentTimeMillis();
        long delayTillNextSync;
        // With no recorded sync, the first delay is eight hours.
        if (getLastSyncTime() == 0) delayTillNextSync = (4 + 4) * 60 * 60_000; // 8 hours
        else delayTillNextSync = MAXIMUM_DELAY - (now - getLastSyncTime());

        long delayTillTokenExpiration;
        if (MainLogic.getAuthTokenExpiry() != null) delayTillTokenExpiration = MainLogic.getAuthTokenExpiry().getTime() - now;
        else delayTillTokenExpiration = MAXIMUM_DELAY;

        long nextDelay;
        if (delayTillTokenExpiration < delayTillNextSync)
            nextDelay = delayTillTokenExpiration - MINIMUM_DELAY;
        else nextDelay = delayTillNextSync;

        // The floor also covers a sync or token expiry that is already overdue, where the
        // differences come out negative.
        if (nextDelay < MINIMUM_DELAY) nextDelay = MINIMUM_DELAY;

        return (int) (nextDelay / 1000); // return as seconds
    }

    /**
     * Formats seconds as H:MM:SS with unpadded hours. For example, 1740 gives "0:29:00" and 3725
     * gives "1:02:05".
     */
    private static String formatDuration(int durationSeconds) {
        int hours = durationSeconds / 3600;
        String hoursStr = hours + "";
        int remainder = durationSeconds % 3600;
        int minutes = remainder / 60;
        String minutesStr = minutes + "";
        if (minutesStr.length() == 1) minutesStr = "0" + minutesStr;
        int seconds = remainder % 60;
        String secondsStr = seconds + "";
        if (secondsStr.length() == 1) secondsStr = "0" + secondsStr;
        return hoursStr + ":" + minutesStr + ":" + secondsStr;
    }

    private static boolean isEnabled(Context context) {
        ComponentName component = new ComponentName(context, AlarmReceiver.class);
        int componentState = context.getPackageManager().getComponentEnabledSetting(component);
        return componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private synchronized static void cancelAlarm(Context context) {
        AppUtil.logInfo("AlarmReceiver", "Remove alarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_EXECUTE);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so AlarmManager.cancel finds the
        // alarm that was scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_BASE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static void scheduleAlarm(Context context, int alarmTimeSeconds) {
        long now = System.currentTimeMillis();
        long secondsInMillis = alarmTimeSeconds * 1000L;
        AppUtil.logInfo("AlarmReceiver", "Setting alarm to trigger " + alarmTimeSeconds + " seconds (" + formatDuration(alarmTimeSeconds) + ") from now (around " + new Date(now + secondsInMillis) + ")...");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_EXECUTE);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is
        // created for this schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_BASE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device. The alarm is therefore
        // unaffected by wall-clock changes and may be delivered when the device next wakes.
        int alarmType = AlarmManager.ELAPSED_REALTIME;
        long alarmTimeMillis = SystemClock.elapsedRealtime() + secondsInMillis;
        AlarmManagerCompat.setExact(alarmManager, alarmType, alarmTimeMillis, pendingIntent);
    }

    /**
     * Fetches the current reservations only for a profile whose role is ROLE_USER. An exception
     * there is logged, and the access synchronisation below still runs.
     */
    private void synchronize(final Context context) {
        AppUtil.logInfo("AlarmReceiver", "synchronize()");
        try {
            if (MainLogic.getUserProfile(false).getRole().equals("ROLE_USER"))
                new DefaultApiTask().fetchCurrentReservations(new IdentityTransform() {
                    @Override
                    public String onValue(String value) {
                        AppUtil.logInfo("AlarmReceiver", "Get current reservation list " + value);
                        return null;
                    }
                });
            }
        catch (Exception e) {
            AppUtil.logError("AlarmReceiver",e.getMessage(),e);
            e.printStackTrace();
        }

        new DefaultApiTask().synchronizeAccesses(new IdentityTransform(){});
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or null action produces a label that matches no case, so only the
        // logged-in check runs.
        String action = "UNKNOWN_ACTION";
        if (intent == null) action += " (intent was null)";
        else if (intent.getAction() == null) action += " (action was null)";
        else action = intent.getAction();
        AppUtil.logInfo("AlarmReceiver", "onReceive() with " + action);
        AppUtil.setContext(context);
        // Checked before the action is looked at, so a boot broadcast also disables the receiver
        // when the user is logged out.
        if (! MainLogic.isLoggedIn()) {
            AppUtil.logInfo("AlarmReceiver", "End user is not logged in, disabling AlarmReceiver...");
            disable(context);
            return;
        }

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                AppUtil.logInfo("AlarmReceiver", "Setting alarm to execute in 2 minutes...");
                scheduleAlarm(context, 2 * 60);
                break;
            case ACTION_EXECUTE: {
                AppUtil.logInfo("AlarmReceiver", "Executing alarm...");

                final long now = System.currentTimeMillis();

                // Refresh authentication tokens with server
                AppUtil.getHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.logInfo("AlarmReceiver", "Refreshing token with server...");
                        MainLogic.refreshToken();
                    }
                });

                // The same four-hour threshold as MAXIMUM_DELAY in getNextAlarmDelaySeconds.
                long fourHours = 4l * 60 * 60 * 1000;

                if (now - getLastSyncTime() > fourHours) {
                        // The time is saved before the posted sync runs, so another alarm in the
                        // meantime does not start a second sync.
                        saveLastSyncTime(now);
                        AppUtil.getHandler("OblenexServiceHandler").post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.logInfo("AlarmReceiver", "Synchronizing with the server...");
                                synchronize(AppUtil.getContext());
                            }
                        });

                } else {
                    AppUtil.logInfo("AlarmReceiver", "Not synchronizing, previous sync was less than eight hours ago");
                }

                // Schedule next alarm
                AppUtil.logInfo("AlarmReceiver", "Alarm execution done!");
                // Posted after the refresh and sync tasks instead of being run directly in
                // onReceive.
                AppUtil.getHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleAlarm(context, getNextAlarmDelaySeconds());
                    }
                });
                break;
            }
        }
    }

    /**
     * Stored as a decimal string, which getLastSyncTime parses back.
     */
    private static void saveLastSyncTime(long syncTimestamp) {
        Preferences.getInstance().putString("last.sync.time", "" + syncTimestamp);
    }

}
