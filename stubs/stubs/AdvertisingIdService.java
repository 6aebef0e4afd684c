/*
 * Stand-in for Google Play services' advertising-id service, a device service that is not rebuilt
 * here. It answers the two calls that the library makes: code 1 with the id and code 2 with the
 * limit-ad-tracking flag given to it. Register it for the service's intent with Robolectric's
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;

public class AdvertisingIdService extends Binder {

    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingIdService(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }
}
