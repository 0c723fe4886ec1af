/*
 * Holds the timing of one stay inside a geofence: when the visit began, when it was last polled
 * and whether dwell has already been triggered. Visits are compared by value.
 */
package com.nornera.android.ads.geofencing;

class GeofenceVisit {

    public long visitTimestamp;

    public long lastPollingDate;

    public boolean triggeredDwell;

    GeofenceVisit(long visitTimestamp, long lastPollingDate, boolean triggeredDwell) {
        this.visitTimestamp = visitTimestamp;
        this.lastPollingDate = lastPollingDate;
        this.triggeredDwell = triggeredDwell;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GeofenceVisit visit = (GeofenceVisit) o;

        return lastPollingDate == visit.lastPollingDate && visitTimestamp == visit.visitTimestamp && triggeredDwell == visit.triggeredDwell;

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GeofenceVisit{");
        sb.append("lastPollingDate=").append(lastPollingDate);
        sb.append(", visitTimestamp=").append(visitTimestamp);
        sb.append(", triggeredDwell=").append(triggeredDwell);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by xoring its high and low 32 bits, then combines the fields
        // with the factor 31, using the same three fields as equals.
        int result = (int) (lastPollingDate ^ (lastPollingDate >>> 32));
        result = 31 * result + (int) (visitTimestamp ^ (visitTimestamp >>> 32));
        result = 31 * result + (triggeredDwell ? 1 : 0);
        return result;
    }
}
