/*
 * Each GpsStatus listener gets a GnssStatus callback, kept in a map for removal, that passes
 * events on as GPS_EVENT codes and records the data getGpsStatus returns.
 */
package infinity.skat.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Part of the phone stand-in: a phone lets apps with targetSdk 30 or lower use the GpsStatus
 * listener API, which Robolectric on SDK 35 refuses. This shadow bridges it to the GnssStatus
 * callbacks, so simulateGnssStatusStarted / simulateGnssStatusFirstFix / simulateGnssStatus
 * reach GpsStatus.Listener and getGpsStatus shows the last satellites.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    @RealObject private LocationManager locationManager;
    private final Map<GpsStatus.Listener, GnssStatus.Callback> bridges = new HashMap<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix = 0;

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback bridge = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        bridges.put(listener, bridge);
        return locationManager.registerGnssStatusCallback(bridge, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback bridge = bridges.remove(listener);
        if (bridge != null) locationManager.unregisterGnssStatusCallback(bridge);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // This ignores the argument and always returns a new object, whereas Android fills in and
        // returns a non-null one.
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }
}
