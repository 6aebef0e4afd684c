package a.ki.kineticsdk;

import static org.robolectric.Shadows.shadowOf;

import a.ki.kineticsdk.controller.KineticMotionService;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdvertisingIdService;
import stubs.BulkEndpoint;

/**
 * The README's example: an app starts KineticMotionService on a device with the four motion
 * sensors, which read a swaying motion for a little over two seconds, and prints what the library
 * sends back. Run it with: mvn test -Dtest=KineticExample
 */
@RunWith(RobolectricTestRunner.class)
public class KineticExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BulkEndpoint endpoint = new BulkEndpoint();
        // Set before the service starts, so uploads go to the local endpoint.
        System.setProperty("kinetic.api.url", endpoint.baseUrl());
        AdvertisingIdService.register("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        Device device = new Device(Device.ALL_SENSORS);

        // The app: receive the motion broadcasts, then start the service.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.printf("MOTION_DETECTED acceleration x=%s y=%s z=%s%n",
                        intent.getFloatExtra(KineticMotionService.ACCELERATION_X, 0f),
                        intent.getFloatExtra(KineticMotionService.ACCELERATION_Y, 0f),
                        intent.getFloatExtra(KineticMotionService.ACCELERATION_Z, 0f));
            }
        }, new IntentFilter(KineticMotionService.MOTION_DETECTED_ACTION), Context.RECEIVER_EXPORTED);
        // The receiver is registered first so that no early broadcast is missed.
        Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);

        // The device: a frame of readings every 50 ms, swaying once a second.
        for (int i = 0; i < 45; i++) {
            // Twenty frames per cycle at 50 ms each give one sway a second. Forty-five frames last
            // about 2.25 seconds.
            double phase = 2 * Math.PI * i / 20;
            float sway = (float) Math.sin(phase);
            device.frame(new float[] {0.8f * sway, 0.1f, -0.3f * (float) Math.cos(phase)},
                    new float[] {0.98f * sway, 9.75f, 0.5f},
                    new float[] {0.2f * (float) Math.cos(phase), 0f, 0.05f},
                    new float[] {0.1f * sway, 0f, 0.3826834f});
            // Idling the main looper delivers the broadcasts to the receiver and Volley's answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Batch received by the bulk endpoint:");
        // Waits up to 20 seconds and prints null if no batch arrives.
        System.out.println(endpoint.takeBatch(20));
        endpoint.stop();
    }
}
