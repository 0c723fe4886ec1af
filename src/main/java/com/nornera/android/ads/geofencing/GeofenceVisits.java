/*
 * Maps each SimpleGeofence to its visit; addVisit replaces any earlier entry for an equal fence,
 * so a fence has at most one visit. The accessors return live views of the map, and equality
 * compares the whole map.
 */
package com.nornera.android.ads.geofencing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeofenceVisits {

    /**
     * Keys match by SimpleGeofence equality over all its fields, so two fences with the same id
     * but different radius are separate keys.
     */
    HashMap<SimpleGeofence, GeofenceVisit> visits = new HashMap<>();

    GeofenceVisits() {
    }

    void addVisit(SimpleGeofence simpleGeofence, GeofenceVisit visit) {
        visits.put(simpleGeofence, visit);
    }

    int getVisitCount() {
        return visits.size();
    }

    Iterable<? extends Map.Entry<SimpleGeofence, GeofenceVisit>> getVisitEntries() {
        return visits.entrySet();
    }

    Set<SimpleGeofence> getGeofences() {
        return visits.keySet();
    }

    GeofenceVisit getVisit(SimpleGeofence simpleGeofence) {
        return visits.get(simpleGeofence);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GeofenceVisits that = (GeofenceVisits) o;

        return !(visits != null ? !visits.equals(that.visits) : that.visits != null);

    }

    @Override
    public int hashCode() {
        return visits != null ? visits.hashCode() : 0;
    }
}
