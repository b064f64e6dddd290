/*
 * Carries one maneuver across Binder. Callers fill it through the setters, writeToParcel flattens
 * it, and CREATOR rebuilds it through the Parcel constructor. The parcel has no field markers, so
 * adding a field to the writer but not the reader, or the reverse, shifts every later read,
 * including the fields of any enclosing parcel.
 */
package com.fenvovel.app.external.model.navi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One maneuver: turn type, distance in metres with its display text, and the street it leads to.
 * Parcelled in one fixed order: type, distance, formattedDistance, streetName.
 */
public class ManeuverInfo implements Parcelable {

    /**
     * Used by Parcel readers to rebuild an instance; newArray lets typed arrays of this class be
     * unparcelled.
     */
    public static final Parcelable.Creator<ManeuverInfo> CREATOR = new Parcelable.Creator<ManeuverInfo>() {
        @Override
        public ManeuverInfo createFromParcel(Parcel in) {
            return new ManeuverInfo(in);
        }

        @Override
        public ManeuverInfo[] newArray(int size) {
            return new ManeuverInfo[size];
        }
    };

    private int type;
    private int distance;
    private String formattedDistance;
    private String streetName;

    /**
     * Leaves both ints at 0 and both strings null until set.
     */
    public ManeuverInfo() {
    }

    /**
     * Must read in writeToParcel order.
     */
    protected ManeuverInfo(Parcel in) {
        type = in.readInt();
        distance = in.readInt();
        // readString returns null where writeString wrote null, so unset strings come back as null
        // rather than empty.
        formattedDistance = in.readString();
        streetName = in.readString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getFormattedDistance() {
        return formattedDistance;
    }

    public void setFormattedDistance(String formattedDistance) {
        this.formattedDistance = formattedDistance;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(distance);
        // A null string is written as a null marker, which the constructor reads back as null.
        dest.writeString(formattedDistance);
        dest.writeString(streetName);
    }
}
