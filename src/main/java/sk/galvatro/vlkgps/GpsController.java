package sk.galvatro.vlkgps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import sk.galvatro.gpsdb.CsvFormat;
import sk.galvatro.gpsdb.FileExportTask;
import sk.galvatro.gpsdb.Named;
import sk.galvatro.gpsdb.ObexExportTask;
import sk.galvatro.gpsdb.TrackExporter;
import sk.galvatro.gpsdb.TrackPoint;
import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointExporter;

import unnamed.BaseGps;
import unnamed.ConfigFile;
import unnamed.ConfigStore;
import unnamed.ConnectionUrlListener;
import unnamed.GeoMath;
import unnamed.GeoPoint3D;
import unnamed.Localizable;
import unnamed.Screen;
import unnamed.ExternalGps;
import unnamed.TrackFile;
import unnamed.TickListener;

/**
 * Drives position updates from the current fix. It thins points into the track log and the open
 * track file, hands exports and provider loads to background tasks, and saves settings as a
 * versioned stream.
 */
public final class GpsController extends Widget
        implements ConnectionUrlListener, Localizable, TickListener {

    private int stillCount;
    
    private TrackPoint lastPos;
    private int lastCourse;

    private long currentTime;
    private long lastFixTime;
    private int threshold;
    /**
     * True while a track is being recorded
     */
    private boolean recording;
    /**
     * Saved tracking flag, restored when the state is read
     */
    private boolean tracking;
    /**
     * Currently opened track
     */
    private TrackFile trackFile;
    
    /**
     * Storage format
     */
    private Named store;
    /**
     * Layer name
     */
    private String layerName;
    /**
     * Loading path
     */
    private String path;
    /**
     * Track database name; when set, the track exporter is used
     */
    private String dbName;
    /**
     * Waypoint filter
     */
    private Waypoint gpsFilter;

    /**
     * Settings
     */
    private ConfigFile config;

    public GpsController(final VlkGps gps) {
        super(gps);

        lastFixTime = 0;
        stillCount = 0;
        trackFile = null;
        recording = false;

        threshold = 2;
        store = new CsvFormat();
        layerName = "waypoints";
        path = "";

        gpsFilter = null;
        
        config = new ConfigFile("mycore.conf", this);

        // Seed the last stored point from an existing fix. Without one it stays null, so the first
        // update always stores a point.
        BaseGps fix = this.gps.currentFix;
        if (fix != null) {
            lastPos = new TrackPoint(fix.getPosition(), fix.getSpeed(),
                    fix.getCalendar().getTime().getTime());
        }
    }

    public final void onTick(Screen screen) {
        // Requires a non-null gps.currentFix. The fix time in milliseconds is what tells a new fix
        // from a repeated one.
        currentTime = gps.currentFix.getCalendar().getTime().getTime();
        if (VlkGps.waypoints.takePending()) {
            screen.pushMenu(gps.getMenu().duplicateWaypointMenu);
            gps.getMenu().duplicateWaypointMenu.setTitle(
                    VlkGps.waypoints.getCurrent().getDetails().getName());
            screen.resetTimer();
            stillCount = 0;
        }
        if (currentTime != lastFixTime) {
            lastFixTime = currentTime;

            TrackPoint currentPos = new TrackPoint(gps.currentFix.getPosition(), gps.currentFix.getSpeed(), gps.currentFix.getCalendar().getTime().getTime());
            // Normalized difference between the last stored bearing and the current one; it is
            // only used by the test below.
            int courseChange = GeoMath.normalizeAngle(lastCourse - gps.currentFix.getBearing());
            // store the point only if it moved far enough and the course changed enough
            if (lastPos == null
                    || threshold == 0 && !lastPos.isWithin(currentPos)
                    || threshold > 0
                            && lastPos.distanceTo(currentPos)
                                    > 10 * threshold * 10
                                            + 10 * threshold * gps.currentFix.getSpeed() / 10000
                            && (courseChange > (threshold << 1) * 1800000
                                    && courseChange < (360 - (threshold << 1)) * 1800000)) {

                // Reached in three cases, because && binds tighter than ||: no point stored yet;
                // threshold 0 and any change of position; or threshold above 0 with the distance
                // past the limit and the course turned either way by more than 2 * threshold
                // degrees. With threshold 2 and speed 5000 the distance limit is 200 + 20 * 5000 /
                // 10000 = 210, and the course must lie between 7200000 and 640800000 (4 and 356
                // degrees).
                VlkGps.trackLog.addPoint(currentPos);

                lastPos = currentPos;
                lastCourse = gps.currentFix.getBearing();

                // Written to the file only while recording with an open file. Points with latitude
                // or longitude exactly 0, or flagged invalid, are left out of the file but stay in
                // the track log.
                if (isRecording() && currentPos.getLatitude() != 0
                        && currentPos.getLongitude() != 0
                        && !gps.currentFix.getPosition().isValid()) {
                    trackFile.addPoint(currentPos);
                }
            }
            VlkGps.navData.updateFromGps();
            screen.resetTimer();
            stillCount = 0;
        } else if (stillCount++ > 12) {
            VlkGps.navData.updateFromGps();
            screen.resetTimer();
            stillCount = 0;
        }
    }
    
    /**
     * Mode 10 and unlisted modes are ignored. Mode 5 exports over OBEX: waypoints when no database
     * name is set, otherwise the track. Mode 1 needs an existing fix, and it switches to provider
     * 2 with auto-connect only when the fix is not already an ExternalGps.
     */
    public final void onConnectionUrl(final String data, final int mode) {
        switch (mode) {
        case 10:
            break;

        case 5:
            if (dbName == null) {
                new ObexExportTask(new WaypointExporter(store, gpsFilter, VlkGps.waypoints), data, layerName);
            } else {
                new ObexExportTask(new TrackExporter(store, dbName), data, layerName);
            }
            break;

        case 1:
            if (gps.currentFix != null) {
                if (!(gps.currentFix instanceof ExternalGps)) {
                    startLoad(2, true, data);
                } else {
                    ((ExternalGps) gps.currentFix).setUrl(data);
                }
                gps.getMenu().connectedToggle.setChecked(true);
            }
            break;
        }
    }

    public final void saveSettings() {
    	config.save();
    }

    public final void loadWaypoints() {
        new FileExportTask(new WaypointExporter(store, gpsFilter, VlkGps.waypoints), 
                new StringBuffer("file:///").append(path).toString(), layerName);
    }

    public final void loadTrack() {
        new FileExportTask(new TrackExporter(store, dbName), 
                new StringBuffer("file:///").append(path).toString(), layerName);
    }

    /**
     * Field order must match read; raise the version when appending fields. Requires a
     * non-null currentFix. Write errors are swallowed.
     */
    public final void write(final DataOutputStream stream) {
        try {
            stream.writeInt(2); // version

            stream.writeInt(threshold);
            stream.writeUTF(path);

            stream.writeInt(ConfigStore.getPhoneType());
            stream.writeBoolean(ConfigStore.isCaps());

            stream.writeInt(GeoMath.getFormatMode());
            stream.writeInt(GeoPoint3D.getAltitudeUnit());
            stream.writeInt(GeoPoint3D.getDistanceUnit());
            stream.writeInt(GeoPoint3D.getSpeedUnit());

            stream.writeBoolean(tracking);
            stream.writeInt(gps.currentFix.getType());
        } catch (IOException e) {
        }
    }

    /**
     * Returns false on a read error. Values read before the failure stay applied.
     */
    public final boolean read(final DataInputStream stream) {
        try {
            int version = stream.readInt();
            threshold = stream.readInt();
            path = stream.readUTF();

            int phoneType = stream.readInt();
            // The phone type is read first but applied after the caps flag.
            ConfigStore.setCaps(stream.readBoolean());
            ConfigStore.setPhoneType(phoneType);

            GeoMath.setFormatMode(stream.readInt());
            GeoPoint3D.setAltitudeUnit(stream.readInt());
            GeoPoint3D.setDistanceUnit(stream.readInt());
            GeoPoint3D.setSpeedUnit(stream.readInt());

            // Version 0 streams end after the speed unit and start no provider. Version 1 streams
            // carry no provider type, so they fall back to mode 0.
            if (version > 0) {
                tracking = stream.readBoolean();
                if (tracking)
                    setRecording(true);
                if (version < 2) // older versions did not store the provider
                    startLoad(0, false, null);
                else
                    startLoad(stream.readInt(), false, null);
            }

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns at once; the provider is replaced on a new ProviderLoader thread.
     */
    final void startLoad(final int mode, final boolean overwrite,
            final String path) {
        (new ProviderLoader(this, mode, path, overwrite)).start();
    }

    public final boolean isTracking() {
        return tracking;
    }


    public final void setTracking(boolean q) {
        tracking = q;
    }


    public final TrackFile getTrackFile() {
        return trackFile;
    }


    /**
     * A recording flag with no open file counts as not recording.
     */
    public final boolean isRecording() {
        if (this.recording && trackFile != null)
            return true;
        else
            return false;
    }


    /**
     * Each true call opens a new file named from the current date plus ".tr", replacing the
     * previous one. False keeps the file but stops writes to it.
     */
    public final void setRecording(boolean flag) {
        if (flag) {
            trackFile = new TrackFile(ExternalGps.formatDate(Calendar.getInstance()) + ".tr");
        }
        this.recording = flag;
    }


    public final int getThreshold() {
        return threshold;
    }


    public final void setThreshold(int threshold) {
        this.threshold = threshold;
    }


    public final Named getStore() {
        return store;
    }


    public final void setStore(Named store) {
        this.store = store;
    }


    public final String getLayerName() {
        return layerName;
    }


    public final void setLayerName(String layerName) {
        this.layerName = layerName;
    }


    public final String getPath() {
        return path;
    }


    public final void setPath(String path) {
        this.path = path;
    }


    public final void setGpsFilter(Waypoint gpsFilter) {
        this.gpsFilter = gpsFilter;
    }


    public final void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public final void resetToDefaults() {
        startLoad(0, false, null);
    }

    /**
     * Static access that lets ProviderLoader reset the last stored point when it installs a dummy
     * provider.
     */
    static void setLastPos(GpsController owner, TrackPoint pos) {
        owner.lastPos = pos;
    }
}
