/*
 * Describes one monitored circular region, with its polling rates, expiry, transition settings and
 * retail ids. Instances are built through the nested Builder, as readGeofences does for database
 * rows, sent between components as a Parcelable, and turned into a Play services Geofence by
 * toGeofence. Equality covers nearly every field, so fences match on full content and not on id
 * alone.
 */
package com.nornera.android.ads.geofencing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SimpleGeofence implements Parcelable {

    /**
     * Five minutes in milliseconds, 300000, which fits in an int.
     */
    static final int DEFAULT_LOITERING_DELAY_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);
    static final int DEFAULT_RESPONSIVENESS_DELAY_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);

    public final int type;

    public final String category;

    public final String geofenceId;

    public final double latitude;

    public final double longitude;

    public final double radius;

    /**
     * Absolute epoch time in milliseconds; isExpired and toGeofence both measure it against
     * System.currentTimeMillis.
     */
    public final long expirationDate;

    public final long inPollRate;

    public final long outPollRate;

    /**
     * Bit mask of Geofence transition types that toGeofence passes to setTransitionTypes.
     */
    public final int triggeringTransitionTypes;

    public final int initialTriggerTransitions;

    public final int monitoredTransitions;

    /**
     * Never null once constructed: the main constructor swaps a null list for an empty one, and
     * the parcel constructor always creates one. toString, equals and hashCode rely on this.
     */
    public final List<String> retailIds;

    public final boolean trackTransition;

    public final String registerTransitionUrl;

    public final int loiteringDelay;

    public final int responsivenessDelay;

    /**
     * retailIds is kept by reference, so later changes the caller makes to that list show up in
     * this fence.
     */
    SimpleGeofence(
            int type,
            String category,
            String geofenceId,
            double latitude, double longitude,
            double radius,
            long expirationDate,
            long inPollRate,
            long outPollRate,
            int triggeringTransitionTypes,
            int initialTriggerTransitions,
            int monitoredTransitions,
            boolean trackTransition, String registerTransitionUrl, List<String> retailIds,
            int loiteringDelay,
            int responsivenessDelay) {
        this.type = type;
        this.category = category;
        this.geofenceId = geofenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDate = expirationDate;
        this.inPollRate = inPollRate;
        this.outPollRate = outPollRate;
        this.triggeringTransitionTypes = triggeringTransitionTypes;
        this.initialTriggerTransitions = initialTriggerTransitions;
        this.monitoredTransitions = monitoredTransitions;
        this.retailIds = retailIds == null ? new ArrayList<String>() : retailIds;
        this.trackTransition = trackTransition;
        this.registerTransitionUrl = registerTransitionUrl;
        this.loiteringDelay = loiteringDelay;
        this.responsivenessDelay = responsivenessDelay;
    }

    /**
     * True only once the current time is past expirationDate; a time exactly equal to it still
     * counts as live.
     */
    boolean isExpired() {
        return System.currentTimeMillis() > expirationDate;
    }

    /**
     * Turns the absolute expiry into the remaining duration Geofence expects, e.g. an
     * expirationDate 60000 ms after now gives a duration of 60000, and a past expiry gives a
     * negative one. The radius is narrowed to float.
     */
    public Geofence toGeofence() {

        return new Geofence.Builder()
                .setRequestId(geofenceId)
                .setTransitionTypes(triggeringTransitionTypes)
                .setCircularRegion(latitude, longitude, (float) radius)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(expirationDate - System.currentTimeMillis())
                .setNotificationResponsiveness(responsivenessDelay)
                .build();
    }

    /**
     * Random UUID in its 36-character text form.
     */
    static String generateId() {
        return UUID.randomUUID().toString();
    }

//region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order, including monitoredTransitions before initialTriggerTransitions, must match
     * the reads in the parcel constructor exactly; swapping two fields on one side gives later
     * fields the wrong values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(category);
        dest.writeString(geofenceId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
        dest.writeLong(expirationDate);
        dest.writeLong(inPollRate);
        dest.writeLong(outPollRate);
        dest.writeInt(triggeringTransitionTypes);
        dest.writeInt(monitoredTransitions);
        dest.writeInt(initialTriggerTransitions);
        // The boolean is written as int 1 or 0.
        dest.writeInt(trackTransition ? 1 : 0);
        dest.writeString(registerTransitionUrl);
        dest.writeStringList(retailIds);
        dest.writeInt(loiteringDelay);
        dest.writeInt(responsivenessDelay);
    }

    public static final Parcelable.Creator<SimpleGeofence> CREATOR = new Parcelable.Creator<SimpleGeofence>() {
        public SimpleGeofence createFromParcel(Parcel in) {
            return new SimpleGeofence(in);
        }

        public SimpleGeofence[] newArray(int size) {
            return new SimpleGeofence[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them and fills a new list with the
     * retail ids.
     */
    private SimpleGeofence(Parcel in) {
        type = in.readInt();
        category = in.readString();
        geofenceId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
        expirationDate = in.readLong();
        inPollRate = in.readLong();
        outPollRate = in.readLong();
        triggeringTransitionTypes = in.readInt();
        monitoredTransitions = in.readInt();
        initialTriggerTransitions = in.readInt();
        trackTransition = in.readInt() != 0;
        registerTransitionUrl = in.readString();
        retailIds = new ArrayList<>();
        in.readStringList(retailIds);
        loiteringDelay = in.readInt();
        responsivenessDelay = in.readInt();
    }

    //endregion

    //region Object

    @Override
    public String toString() {
        // The category, retail ids and register URL are left out when they are null or empty, and
        // geofenceId is never printed.
        final StringBuilder sb = new StringBuilder("SimpleGeofence{");
        // Type 2 marks a macro fence, anything else a micro fence
        sb.append("type=").append(type == 2 ? "Macro" : "Micro");
        sb.append(category != null ? ", category='" + category + "'" : "");
        sb.append(", latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", radius=").append(radius);
        sb.append(", expirationDate=").append(expirationDate);
        sb.append(", inPollRate=").append(inPollRate);
        sb.append(", outPollRate=").append(outPollRate);
        sb.append(", triggeringTransitionTypes=").append(triggeringTransitionTypes);
        sb.append(", initialTriggerTransitions=").append(initialTriggerTransitions);
        sb.append(", monitoredTransitions=").append(monitoredTransitions);
        sb.append(!retailIds.isEmpty() ? ", monitoredRetailIds=" + retailIds : "");
        sb.append(", trackTransition=").append(trackTransition);
        sb.append(registerTransitionUrl != null ? ", registerTransitionUrl=" + registerTransitionUrl : "");
        sb.append(", loiteringDelay=").append(loiteringDelay);
        sb.append(", responsivenessDelay=").append(responsivenessDelay);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches doubleToLongBits in hashCode. geofenceId must not be null here, while category may
     * be. registerTransitionUrl plays no part in equals or hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleGeofence geofence = (SimpleGeofence) o;

        if (type != geofence.type) return false;
        if (Double.compare(geofence.latitude, latitude) != 0) return false;
        if (Double.compare(geofence.longitude, longitude) != 0) return false;
        if (Double.compare(geofence.radius, radius) != 0) return false;
        if (expirationDate != geofence.expirationDate) return false;
        if (inPollRate != geofence.inPollRate) return false;
        if (outPollRate != geofence.outPollRate) return false;
        if (triggeringTransitionTypes != geofence.triggeringTransitionTypes) return false;
        if (initialTriggerTransitions != geofence.initialTriggerTransitions) return false;
        if (monitoredTransitions != geofence.monitoredTransitions) return false;
        if (trackTransition != geofence.trackTransition) return false;
        if (loiteringDelay != geofence.loiteringDelay) return false;
        if (responsivenessDelay != geofence.responsivenessDelay) return false;
        if (category != null ? !category.equals(geofence.category) : geofence.category != null)
            return false;
        if (!geofenceId.equals(geofence.geofenceId)) return false;
        return retailIds.equals(geofence.retailIds);

    }

    /**
     * Combines the fields that equals compares, in a fixed order with the factor 31, and folds
     * each long or double bit pattern by xoring its high and low halves.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = type;
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + geofenceId.hashCode();
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (expirationDate ^ (expirationDate >>> 32));
        result = 31 * result + (int) (inPollRate ^ (inPollRate >>> 32));
        result = 31 * result + (int) (outPollRate ^ (outPollRate >>> 32));
        result = 31 * result + triggeringTransitionTypes;
        result = 31 * result + initialTriggerTransitions;
        result = 31 * result + monitoredTransitions;
        result = 31 * result + retailIds.hashCode();
        result = 31 * result + (trackTransition ? 1 : 0);
        result = 31 * result + loiteringDelay;
        result = 31 * result + responsivenessDelay;
        return result;
    }

    //endregion

    public static class Builder {

        /**
         * The fields are boxed, so unset ones stay null. build unboxes every field except
         * category, geofenceId, retailIds and registerTransitionUrl, so those others must all be
         * set or build throws NullPointerException.
         */
        public Integer type;

        public String category;

        public String geofenceId;

        public Double latitude;

        public Double longitude;

        public Double radius;

        public Long expirationDate;

        public Long inPollRate;

        public Long outPollRate;

        public Integer triggeringTransitionTypes;

        public Integer monitoredTransitions;

        public Integer initialTriggerTransitions;

        public List<String> retailIds;

        public Boolean trackTransition;

        public String registerTransitionUrl;

        public Integer loiteringDelay;

        public Integer responsivenessDelay;

        /**
         * Passes retailIds through as it is; a null list becomes an empty one in the constructor.
         */
        public SimpleGeofence build() {
            return new SimpleGeofence(
                    type,
                    category,
                    geofenceId,
                    latitude,
                    longitude,
                    radius,
                    expirationDate,
                    inPollRate,
                    outPollRate,
                    triggeringTransitionTypes,
                    initialTriggerTransitions,
                    monitoredTransitions,
                    trackTransition,
                    registerTransitionUrl,
                    retailIds,
                    loiteringDelay,
                    responsivenessDelay);
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setGeofenceId(String geofenceId) {
            this.geofenceId = geofenceId;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(double radius) {
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder setInPollRate(long inPollRate) {
            this.inPollRate = inPollRate;
            return this;
        }

        public Builder setOutPollRate(long outPollRate) {
            this.outPollRate = outPollRate;
            return this;
        }

        public Builder setTriggeringTransitionTypes(int triggeringTransitionTypes) {
            this.triggeringTransitionTypes = triggeringTransitionTypes;
            return this;
        }

        public Builder setMonitoredTransitions(int monitoredTransitions) {
            this.monitoredTransitions = monitoredTransitions;
            return this;
        }

        public Builder setInitialTriggerTransitions(int initialTriggerTransitions) {
            this.initialTriggerTransitions = initialTriggerTransitions;
            return this;
        }

        /**
         * The built fence keeps and shares this same list.
         */
        public Builder setRetailIds(List<String> retailIds) {
            this.retailIds = retailIds;
            return this;
        }

        public Builder setTrackTransition(boolean trackTransition) {
            this.trackTransition = trackTransition;
            return this;
        }

        public Builder setRegisterTransitionUrl(String registerTransitionUrl) {
            this.registerTransitionUrl = registerTransitionUrl;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setResponsivenessDelay(int responsivenessDelay) {
            this.responsivenessDelay = responsivenessDelay;
            return this;
        }
    }
}
