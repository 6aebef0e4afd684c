package a.ki.kineticsdk.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Register all Android Hardware Sensors Listeners
 */
class KineticMotionListener implements SensorEventListener {

    /**
     * Pause before sensors are re-registered after unregisterSensors: 1000 * 10 * 60 = 600000 ms,
     * i.e. ten minutes.
     */
    private static final int STANDARD_SLEEP_TIME = 1000 * 10 * 60; // 10min
    private static final int LIVE_SLEEP_TIME = 1;

    // Service
    private static KineticMotionService mMotionService;

    // Controller
    private static KineticMotionManager mMotionManager;

    // Sensor Manager
    private static SensorManager mSensorManager;
    /**
     * Each sensor is null when the device lacks that type; the fields are set only by
     * registerService.
     */
    private static Sensor mAccelerometerSensor;
    private static Sensor mGravitySensor;
    private static Sensor mGyroscopeSensor;
    private static Sensor mRotationVectorSensor;

    /**
     * Instance of KineticMotionListener
     */
    private static KineticMotionListener instance = null;

    /**
     * Protected constructor as in singleton pattern
     */
    protected KineticMotionListener() { /* Nothing to do */}

    /**
     * Get instance of KineticMotionListener
     * Sort of SingleTone Design pattern
     * @return instance of KineticMotionListener
     */
    public static KineticMotionListener getInstance() {
        // Lazy creation with no synchronization, so only one thread should make the first call.
        if (instance == null) {
            instance = new KineticMotionListener();
        }
        return instance;
    }

    /**
     * Register Hardware listener
     * @param service KineticMotionService
     */
    public void registerService(KineticMotionService service) {
        mMotionService = service;

        // A new manager replaces any earlier one, dropping its recorded motions and buffered CSV.
        mMotionManager = new KineticMotionManager(mMotionService);

        mSensorManager = (SensorManager) mMotionService.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    /**
     * Checks if a harware sensor is available
     * @param sensorType of Sensor as in e.g. Sensor.TYPE_ACCELEROMETER
     * @return a boolean whether or not a sensor is available
     */
    public static boolean isSensorAvailable(int sensorType) {
        // Returns false until registerService has run, so callers treat the sensor as missing.
        if (mSensorManager != null) {
            return mSensorManager.getDefaultSensor(sensorType) != null;
        } else {
            return false;
        }
    }

    /**
     * Gets all the sensors measurements
     * @return KineticMotionManager
     */
    public static KineticMotionManager getMotionManager() {
        return mMotionManager;
    }

    /**
     * Register the Hardware Sensors Listener
     */
    public static void registerSensors() {
        // All four sensors share this one listener, and onSensorChanged routes events by sensor
        // type. Calling this before registerService throws, since mSensorManager is still null.
        mSensorManager.registerListener(getInstance(), mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(getInstance(), mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(getInstance(), mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(getInstance(), mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Unregister the Hardware Sensors Listener
     */
    public static void unregisterSensors() {
        // Listeners are removed at once, and a timer re-registers them after STANDARD_SLEEP_TIME.
        // Each call starts a new Timer, so repeated calls queue repeated re-registrations.
        mSensorManager.unregisterListener(getInstance());
        final Timer sensorListenerScheduler = new Timer();
        sensorListenerScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                KineticMotionListener.registerSensors();
            }
        }, STANDARD_SLEEP_TIME);
    }

    /**
     * Method of SensorEventListener fired if the Sensor Changes its value
     * @param event triggered from the Sensor returned by reference
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every sensor event goes to the manager on the thread that delivers sensor callbacks.
        mMotionManager.processSensorEvent(event);
    }

    /**
     * Method of SensorEventListener fired if the Sensor Accuracy Changes
     * @param sensor affected
     * @param accuracy value of the sensor
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { /* Nothing to do */ }

}
