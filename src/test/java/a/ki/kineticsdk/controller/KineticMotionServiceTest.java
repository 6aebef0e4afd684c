package a.ki.kineticsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.ki.kineticsdk.Device;
import a.ki.kineticsdk.model.MotionModel;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdvertisingIdService;
import stubs.BulkEndpoint;

@RunWith(RobolectricTestRunner.class)
public class KineticMotionServiceTest {

    /**
     * One reading per sensor, in the order of Device.ALL_SENSORS, which frames() sends unchanged
     * as each frame.
     */
    private static final float[] ACCELERATION = {0.1234567f, -1.0000049f, 9.876543f};
    private static final float[] GRAVITY = {1.111114f, 2.222226f, -3.3333349f};
    private static final float[] ROTATION_RATE = {0.5f, 0.25f, -0.125f};
    /** A quarter turn about z: azimuth -90 degrees, pitch and roll 0 */
    private static final float[] ROTATION_VECTOR = {0f, 0f, 0.70710677f};
    private static final String EMPTY_ID = "00000000-0000-0000-0000-000000000000";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the first test shows that
     * sensors are registered only in the start command.
     */
    private ServiceController<KineticMotionService> start() {
        return Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);
    }

    /**
     * Frames recorded so far, read from the motion manager held statically by
     * KineticMotionListener; the tests expect this list to empty after a gap or an upload.
     */
    private List<MotionModel> records() {
        return KineticMotionListener.getMotionManager().getRecordedMotion();
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so the index taken from CSV_NAMES still
     * lines up when the last columns are empty.
     */
    private static String column(MotionModel motion, String name) {
        return motion.encodeCSV().split(",", -1)[Arrays.asList(MotionModel.CSV_NAMES).indexOf(name)];
    }

    private void frames(Device device, int count) {
        for (int i = 0; i < count; i++) {
            device.frame(ACCELERATION, GRAVITY, ROTATION_RATE, ROTATION_VECTOR);
        }
    }

    /**
     * Robolectric keeps every broadcast sent to the application, so this keeps only the motion
     * ones, in the order sent; the count grows across calls within a test.
     */
    private List<Intent> motionBroadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (KineticMotionService.MOTION_DETECTED_ACTION.equals(intent.getAction())) {
                broadcasts.add(intent);
            }
        }
        return broadcasts;
    }

    /**
     * Sends one frame every 50 ms until the listener leaves sensor 0, which the tests take as the
     * sign of an upload. It gives up after 100 frames, about five seconds, and returns how many
     * lines the batch should hold after its header.
     */
    private int feedUntilUploaded(Device device) throws InterruptedException {
        int fed = 0;
        while (device.hasListener(KineticMotionListener.getInstance(), 0) && fed < 100) {
            frames(device, 1);
            fed++;
            // Volley hands each answer to the main looper, which also finishes the request.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(device.hasListener(KineticMotionListener.getInstance(), 0));
        return fed;
    }

    /**
     * Counts live threads whose class is in Volley's package; comparing the count before and after
     * a second upload shows whether the queue's threads were reused.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /**
     * After create the manager exists but no sensor has the listener; after the start command all
     * four have it, onBind hands back the same service, and destroy removes the listener again.
     */
    @Test
    public void startRegistersSensorsBindsAndDestroyUnregisters() {
        Device device = new Device(Device.ALL_SENSORS);
        ServiceController<KineticMotionService> controller = Robolectric.buildService(KineticMotionService.class).create();
        assertNotNull(KineticMotionListener.getMotionManager());
        assertFalse(device.hasListener(KineticMotionListener.getInstance(), 0));

        controller.startCommand(0, 1);
        for (int sensor = 0; sensor < Device.ALL_SENSORS.length; sensor++) {
            assertTrue(device.hasListener(KineticMotionListener.getInstance(), sensor));
        }
        KineticMotionService.LocalBinder binder = (KineticMotionService.LocalBinder) controller.get().onBind(new Intent());
        assertSame(controller.get(), binder.getService());

        controller.destroy();
        assertFalse(device.hasListener(KineticMotionListener.getInstance(), 0));
    }

    /**
     * Waits up to 500 rounds of 10 ms, about five seconds, for the lookup to unbind, idling the
     * main looper each round so the binding can connect. It then sleeps 200 ms more for the
     * service to store the answer.
     */
    private KineticMotionService startWithAdvertisingId(String id, boolean limitAdTracking) throws InterruptedException {
        AdvertisingIdService.register(id, limitAdTracking);
        KineticMotionService service = start().get();
        // The lookup's thread ends with unbindService; its answer is set right after.
        for (int i = 0; i < 500 && shadowOf(application).getUnboundServiceConnections().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(shadowOf(application).getUnboundServiceConnections().isEmpty());
        Thread.sleep(200);
        return service;
    }

    @Test
    public void advertisingIdReachesEachFrameWhenTrackingIsNotLimited() throws InterruptedException {
        Device device = new Device(Device.ALL_SENSORS);
        KineticMotionService service = startWithAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", service.getAdvertiserId());

        frames(device, 1);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", column(records().get(0), "device_id"));
    }

    /**
     * With the limit flag set, the looked-up id is expected to be dropped, both from
     * getAdvertiserId and from the recorded frame.
     */
    @Test
    public void limitedAdTrackingKeepsTheAllZeroId() throws InterruptedException {
        Device device = new Device(Device.ALL_SENSORS);
        KineticMotionService service = startWithAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        assertEquals(EMPTY_ID, service.getAdvertiserId());

        frames(device, 1);
        assertEquals(EMPTY_ID, column(records().get(0), "device_id"));
    }

    /**
     * The display is turned to 90 degrees before the service starts. A frame is recorded only once
     * the fourth sensor reports, so after three events the list is still empty.
     */
    @Test
    public void frameIsCutToFiveDecimalsWithAnglesInDegreesAndLandscape() {
        Device device = new Device(Device.ALL_SENSORS);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        start();

        device.frame(ACCELERATION, GRAVITY, ROTATION_RATE);
        assertTrue(records().isEmpty());
        device.event(3, ROTATION_VECTOR);

        MotionModel motion = records().get(0);
        // Values are rounded to five decimals: 0.1234567 gives 0.12346, 9.876543 gives 9.87654,
        // and -1.0000049 gives -1.0.
        assertEquals("0.12346", column(motion, "acceleration_x"));
        assertEquals("-1.0", column(motion, "acceleration_y"));
        assertEquals("9.87654", column(motion, "acceleration_z"));
        assertEquals("1.11111", column(motion, "acceleration_gravity_x"));
        assertEquals("-3.33333", column(motion, "acceleration_gravity_z"));
        // The gyroscope's z rate of -0.125 needs no rounding and lands in gamma unchanged.
        assertEquals("-0.125", column(motion, "gamma"));
        // The quarter turn's azimuth of -90 degrees is expected to be moved into [0, 360), so -90
        // + 360 = 270.
        float azimuth = Float.parseFloat(column(motion, "alpha_angle"));
        assertTrue(azimuth >= 0f && azimuth < 360f);
        assertEquals(270f, azimuth, 0.001f);
        assertEquals(0f, Float.parseFloat(column(motion, "beta_angle")), 0.001f);
        assertEquals("landscape", column(motion, "orientation"));
        assertEquals(application.getPackageName(), column(motion, "app_id"));
    }

    /**
     * Without a rotation-vector sensor, three events complete a frame, and alpha_angle is written
     * as 0.
     */
    @Test
    public void deviceWithoutGameRotationVectorRecordsFramesOfThreeSensors() {
        Device device = new Device(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE);
        start();

        device.frame(ACCELERATION, GRAVITY, ROTATION_RATE);
        assertEquals(1, records().size());
        assertEquals("0", column(records().get(0), "alpha_angle"));
        assertEquals("portrait", column(records().get(0), "orientation"));
    }

    /**
     * The 21st frame is the first to broadcast, carrying the rounded acceleration as float extras,
     * and each later frame broadcasts once more.
     */
    @Test
    public void motionIsBroadcastFromTheTwentyFirstFrame() {
        Device device = new Device(Device.ALL_SENSORS);
        start();

        frames(device, 20);
        assertTrue(motionBroadcasts().isEmpty());
        frames(device, 1);
        assertEquals(1, motionBroadcasts().size());
        Intent motion = motionBroadcasts().get(0);
        assertEquals(0.12346f, motion.getFloatExtra(KineticMotionService.ACCELERATION_X, 0f), 0f);
        assertEquals(-1.0f, motion.getFloatExtra(KineticMotionService.ACCELERATION_Y, 0f), 0f);
        assertEquals(9.87654f, motion.getFloatExtra(KineticMotionService.ACCELERATION_Z, 0f), 0f);
        frames(device, 1);
        assertEquals(2, motionBroadcasts().size());
    }

    @Test
    public void gapOfHalfASecondDropsTheWindowAndTheCurrentFrame() throws InterruptedException {
        Device device = new Device(Device.ALL_SENSORS);
        start();

        // After a pause over half a second the next frame is still kept, giving 4 records. The
        // frame after that empties the list, its own data included, and a lone acceleration event
        // afterwards does not complete a frame.
        frames(device, 3);
        Thread.sleep(600);
        // The frame after the pause was stamped before it; the next one shows the gap.
        frames(device, 1);
        assertEquals(4, records().size());
        frames(device, 1);
        assertTrue(records().isEmpty());
        device.event(0, ACCELERATION);
        assertTrue(records().isEmpty());
    }

    @Test
    public void twoSecondsOfFramesAreUploadedGzippedToTheBulkEndpoint() throws Exception {
        BulkEndpoint endpoint = new BulkEndpoint();
        System.setProperty("kinetic.api.url", endpoint.baseUrl());
        try {
            Device device = new Device(Device.ALL_SENSORS);
            start();

            // Every frame fed until the listener went away must appear in the batch, one line each
            // after the header, and the recorded list must be empty after the upload.
            int fed = feedUntilUploaded(device);
            assertTrue(records().isEmpty());

            String batch = endpoint.takeBatch(20);
            assertNotNull(batch);
            // The batch is split on the platform line separator, which the rows are expected to be
            // joined with.
            String[] lines = batch.split(System.getProperty("line.separator"));
            assertEquals(MotionModel.MotionHeaders(), lines[0]);
            assertEquals(fed + 1, lines.length);
            for (int i = 1; i < lines.length; i++) {
                // In header order these fields are acceleration x, y and z followed by alpha, beta
                // and gamma, so the gyroscope rates fill alpha to gamma.
                assertTrue(lines[i], lines[i].contains(",0.12346,-1.0,9.87654,0.5,0.25,-0.125,"));
            }

            // The next batch, once the sensors are back, goes out through the same queue threads.
            long volleyThreads = volleyThreads();
            KineticMotionListener.registerSensors();
            feedUntilUploaded(device);
            assertNotNull(endpoint.takeBatch(20));
            // The second upload must not add Volley threads.
            assertEquals(volleyThreads, volleyThreads());
        } finally {
            endpoint.stop();
        }
    }
}
