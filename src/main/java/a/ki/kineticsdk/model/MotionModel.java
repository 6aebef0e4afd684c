/*
 * Holds one motion sample and the fields that identify where it came from, and carries it three
 * ways: as Gson JSON through the SerializedName keys, as an Android Parcel through writeToParcel
 * and the Parcel constructor, and as a CSV row through encodeCSV. The sample covers the timestamp,
 * acceleration with and without gravity, rotation rate, rotation angle and orientation. The
 * default constructor stamps the current time and fills zeros and fixed defaults. Callers then
 * fill readings through the setters and raise the four public completion flags themselves;
 * isComplete and isCompleteWithoutAngles only read those flags. The CSV header and the
 * reflection-built row come from two parallel name arrays that must stay in step.
 */
package a.ki.kineticsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Date;

public class MotionModel implements Parcelable {
    // CSV Headers for the motion model
    public static final String CSV_NAMES[] = { "timestamp", "os",
            "acceleration_gravity_x", "acceleration_gravity_y",
            "acceleration_gravity_z", "acceleration_x", "acceleration_y",
            "acceleration_z", "alpha", "beta", "gamma",
            "alpha_angle", "beta_angle", "gamma_angle",
            "orientation", "device_id", "start_timestamp", "app_id", "version", "origin",
            "dominant_period", "upper_bound", "lower_bound"};
    /**
     * Parallel to CSV_NAMES: entry i names the private field that fills column i, so both arrays
     * hold 23 entries in the same order. Each string must equal a declared field name exactly,
     * because encodeCSV looks fields up by these strings, and a misspelt or renamed one yields an
     * empty cell rather than an error.
     */
    private static final String FIELD_NAMES[] = {
            "mTimestamp", "mOs",
            "mAccelerationGravityX", "mAccelerationGravityY", "mAccelerationGravityZ",
            "mAccelerationX", "mAccelerationY", "mAccelerationZ",
            "mAlpha", "mBeta", "mGamma",
            "mAlphaAngle", "mBetaAngle", "mGammaAngle",
            "mOrientation", "mDeviceId", "mStartTimestamp", "mAppId", "mVersion", "mOrigin",
            "mDominantPeriod", "mUpperBound", "mLowerBound"
    };

    /**
     * Stored as the start timestamp by the default constructor, so 0 is what remains when
     * setStartTimestamp is never called.
     */
    public static final int NO_ACTIVITY = 0;
    /**
     * Default device id, kept until setDeviceId is called.
     */
    public static final String EMPTY_ADVERTISER_ID = "00000000-0000-0000-0000-000000000000";
    private static final String OS_NAME_ANDROID = "Android";

    public static final String DEVICE_ORIENTATION_PORTRAIT = "portrait";
    public static final String DEVICE_ORIENTATION_LANDSCAPE = "landscape";
    private static final String KINETIC_VERSION_NUMBER = "1.0.0";
    private static final String ORIGIN_NAME_ANDROID = "android-sdk";

    /**
     * Milliseconds since the epoch, set by the default constructor; it has only a getter, and
     * writeToParcel narrows it with longValue.
     */
    @SerializedName("timestamp")
    private Number mTimestamp;                        // Current Timestamp
    @SerializedName("os")
    private String mOs;                               // OS (Android or IOS)
    @SerializedName("acceleration_gravity_x")
    private Number mAccelerationGravityX;             // Current Acceleration (m/s^2) of
    @SerializedName("acceleration_gravity_y")
    private Number mAccelerationGravityY;             // Gravity (X, Y, Z) Including Gravity
    @SerializedName("acceleration_gravity_z")
    private Number mAccelerationGravityZ;

    /**
     * No setter touches these four public flags, so the code that fills the readings must set each
     * one to true itself. They are not written to the Parcel, so a rebuilt copy has all four
     * false.
     */
    public boolean accelerationGravityCompleted;

    @SerializedName("acceleration_x")
    private Number mAccelerationX;                    // Current Acceleration (m/s^2) of
    @SerializedName("acceleration_y")
    private Number mAccelerationY;                    // Acceleration (X, Y, Z) Without
    @SerializedName("acceleration_z")
    private Number mAccelerationZ;                    // Gravity

    public boolean accelerationCompleted;

    @SerializedName("alpha")
    private Number mAlpha;                            // Current Rotation Rate(radians/s)
    @SerializedName("beta")
    private Number mBeta;                             // Rotation Rate (alpha, beta, gamma)

    @SerializedName("gamma")
    private Number mGamma;

    public boolean rotationRateCompleted;

    @SerializedName("alpha_angle")
    private Number mAlphaAngle;                        // Current rotation angle of device
    @SerializedName("beta_angle")
    private Number mBetaAngle;                         // angle (alpha, beta, gamma)

    @SerializedName("gamma_angle")
    private Number mGammaAngle;

    public boolean rotationCompleted;

    @SerializedName("orientation")
    private String mOrientation;                      // Current device orientation

    @SerializedName("device_id")
    private String mDeviceId;                         // Device Id

    @SerializedName("start_timestamp")
    private Number mStartTimestamp;

    @SerializedName("app_id")
    private String mAppId;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("origin")
    private String mOrigin;

    @SerializedName("dominant_period")
    private Number mDominantPeriod;

    @SerializedName("upper_bound")
    private Number mUpperBound;

    @SerializedName("lower_bound")
    private Number mLowerBound;

    /**
     * Every Number field starts as a boxed Integer 0, with the timestamp as a Long. This matters
     * for encodeCSV: an untouched reading prints as "0", but after a Parcel round trip the same
     * value is a Double and prints as "0.0".
     */
    public MotionModel()
    {
        mTimestamp = new Date().getTime();
        mOs = OS_NAME_ANDROID;
        mAccelerationGravityX = 0;
        mAccelerationGravityY = 0;
        mAccelerationGravityZ = 0;
        mAccelerationX = 0;
        mAccelerationY = 0;
        mAccelerationZ = 0;
        mAlpha = 0;
        mBeta = 0;
        mGamma = 0;
        mAlphaAngle = 0;
        mBetaAngle = 0;
        mGammaAngle = 0;
        mOrientation = DEVICE_ORIENTATION_PORTRAIT;
        mDeviceId = EMPTY_ADVERTISER_ID;
        mStartTimestamp = NO_ACTIVITY;
        mAppId = "android.support.compat";
        mVersion = KINETIC_VERSION_NUMBER;
        mOrigin = ORIGIN_NAME_ANDROID;
        mDominantPeriod = 0;
        mUpperBound = 0;
        mLowerBound = 0;

        this.accelerationGravityCompleted = false;
        this.accelerationCompleted = false;
        this.rotationRateCompleted = false;
        this.rotationCompleted = false;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: long, string, twelve doubles,
     * two strings, long, three strings, three doubles. Reordering one side without the other
     * shifts every later field. The completion flags are not read and stay false.
     */
    public MotionModel(Parcel in) {
        mTimestamp = in.readLong();
        mOs = in.readString();
        mAccelerationGravityX = in.readDouble();
        mAccelerationGravityY = in.readDouble();
        mAccelerationGravityZ = in.readDouble();
        mAccelerationX = in.readDouble();
        mAccelerationY = in.readDouble();
        mAccelerationZ = in.readDouble();
        mAlpha = in.readDouble();
        mBeta = in.readDouble();
        mGamma = in.readDouble();
        mAlphaAngle = in.readDouble();
        mBetaAngle = in.readDouble();
        mGammaAngle = in.readDouble();
        mOrientation = in.readString();
        mDeviceId = in.readString();
        mStartTimestamp = in.readLong();
        mAppId = in.readString();
        mVersion = in.readString();
        mOrigin = in.readString();
        mDominantPeriod = in.readDouble();
        mUpperBound = in.readDouble();
        mLowerBound = in.readDouble();
    }

    /**
     * Header row in the same column order as encodeCSV, using the same snake_case keys as the Gson
     * SerializedName annotations.
     */
    public static String MotionHeaders() {
        return TextUtils.join(",", CSV_NAMES);
    }

    // Returns the current motion model as a CSV row
    public String encodeCSV() {
        // One slot per name in FIELD_NAMES; each is filled by reading that field reflectively, and
        // setAccessible is needed because the fields are private. Any failure, including a null
        // field whose toString throws, is caught and leaves an empty cell, so the array always
        // holds 23 entries. For example, a Double 9.81 becomes "9.81". Values are joined without
        // quoting, so a string value containing a comma adds an extra column.
        String ret[] = new String[FIELD_NAMES.length];
        int i = 0;
        for (String name: FIELD_NAMES) {
            try {
                Field f = this.getClass().getDeclaredField(name);
                f.setAccessible(true);
                ret[i] = f.get(this).toString();
            }
            catch (Exception e) {
                ret[i] = "";
            }
            i++;
        }
        return TextUtils.join(",", ret);
    }

    // Returns true if all readings except the rotation angles are complete
    public boolean isCompleteWithoutAngles(){
        return (accelerationGravityCompleted && accelerationCompleted && rotationRateCompleted);
    }

    /**
     * Also requires rotationCompleted, so a freshly constructed or unparcelled model returns false
     * until all four flags are set.
     */
    public boolean isComplete(){
        return (accelerationGravityCompleted && accelerationCompleted && rotationRateCompleted && rotationCompleted);
    }

    @Override
    public String toString() {
        // Returns a fixed label without field values; encodeCSV gives the contents.
        return "MotionModel";
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Number is unboxed with longValue or doubleValue, so every numeric field must be
        // non-null here. A timestamp held as a fractional Number loses its fraction. The types
        // written here decide what the Parcel constructor reads back.
        dest.writeLong(this.mTimestamp.longValue());
        dest.writeString(this.mOs);
        dest.writeDouble(this.mAccelerationGravityX.doubleValue());
        dest.writeDouble(this.mAccelerationGravityY.doubleValue());
        dest.writeDouble(this.mAccelerationGravityZ.doubleValue());
        dest.writeDouble(this.mAccelerationX.doubleValue());
        dest.writeDouble(this.mAccelerationY.doubleValue());
        dest.writeDouble(this.mAccelerationZ.doubleValue());
        dest.writeDouble(this.mAlpha.doubleValue());
        dest.writeDouble(this.mBeta.doubleValue());
        dest.writeDouble(this.mGamma.doubleValue());
        dest.writeDouble(this.mAlphaAngle.doubleValue());
        dest.writeDouble(this.mBetaAngle.doubleValue());
        dest.writeDouble(this.mGammaAngle.doubleValue());
        dest.writeString(this.mOrientation);
        dest.writeString(this.mDeviceId);
        dest.writeLong(this.mStartTimestamp.longValue());
        dest.writeString(this.mAppId);
        dest.writeString(this.mVersion);
        dest.writeString(this.mOrigin);
        dest.writeDouble(this.mDominantPeriod.doubleValue());
        dest.writeDouble(this.mUpperBound.doubleValue());
        dest.writeDouble(this.mLowerBound.doubleValue());
    }

    /**
     * Used by the Parcel framework to rebuild instances; it delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MotionModel createFromParcel(Parcel in) {
            return new MotionModel(in);
        }

        @Override
        public MotionModel[] newArray(int size) {
            return new MotionModel[size];
        }
    };

    /**
     * Setters only store the value and leave the completion flags alone. They accept any Number
     * subclass, and encodeCSV later prints that object with its own toString.
     */
    public void setAccelerationGravityX(Number accelerationGravityX) {
        mAccelerationGravityX = accelerationGravityX;
    }

    public void setAccelerationGravityY(Number accelerationGravityY) {
        mAccelerationGravityY = accelerationGravityY;
    }

    public void setAccelerationGravityZ(Number accelerationGravityZ) {
        mAccelerationGravityZ = accelerationGravityZ;
    }

    public Number getAccelerationX() { return mAccelerationX; }

    public void setAccelerationX(Number accelerationX) {
        mAccelerationX = accelerationX;
    }

    public Number getAccelerationY() { return mAccelerationY; }

    public void setAccelerationY(Number accelerationY) {
        mAccelerationY = accelerationY;
    }

    public Number getAccelerationZ() { return mAccelerationZ; }

    public void setAccelerationZ(Number accelerationZ) {
        mAccelerationZ = accelerationZ;
    }

    public void setAlpha(Number alpha) {
        mAlpha = alpha;
    }

    public void setBeta(Number beta) {
        mBeta = beta;
    }

    public void setGamma(Number gamma) {
        mGamma = gamma;
    }

    public void setAlphaAngle(Number alphaAngle) {
        mAlphaAngle = alphaAngle;
    }

    public void setBetaAngle(Number betaAngle) {
        mBetaAngle = betaAngle;
    }

    public void setGammaAngle(Number gammaAngle) {
        mGammaAngle = gammaAngle;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public Number getTimestamp() { return mTimestamp; }

    /**
     * Replaces the NO_ACTIVITY default; writeToParcel later narrows the value with longValue,
     * dropping any fraction.
     */
    public void setStartTimestamp(Number timestamp) { mStartTimestamp = timestamp; }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setDominantPeriod(Number dominantPeriod) {
        mDominantPeriod = dominantPeriod;
    }

    public void setUpperBound(Number upperBound) {
        mUpperBound = upperBound;
    }

    public void setLowerBound(Number lowerBound) {
        mLowerBound = lowerBound;
    }

    /**
     * Replaces the fixed app id set by the default constructor; it is written to both the Parcel
     * and the CSV row.
     */
    public void setAppId(String appId) { mAppId = appId; }
}
