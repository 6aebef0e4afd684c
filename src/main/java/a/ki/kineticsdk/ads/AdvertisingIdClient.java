package a.ki.kineticsdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from Google Play services' advertising-id service.
 * Blocks while it waits for the service, so it must not be called on the main thread.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction codes of the service's interface: code 1 replies with a string, code 2 with an
     * int.
     */
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2;
    private static final long CONNECTION_TIMEOUT_SECONDS = 10;

    /**
     * Advertising id and the user's limit-ad-tracking choice
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Binds the advertising-id service, asks it for the id and the limit flag, then unbinds
     * @param context to bind the service from
     * @return AdInfo of the device
     * @throws Exception when the service is absent, does not connect in time or fails
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // A false return means nothing was bound, so this throws before the try and never calls
        // unbindService.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services' advertising-id service is not available");
        }
        try {
            // Waits up to 10 seconds. The connection callback is delivered on the main thread, so
            // waiting on that thread would always time out.
            IBinder binder = connection.getBinder();
            Parcel reply = transact(binder, TRANSACTION_GET_ID, false);
            String id = reply.readString();
            reply.recycle();
            // The second call sends one int after the interface token. The first sends only the
            // token.
            reply = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED, true);
            // Any nonzero int counts as limited.
            boolean limitAdTracking = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limitAdTracking);
        } finally {
            // Also unbinds after a timeout or a remote failure.
            context.unbindService(connection);
        }
    }

    /**
     * Returns the reply still holding its payload, so the caller must recycle it. The request
     * parcel is always recycled here.
     */
    private static Parcel transact(IBinder binder, int code, boolean writeFlag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (writeFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, before the caller reads the
            // payload.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    /**
     * Hands the service's binder from the main thread to the waiting caller
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        private final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Written on the main thread and read by the waiting caller.
         */
        private volatile IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { /* Nothing to do */ }

        IBinder getBinder() throws InterruptedException, TimeoutException {
            // await returns false when the 10 seconds pass without a connection.
            if (!connected.await(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("Google Play services' advertising-id service did not connect");
            }
            return binder;
        }
    }
}
