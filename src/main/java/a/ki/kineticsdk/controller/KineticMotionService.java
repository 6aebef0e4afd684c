package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.ads.AdvertisingIdClient;
import a.ki.kineticsdk.model.MotionModel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Listeners and Calculate movements onCreate
 */
public class KineticMotionService extends Service {

    public static final String MOTION_DETECTED_ACTION = "MOTION_DETECTED";
    public static final String ACCELERATION_X = "ACCELERATION_X";
    public static final String ACCELERATION_Y = "ACCELERATION_Y";
    public static final String ACCELERATION_Z = "ACCELERATION_Z";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private Context localContext;
    private volatile boolean limitAdTrackingEnabled;
    private volatile String advertiserId;

    /**
     * Interface class of KineticMotionService allowing
     * clients and this service to bind
     */
    public class LocalBinder extends Binder {
        public KineticMotionService getService() {
            return KineticMotionService.this;
        }
    }

    @Override
    public void onCreate() {
        KineticMotionListener.getInstance().registerService(this);
        // Defaults apply until the background lookup finishes: tracking limited and an all-zero
        // id.
        localContext = getBaseContext();
        limitAdTrackingEnabled = true;
        advertiserId = MotionModel.EMPTY_ADVERTISER_ID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(localContext);
                    // Set from a worker thread and read by the manager on sensor callbacks, so both
                    // fields are volatile.
                    limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    if (!limitAdTrackingEnabled) {
                        advertiserId = adInfo.getId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restarts re-register the sensors, which needs registerService from onCreate to
        // have run first.
        KineticMotionListener.registerSensors();

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // This also schedules the ten-minute timer, which will register the sensors again after
        // the service is destroyed.
        KineticMotionListener.unregisterSensors();
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    /**
     * @return true while ad tracking is limited, which is the default until the lookup says not
     */
    public boolean isAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }

}
