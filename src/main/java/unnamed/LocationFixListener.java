/*
 * Copies each provider fix into the owning InternalGps. It keeps the previous coordinates and fix
 * time so it can derive bearing, and speed when the provider gives none.
 */
package unnamed;

import java.util.Date;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

final class LocationFixListener implements LocationListener {
    private InternalGps gps;
    private long lastFixTime;
    private InternalGps target;
    private Coordinates lastCoordinates;
    public LocationFixListener(final InternalGps owner, final InternalGps target){
        gps = owner;
        lastFixTime = 0L;
        // Seeds the previous fix from the owner's position, converting altitude from 1/10 m to
        // metres.
        lastCoordinates = new Coordinates(owner.position.getLatitude(), owner.position.getLongitude(), (float)owner.position.getAltitude()/10.0f);
        this.target = target;
    }
    /* (non-Javadoc)
     * @see javax.microedition.location.LocationListener#locationUpdated(javax.microedition.location.LocationProvider, javax.microedition.location.Location)
     */
    public final void locationUpdated(LocationProvider provider, Location location) {
        final long curTime = System.currentTimeMillis();
        final QualifiedCoordinates coords = location.getQualifiedCoordinates();
        if (null == coords) return;
        // Turns lastFixTime into the milliseconds since the previous fix; on the first fix it is
        // the whole clock value, because it starts at 0.
        lastFixTime = curTime - lastFixTime;

        gps.position.setAltitude((int)((coords.getAltitude())*10.0f));
        gps.position.setLatitude((int)((coords.getLatitude())*(double)(1800000)));
        gps.position.setLongitude((int)((coords.getLongitude())*(double)(1800000)));
        gps.position.setValid(false);
        // Derived example: 10 m in 1000 ms gives 10*36000*1000/1000 = 360000, which is 36 km/h.
        final float speed=location.getSpeed();
        // A reported speed (m/s) is taken in 1/10000 km/h; without one it comes from the distance.
        if(!Float.isNaN(speed)) gps.speed=(int)(speed*36000.0f);
        else gps.speed=(int)(lastCoordinates.distance(coords) * 36000.0f * 1000.0f / lastFixTime);
        gps.bearing = (int)(lastCoordinates.azimuthTo(coords)*(float)(1800000));
        gps.fixFlags = location.isValid() ? 8 : ( 0 );
        // Stored only after speed and bearing have used the old coordinates.
        lastCoordinates.setAltitude(coords.getAltitude());
        lastCoordinates.setLatitude(coords.getLatitude());
        lastCoordinates.setLongitude(coords.getLongitude());

        if(location.isValid()) gps.hdop = (int)(coords.getHorizontalAccuracy());
        else gps.hdop = (-1.0d);
        // Turns lastFixTime back into an absolute time so the next subtraction yields an interval.
        lastFixTime = curTime;
        target.getCalendar().setTime(new Date(lastFixTime));
    }
    /* (non-Javadoc)
     * @see javax.microedition.location.LocationListener#providerStateChanged(javax.microedition.location.LocationProvider, int)
     */
    public final void providerStateChanged(LocationProvider provider, int newState) {
    }
}
