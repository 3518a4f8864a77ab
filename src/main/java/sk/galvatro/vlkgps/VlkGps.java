/*
 * Application host that builds every screen component in initUi and keeps the shared ones in
 * static fields that the widgets and views read directly. shutdown saves state and exits. All
 * components are created before the canvas gets its paint, input, pointer and tick listeners, so
 * no callback can arrive before the fields it reads are set.
 */
package sk.galvatro.vlkgps;

import sk.galvatro.gpsdb.IconSet;
import sk.galvatro.gpsdb.TrackLog;
import sk.galvatro.gpsdb.WaypointDatabase;

import unnamed.BaseGps;
import unnamed.BluetoothDiscovery;
import unnamed.GeoMath;
import unnamed.Log;
import unnamed.Screen;
import unnamed.ScreenHost;
import unnamed.UploadThread;

public class VlkGps extends ScreenHost {

    public VlkGps() {
        Log.log("");
    }    
        
    static LocaleStrings localeStrings = new LocaleStrings();

    static BluetoothDiscovery locationProvider;
	
    /**
     * Not assigned in this class; shutdown and MapView both allow it to be null, while the
     * satellite and info bars read it directly.
     */
    BaseGps currentFix;
    
    public static WaypointDatabase waypoints;

    static GpsController gpsController;

    private MapOverlayView navigator;

    MainScreen mainMenu;

    private KeyTouchHandler input;

    static MapView mapView;

    public static NavData navData;

    static StatusBarView settings;

    static SatelliteBar satelliteBar;

    static PositionBar positionBar;

    static ElevationChart elevationChart;

    static SpeedChart speedChart;

    static InfoBar infoBar;

    static TrackLog trackLog;

    public static UploadThread pending;
    
    public final MapOverlayView getNavigator() {
        return this.navigator;
    }
    
    public final MainScreen getMenu() {
        return this.mainMenu;
    }

    public final void initUi() {
        try {
            canvas.setFullScreen(true);

            // Done before any component is built, including the NavData thread started below.
            GeoMath.initTables();
            
            this.navigator = new MapOverlayView(this);
            gpsController = new GpsController(this);

            pending = null;

            settings = new StatusBarView(this);

            canvas.resetTimer();

            new IconSet();

            this.input = new KeyTouchHandler(this);

            trackLog = new TrackLog();

            mapView = new MapView(this);

            navData = new NavData(this);
            // NavData runs on its own thread at minimum priority.
            Thread navThread = new Thread(navData, "NavData");
            navThread.setPriority(Thread.MIN_PRIORITY);
            navThread.start();

            satelliteBar = new SatelliteBar(this);
            positionBar = new PositionBar(this);
            elevationChart = new ElevationChart(this);
            speedChart = new SpeedChart(this);
            infoBar = new InfoBar(this);

            this.mainMenu = new MainScreen(this);

            waypoints = new WaypointDatabase("default.wp");

            canvas.setPaintListener(this.navigator);

            canvas.setInputListener(this.input);
            canvas.setPointerListener(this.input);
            Screen.resetSplash(false);

            canvas.setTickListener(gpsController);
        } catch (Exception ex) {
            Screen.resetSplash(false);
            canvas.setFullScreen(true);
            Log.log(ex.toString());
            Log.logException(ex);
        }
    }

    // Getters
    public static NavData getNavData() {
        return navData;
    }
    
    public final void shutdown() {
        // Settings are saved, the NavData thread is stopped and the fix is closed before the app
        // is told to exit.
        localeStrings.saveConfig();

        this.navigator.saveConfig();
        navData.stop();
        
        if (currentFix!=null) {
            currentFix.saveConfig();
            // an external GPS keeps its URL only when its connection is closed
            currentFix.close();
        }

        gpsController.saveSettings();

        canvas.exitApp();
    }
    
}
