package com.miravio.beporsim.g;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells a listener when the device is shaken (the accelerometer goes past a threshold).
 * One detector for the whole app: create it with a listener, start and stop it with the screen,
 * destroy it when the screen goes.
 */
public class ShakeDetector {

    /**
     * In units of gravity. A device at rest reads about 1.0, so a reading must exceed 2.5 times
     * gravity to count.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    /**
     * At most one shake is reported per second.
     */
    private static final int SHAKE_INTERVAL_MS = 1000;

    /**
     * Static, so the app holds one detector, and create replaces any earlier one.
     */
    private static SensorManager sensorManager;
    private static SensorEventListener sensorListener;
    private static boolean listening = false;

    public interface ShakeListener {
        void onShake();
    }

    /**
     * Creates the detector for the listener and starts it
     */
    public static boolean create(Context context, final ShakeListener listener) {
        // Unregisters any earlier listener first, so two never run at once.
        destroy();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new SensorEventListener() {
            // Starts at 0, so the first strong reading always counts.
            private long lastShake = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {
                float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
                float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
                float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
                // Length of the acceleration in g: a reading of (0, 0, 9.81) gives 1.0.
                double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
                long now = System.currentTimeMillis();
                if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShake > SHAKE_INTERVAL_MS) {
                    lastShake = now;
                    listener.onShake();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // False when there is no accelerometer or registration fails.
        return start();
    }

    /**
     * Starts (again) listening to the accelerometer
     */
    public static boolean start() {
        if (sensorManager == null || sensorListener == null) return false;
        if (!listening) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Stays false without an accelerometer, so a later start tries again.
            listening = accelerometer != null
                    && sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        return listening;
    }

    /**
     * Stops listening until the next start
     */
    public static void stop() {
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Reset even when nothing was registered, so the next start registers afresh.
        listening = false;
    }

    /**
     * Stops and forgets the listener
     */
    public static void destroy() {
        stop();
        sensorManager = null;
        sensorListener = null;
    }
}
