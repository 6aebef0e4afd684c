/*
 * Wraps one motion label string and carries it either as Gson JSON under the key "motion" or
 * through an Android Parcel, where writeToParcel and the Parcel constructor move that single
 * string.
 */
package a.ki.kineticsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ResultModel implements Parcelable {
    @SerializedName("motion")
    private String mMotion;

    /**
     * Leaves mMotion null, so toString prints "Motion: null" until setMotion is called.
     */
    public ResultModel() {
    }

    public ResultModel(String motion) {
        mMotion = motion;
    }

    public ResultModel(Parcel in) {
        mMotion = in.readString();
    }

    @Override
    public String toString() {
        return "Motion: " + mMotion;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mMotion);
    }

    public static final Creator CREATOR = new Creator() {
        public ResultModel createFromParcel(Parcel in) {
            return new ResultModel(in);
        }

        public ResultModel[] newArray(int size) {
            return new ResultModel[size];
        }
    };

    public String getMotion() {
        return mMotion;
    }

    public void setMotion(String motion) {
        mMotion = motion;
    }
}
