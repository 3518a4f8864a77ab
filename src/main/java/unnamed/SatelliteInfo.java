package unnamed;

/**
 * One satellite in view: PRN, elevation and azimuth in degrees, signal 0..99 and status (2 when
 * the satellite is used in the fix).
 */
public final class SatelliteInfo {
    int prn;
    int elevation;
    int azimuth;
    int signal;
    int status;

    public final int getPrn() {
        return prn;
    }

    public final int getElevation() {
        return elevation;
    }

    public final int getAzimuth() {
        return azimuth;
    }

    public final int getSignal() {
        return signal;
    }

    public final int getStatus() {
        return status;
    }
}
