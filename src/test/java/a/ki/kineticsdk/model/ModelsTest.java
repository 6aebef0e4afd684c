/*
 * Checks how MotionModel and ResultModel serialise. It compares the CSV header with a row built
 * from a fully set motion, runs each model through a Parcel and back, and checks ResultModel's
 * JSON form in Gson.
 */
package a.ki.kineticsdk.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Each setter gets a different value, so a field written to the wrong column shows up as a
     * mismatch in the expected row.
     */
    private static MotionModel motion() {
        MotionModel motion = new MotionModel();
        motion.setAccelerationGravityX(1.5f);
        motion.setAccelerationGravityY(2.5f);
        motion.setAccelerationGravityZ(3.5f);
        motion.setAccelerationX(4.5f);
        motion.setAccelerationY(5.5f);
        motion.setAccelerationZ(6.5f);
        motion.setAlpha(7.5f);
        motion.setBeta(8.5f);
        motion.setGamma(9.5f);
        motion.setAlphaAngle(10.5f);
        motion.setBetaAngle(11.5f);
        motion.setGammaAngle(12.5f);
        motion.setOrientation(MotionModel.DEVICE_ORIENTATION_LANDSCAPE);
        motion.setDeviceId("device");
        motion.setStartTimestamp(42L);
        motion.setAppId("app");
        motion.setVersion("2.0.0");
        motion.setDominantPeriod(13.5f);
        motion.setUpperBound(14.5f);
        motion.setLowerBound(15.5f);
        return motion;
    }

    @Test
    public void headerAndRowKeepTheSameColumnsInOrder() {
        MotionModel motion = motion();
        assertEquals("timestamp,os,acceleration_gravity_x,acceleration_gravity_y,acceleration_gravity_z,"
                + "acceleration_x,acceleration_y,acceleration_z,alpha,beta,gamma,alpha_angle,beta_angle,"
                + "gamma_angle,orientation,device_id,start_timestamp,app_id,version,origin,dominant_period,"
                + "upper_bound,lower_bound", MotionModel.MotionHeaders());
        // The timestamp comes from the model itself, while os and origin are fixed texts that no
        // setter here touches; the row must follow the header's 23 columns in order.
        assertEquals(motion.getTimestamp() + ",Android,1.5,2.5,3.5,4.5,5.5,6.5,7.5,8.5,9.5,10.5,11.5,12.5,"
                + "landscape,device,42,app,2.0.0,android-sdk,13.5,14.5,15.5", motion.encodeCSV());
    }

    @Test
    public void motionSurvivesAParcelRoundTrip() {
        MotionModel motion = motion();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(motion, 0);
        // Writing leaves the position at the end of the data, so it must be moved back to 0 before
        // reading.
        parcel.setDataPosition(0);
        MotionModel copy = parcel.readParcelable(MotionModel.class.getClassLoader());
        parcel.recycle();
        // Comparing the two CSV rows checks every field at once, the timestamp included.
        assertEquals(motion.encodeCSV(), copy.encodeCSV());
    }

    @Test
    public void resultSurvivesAParcelRoundTripAndSerialisesUnderMotion() {
        Parcel parcel = Parcel.obtain();
        new ResultModel("walking").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("walking", ((ResultModel) ResultModel.CREATOR.createFromParcel(parcel)).getMotion());
        parcel.recycle();

        // Gson takes the key from the field name, so the JSON key must be motion both when writing
        // and when reading.
        assertEquals("{\"motion\":\"walking\"}", new Gson().toJson(new ResultModel("walking")));
        assertEquals("walking", new Gson().fromJson("{\"motion\":\"walking\"}", ResultModel.class).getMotion());
    }
}
