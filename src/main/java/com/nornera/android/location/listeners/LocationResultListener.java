/*
 * Receives the outcome of a location request: in LocationRequester exactly one of the two methods
 * is called per request, each with the request's tag.
 */
package com.nornera.android.location.listeners;

import com.nornera.android.location.LocationError;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationRequestInfo;

public interface LocationResultListener
{
    void onLocationResult( LocationData locationResult, LocationRequestInfo requestInfo );

    void onLocationError( LocationError locationError, LocationRequestInfo requestInfo );
}
