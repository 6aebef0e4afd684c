package a.ki.kineticsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the device for the example and the tests: its motion sensors under Robolectric.
 */
public class Device {

    /**
     * This order gives the sensor indexes used by frame, event and hasListener: 0 linear
     * acceleration, 1 gravity, 2 gyroscope, 3 game rotation vector.
     */
    public static final int[] ALL_SENSORS = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR};

    private final ShadowSensorManager sensorManager;
    private final Sensor[] sensors;

    /**
     * Adds the sensors of the given types; a service started afterwards finds them
     */
    public Device(int... types) {
        sensorManager = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            sensors[i] = ShadowSensor.newInstance(types[i]);
            sensorManager.addSensor(sensors[i]);
        }
    }

    /**
     * Sends one event from each of the first sensors, in the order of the types given, with its
     * readings
     */
    public void frame(float[]... readings) {
        // Fewer readings than sensors leave the last sensors silent; three readings send no
        // rotation vector. More readings than sensors throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < readings.length; i++) {
            event(i, readings[i]);
        }
    }

    public void event(int sensor, float... values) {
        // Stamped with System.nanoTime, so a real pause such as Thread.sleep shows as a gap
        // between event timestamps.
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors[sensor], values).setTimestamp(System.nanoTime()).build(), sensors[sensor]);
    }

    public boolean hasListener(SensorEventListener listener, int sensor) {
        return sensorManager.hasListener(listener, sensors[sensor]);
    }
}
