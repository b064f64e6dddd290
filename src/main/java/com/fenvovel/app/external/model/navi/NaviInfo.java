/*
 * Holds one snapshot of navigation state and passes it between Android components as a Parcel. The
 * state is: arrival and travel-time strings, remaining seconds, raw and formatted distances to the
 * destination and the next waypoint, a nested position record, two maneuver records and three lane
 * arrays. Senders fill it through setters after the no-arg constructor. Receivers rebuild it
 * through CREATOR, which calls the Parcel constructor. A Parcel is read by position with no field
 * names, so writeToParcel and that constructor must handle the same fields in the same order with
 * the same types.
 */
package com.fenvovel.app.external.model.navi;

import android.os.Parcel;
import android.os.Parcelable;

public class NaviInfo implements Parcelable {

    public static final int INVALID_SPEED_LIMIT = -1;
    public static final int UNLIMITED_SPEED = Integer.MAX_VALUE;

    /**
     * Text and numeric forms of the same quantity are stored side by side and set independently,
     * and nothing in this class keeps them consistent with each other.
     */
    private String etaToDest;
    private String etaToWaypoint;
    private String eteToDest;
    private long eteToDestInSecond;
    private String eteToWaypoint;
    private long eteToNextWaypointInSecond;
    private int distanceToDest;
    private String formattedDistanceToDest;
    private int distanceToNextWaypoint;
    private String formattedDistanceToNextWaypoint;

    /**
     * These may be null, because writeParcelable records a null marker and readParcelable gives
     * back null.
     */
    private PositionInfo positionInfo;
    private ManeuverInfo nextManeuver;
    private ManeuverInfo tightTurn;
    /**
     * Null arrays survive the round trip as null, because writeIntArray writes a negative length
     * for them and createIntArray returns null for that length.
     */
    private int[] lanes;
    private int[] frontLanes;

    private int[] backLanes;

    /**
     * Leaves every number at 0 and every reference at null until setters run.
     */
    public NaviInfo() {

    }

    /**
     * Must mirror writeToParcel exactly: inserting, removing or reordering one read shifts every
     * later field and corrupts the rest of the object. The class loaders let the nested Parcelable
     * types resolve on the receiving side.
     */
    public NaviInfo(Parcel in) {
        etaToDest = in.readString();
        etaToWaypoint = in.readString();
        eteToDest = in.readString();
        eteToDestInSecond = in.readLong();
        eteToWaypoint = in.readString();
        eteToNextWaypointInSecond = in.readLong();
        distanceToDest = in.readInt();
        formattedDistanceToDest = in.readString();
        distanceToNextWaypoint = in.readInt();
        formattedDistanceToNextWaypoint = in.readString();
        positionInfo = in.readParcelable(PositionInfo.class.getClassLoader());
        nextManeuver = in.readParcelable(ManeuverInfo.class.getClassLoader());
        tightTurn = in.readParcelable(ManeuverInfo.class.getClassLoader());
        lanes = in.createIntArray();
        frontLanes = in.createIntArray();
        backLanes = in.createIntArray();
    }

    public String getEtaToDest() {
        return etaToDest;
    }

    public void setEtaToDest(String etaToDest) {
        this.etaToDest = etaToDest;
    }

    public String getEtaToWaypoint() {
        return etaToWaypoint;
    }

    public void setEtaToWaypoint(String etaToWaypoint) {
        this.etaToWaypoint = etaToWaypoint;
    }

    public String getEteToDest() {
        return eteToDest;
    }

    public void setEteToDest(String eteToDest) {
        this.eteToDest = eteToDest;
    }

    public long getEteToDestInSecond() {
        return eteToDestInSecond;
    }

    public void setEteToDestInSecond(long eteToDestInSecond) {
        this.eteToDestInSecond = eteToDestInSecond;
    }

    public String getEteToWaypoint() {
        return eteToWaypoint;
    }

    public void setEteToWaypoint(String eteToWaypoint) {
        this.eteToWaypoint = eteToWaypoint;
    }

    public long getEteToNextWaypointInSecond() {
        return eteToNextWaypointInSecond;
    }

    public void setEteToNextWaypointInSecond(long eteToNextWaypointInSecond) {
        this.eteToNextWaypointInSecond = eteToNextWaypointInSecond;
    }

    public int getDistanceToDest() {
        return distanceToDest;
    }

    public void setDistanceToDest(int distanceToDest) {
        this.distanceToDest = distanceToDest;
    }

    public String getFormattedDistanceToDest() {
        return formattedDistanceToDest;
    }

    public void setFormattedDistanceToDest(String formattedDistanceToDest) {
        this.formattedDistanceToDest = formattedDistanceToDest;
    }

    public int getDistanceToNextWaypoint() {
        return distanceToNextWaypoint;
    }

    public void setDistanceToNextWaypoint(int distanceToNextWaypoint) {
        this.distanceToNextWaypoint = distanceToNextWaypoint;
    }

    public String getFormattedDistanceToNextWaypoint() {
        return formattedDistanceToNextWaypoint;
    }

    public void setFormattedDistanceToNextWaypoint(String formattedDistanceToNextWaypoint) {
        this.formattedDistanceToNextWaypoint = formattedDistanceToNextWaypoint;
    }

    public PositionInfo getPositionInfo() {
        return positionInfo;
    }

    public void setPositionInfo(PositionInfo positionInfo) {
        this.positionInfo = positionInfo;
    }

    public ManeuverInfo getNextManeuver() {
        return nextManeuver;
    }

    public void setNextManeuver(ManeuverInfo nextManeuver) {
        this.nextManeuver = nextManeuver;
    }

    public ManeuverInfo getTightTurn() {
        return tightTurn;
    }

    public void setTightTurn(ManeuverInfo tightTurn) {
        this.tightTurn = tightTurn;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object.
     */
    public int[] getLanes() {
        return lanes;
    }

    /**
     * Keeps the caller's array reference and does not copy it.
     */
    public void setLanes(int[] lanes) {
        this.lanes = lanes;
    }

    public int[] getFrontLanes() {
        return frontLanes;
    }

    public void setFrontLanes(int[] frontLanes) {
        this.frontLanes = frontLanes;
    }

    public int[] getBackLanes() {
        return backLanes;
    }

    public void setBackLanes(int[] backLanes) {
        this.backLanes = backLanes;
    }

    @Override
    public int describeContents() {
        // Zero means the written contents carry no file descriptors.
        return 0;
    }

    /**
     * The Parcel framework looks this field up by the name CREATOR, so it must stay public, static
     * and final.
     */
    public static final Parcelable.Creator<NaviInfo> CREATOR = new Parcelable.Creator<NaviInfo>() {
        @Override
        public NaviInfo createFromParcel(Parcel in) {
            return new NaviInfo(in);
        }

        @Override
        public NaviInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new NaviInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the wire layout read back by the Parcel constructor. The flags are
        // passed through to the nested writeParcelable calls.
        dest.writeString(etaToDest);
        dest.writeString(etaToWaypoint);
        dest.writeString(eteToDest);
        dest.writeLong(eteToDestInSecond);
        dest.writeString(eteToWaypoint);
        dest.writeLong(eteToNextWaypointInSecond);
        dest.writeInt(distanceToDest);
        dest.writeString(formattedDistanceToDest);
        dest.writeInt(distanceToNextWaypoint);
        dest.writeString(formattedDistanceToNextWaypoint);
        dest.writeParcelable(positionInfo, flags);
        dest.writeParcelable(nextManeuver, flags);
        dest.writeParcelable(tightTurn, flags);
        dest.writeIntArray(lanes);
        dest.writeIntArray(frontLanes);
        dest.writeIntArray(backLanes);
    }
}
