package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Logic of data taken from sensors
 */
class KineticMotionManager {

    /**
     * Number of completed frames after a clear before broadcasts start; frames 1 to 20 send none.
     */
    public static final int WINDOW_SIZE = 20;

    // Service
    private KineticMotionService mMotionService;

    // Manager
    private Display mDisplayConfiguration;
    private MotionModel mLastMotion;
    private ArrayList<MotionModel> mRecordedMotion;
    private float[] rotationMatrix;
    private float[] orientationValues;
    private double azimuth;
    private double pitch;
    private double roll;

    // Actual Service data
    private String applicationId;
    /**
     * Holds one CSV row per recorded motion, each preceded by a line separator, until the upload
     * or a clear.
     */
    private StringBuffer stringData;
    private long frame;

    /**
     * Constructor
     * @param service is KineticMotionService
     */
    public KineticMotionManager(KineticMotionService service) {
        mMotionService = service;
        mDisplayConfiguration = ((WindowManager) mMotionService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        applicationId = mMotionService.getPackageName();

        /**
         * Navigation Attributes
         */

        mLastMotion = new MotionModel();
        mRecordedMotion = new ArrayList<>();

        stringData = new StringBuffer();
        // Starts at 1 and is reset to 1 by clearRecords.
        frame = 1L;

        rotationMatrix = new float[9];
        orientationValues = new float[3];
        azimuth = 0d;
        pitch = 0d;
        roll = 0d;
    }

    /**
     * Make sure that float values have only five decimal places (Save storage)
     * @param value as float
     * @return float value with only five decimal places
     */
    private float getTruncatedFloat(final double value) {
        // Rounds to five decimals through text. Locale.US keeps '.' as the decimal mark so
        // parseFloat does not fail under comma locales. Example: 0.1234567 becomes 0.12346.
        return Float.parseFloat(String.format(Locale.US, "%.5f", value));
    }

    /**
     * Converts an angle in radians to degrees
     * @param angle collected
     * @return degrees of the measured angle in the range [0, 360)
     */
    private double calculateAngleInDegrees(float angle) {
        double angleInDegrees = Math.toDegrees(angle);
        // Maps the (-180, 180] output of getOrientation into [0, 360). Example: -90 gives (-90 +
        // 360) % 360 = 270, and 45 stays 45.
        return (angleInDegrees + 360d) % 360d; // To have always positive angles
    }

    /**
     * Latest motion DeltaTime which is calculated like:
     * Delta Time = Current Motion Time - Previous Motion Time
     * @param currentMotion provided by parameter
     * @return DeltaTime for the current Motion
     */
    private int currentDelta(MotionModel currentMotion) {
        int deltaTime = 0; // if no motion recorded yet
        if (mRecordedMotion.size() >= 1) {
            // Timestamps are cut to int before subtracting, so the difference is only right while
            // both values fit in an int.
            deltaTime = currentMotion.getTimestamp().intValue() - mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp().intValue();
        }
        return deltaTime;
    }

    /**
     * Last Detected Motion DeltaTime which is calculated like:
     * Delta Time = Last Motion Time - Motion Before It
     * In order to determine the state in the current Motion Event
     * @return DeltaTime prior the last one
     */
    private int lastDelta() {
        int deltaTime = 0; // if just one motion recorded yet
        if (mRecordedMotion.size() >= 2) {
            // Needs at least two records; with fewer the result is 0.
            deltaTime = mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp().intValue() - mRecordedMotion.get(mRecordedMotion.size() - 2).getTimestamp().intValue();
        }
        return deltaTime;
    }

    /**
     * Gets the total DeltaTime which is calculated like:
     * DeltaTime = Actual Motion Time - Initial Motion Time
     * @return DeltaTime's sum
     */
    private int totalRecordingTime() {
        int totalRecordingTime = 0;
        if (mRecordedMotion.size() >= 2) {
            // Span from the first to the newest record; with fewer than two records it is 0.
            totalRecordingTime = mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp().intValue() - mRecordedMotion.get(0).getTimestamp().intValue();
        }
        return totalRecordingTime;
    }

    /**
     * Set all Motion Model data in construction notifying with a broadcast every time a set of values only for the Accelerometer instance
     * @param event SensorEvent
     */
    public void processSensorEvent(final SensorEvent event) {
        // Check which sensor has been fired
        switch (event.sensor.getType()) {
            // Each sensor fills only its own part of mLastMotion and sets its flag. A frame is
            // processed once every required part has arrived.
            case Sensor.TYPE_LINEAR_ACCELERATION:
                mLastMotion.setAccelerationX(getTruncatedFloat(event.values[0]));
                mLastMotion.setAccelerationY(getTruncatedFloat(event.values[1]));
                mLastMotion.setAccelerationZ(getTruncatedFloat(event.values[2]));
                mLastMotion.accelerationCompleted = true;
                break;
            case Sensor.TYPE_GRAVITY:
                mLastMotion.setAccelerationGravityX(getTruncatedFloat(event.values[0]));
                mLastMotion.setAccelerationGravityY(getTruncatedFloat(event.values[1]));
                mLastMotion.setAccelerationGravityZ(getTruncatedFloat(event.values[2]));
                mLastMotion.accelerationGravityCompleted = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
                mLastMotion.setAlpha(getTruncatedFloat(event.values[0]));
                mLastMotion.setBeta(getTruncatedFloat(event.values[1]));
                mLastMotion.setGamma(getTruncatedFloat(event.values[2]));
                mLastMotion.rotationRateCompleted = true;
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                // getOrientation is called three times on the same matrix, and each call gives the
                // same azimuth, pitch and roll in radians.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                /**
                 * Each value is in radians, convert to degrees
                 */
                azimuth = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[0]);
                pitch = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[1]);
                roll = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[2]);
                mLastMotion.setAlphaAngle(getTruncatedFloat(azimuth));
                mLastMotion.setBetaAngle(getTruncatedFloat(pitch));
                mLastMotion.setGammaAngle(getTruncatedFloat(roll));
                mLastMotion.rotationCompleted = true;
                break;
        }

        // Devices without a game rotation vector sensor would never set rotationCompleted, so
        // those frames count as complete without angles.
        if (/* If all sensor is completed */ mLastMotion.isComplete() ||
                /* If device has no rotation vector sensor */ ((!KineticMotionListener.isSensorAvailable(Sensor.TYPE_GAME_ROTATION_VECTOR)) && mLastMotion.isCompleteWithoutAngles())) {
            // Check device orientation

            int rotation = mDisplayConfiguration.getRotation();
            // Surface rotation 90 or 270 means landscape, and 0 or 180 means portrait.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_LANDSCAPE);
            } else {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_PORTRAIT);
            }

            // The advertiser id is attached only when the service reports that ad tracking is not
            // limited.
            if (!mMotionService.isAdTrackingEnabled()) {
                mLastMotion.setDeviceId(mMotionService.getAdvertiserId());
            }
            mLastMotion.setAppId(applicationId);

            /*
             * If the time since the previous motion is 500ms or more, discard the current
             * records and start recording again.
             */
            if (currentDelta(mLastMotion) >= 500) {
                // A gap of 500 or more drops the whole window, and the current frame is discarded
                // too, not used to start the new one.
                clearRecords();
            } else {
                mRecordedMotion.add(mLastMotion);
                stringData.append(System.getProperty("line.separator"));
                stringData.append(mLastMotion.encodeCSV());
                /* If record data accumulates 2000 milliseconds */
                if (totalRecordingTime() >= 2000) {
                    KineticMotionListener.unregisterSensors();

                    boolean volleyInGradle = false;

                    // Volley is probed by reflection; without it the batch is logged and then
                    // dropped.
                    try {
                        Class.forName("com.android.volley.Request");
                        volleyInGradle = true;
                    } catch (ClassNotFoundException e) {
                        Log.e("KineticSDK", "com.android.volley:volley:1.0.0 missing from gradle file," +
                                " KineticSDK needs Volley to work properly.");
                    }

                    if (volleyInGradle) {
                        KineticNetworkManager.reportToTransponder(
                                mMotionService.getBaseContext(),
                                MotionModel.MotionHeaders() + stringData.toString());
                    }
                    // The frame counter resets here, so the broadcast check below does not fire
                    // right after an upload.
                    clearRecords();
                }
                // Post-increment: the value before increment is compared, so the first broadcast
                // comes on frame 21.
                if (frame++ > WINDOW_SIZE /* Get Intent only from Successive frames */) {
                    Intent motionNotification = new Intent();
                    motionNotification.setAction(KineticMotionService.MOTION_DETECTED_ACTION);
                    motionNotification.putExtra(KineticMotionService.ACCELERATION_X, mLastMotion.getAccelerationX());
                    motionNotification.putExtra(KineticMotionService.ACCELERATION_Y, mLastMotion.getAccelerationY());
                    motionNotification.putExtra(KineticMotionService.ACCELERATION_Z, mLastMotion.getAccelerationZ());
                    mMotionService.sendBroadcast(motionNotification);
                }
            }
            /**
             * Clean-up single Motion for next motions recording coming
             */
            mLastMotion = new MotionModel();
        }
    }

    /**
     * Clears records array and formated string data to make space for futures :)
     */
    private void clearRecords() {
        frame = 1L;
        mRecordedMotion.clear();
        // capacity() is at least length(), and delete clamps the end, so this empties the whole
        // buffer.
        stringData.delete(0, stringData.capacity());
    }

    /**
     * Gets records List
     * @return recorded motion events
     */
    public ArrayList<MotionModel> getRecordedMotion() {
        return mRecordedMotion;
    }

}
