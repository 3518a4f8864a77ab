package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public abstract class BaseGps implements Localizable {
    /**
     * Current horizontal precision (0.0 or less means unknown).
     */
    protected double hdop;

    /**
     * Current position in integer format 1/1800000 of degree.
     */
    GeoPoint3D position;
    /**
     * Current speed.
     */
    protected int speed;

    /**
     * Current bearing in 1/1800000 degree.
     */
    protected int bearing;

    /**
     * Current fix flags.
     */
    protected int fixFlags;

    /**
     * Number of satellites.
     */
    protected int satelliteCount;

    /**
     * Satellite info slots.
     */
    protected SatelliteInfo[] satellites;

    
    /**
     * Configuration file, read when it is created and written by saveConfig.
     */
    private ConfigFile config;
    
    /**
     * Time of the last fix.
     */
    private Calendar calendar;

    public BaseGps() {
        // All 12 slots are filled below, so getSatellite(0..11) never returns null; other indexes
        // throw ArrayIndexOutOfBoundsException.
        satellites = new SatelliteInfo[12];
        hdop = 0;
        position = new GeoPoint3D();
        speed = 0;
        bearing = 0;
        fixFlags = 0;
        satelliteCount = 0;
        // Created here, which reads it; saveConfig writes it.
        config = new ConfigFile("gps.conf", this);
        calendar = Calendar.getInstance();
        
        for (int i = 0; i < satellites.length; i++) {
            satellites[i] = (new SatelliteInfo());
        }

    }
    
    /**
     * Create a string representing dilution of precision as user friendly string, or
     * unknown indicator if not available.
     * @return User friendly dilution of precision indicator to be displayed
     */
    public String getHdopString() {
        // A value of 0 or below shows as unknown.
        if (hdop>0)
            return "HDOP: " + hdop + "m";
        else
            return "HDOP: ?";
    }

    public final SatelliteInfo getSatellite(int index) {
        return satellites[index];
    }

    public abstract boolean isFixed();

    public abstract void setActive(boolean active);

    public abstract boolean isActive();
    
    public abstract void close();

    public abstract void processSentence(String sentence);


    public final GeoPoint3D getPosition() {
        return position;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getBearing() {
        return bearing;
    }

    public final int getFixFlags() {
        return fixFlags;
    }

    public final int getSatelliteCount() {
        return satelliteCount;
    }

    public final Calendar getCalendar() {
        return calendar;
    }
    
    public final void write(DataOutputStream f) {
        // format marker
        try {
            // Record layout: int 0 as a marker, then latitude, longitude and altitude.
            // read reads the same order.
            f.writeInt(0);
        
        f.writeInt(position.getRawLatitude());
        f.writeInt(position.getRawLongitude());
        f.writeInt(position.getAltitude());
        } catch (IOException e) {
            
        }
    }
    
    public final boolean read(DataInputStream f) {
        try {
            if (f.readInt()!=0) return false;
        // Java evaluates arguments left to right, so the three reads match the written order.
        position.setPosition(f.readInt(), f.readInt(), f.readInt());
        // The valid flag is not saved; a successful restore always marks the point valid.
        position.setValid(true);
        return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    public void saveConfig() {
        config.save();
    }
    
    public abstract int getType();

}
