/*
 * Carries a street name and a speed limit between components as a Parcel, and compares by value.
 * Two instances with the same limit and the same name, or both with a null name, are equal and
 * produce the same hash.
 */
package com.fenvovel.app.external.model.navi;

import android.os.Parcel;
import android.os.Parcelable;

public class PositionInfo implements Parcelable {

    /**
     * Found by name by the Parcel framework, and it delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PositionInfo> CREATOR = new Parcelable.Creator<PositionInfo>() {
        @Override
        public PositionInfo createFromParcel(Parcel in) {
            return new PositionInfo(in);
        }

        @Override
        public PositionInfo[] newArray(int size) {
            return new PositionInfo[size];
        }
    };

    private String currentStreetName;
    private int speedLimit;

    @Override
    public int hashCode() {
        // A null name contributes 0, which matches equals treating two null names as equal. For
        // example, a null name with speedLimit 0 gives 527 * 31 + 0 = 16337.
        int result = 527 + (currentStreetName == null ? 0 : currentStreetName.hashCode());
        result = result * 31 + speedLimit;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        PositionInfo o = (PositionInfo) other;
        // The first branch handles a non-null name and the second handles both names being null.
        // If only one side has a null name, both branches fail.
        return (o.currentStreetName != null && o.currentStreetName.equals(currentStreetName) && o.speedLimit == speedLimit)
                || (o.currentStreetName == null && currentStreetName == null && o.speedLimit == speedLimit);
    }

    public String getCurrentStreetName() {
        return currentStreetName;
    }

    public void setCurrentStreetName(String currentStreetName) {
        this.currentStreetName = currentStreetName;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public PositionInfo() {
    }

    /**
     * Reads the name and then the limit, in the same order that writeToParcel writes them.
     */
    protected PositionInfo(Parcel in) {
        currentStreetName = in.readString();
        speedLimit = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentStreetName);
        dest.writeInt(speedLimit);
    }
}
