/*
 * Holds what one geofence monitoring trigger carries: a fixed event type, the ids of the
 * triggering fences, a location, a transition code and a timestamp. All but the type are set after
 * construction, and a readable name and a log string are built from them.
 */
package com.nornera.android.ads.geofencing;

import android.location.Location;

import com.nornera.android.models.LocationData;

import java.util.Collection;

public class GeofenceMonitoringEvent {

    Collection<String> triggeringGeofences;
    Location location;
    LocationData locationResult;
    int transitionEvent;
    final int eventType;
    long timestamp;


    GeofenceMonitoringEvent(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Event types are the single-bit codes 1, 2, 4 and 8. Any other value, including a mix of bits
     * such as 3, gets a null name.
     */
    public String getEventName() {
        String name = null;

        switch (eventType) {
            case 1:
                name = "Polling alarm";
                break;
            case 2:
                name = "Expiration alarm";
                break;
            case 4:
                name = "Google Geofencing API";
                break;
            case 8:
                name = "New Geofences";
                break;
        }
        return name;
    }

    public void setTriggeringGeofences(Collection<String> triggeringGeofences) {
        this.triggeringGeofences = triggeringGeofences;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTransitionEvent(int transitionEvent) {
        this.transitionEvent = transitionEvent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

//region Object

    @Override
    public String toString() {
        // The id entry shows the event name, not the number, and timestamp is left out.
        final StringBuilder sb = new StringBuilder("GeofenceMonitoringEvent{");
        sb.append("id=").append(getEventName());
        sb.append(", locationResult=").append(locationResult);
        sb.append(", triggeringGeofences=").append(triggeringGeofences);
        sb.append(", location=").append(location);
        sb.append(", transitionEvent=").append(transitionEvent);
        sb.append('}');
        return sb.toString();
    }

//endregion
}
