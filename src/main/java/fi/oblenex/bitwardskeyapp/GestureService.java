/*
 * Runs as a sticky service, in the foreground on Android 8 and later, that watches the
 * linear-acceleration sensor for two taps along the device's Z axis. processAcceleration turns
 * readings into single taps: a sharp Z-dominated spike that settles quickly. handleTap compares
 * the spacing of consecutive taps, and a matching pair posts onTap to the static listener 200 ms
 * later. The detection fields are changed only from sensor callbacks.
 */
package fi.oblenex.bitwardskeyapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import app.ble.util.AppUtil;

public class GestureService extends Service {

    /**
     * Static, so it is shared by every service instance and can be set before the service starts;
     * while it is null, taps are detected but not delivered.
     */
    private static TapListener listener;

    private SensorManager sensorManager;

    private Sensor linearAccelSensor;
    private long lastTapStart = 0;
    private long lastTapEnd = 0;


    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            forwardSensorEvent(GestureService.this, event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Detection state, with times in wall-clock ms: tapStartTime is when the spike began,
     * lastMotionTime is the last settle, previousMotionTime is the settle before the current
     * spike, and peakSquared is the squared Z value at the spike's start.
     */
    private boolean tapPending = false;
    private long tapStartTime = System.currentTimeMillis();
    private long lastMotionTime = tapStartTime;
    private long previousMotionTime = tapStartTime;
    private double peakSquared = 0.0;
    /**
     * Interval of the previous tap, used as the numerator of the spacing ratio. The large start
     * value and the 10000 and 0 resets all put the next ratio outside 1.4–3.5; for example,
     * 100000/300 is about 333.
     */
    private float tapRatio = 100000f;

    private void processAcceleration(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Difference between the event timestamp and now, converted from ns to ms; it is only
            // logged.
            long eventAge = event.timestamp - SystemClock.elapsedRealtimeNanos();
            eventAge = Math.abs(eventAge / 1000000);


            double xAbs = Math.abs(event.values[0]);
            double yAbs = Math.abs(event.values[1]);
            double zAbs = Math.abs(event.values[2]);

            double x2 = Math.pow(xAbs, 2.0);
            double y2 = Math.pow(yAbs, 2.0);
            double z2 = Math.pow(zAbs, 2.0);


            // Squared Z over squared X (and over squared Y). A zero denominator is replaced by
            // 1e6, so a still axis counts as dominated instead of giving infinity or NaN. Example:
            // z=1.0, x=0.05 gives 1/0.0025 = 400, above the 100 threshold.
            double xz = Math.abs(z2 / x2);
            double yz = Math.abs(z2 / y2);
            if(x2 == 0) xz = 1e6;
            if(y2 == 0) yz = 1e6;

            // A tap becomes pending when the Z axis clearly dominates the other axes and its
            // squared magnitude exceeds 0.5.
            if (!tapPending && z2 > 0.5 && xz > 100 && yz > 100) {
                previousMotionTime = lastMotionTime;
                tapStartTime = System.currentTimeMillis();
                tapPending = true;
                peakSquared = z2;
            }


            // A pending tap is evaluated once all axes have settled below 1. It is rejected if it
            // started too soon after the previous motion; after more than 200ms it stays pending,
            // and after more than 1000ms it is dropped.
            boolean tapNoLongerPending = tapPending && xAbs < 1 && yAbs < 1 && zAbs < 1;

            if (tapNoLongerPending) {

                // Measured from the settle before this spike to the spike's start. lastMotionTime
                // is refreshed on every settled reading while a tap stays pending, so a long
                // motion moves the next tap's reference point forward.
                long timeSincePreviousMotion = tapStartTime - previousMotionTime;
                lastMotionTime = System.currentTimeMillis();
                long timeSinceStartOfTap = lastMotionTime - tapStartTime;

                if (timeSincePreviousMotion < 100) {
                    // This tap happened too soon after another motion.
                    tapPending = false;
                } else if (timeSinceStartOfTap > 200) {
                    // Too long since the start of the tap; give up on it after one second.
                    if (timeSinceStartOfTap > 1000) {
                        tapPending = false;
                    }
                } else {
                    tapPending = false;
                    handleTap(peakSquared, timeSinceStartOfTap, timeSincePreviousMotion, eventAge);
                }
            }

        }
    }

    private void handleTap(double peakSquared, long timeSinceStartOfTap, long timeSincePreviousMotion, long eventAge) {

        if(timeSinceStartOfTap < 200)
        {
            // Example: a first tap 600 ms after the previous motion sets tapRatio to 600. A second
            // tap 300 ms later gives 600/300 = 2.0, inside 1.4–3.5, so onTap is dispatched and
            // tapRatio resets to 0, which makes a third tap start a new pair.
            float ratio = Math.abs(tapRatio / timeSincePreviousMotion);
            AppUtil.logInfo("GestureService",
                    String.format("Tap! [%dms|%dms|%.2f|%.1f]", timeSincePreviousMotion, eventAge, peakSquared, ratio));
            if(timeSincePreviousMotion > 150 && timeSincePreviousMotion < 1000)
            {
                if(ratio > 1.4 && ratio < 3.5) {
                    tapRatio = 0;
                    dispatchTapEvent();
                } else {
                    tapRatio = timeSincePreviousMotion;
                }
            } else {
                // An interval outside 150–1000 ms breaks any sequence in progress.
                tapRatio = 10000f;
            }
        }
    }

    private void startListening() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        AppUtil.logInfo("GestureService", "Starting to listen for taps...");
        // Rate 0 is SENSOR_DELAY_FASTEST; events arrive on the handler that AppUtil returns for
        // "TapHandler", the same name dispatchTapEvent posts to.
        sensorManager.registerListener(sensorListener, linearAccelSensor, 0, AppUtil.getHandler("TapHandler") );
    }

    @Override
    public void onCreate() {
        AppUtil.logInfo("GestureService", "onCreate");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1406, OblenexUtil.createNotification(this));
        }
        startListening();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtil.logInfo("GestureService", "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers the sensor again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        AppUtil.logInfo("GestureService", "onDestroy()");
        sensorManager.unregisterListener(sensorListener);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    static void forwardSensorEvent(GestureService service, SensorEvent event) {
        service.processAcceleration(event);
    }

    static TapListener getListener() {
        return listener;
    }

    private void dispatchTapEvent()
    {
        // Delivery is delayed 200 ms. The listener is read when the runnable runs, so a listener
        // changed or cleared in the meantime is the one that counts.
        AppUtil.getHandler("TapHandler").postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getListener() != null) {
                    getListener().onTap();
                }

            }
        }, 200);

    }

    public static void setListener(TapListener tapListener) {
        listener = tapListener;
    }

    public static class TapListener {
        void onTap() {
            throw null;
        }
    }
}
