/*
 * Builds the application's menu tree and reacts to each selection made in it. The constructor
 * creates every Menu with a localized title and this instance as the listener argument. It creates
 * the entries, links each SubmenuItem to the menu it opens, and adds entries to menus; several
 * entry objects sit in more than one menu. onMenuEvent finds the source menu by equality, then the
 * chosen entry, and acts on shared state reached through VlkGps's static fields and the owning
 * instance. Some actions rely on an earlier step, such as the list choice that sets the GPS
 * controller's database name, filter and layer name before a save.
 */
package sk.galvatro.vlkgps;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import sk.galvatro.gpsdb.CsvFormat;
import sk.galvatro.gpsdb.GpxFormat;
import sk.galvatro.gpsdb.IconSet;
import sk.galvatro.gpsdb.ImportTask;
import sk.galvatro.gpsdb.KmlFormat;
import sk.galvatro.gpsdb.LocFormat;
import sk.galvatro.gpsdb.PointDistance;
import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointData;
import sk.galvatro.gpsdb.WaypointDatabase;

import unnamed.Heading;
import unnamed.MenuListener;
import unnamed.BluetoothDiscovery;
import unnamed.GeoPoint3D;
import unnamed.GeoMath;
import unnamed.ExternalGps;
import unnamed.Coordinate;
import unnamed.UploadThread;
import unnamed.Log;
import unnamed.ImageLoader;
import unnamed.ConfigStore;
import unnamed.MenuItem;
import unnamed.CheckBoxItem;
import unnamed.InputField;
import unnamed.LabelItem;
import unnamed.SubmenuItem;
import unnamed.Menu;
import unnamed.Screen;

/**
 * Attached to its VlkGps owner through the Widget superclass, whose gps field leads to the canvas,
 * the navigator and currentFix. onMenuEvent tells entries apart only with equals against these
 * fields. An entry object placed in several menus is therefore told apart only by which menu
 * raised the event, so any new menu reusing an entry needs its own branch.
 */
final public class MainScreen extends Widget implements MenuListener {

    /**
     * Computed once when the class loads, from Screen's size. Every menu is placed at x 10, y 20
     * with this width and height, so a 240 by 320 screen gives 220 by 260 menus on all menus.
     */
    private static int menuWidth = Screen.width - 20;
    private static int menuHeight = Screen.height - 60;
    /**
     * Static and shared by every instance, but refilled by each constructor, which runs again on a
     * language change. Slots 1 to 3 are loaded and slot 0 stays null. colorIndex indexes this
     * array directly, so a colour value outside 0 to 3 throws ArrayIndexOutOfBoundsException,
     * which onMenuEvent's catch only logs.
     */
    private static Image[] colorIcons = new Image[4];
    Menu mainMenu;
    private Menu waypointMenu;
    private Menu routeListMenu;
    private Menu recordStoreMenu;
    private Menu selectedWaypointMenu;
    private Menu waypointEditMenu;
    private Menu resetMenu;
    private Menu countryMenu;
    private Menu colorMenu;
    private Menu fileMenu;
    private Menu projectWaypointMenu;
    private Menu projectionMenu;
    private Menu settingsMenu;
    private Menu trackListMenu;
    private Menu selectedTrackMenu;
    private Menu trackExportMenu;
    private Menu lastTrackMenu;
    private Menu routeMenu;
    private Menu browseMenu;
    private Menu importMenu;
    private Menu deviceMenu;
    private Menu bluetoothMenu;
    private Menu systemMenu;
    private Menu debugInfoMenu;
    private Menu displaySettingsMenu;
    private Menu unitsMenu;
    private Menu coordinateFormatMenu;
    private Menu distanceUnitMenu;
    private Menu altitudeUnitMenu;
    private Menu speedUnitMenu;
    private Menu connectionMenu;
    private Menu commPortMenu;
    private Menu languageMenu;
    private Menu exportMenu;
    private Menu pathMenu;
    private Menu importBrowserMenu;
    /**
     * Package-visible, like mainMenu and duplicateWaypointMenu. Its recordToggle entry is the same
     * object as the one in settingsMenu, and its branch near the end of onMenuEvent repeats the
     * same recording flip.
     */
    Menu waypointCreateMenu;
    Menu duplicateWaypointMenu;
    private SubmenuItem waypointItem;
    private SubmenuItem trackItem;
    private SubmenuItem folderItem;
    private CheckBoxItem uploadToggle;
    private SubmenuItem setupItem;
    private LabelItem exitItem;
    private SubmenuItem openFolderItem;
    /**
     * Selecting this field does nothing in onMenuEvent; the waypointMenu branch returns as soon as
     * it matches.
     */
    private InputField waypointDetailsItem;
    private LabelItem clearWaypointItem;
    private SubmenuItem saveWaypointMenuItem;
    private SubmenuItem newWaypointItem;
    private SubmenuItem deleteWaypointItem;
    private SubmenuItem folderRecordItem;
    private LabelItem resetItem;
    private LabelItem cancelResetItem;
    private LabelItem overwriteItem;
    private LabelItem overwriteAllItem;
    private LabelItem skipItem;
    private LabelItem skipAllItem;
    private SubmenuItem fileVlkgpsItem;
    private InputField fileNameField;
    private LabelItem acceptItem;
    private SubmenuItem browseItem;
    private SubmenuItem browseImportItem;
    private LabelItem navigateToItem;
    private LabelItem gotoItem;
    private SubmenuItem saveWaypointItem;
    private SubmenuItem saveRouteItem;
    private SubmenuItem saveTrackItem;
    /**
     * nameField and the fields after it, through flag3Toggle, are shared by selectedWaypointMenu
     * and waypointEditMenu. Both forms always show the same values, and whichever fill ran last
     * (newWaypointItem or a routeListMenu choice) decides what either form shows.
     */
    private InputField nameField;
    private InputField descriptionField;
    /**
     * Despite the name, this field holds the waypoint details' comment text, longitudeField holds
     * the country text and altitudeField the note text, as the fill and both save paths show. The
     * coordinates are edited in the three *EditField fields instead.
     */
    private InputField latitudeField;
    private InputField longitudeField;
    private InputField altitudeField;
    private LabelItem refreshItem;
    /**
     * Holds the coordinate text that the save paths pass to GeoPoint3D or setPosition. Altitude is
     * shown as the stored value divided by 10.0, so a stored 1234 reads "123.4" and a stored 0
     * reads "0.0".
     */
    private InputField latitudeEditField;
    private InputField longitudeEditField;
    private InputField altitudeEditField;
    /**
     * Edits the waypoint rating. It is shown as rating / 10000.0 and read back with
     * Widget.parseScaled(value, 10000), so a stored 25000 is shown as "2.5".
     */
    private InputField radiusField;
    private SubmenuItem countryItem;
    private SubmenuItem colorItem;
    private CheckBoxItem flag1Toggle;
    private CheckBoxItem flag2Toggle;
    private CheckBoxItem flag3Toggle;
    private LabelItem deleteItem;
    private LabelItem saveItem;
    private LabelItem exitItem2;
    private LabelItem newWaypointItem2;
    private InputField projectionAngleField;
    private InputField projectionDistanceField;
    private LabelItem projectItem;
    private LabelItem colorItem0;
    private LabelItem colorItem1;
    private LabelItem colorItem2;
    private LabelItem colorItem3;
    private SubmenuItem trackFolderItem;
    private LabelItem recordToggle;
    private CheckBoxItem trackFlagToggle;
    private SubmenuItem trackSelectItem;
    private InputField intervalField;
    private CheckBoxItem gpsEnabledToggle;
    private LabelItem clearTrackItem;
    private SubmenuItem trackExportItem;
    private LabelItem deleteRecordItem;
    private LabelItem selectTrackItem;
    private SubmenuItem browseFolderItem;
    private SubmenuItem gpsItem;
    private SubmenuItem phoneItem;
    private SubmenuItem displayItem;
    private SubmenuItem displayItem2;
    private LabelItem bluetoothScanItem;
    private SubmenuItem bluetoothItem;
    private SubmenuItem bluetoothItem2;
    public CheckBoxItem connectedToggle;
    private CheckBoxItem dayModeToggle;
    private CheckBoxItem displayOptionToggle1;
    private CheckBoxItem displayOptionToggle2;
    private CheckBoxItem displayOptionToggle3;
    private CheckBoxItem displayOptionToggle4;
    private LabelItem speedTestItem;
    private LabelItem phoneTypeItem;
    private SubmenuItem countryFlagItem;
    private CheckBoxItem displayLayerToggle1;
    private CheckBoxItem displayLayerToggle2;
    private CheckBoxItem displayLayerToggle3;
    private CheckBoxItem displayLayerToggle4;
    private CheckBoxItem displayLayerToggle5;
    private CheckBoxItem gpsLogToggle;
    private SubmenuItem mapItem;
    private SubmenuItem gpsFormatItem1;
    private SubmenuItem gpsFormatItem2;
    private SubmenuItem gpsFormatItem3;
    private SubmenuItem gpsFormatItem4;
    private CheckBoxItem modeOption0;
    private CheckBoxItem modeOption1;
    private CheckBoxItem modeOption2;
    private CheckBoxItem unitOption0;
    private CheckBoxItem unitOption1;
    private CheckBoxItem unitOption2;
    private CheckBoxItem unitOption3;
    private CheckBoxItem dateOption0;
    private CheckBoxItem dateOption1;
    private CheckBoxItem dateOption2;
    private CheckBoxItem dateOption3;
    /**
     * Category of the waypoint in the form. It is set from the countryMenu item data, from the
     * chosen waypoint, or to 53 for a new one, and both save paths write it out. countryItem's
     * icon is looked up in IconSet by this index.
     */
    private int countryIndex;
    /**
     * Colour of the waypoint in the form, 0 to 3, taken from the colorMenu item data or the chosen
     * waypoint. It picks colorItem's icon from colorIcons and is written by both save paths.
     */
    private int colorIndex;
    /**
     * The routeListMenu entry last chosen. After a save its label and icon are rewritten, and on
     * delete it is removed. It is cast to LabelItem, the type refreshTrackList adds.
     */
    private MenuItem selectedItem;
    /**
     * Set only by a routeListMenu choice. Navigate, goto, save, delete and projection all read it,
     * and before any choice it is null.
     */
    private Waypoint selectedWaypoint;
    private MenuItem selectedTrackItem;
    /**
     * Full record store name of the chosen track, still carrying its three-character suffix. It is
     * used for deleteRecordStore and trackLog.load.
     */
    private String selectedTrackName;
    /**
     * The browser filling pathMenu or importBrowserMenu. It is replaced on every directory step,
     * and BACK or accept sets it to null.
     */
    private FileBrowser fileBrowser;
    private MenuItem selectedFileItem;
    private String selectedFileName;
    /**
     * Path shown in the save or import browser. Each time a browser opens it is reset from the GPS
     * controller's path, and only acceptItem writes it back with setPath.
     */
    private String currentPath;

    /**
     * Reads localeStrings, gpsController, navData, the navigator and the canvas to build titles
     * and initial check states, so these must exist before construction. Because texts are fixed
     * here, a language change builds a new instance.
     */
    public MainScreen(VlkGps gps) {
        super(gps);

        // Each menu passes this as the listener argument and gets the same frame. Only
        // selectedWaypointMenu and waypointEditMenu pass false as the last argument; all the
        // others pass true.
        mainMenu = new Menu(VlkGps.localeStrings.getLocalized(4), 10, 20, menuWidth, menuHeight, this, true);
        waypointMenu = new Menu(VlkGps.localeStrings.getLocalized(8), 10, 20, menuWidth, menuHeight, this, true);
        routeListMenu = new Menu(VlkGps.localeStrings.getLocalized(11), 10, 20, menuWidth, menuHeight, this, true);
        recordStoreMenu = new Menu(VlkGps.localeStrings.getLocalized(93), 10, 20, menuWidth, menuHeight, this, true);
        selectedWaypointMenu = new Menu(VlkGps.localeStrings.getLocalized(25), 10, 20, menuWidth, menuHeight, this, false);
        waypointEditMenu = new Menu(VlkGps.localeStrings.getLocalized(12), 10, 20, menuWidth, menuHeight, this, false);
        resetMenu = new Menu(VlkGps.localeStrings.getLocalized(83), 10, 20, menuWidth, menuHeight, this, true);
        countryMenu = new Menu(VlkGps.localeStrings.getLocalized(20), 10, 20, menuWidth, menuHeight, this, true);
        colorMenu = new Menu(VlkGps.localeStrings.getLocalized(21), 10, 20, menuWidth, menuHeight, this, true);
        fileMenu = new Menu(VlkGps.localeStrings.getLocalized(51), 10, 20, menuWidth, menuHeight, this, true);
        projectWaypointMenu = new Menu(VlkGps.localeStrings.getLocalized(102), 10, 20, menuWidth, menuHeight, this, true);
        projectionMenu = new Menu(VlkGps.localeStrings.getLocalized(104), 10, 20, menuWidth, menuHeight, this, true);
        settingsMenu = new Menu(VlkGps.localeStrings.getLocalized(42), 10, 20, menuWidth, menuHeight, this, true);
        trackListMenu = new Menu(VlkGps.localeStrings.getLocalized(11), 10, 20, menuWidth, menuHeight, this, true);
        selectedTrackMenu = new Menu(VlkGps.localeStrings.getLocalized(25), 10, 20, menuWidth, menuHeight, this, true);
        trackExportMenu = new Menu(VlkGps.localeStrings.getLocalized(51), 10, 20, menuWidth, menuHeight, this, true);
        lastTrackMenu = new Menu(VlkGps.localeStrings.getLocalized(63), 10, 20, menuWidth, menuHeight, this, true);
        routeMenu = new Menu(VlkGps.localeStrings.getLocalized(46), 10, 20, menuWidth, menuHeight, this, true);
        browseMenu = new Menu(VlkGps.localeStrings.getLocalized(11), 10, 20, menuWidth, menuHeight, this, true);
        importMenu = new Menu(VlkGps.localeStrings.getLocalized(57), 10, 20, menuWidth, menuHeight, this, true);
        deviceMenu = new Menu(VlkGps.localeStrings.getLocalized(5), 10, 20, menuWidth, menuHeight, this, true);
        bluetoothMenu = new Menu(VlkGps.localeStrings.getLocalized(37), 10, 20, menuWidth, menuHeight, this, true);
        systemMenu = new Menu(VlkGps.localeStrings.getLocalized(38), 10, 20, menuWidth, menuHeight, this, true);
        debugInfoMenu = new Menu(VlkGps.localeStrings.getLocalized(93), 10, 20, menuWidth, menuHeight, this, true);
        displaySettingsMenu = new Menu(VlkGps.localeStrings.getLocalized(86), 10, 20, menuWidth, menuHeight, this, true);
        unitsMenu = new Menu(VlkGps.localeStrings.getLocalized(67), 10, 20, menuWidth, menuHeight, this, true);
        coordinateFormatMenu = new Menu(VlkGps.localeStrings.getLocalized(68), 10, 20, menuWidth, menuHeight, this, true);
        distanceUnitMenu = new Menu(VlkGps.localeStrings.getLocalized(72), 10, 20, menuWidth, menuHeight, this, true);
        altitudeUnitMenu = new Menu(VlkGps.localeStrings.getLocalized(73), 10, 20, menuWidth, menuHeight, this, true);
        speedUnitMenu = new Menu(VlkGps.localeStrings.getLocalized(74), 10, 20, menuWidth, menuHeight, this, true);
        connectionMenu = new Menu(VlkGps.localeStrings.getLocalized(6), 10, 20, menuWidth, menuHeight, this, true);
        commPortMenu = new Menu(VlkGps.localeStrings.getLocalized(103), 10, 20, menuWidth, menuHeight, this, true);
        languageMenu = new Menu(VlkGps.localeStrings.getLocalized(2), 10, 20, menuWidth, menuHeight, this, true);
        exportMenu = new Menu(VlkGps.localeStrings.getLocalized(52), 10, 20, menuWidth, menuHeight, this, true);
        pathMenu = new Menu(VlkGps.localeStrings.getLocalized(55), 10, 20, menuWidth, menuHeight, this, true);
        importBrowserMenu = new Menu(VlkGps.localeStrings.getLocalized(58), 10, 20, menuWidth, menuHeight, this, true);
        waypointCreateMenu = new Menu(VlkGps.localeStrings.getLocalized(61), 10, 20, menuWidth, menuHeight, this, true);
        duplicateWaypointMenu = new Menu(VlkGps.localeStrings.getLocalized(94), 10, 20, menuWidth, menuHeight, this, true);

        // Main menu
        this.waypointItem = new SubmenuItem(waypointMenu, 1, VlkGps.localeStrings.getLocalized(8), "/icons/waypoint.png");
        // Opens settingsMenu. The mainMenu branch of onMenuEvent reloads intervalField from the
        // controller's threshold whenever this entry is chosen.
        this.trackItem = new SubmenuItem(settingsMenu, 1, VlkGps.localeStrings.getLocalized(42), "/icons/track.png");
        // the route entry is created but never added to a menu
        new SubmenuItem(routeMenu, 1, VlkGps.localeStrings.getLocalized(46), "/icons/route.png");
        this.folderItem = new SubmenuItem(importMenu, 1, VlkGps.localeStrings.getLocalized(57), "/icons/folder.png");
        // Opens no submenu. In onMenuEvent it starts the UploadThread, or stops the one running,
        // and the toggle itself is handed to that thread.
        this.uploadToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(109), false, true);
        this.setupItem = new SubmenuItem(deviceMenu, 1, VlkGps.localeStrings.getLocalized(5), "/icons/setup.png");
        // Integer.MAX_VALUE goes in the int slot here, where the other mainMenu entries pass 1.
        this.exitItem = new LabelItem(null, Integer.MAX_VALUE, VlkGps.localeStrings.getLocalized(3), "/icons/exit.png");

        // Waypoint menu
        this.openFolderItem = new SubmenuItem(routeListMenu, 1, VlkGps.localeStrings.getLocalized(11), "/icons/folder.png");
        // Three-argument numbers after the default text differ per field (here 0, 16, 30); the
        // same pattern is used by every InputField below.
        this.waypointDetailsItem = new InputField(null, 1, VlkGps.localeStrings.getLocalized(66), "", 0, 16, 30);
        this.clearWaypointItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(48));
        this.saveWaypointMenuItem = new SubmenuItem(fileMenu, 1, VlkGps.localeStrings.getLocalized(51), "/icons/save.png");
        this.newWaypointItem = new SubmenuItem(waypointEditMenu, 1, VlkGps.localeStrings.getLocalized(12), "/icons/waypoint_new.png");
        this.deleteWaypointItem = new SubmenuItem(resetMenu, 1, VlkGps.localeStrings.getLocalized(83), "/icons/delete.png");
        this.folderRecordItem = new SubmenuItem(recordStoreMenu, 1, VlkGps.localeStrings.getLocalized(93), "/icons/folder.png");
        this.resetItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(84));
        this.cancelResetItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(85));

        // Duplicate waypoint menu
        this.overwriteItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(95));
        this.overwriteAllItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(96));
        this.skipItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(97));
        this.skipAllItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(98));

        // Save menu
        this.fileVlkgpsItem = new SubmenuItem(exportMenu, 1,
                VlkGps.localeStrings.getLocalized(52) + " (" + VlkGps.gpsController.getStore().getName() + ")",
                "/icons/filevlkgps.png");
        // Starts with the controller's layer name. A commit in fileMenu or trackExportMenu writes
        // it back with setLayerName, and waypoint or track list choices overwrite it with a
        // proposed name.
        this.fileNameField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(53), VlkGps.gpsController.getLayerName(), 0, 24, 30);
        // Re-added as the first entry of pathMenu each time the save browser is rebuilt. Choosing
        // it commits currentPath to the controller.
        this.acceptItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(56), "/icons/accept.png");
        this.browseItem = new SubmenuItem(pathMenu, 1, VlkGps.localeStrings.getLocalized(55), "/icons/folder.png");
        // Opens importBrowserMenu. Its label is only set after an accept, whereas browseItem's
        // label is set from the saved path in the constructor.
        this.browseImportItem = new SubmenuItem(importBrowserMenu, 1, VlkGps.localeStrings.getLocalized(55), "/icons/folder.png");
        this.navigateToItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(40), "/icons/navto.png");
        this.gotoItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(41), "/icons/goto.png");
        this.saveWaypointItem = new SubmenuItem(fileMenu, 1, VlkGps.localeStrings.getLocalized(51), "/icons/save.png");
        // Opens projectWaypointMenu, whose only entry, saveTrackItem, opens projectionMenu.
        // Projection therefore takes two steps down from selectedWaypointMenu.
        this.saveRouteItem = new SubmenuItem(projectWaypointMenu, 1, VlkGps.localeStrings.getLocalized(102), "/icons/save.png");
        this.saveTrackItem = new SubmenuItem(projectionMenu, 1, VlkGps.localeStrings.getLocalized(104), "/icons/save.png");
        this.nameField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(13), "", 0, 32, 30);
        this.descriptionField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(14), "", 0, 16, 30);
        this.latitudeField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(15), "", 0, 24, 30);
        this.longitudeField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(16), "", 0, 8, 30);
        this.altitudeField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(17), "", 0, 64, 30);
        this.refreshItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(54));
        this.latitudeEditField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(10), "", 4, 12, 40);
        this.longitudeEditField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(9), "", 3, 13, 40);
        this.altitudeEditField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(26), "", 1, 8, 50);
        this.radiusField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(19), "", 1, 8, 50);
        this.countryItem = new SubmenuItem(countryMenu, 1, VlkGps.localeStrings.getLocalized(20));
        this.colorItem = new SubmenuItem(colorMenu, 1, VlkGps.localeStrings.getLocalized(21));
        this.flag1Toggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(28), false, true);
        this.flag2Toggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(29), false, true);
        this.flag3Toggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(49), false, true);
        this.deleteItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(22), "/icons/delete.png");
        this.saveItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(23), "/icons/save.png");
        this.exitItem2 = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(113), "/icons/exit.png");
        this.newWaypointItem2 = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(99), "/icons/waypoint.png");

        // Projection menu
        this.projectionAngleField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(105), "", 1, 13, 40);
        // Angle and distance are read with Integer.parseInt when projectItem is chosen. A decimal
        // or empty value throws NumberFormatException, which is logged, and no waypoint is
        // created.
        this.projectionDistanceField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(106), "", 1, 12, 40);
        this.projectItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(12), "/icons/waypoint.png");

        // Color menu
        this.colorItem0 = new LabelItem(new Integer(0), 1, VlkGps.localeStrings.getLocalized(30));
        this.colorItem1 = new LabelItem(new Integer(1), 1, VlkGps.localeStrings.getLocalized(31));
        this.colorItem2 = new LabelItem(new Integer(2), 1, VlkGps.localeStrings.getLocalized(32));
        this.colorItem3 = new LabelItem(new Integer(3), 1, VlkGps.localeStrings.getLocalized(33));

        // Track menu
        this.trackFolderItem = new SubmenuItem(trackListMenu, 1, VlkGps.localeStrings.getLocalized(11), "/icons/folder.png");
        this.recordToggle = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(62), "/icons/record.png");
        this.trackFlagToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(111), VlkGps.gpsController.isTracking(), true);
        this.trackSelectItem = new SubmenuItem(lastTrackMenu, 1, VlkGps.localeStrings.getLocalized(63));
        // Shows the controller's threshold. A commit in settingsMenu parses it with
        // Integer.parseInt and passes it to setThreshold.
        this.intervalField = new InputField(null, 1, VlkGps.localeStrings.getLocalized(50), Widget.formatInt(VlkGps.gpsController.getThreshold()), 1, 1, 80);

        // Its check state mirrors navData's show-speed flag; lastTrackMenu turns show-distance off
        // whenever this ends up checked.
        this.gpsEnabledToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(64), VlkGps.navData.getShowSpeed(), true);
        this.clearTrackItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(65), "/icons/delete.png");

        // Selected track menu
        this.trackExportItem = new SubmenuItem(trackExportMenu, 1, VlkGps.localeStrings.getLocalized(51), "/icons/save.png");
        this.deleteRecordItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(22), "/icons/delete.png");
        this.selectTrackItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(64), "/icons/track.png");
        this.browseFolderItem = new SubmenuItem(browseMenu, 1, VlkGps.localeStrings.getLocalized(11), "/icons/folder.png");

        // Setup menu
        this.gpsItem = new SubmenuItem(bluetoothMenu, 1, VlkGps.localeStrings.getLocalized(37), "/icons/gps.png");
        this.phoneItem = new SubmenuItem(systemMenu, 1, VlkGps.localeStrings.getLocalized(38), "/icons/phone.png");
        this.displayItem = new SubmenuItem(debugInfoMenu, 1, VlkGps.localeStrings.getLocalized(93), "/icons/display.png");
        this.displayItem2 = new SubmenuItem(displaySettingsMenu, 1, VlkGps.localeStrings.getLocalized(86), "/icons/display.png");
        this.bluetoothScanItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(112));
        this.bluetoothItem = new SubmenuItem(connectionMenu, 1, VlkGps.localeStrings.getLocalized(6), "/icons/bluetooth.png");
        this.bluetoothItem2 = new SubmenuItem(commPortMenu, 1, VlkGps.localeStrings.getLocalized(103), "/icons/bluetooth.png");
        // Public; the commPortMenu branch checks it through gps.getMenu() after opening a serial
        // connection. It starts unchecked when currentFix is null.
        this.connectedToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(7), (this.gps.currentFix != null ? this.gps.currentFix.isActive() : false), true);

        // Starts from the navigator's data-visible flag, and the deviceMenu branch resyncs it each
        // time phoneItem opens systemMenu.
        this.dayModeToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(59), this.gps.getNavigator().getDataVisible(), true);
        this.displayOptionToggle1 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(34), this.gps.getCanvas().isBacklightShort(), true);
        this.displayOptionToggle2 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(39), this.gps.getCanvas().isFullScreen(), true);
        this.displayOptionToggle3 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(35), this.gps.getCanvas().isBacklightLong(), true);
        this.displayOptionToggle4 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(36), this.gps.getCanvas().isDebug(), true);
        this.speedTestItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(47));
        this.phoneTypeItem = new LabelItem(null, 1, VlkGps.localeStrings.getLocalized(60));

        // Passes 2 in the int slot, where the other deviceMenu entries pass 1.
        this.countryFlagItem = new SubmenuItem(languageMenu, 2, VlkGps.localeStrings.getLocalized(2), "/icons/flags/world.png");

        this.displayLayerToggle1 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(87), this.gps.getNavigator().getStatusVisible(), true);
        this.displayLayerToggle2 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(88), this.gps.getNavigator().getInfoVisible(), true);
        this.displayLayerToggle3 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(89), this.gps.getNavigator().getCompassVisible(), true);
        this.displayLayerToggle4 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(90), this.gps.getNavigator().getAltitudeVisible(), true);
        this.displayLayerToggle5 = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(91), this.gps.getNavigator().getScaleVisible(), true);
        this.gpsLogToggle = new CheckBoxItem(null, 1, VlkGps.localeStrings.getLocalized(92), VlkGps.navData.getShowBearing(), true);
        this.mapItem = new SubmenuItem(unitsMenu, 1, VlkGps.localeStrings.getLocalized(67));

        // Units menu
        this.gpsFormatItem1 = new SubmenuItem(coordinateFormatMenu, 1, VlkGps.localeStrings.getLocalized(68));
        this.gpsFormatItem2 = new SubmenuItem(distanceUnitMenu, 1, VlkGps.localeStrings.getLocalized(72));
        this.gpsFormatItem3 = new SubmenuItem(altitudeUnitMenu, 1, VlkGps.localeStrings.getLocalized(73));
        this.gpsFormatItem4 = new SubmenuItem(speedUnitMenu, 1, VlkGps.localeStrings.getLocalized(74));

        this.modeOption0 = new CheckBoxItem(new Integer(0), 1, VlkGps.localeStrings.getLocalized(69), false, true);
        this.modeOption1 = new CheckBoxItem(new Integer(1), 1, VlkGps.localeStrings.getLocalized(70), false, true);
        this.modeOption2 = new CheckBoxItem(new Integer(2), 1, VlkGps.localeStrings.getLocalized(71), false, true);

        this.unitOption0 = new CheckBoxItem(new Integer(0), 1, VlkGps.localeStrings.getLocalized(75), false, true);
        this.unitOption1 = new CheckBoxItem(new Integer(1), 1, VlkGps.localeStrings.getLocalized(76), false, true);
        this.unitOption2 = new CheckBoxItem(new Integer(2), 1, VlkGps.localeStrings.getLocalized(77), false, true);
        this.unitOption3 = new CheckBoxItem(new Integer(3), 1, VlkGps.localeStrings.getLocalized(78), false, true);

        this.dateOption0 = new CheckBoxItem(new Integer(0), 1, VlkGps.localeStrings.getLocalized(79), false, true);
        this.dateOption1 = new CheckBoxItem(new Integer(1), 1, VlkGps.localeStrings.getLocalized(80), false, true);
        this.dateOption2 = new CheckBoxItem(new Integer(2), 1, VlkGps.localeStrings.getLocalized(81), false, true);
        this.dateOption3 = new CheckBoxItem(new Integer(3), 1, VlkGps.localeStrings.getLocalized(82), false, true);

        // Starts empty. Each browser opening replaces it with the controller's path before use.
        currentPath = "";

        // Color icons; index 0 has no icon
        colorIcons[1] = ImageLoader.load("/icons/red.png");
        colorIcons[2] = ImageLoader.load("/icons/green.png");
        colorIcons[3] = ImageLoader.load("/icons/blue.png");
        // colorItem0 gets the null icon from slot 0, so the first colour choice shows no image.
        this.colorItem0.setIcon(colorIcons[0]);
        this.colorItem1.setIcon(colorIcons[1]);
        this.colorItem2.setIcon(colorIcons[2]);
        this.colorItem3.setIcon(colorIcons[3]);

        this.mainMenu.addItem(this.waypointItem);
        this.mainMenu.addItem(this.trackItem);
        this.mainMenu.addItem(this.folderItem);
        this.mainMenu.addItem(this.uploadToggle);
        this.mainMenu.addItem(this.setupItem);
        this.mainMenu.addItem(this.exitItem);

        this.waypointMenu.addItem(this.openFolderItem);
        this.waypointMenu.addItem(this.waypointDetailsItem);
        this.waypointMenu.addItem(this.newWaypointItem);
        this.waypointMenu.addItem(this.deleteWaypointItem);
        this.waypointMenu.addItem(this.clearWaypointItem);
        this.waypointMenu.addItem(this.saveWaypointMenuItem);

        this.resetMenu.addItem(this.cancelResetItem);
        this.resetMenu.addItem(this.resetItem);

        // bluetoothItem, saveItem, fileVlkgpsItem, fileNameField and browseItem are shared with
        // trackExportMenu. Their actions are told apart only by the menu.
        this.fileMenu.addItem(this.bluetoothItem);
        // The same saveItem object is also in trackExportMenu, selectedWaypointMenu and
        // waypointEditMenu. Four branches in onMenuEvent act on it, each differently.
        this.fileMenu.addItem(this.saveItem);
        this.fileMenu.addItem(this.fileVlkgpsItem);
        this.fileMenu.addItem(this.fileNameField);
        this.fileMenu.addItem(this.browseItem);

        // The label shows the shortened form of the saved path until an accept in pathMenu
        // rewrites it.
        this.browseItem.setText(FileBrowser.shortenPath(VlkGps.gpsController.getPath()));

        // Export formats
        this.exportMenu.addItem(new LabelItem(new CsvFormat(), 1, "CSV"));
        this.exportMenu.addItem(new LabelItem(new GpxFormat(), 1, "GPX"));
        this.exportMenu.addItem(new LabelItem(new KmlFormat(), 1, "KML"));
        this.exportMenu.addItem(new LabelItem(new LocFormat(), 1, "LOC"));

        // Unlike waypointEditMenu, this form also holds refreshItem, navigateToItem, gotoItem, the
        // save and projection entries and deleteItem.
        this.selectedWaypointMenu.addItem(this.navigateToItem);
        this.selectedWaypointMenu.addItem(this.gotoItem);
        this.selectedWaypointMenu.addItem(this.saveWaypointItem);
        this.selectedWaypointMenu.addItem(this.saveRouteItem);
        this.selectedWaypointMenu.addItem(this.nameField);
        this.selectedWaypointMenu.addItem(this.descriptionField);
        this.selectedWaypointMenu.addItem(this.latitudeField);
        this.selectedWaypointMenu.addItem(this.longitudeField);
        this.selectedWaypointMenu.addItem(this.altitudeField);
        this.selectedWaypointMenu.addItem(this.refreshItem);
        this.selectedWaypointMenu.addItem(this.latitudeEditField);
        this.selectedWaypointMenu.addItem(this.longitudeEditField);
        this.selectedWaypointMenu.addItem(this.altitudeEditField);
        this.selectedWaypointMenu.addItem(this.radiusField);
        this.selectedWaypointMenu.addItem(this.countryItem);
        this.selectedWaypointMenu.addItem(this.colorItem);
        this.selectedWaypointMenu.addItem(this.flag1Toggle);
        this.selectedWaypointMenu.addItem(this.flag2Toggle);
        this.selectedWaypointMenu.addItem(this.flag3Toggle);
        this.selectedWaypointMenu.addItem(this.deleteItem);
        this.selectedWaypointMenu.addItem(this.saveItem);
        this.selectedWaypointMenu.addItem(this.exitItem2);

        // This menu's only entry leads on to projectionMenu.
        this.projectWaypointMenu.addItem(this.saveTrackItem);
        this.projectionMenu.addItem(this.projectionAngleField);
        this.projectionMenu.addItem(this.projectionDistanceField);
        this.projectionMenu.addItem(this.projectItem);
        // Same field objects as selectedWaypointMenu, so opening this form after a list choice
        // shows that waypoint's values until newWaypointItem refills them.
        this.waypointEditMenu.addItem(this.nameField);
        this.waypointEditMenu.addItem(this.descriptionField);
        this.waypointEditMenu.addItem(this.latitudeField);
        this.waypointEditMenu.addItem(this.longitudeField);
        this.waypointEditMenu.addItem(this.altitudeField);
        this.waypointEditMenu.addItem(this.latitudeEditField);
        this.waypointEditMenu.addItem(this.longitudeEditField);
        this.waypointEditMenu.addItem(this.altitudeEditField);
        this.waypointEditMenu.addItem(this.radiusField);
        this.waypointEditMenu.addItem(this.countryItem);
        this.waypointEditMenu.addItem(this.colorItem);
        this.waypointEditMenu.addItem(this.flag1Toggle);
        this.waypointEditMenu.addItem(this.flag2Toggle);
        this.waypointEditMenu.addItem(this.flag3Toggle);
        this.waypointEditMenu.addItem(this.saveItem);
        this.waypointEditMenu.addItem(this.exitItem2);
        this.colorMenu.addItem(this.colorItem0);
        this.colorMenu.addItem(this.colorItem1);
        this.colorMenu.addItem(this.colorItem2);
        this.colorMenu.addItem(this.colorItem3);

        // Track menu
        this.settingsMenu.addItem(this.trackFolderItem);
        this.settingsMenu.addItem(this.trackSelectItem);
        this.settingsMenu.addItem(this.recordToggle);
        this.settingsMenu.addItem(this.trackFlagToggle);
        this.settingsMenu.addItem(this.intervalField);

        // gpsEnabledToggle and clearTrackItem act on navData and trackLog; trackSelectItem in
        // settingsMenu opens this menu.
        this.lastTrackMenu.addItem(this.gpsEnabledToggle);
        this.lastTrackMenu.addItem(this.clearTrackItem);
        this.routeMenu.addItem(this.browseFolderItem);

        // Holds the same five entry objects as fileMenu, in the same order. The trackExportMenu
        // branch repeats fileMenu's actions except that saveItem calls loadTrack.
        this.trackExportMenu.addItem(this.bluetoothItem);
        this.trackExportMenu.addItem(this.saveItem);
        this.trackExportMenu.addItem(this.fileVlkgpsItem);
        this.trackExportMenu.addItem(this.fileNameField);
        this.trackExportMenu.addItem(this.browseItem);

        // Selected track menu
        this.selectedTrackMenu.addItem(this.trackExportItem);
        this.selectedTrackMenu.addItem(this.selectTrackItem);
        this.selectedTrackMenu.addItem(this.deleteRecordItem);

        this.importMenu.addItem(this.browseImportItem);

        // Setup menu
        this.deviceMenu.addItem(this.gpsItem);
        this.deviceMenu.addItem(this.displayItem);
        this.deviceMenu.addItem(this.displayItem2);
        this.deviceMenu.addItem(this.phoneItem);
        this.deviceMenu.addItem(this.mapItem);
        this.deviceMenu.addItem(this.countryFlagItem);

        // bluetoothItem is also in fileMenu and trackExportMenu. From here it starts discovery
        // with 1 as the second argument; the other two menus pass 5.
        this.bluetoothMenu.addItem(this.bluetoothItem);
        this.bluetoothMenu.addItem(this.bluetoothScanItem);
        this.bluetoothMenu.addItem(this.bluetoothItem2);
        this.bluetoothMenu.addItem(this.connectedToggle);

        this.systemMenu.addItem(this.dayModeToggle);
        this.systemMenu.addItem(this.displayOptionToggle1);
        this.systemMenu.addItem(this.displayOptionToggle2);
        this.systemMenu.addItem(this.displayOptionToggle3);
        this.systemMenu.addItem(this.displayOptionToggle4);
        this.systemMenu.addItem(this.speedTestItem);
        this.systemMenu.addItem(this.phoneTypeItem);

        this.displaySettingsMenu.addItem(this.displayLayerToggle1);
        this.displaySettingsMenu.addItem(this.displayLayerToggle2);
        this.displaySettingsMenu.addItem(this.displayLayerToggle3);
        this.displaySettingsMenu.addItem(this.displayLayerToggle4);
        this.displaySettingsMenu.addItem(this.displayLayerToggle5);
        this.displaySettingsMenu.addItem(this.gpsLogToggle);

        this.unitsMenu.addItem(this.gpsFormatItem1);
        this.unitsMenu.addItem(this.gpsFormatItem2);
        this.unitsMenu.addItem(this.gpsFormatItem3);
        this.unitsMenu.addItem(this.gpsFormatItem4);
        this.coordinateFormatMenu.addItem(this.modeOption0);
        this.coordinateFormatMenu.addItem(this.modeOption1);
        this.coordinateFormatMenu.addItem(this.modeOption2);

        // Item data 0, 1 and 2 go straight to GeoPoint3D.setDistanceUnit.
        this.distanceUnitMenu.addItem(this.unitOption0);
        this.distanceUnitMenu.addItem(this.unitOption1);
        this.distanceUnitMenu.addItem(this.unitOption2);

        // unitOption0 is added to both distanceUnitMenu and altitudeUnitMenu. Its checked state is
        // reset by whichever unitsMenu entry runs last.
        this.altitudeUnitMenu.addItem(this.unitOption0);
        this.altitudeUnitMenu.addItem(this.unitOption3);

        // The dateOption entries, data 0 to 3, set GeoPoint3D's speed unit when chosen from this
        // menu.
        this.speedUnitMenu.addItem(this.dateOption0);
        this.speedUnitMenu.addItem(this.dateOption1);
        this.speedUnitMenu.addItem(this.dateOption2);
        this.speedUnitMenu.addItem(this.dateOption3);

        // recordToggle here is the settingsMenu object, and both branches flip recording the same
        // way.
        this.waypointCreateMenu.addItem(this.recordToggle);
        this.waypointCreateMenu.addItem(this.newWaypointItem2);

        this.duplicateWaypointMenu.addItem(this.overwriteItem);
        this.duplicateWaypointMenu.addItem(this.overwriteAllItem);
        this.duplicateWaypointMenu.addItem(this.skipItem);
        this.duplicateWaypointMenu.addItem(this.skipAllItem);

        // Language selection items
        for (int i = 0; i < VlkGps.localeStrings.getLanguageCount(); i++) {
            // The label comes from getString(1, i), and getString(0, i) names the flag file, so a
            // value "xx" loads /icons/flags/xx.png. The Integer data i is passed to setIndex on
            // selection, and i also fills the int slot.
            this.languageMenu.addItem(new LabelItem(new Integer(i), i, VlkGps.localeStrings.getString(1, i), "/icons/flags/" + VlkGps.localeStrings.getString(0, i) + ".png"));
        }

        // Country selection items
        for (int i = 0; i < IconSet.count(); i++) {
            // The Integer data is the IconSet index, copied into countryIndex when chosen.
            this.countryMenu.addItem(new LabelItem(new Integer(i), 1, IconSet.getSymbolName(i), IconSet.getIcon(i)));
        }
    }

    /**
     * Branches first on the source menu, then on the chosen entry, and most branches return right
     * after their action. The whole body sits in one catch of Throwable that only logs, so a bad
     * number in a field or a null waypoint leaves the menus as they were. A null entry is ignored.
     */
    public final void onMenuEvent(Heading event) {
        Menu menu = event.getSource();
        MenuItem deviceEvent = event.getEvent();
        try {
            if (deviceEvent == null) {
                return;
            }
            if (menu.equals(this.mainMenu)) {

                // Refreshes the interval before settingsMenu shows it, so an edit made elsewhere
                // to the threshold is visible.
                if (deviceEvent.equals(this.trackItem)) {
                    this.intervalField.setValue(Widget.formatInt(VlkGps.gpsController.getThreshold()));
                } else if (deviceEvent.equals(this.uploadToggle)) {

                    // A non-null pending thread means an upload is running. Choosing the toggle
                    // again asks it to stop, forgets it, unchecks the toggle and turns the fix
                    // back on.
                    if (VlkGps.pending != null) {
                        VlkGps.pending.requestStop(true);
                        VlkGps.pending = null;
                        this.uploadToggle.setChecked(false);
                        this.gps.currentFix.setActive(true);
                        this.gps.getCanvas().clearMenus();
                    } else {
                        // The fix is deactivated and closed before the upload thread starts. The
                        // thread gets the waypoint database, the controller's track file and the
                        // toggle.
                        this.gps.currentFix.setActive(false);
                        this.gps.currentFix.close();
                        (VlkGps.pending = new UploadThread(VlkGps.waypoints, VlkGps.gpsController.getTrackFile(), this.uploadToggle)).start();
                        this.gps.getCanvas().clearMenus();
                    }
                }

                // Checked separately after the trackItem/uploadToggle chain; shutdown ends the
                // branch.
                if (deviceEvent.equals(this.exitItem)) {
                    this.gps.shutdown();
                    return;
                }
                return;
            }
            if (menu.equals(this.waypointMenu)) {

                // The list itself is filled by a TrackRefreshThread given this instance, while
                // openFolderItem opens routeListMenu.
                if (deviceEvent.equals(this.openFolderItem)) {
                    new TrackRefreshThread(this).start();
                    return;
                }

                if (deviceEvent.equals(this.waypointDetailsItem)) {
                    return;
                }

                if (deviceEvent.equals(this.clearWaypointItem)) {

                    // Clear selected waypoint
                    VlkGps.navData.setSelected(null);
                    this.gps.getCanvas().clearMenus();
                    return;

                } else if (deviceEvent.equals(this.saveWaypointMenuItem)) {

                    // Prepare the GPS controller for saving all waypoints
                    VlkGps.gpsController.setDbName(null);
                    VlkGps.gpsController.setGpsFilter(null);
                    VlkGps.gpsController.setLayerName("all_waypoints");
                    this.fileNameField.setValue("all_waypoints");
                    return;

                } else if (deviceEvent.equals(this.newWaypointItem)) {

                    // Initialize the new waypoint form from the current position
                    this.nameField.setValue("");
                    this.descriptionField.setValue("");
                    this.latitudeField.setValue("");
                    this.longitudeField.setValue("");
                    this.altitudeField.setValue("");
                    this.latitudeEditField.setValue(VlkGps.navData.getPosition().formatLatitude());
                    this.longitudeEditField.setValue(VlkGps.navData.getPosition().formatLongitude());
                    this.altitudeEditField.setValue(VlkGps.navData.getPosition().getAltitude() / 10.0D + "");
                    this.radiusField.setValue("0");
                    // 53 is also the category used by the quick-create entry in
                    // waypointCreateMenu, so both ways of creating a waypoint start with the same
                    // category.
                    this.countryIndex = 53;
                    this.countryItem.setIcon(IconSet.getIcon(this.countryIndex));
                    this.colorIndex = 0;
                    this.colorItem.setIcon(colorIcons[this.colorIndex]);
                    this.flag1Toggle.setChecked(false);
                    this.flag2Toggle.setChecked(false);
                    this.flag3Toggle.setChecked(false);
                    return;

                } else if (deviceEvent.equals(this.folderRecordItem)) {

                    // List stored waypoint databases
                    String[] names = RecordStore.listRecordStores();
                    int index = names.length;
                    this.recordStoreMenu.clear();
                    while (index-- > 0) {
                        if (names[index].endsWith(".wp")) {
                            // The full store name goes in the data and the label drops the last
                            // three characters, so "default.wp" is listed as "default".
                            this.recordStoreMenu.addItem(new LabelItem(names[index], 0, names[index].substring(0, names[index].length() - 3)));
                        }
                    }
                    return;
                }
                return;
            }
            if (menu.equals(this.recordStoreMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                return;
            }
            // Any choice other than BACK is a waypoint entry made by refreshTrackList, whose data
            // is the Waypoint.
            if (menu.equals(this.routeListMenu) && !deviceEvent.equals(Menu.exitItem)) {

                // Select waypoint and show details
                this.selectedItem = deviceEvent;
                this.selectedWaypoint = (Waypoint) deviceEvent.getData();
                VlkGps.gpsController.setDbName(null);
                // The filter and the layer name are set to this waypoint, so a following fileMenu
                // save works on it alone until saveWaypointMenuItem clears them.
                VlkGps.gpsController.setGpsFilter(this.selectedWaypoint);
                VlkGps.gpsController.setLayerName(this.selectedWaypoint.getDetails().getDescription());
                this.fileNameField.setValue(this.selectedWaypoint.getDetails().getDescription());
                this.nameField.setValue(this.selectedWaypoint.getDetails().getName());
                this.descriptionField.setValue(this.selectedWaypoint.getDetails().getDescription());
                this.latitudeField.setValue(this.selectedWaypoint.getDetails().getComment());
                this.longitudeField.setValue(this.selectedWaypoint.getDetails().getCountry());
                this.altitudeField.setValue(this.selectedWaypoint.getDetails().getNote());
                this.latitudeEditField.setValue(this.selectedWaypoint.formatLatitude());
                this.longitudeEditField.setValue(this.selectedWaypoint.formatLongitude());
                this.altitudeEditField.setValue(this.selectedWaypoint.getAltitude() / 10.0D + "");
                // Fills the shared fields with the waypoint's values: comment, country and note go
                // into the three text fields named for coordinates, and the rating is divided by
                // 10000.0.
                this.radiusField.setValue(this.selectedWaypoint.getRating() / 10000.0D + "");
                this.countryIndex = this.selectedWaypoint.getCategory();
                this.countryItem.setIcon(IconSet.getIcon(this.countryIndex));
                this.colorIndex = this.selectedWaypoint.getDetails().getColor();
                this.colorItem.setIcon(colorIcons[this.colorIndex]);
                this.flag1Toggle.setChecked(this.selectedWaypoint.getDetails().isBold());
                this.flag2Toggle.setChecked(this.selectedWaypoint.getDetails().isLarge());
                this.flag3Toggle.setChecked(this.selectedWaypoint.getDetails().isIdentHidden());
                // The menu is taken through gps.getMenu(), so it comes from whatever MainScreen
                // the owner returns.
                this.gps.getCanvas().pushMenu(this.gps.getMenu().selectedWaypointMenu);
                return;
            }
            if (menu.equals(this.waypointEditMenu)) {

                // Prefill the short name from the name
                if (deviceEvent.equals(this.nameField)) {
                    // Runs on every name commit, but only while the short name is empty. A
                    // 22-character name such as "Summit of the big hill" gives "Summit of the bi";
                    // shorter names are copied whole.
                    if (this.descriptionField.getValue().length() == 0) {
                        if (this.nameField.getValue().length() > 16) {
                            this.descriptionField.setValue(this.nameField.getValue().substring(0, 16));
                            return;
                        }
                        this.descriptionField.setValue(this.nameField.getValue());
                    }
                    return;
                }

                if (deviceEvent.equals(this.saveItem)) {
                    // An empty short name skips the insert and leaves the form open.
                    if (this.descriptionField.getValue().length() > 0) {
                        // The position is built from the three coordinate texts, the rating is
                        // scaled by 10000, and colorIndex, the flags and countryIndex come from
                        // the form.
                        VlkGps.waypoints.insertRecord(new Waypoint(new GeoPoint3D(this.latitudeEditField.getValue(), this.longitudeEditField.getValue(), this.altitudeEditField.getValue()),
                                new WaypointData(this.colorIndex, this.flag1Toggle.isChecked(), this.flag2Toggle.isChecked(), this.flag3Toggle.isChecked(), this.nameField.getValue(), this.descriptionField.getValue(), this.latitudeField.getValue(),
                                this.longitudeField.getValue(), this.altitudeField.getValue()), Widget.parseScaled(this.radiusField.getValue(), 10000), this.countryIndex));
                        this.gps.getCanvas().clearMenus();
                        VlkGps.navData.requestRedraw();
                    }
                    return;
                }

                // No return follows, so control goes on to the refreshItem check, which cannot
                // match this entry.
                if (deviceEvent.equals(this.exitItem2)) {
                    this.gps.getCanvas().popMenu(true);
                }

                // Update coordinate fields from the current position
                if (deviceEvent.equals(this.refreshItem)) {
                    this.latitudeEditField.setValue(VlkGps.navData.getPosition().formatLatitude());
                    this.longitudeEditField.setValue(VlkGps.navData.getPosition().formatLongitude());
                    this.altitudeEditField.setValue(VlkGps.navData.getPosition().getAltitude() / 10.0D + "");
                    return;
                }
                return;
            }
            if (menu.equals(this.selectedWaypointMenu)) {

                // Navigate to the selected waypoint
                if (deviceEvent.equals(this.navigateToItem)) {
                    VlkGps.navData.setSelected(this.selectedWaypoint);
                    this.gps.getCanvas().clearMenus();
                    return;
                }

                // Move the view to the selected waypoint and stop following the GPS
                if (deviceEvent.equals(this.gotoItem)) {
                    VlkGps.navData.getPosition().copyFrom(this.selectedWaypoint);
                    VlkGps.navData.setAutoCenter(false);
                    this.gps.getCanvas().clearMenus();
                    return;
                }

                // Update coordinate fields from the current position
                if (deviceEvent.equals(this.refreshItem)) {
                    this.latitudeEditField.setValue(VlkGps.navData.getPosition().formatLatitude());
                    this.longitudeEditField.setValue(VlkGps.navData.getPosition().formatLongitude());
                    this.altitudeEditField.setValue(VlkGps.navData.getPosition().getAltitude() / 10.0D + "");
                    return;
                }

                if (deviceEvent.equals(this.saveItem)) {
                    // Saving needs either a name or a short name; with both empty nothing is
                    // changed.
                    if (this.nameField.getValue().length() <= 0 && this.descriptionField.getValue().length() <= 0) {
                        return;
                    }

                    this.selectedWaypoint.getDetails().setName(this.nameField.getValue());
                    this.selectedWaypoint.getDetails().setDescription(this.descriptionField.getValue());
                    this.selectedWaypoint.getDetails().setComment(this.latitudeField.getValue());
                    this.selectedWaypoint.getDetails().setCountry(this.longitudeField.getValue());
                    this.selectedWaypoint.getDetails().setNote(this.altitudeField.getValue());
                    this.selectedWaypoint.getDetails().setColorAndFlags(this.colorIndex, this.flag1Toggle.isChecked(), this.flag2Toggle.isChecked(), this.flag3Toggle.isChecked());
                    this.selectedWaypoint.setPosition(this.latitudeEditField.getValue(), this.longitudeEditField.getValue(), this.altitudeEditField.getValue());
                    this.selectedWaypoint.setRating(Widget.parseScaled(this.radiusField.getValue(), 10000));
                    this.selectedWaypoint.setCategory(this.countryIndex);
                    // The record is written before the list entry is rewritten. A failing update
                    // throws into the outer catch, and the label stays as it was.
                    VlkGps.waypoints.updateRecord(this.selectedWaypoint);
                    this.gps.getCanvas().popMenu(true);
                    // Distance from the waypoint to the current position, converted for display by
                    // Coordinate.toDisplay and formatted with the current distance unit.
                    int distance = Coordinate.toDisplay(this.selectedWaypoint.distanceTo(VlkGps.navData.getPosition()));
                    String name = this.selectedWaypoint.getDetails().getDescription();
                    if (name == null || "".equals(name)) {
                        name = this.selectedWaypoint.getDetails().getName();
                    }
                    // Cut to 10 characters here, while refreshTrackList cuts list labels to 15, so
                    // a saved entry's label can be shorter than its neighbours.
                    if (name.length() > 10) {
                        name = name.substring(0, 10);
                    }
                    ((LabelItem) this.selectedItem).setText(name + " (" + GeoPoint3D.formatDistance(distance) + GeoPoint3D.getDistanceUnitName() + ")");
                    ((LabelItem) this.selectedItem).setIcon(IconSet.getIcon(this.selectedWaypoint.getCategory()));
                    VlkGps.navData.requestRedraw();
                    return;
                }

                if (deviceEvent.equals(this.exitItem2)) {
                    this.gps.getCanvas().popMenu(true);
                }

                // Delete the selected waypoint
                if (deviceEvent.equals(this.deleteItem)) {
                    // Deletes the record, closes this menu and removes the entry from
                    // routeListMenu so the list no longer shows it.
                    VlkGps.waypoints.deleteRecord(this.selectedWaypoint);
                    this.gps.getCanvas().closeMenu();
                    this.routeListMenu.removeItem(this.selectedItem);
                    VlkGps.navData.requestRedraw();
                    return;
                }
                return;
            }
            if (menu.equals(this.countryMenu) && !deviceEvent.equals(Menu.exitItem)) {
                // Only the index and the countryItem icon change; the waypoint itself changes only
                // on save.
                this.countryIndex = ((Integer) deviceEvent.getData()).intValue();
                this.countryItem.setIcon(IconSet.getIcon(this.countryIndex));
                this.gps.getCanvas().closeMenu();
            }
            if (menu.equals(this.colorMenu) && !deviceEvent.equals(Menu.exitItem)) {
                // As with countryMenu, the choice stays in the form until a save writes it.
                this.colorIndex = ((Integer) deviceEvent.getData()).intValue();
                this.colorItem.setIcon(colorIcons[this.colorIndex]);
                this.gps.getCanvas().closeMenu();
            }

            if (menu.equals(this.fileMenu)) {

                // Rebuilds connectionMenu from scratch; the new BluetoothDiscovery fills it and
                // replaces VlkGps.locationProvider.
                if (deviceEvent.equals(this.bluetoothItem)) {
                    this.connectionMenu.clear();
                    VlkGps.locationProvider = new BluetoothDiscovery(this.connectionMenu, 5, VlkGps.gpsController);
                    return;
                }
                // Acts on the controller state set by the earlier list choice or
                // saveWaypointMenuItem (database name, filter, layer name, store and path).
                if (deviceEvent.equals(this.saveItem)) {
                    VlkGps.gpsController.loadWaypoints();
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                if (deviceEvent.equals(this.fileNameField)) {
                    VlkGps.gpsController.setLayerName(this.fileNameField.getValue());
                    return;
                }
                // The path browser is rebuilt from the GPS controller's saved path each time it opens,
                // with acceptItem always first.
                if (deviceEvent.equals(this.browseItem)) {

                    // Show file browser
                    this.currentPath = VlkGps.gpsController.getPath();
                    this.pathMenu.clear();
                    this.pathMenu.setTitle(FileBrowser.shortenPath(this.currentPath));
                    this.pathMenu.addItem(this.acceptItem);
                    this.fileBrowser = new FileBrowser(this.pathMenu, this.currentPath, true, this.gps);
                    return;
                }
                return;
            }

            if (menu.equals(this.projectionMenu) && deviceEvent.equals(this.projectItem)) {

                // Convert the distance in metres to coordinate units
                int projectionDistance = ((int) (Integer.parseInt(this.projectionDistanceField.getValue()) * 648000000.0D / 40075017));
                int projectionAngle = Integer.parseInt(this.projectionAngleField.getValue());
                // The projected point is a new Waypoint, with a copy of the details, moved from the
                // position of the waypoint whose details led here, and that waypoint's own
                // coordinates are not moved.
                Waypoint point = this.selectedWaypoint;
                WaypointData details = point.getDetails();
                // The new waypoint copies the position, rating, category and the type, timestamp
                // and text details of the chosen waypoint, but gets a new WaypointData.
                Waypoint projected = new Waypoint(point.getRawLatitude(), point.getRawLongitude(), point.getAltitude(), new WaypointData(details.getType(), details.getTimestamp(), details.getName(), details.getDescription(), details.getComment(), details.getCountry(), details.getNote()), point.getRating(), point.getCategory());

                Log.log("Projecting " + this.projectionDistanceField.getValue() + "m " + projectionAngle + "\u00b0");

                // The angle is multiplied by 1800000 in int arithmetic, which holds values from
                // -1193 to 1193; 45 gives 81000000.
                projected.offsetBy(projectionDistance, projectionAngle * 1800000);
                VlkGps.waypoints.insertRecord(projected);

                Log.log("Done Projection");

                this.gps.getCanvas().clearMenus();
                return;
            }

            // Save path browser
            if (menu.equals(this.pathMenu)) {
                // BACK drops the browser and leaves the saved path unchanged.
                if (deviceEvent.equals(Menu.exitItem)) {
                    this.fileBrowser = null;
                    return;
                }
                // Accepting stores the browsed path on the GPS controller and refreshes browseItem's
                // label with the shortened path.
                if (deviceEvent.equals(this.acceptItem)) {
                    this.fileBrowser = null;
                    VlkGps.gpsController.setPath(this.currentPath);
                    this.gps.getCanvas().closeMenu();
                    this.browseItem.setText(FileBrowser.shortenPath(this.currentPath));
                    return;
                }
                // The chosen entry's data is appended and the result passed through
                // FileBrowser.parentPath. The browser is rebuilt there with acceptItem first, and
                // currentPath is then replaced by the browser's own path.
                this.currentPath = this.currentPath + (String) deviceEvent.getData();
                this.currentPath = FileBrowser.parentPath(this.currentPath);
                this.pathMenu.clear();
                this.pathMenu.setTitle(FileBrowser.shortenPath(this.currentPath));
                this.pathMenu.addItem(this.acceptItem);
                this.fileBrowser = new FileBrowser(this.pathMenu, this.currentPath, true, this.gps);
                this.currentPath = this.fileBrowser.getPath();
                // Prints the new path to standard output on each directory step.
                System.out.println(this.currentPath);
                return;
            }
            if (menu.equals(this.exportMenu)) {

                // Select export format
                if (!deviceEvent.equals(Menu.exitItem)) {
                    // Export items carry a format object as data, which is cast to
                    // sk.galvatro.gpsdb.Named and set as the GPS controller's store. Any new export entry
                    // must carry such an object. The label is rebuilt with the store's name.
                    VlkGps.gpsController.setStore((sk.galvatro.gpsdb.Named) deviceEvent.getData());
                    this.fileVlkgpsItem.setText(VlkGps.localeStrings.getLocalized(52) + " (" + VlkGps.gpsController.getStore().getName() + ")");
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }

            // cancelResetItem is added first, so it sits above resetItem in the menu.
            if (menu.equals(this.resetMenu)) {
                if (deviceEvent.equals(this.resetItem)) {
                    // The database is dropped and a new one opened under "default.wp", replacing
                    // VlkGps.waypoints; any reference to the old database held elsewhere is not
                    // updated here.
                    VlkGps.waypoints.dropDatabase();
                    VlkGps.waypoints = new WaypointDatabase("default.wp");
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                if (deviceEvent.equals(this.cancelResetItem)) {
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }
            if (menu.equals(this.settingsMenu)) {

                if (deviceEvent.equals(this.trackFolderItem)) {
                    // The track list is loaded on a new Thread running a TrackListLoader given
                    // this instance; getTrackMenu below returns trackListMenu to code that has the
                    // instance.
                    new Thread(new TrackListLoader(this)).start();
                    return;
                }
                if (deviceEvent.equals(this.intervalField)) {
                    // Non-numeric text throws NumberFormatException, caught and logged, and the
                    // threshold keeps its old value.
                    VlkGps.gpsController.setThreshold(Integer.parseInt(this.intervalField.getValue()));
                    return;
                }
                if (deviceEvent.equals(this.recordToggle)) {
                    // Flips recording on the controller and then clears the menus.
                    if (VlkGps.gpsController.isRecording()) {
                        VlkGps.gpsController.setRecording(false);
                    } else {
                        VlkGps.gpsController.setRecording(true);
                    }
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                if (deviceEvent.equals(this.trackFlagToggle)) {
                    // Copies the toggle's state to the controller's tracking flag; no menu is
                    // closed.
                    VlkGps.gpsController.setTracking(this.trackFlagToggle.isChecked());
                }
                return;
            }
            if (menu.equals(this.lastTrackMenu)) {

                if (deviceEvent.equals(this.gpsEnabledToggle)) {
                    // Showing speed turns show-distance off. selectTrackItem does the reverse, so
                    // the two flags are never both switched on by these menus.
                    VlkGps.navData.setShowSpeed(this.gpsEnabledToggle.isChecked());
                    if (VlkGps.navData.getShowSpeed()) {
                        VlkGps.navData.setShowDistance(false);
                    }
                    return;
                }
                if (deviceEvent.equals(this.clearTrackItem)) {
                    VlkGps.trackLog.clear();
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                return;
            }
            if (menu.equals(this.trackListMenu)) {

                // The "ALL" entry selects every track through the database name "all" and goes
                // straight to trackExportMenu. getData is checked for null first, since BACK and
                // other entries may carry none.
                if (deviceEvent.getData() != null && deviceEvent.getData().equals("ALL")) {
                    VlkGps.gpsController.setDbName("all");
                    VlkGps.gpsController.setLayerName("all_tracks");
                    this.fileNameField.setValue("all_tracks");
                    this.gps.getCanvas().pushMenu(this.gps.getMenu().trackExportMenu);
                    return;
                }

                if (!deviceEvent.equals(Menu.exitItem)) {
                    this.selectedTrackItem = deviceEvent;
                    // record store name ends with ".wp"
                    this.selectedTrackName = (String) deviceEvent.getData();
                    VlkGps.gpsController.setDbName(this.selectedTrackName);
                    // The last three characters are dropped, so "trip1.wp" gives the layer and
                    // file name "trip1".
                    VlkGps.gpsController.setLayerName(this.selectedTrackName.substring(0, this.selectedTrackName.length() - 3));
                    this.fileNameField.setValue(this.selectedTrackName.substring(0, this.selectedTrackName.length() - 3));
                    this.gps.getCanvas().pushMenu(this.gps.getMenu().selectedTrackMenu);
                    return;
                }
                return;
            }
            if (menu.equals(this.selectedTrackMenu)) {

                // Delete the selected track record store
                if (deviceEvent.equals(this.deleteRecordItem)) {
                    try {
                        // If deleting the store throws, the error is logged and both the menu and
                        // the list entry stay.
                        RecordStore.deleteRecordStore(this.selectedTrackName);
                        this.gps.getCanvas().closeMenu();
                        this.trackListMenu.removeItem(this.selectedTrackItem);
                        VlkGps.navData.requestRedraw();
                        return;
                    } catch (Exception e) {
                        Log.log("Error deleting recordstore file " + e);
                        return;
                    }
                }
                if (deviceEvent.equals(this.selectTrackItem)) {
                    // The track log is emptied before the chosen store is loaded, then distance
                    // display replaces speed display.
                    VlkGps.trackLog.clear();
                    VlkGps.trackLog.load(this.selectedTrackName);
                    VlkGps.navData.setShowDistance(true);
                    VlkGps.navData.setShowSpeed(false);
                    this.gps.getCanvas().clearMenus();
                }
                return;
            }
            if (menu.equals(this.trackExportMenu)) {
                // Same discovery as fileMenu, with 5 as the second argument.
                if (deviceEvent.equals(this.bluetoothItem)) {
                    this.connectionMenu.clear();
                    VlkGps.locationProvider = new BluetoothDiscovery(this.connectionMenu, 5, VlkGps.gpsController);
                    return;
                }
                if (deviceEvent.equals(this.saveItem)) {
                    // Unlike fileMenu, the save here calls loadTrack, using the database name set
                    // by the trackListMenu choice.
                    VlkGps.gpsController.loadTrack();
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                if (deviceEvent.equals(this.fileNameField)) {
                    VlkGps.gpsController.setLayerName(this.fileNameField.getValue());
                    return;
                }
                // Same browser opening as fileMenu; both write their result through the shared
                // pathMenu branch.
                if (deviceEvent.equals(this.browseItem)) {
                    // Show file browser
                    this.currentPath = VlkGps.gpsController.getPath();
                    this.pathMenu.clear();
                    this.pathMenu.setTitle(FileBrowser.shortenPath(this.currentPath));
                    this.pathMenu.addItem(this.acceptItem);
                    this.fileBrowser = new FileBrowser(this.pathMenu, this.currentPath, true, this.gps);
                    return;
                }
                return;
            }

            // Logs every importMenu event.
            if (menu.equals(this.importMenu)) {
                Log.log("menuimport");
                if (deviceEvent.equals(this.browseImportItem)) {
                    Log.log("itemFileBrowser");
                    // Show file browser
                    this.currentPath = VlkGps.gpsController.getPath();
                    this.importBrowserMenu.clear();
                    this.importBrowserMenu.setTitle(FileBrowser.shortenPath(this.currentPath));
                    Log.log("BLA");
                    // The third argument is false here and true for the save browser, and no
                    // acceptItem is added before the browser fills the menu.
                    this.fileBrowser = new FileBrowser(this.importBrowserMenu, this.currentPath, false, this.gps);
                    return;
                }
                return;
            }

            if (menu.equals(this.importBrowserMenu)) {
                if (deviceEvent.equals(Menu.exitItem)) {
                    this.fileBrowser = null;
                    return;
                }
                if (deviceEvent.equals(this.acceptItem)) {
                    this.fileBrowser = null;
                    VlkGps.gpsController.setPath(this.currentPath);
                    this.gps.getCanvas().closeMenu();
                    this.browseImportItem.setText(FileBrowser.shortenPath(this.currentPath));
                    return;
                }
                // A path ending in "/" is treated as a directory and browsed; anything else is a
                // file, and currentPath keeps the file name appended.
                this.currentPath = this.currentPath + (String) deviceEvent.getData();
                // a trailing slash means a directory was chosen
                if (this.currentPath.endsWith("/")) {
                    this.currentPath = FileBrowser.parentPath(this.currentPath);
                    this.importBrowserMenu.clear();
                    this.importBrowserMenu.setTitle(FileBrowser.shortenPath(this.currentPath));
                    this.fileBrowser = new FileBrowser(this.importBrowserMenu, this.currentPath, false, this.gps);
                    this.currentPath = this.fileBrowser.getPath();
                    return;
                }
                this.selectedFileItem = deviceEvent;
                this.selectedFileName = (String) this.selectedFileItem.getData();
                new ImportTask("file:///" + this.currentPath, VlkGps.waypoints, this.selectedFileName.substring(0, this.selectedFileName.length() - 4));
                this.gps.getCanvas().clearMenus();
                return;
            }
            // phoneItem syncs dayModeToggle with the navigator before systemMenu is shown.
            if (menu.equals(this.deviceMenu)) {
                // Resyncs dayModeToggle with the navigator before systemMenu opens, since the
                // setting can change outside this menu.
                if (deviceEvent.equals(this.phoneItem)) {
                    this.dayModeToggle.setChecked(this.gps.getNavigator().getDataVisible());
                    return;
                }
                if (deviceEvent.equals(this.displayItem)) {
                    // Database statistics
                    this.debugInfoMenu.clear();
                    // Rebuilt on each opening from the waypoint database's record count and the
                    // index's cell counts and precision.
                    this.debugInfoMenu.addItem(new LabelItem(null, 1, "Records          " + VlkGps.waypoints.recordCount));
                    this.debugInfoMenu.addItem(new LabelItem(null, 1, "Index Smallnodes " + VlkGps.waypoints.index.baseCellCount()));
                    this.debugInfoMenu.addItem(new LabelItem(null, 1, "Index Bignodes   " + VlkGps.waypoints.index.cellCount()));
                    this.debugInfoMenu.addItem(new LabelItem(null, 1, "Level Bignodes   " + VlkGps.waypoints.index.getPrecision()));
                }
                return;
            }
            if (menu.equals(this.bluetoothMenu)) {
                if (deviceEvent.equals(this.bluetoothScanItem)) {
                    // Clears the menus after asking the controller to start loading with arguments
                    // 1, false and null.
                    VlkGps.gpsController.startLoad(1, false, null);
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                if (deviceEvent.equals(this.bluetoothItem)) {
                    // Start Bluetooth discovery
                    this.connectionMenu.clear();
                    // Results go to connectionMenu, whose branch calls startServiceSearch on
                    // whichever discovery was created last.
                    VlkGps.locationProvider = new BluetoothDiscovery(this.connectionMenu, 1, VlkGps.gpsController);
                    return;
                }
                if (deviceEvent.equals(this.bluetoothItem2)) {

                    // List the serial ports
                    this.commPortMenu.clear();

                    // Returns with an empty commPortMenu when the property is absent.
                    String commports = System.getProperty("microedition.commports");
                    if (commports == null) {
                        return;
                    }
                    int start = 0;
                    // Splits the comma-separated list. "COM0,COM1" gives start 0 and end 4 for
                    // "COM0", then start 5 and end 9 for "COM1", then start 10 ends the loop. Each
                    // entry's data is the URL "comm:<port>;baudrate=9600". A list starting with a
                    // comma yields one entry, the whole string, because the first search needs a
                    // comma past index 0.
                    int end = (commports.indexOf(',') > 0 ? commports.indexOf(',') : commports.length());
                    while (start < commports.length()) {
                        String port = "comm:" + commports.substring(start, end) + ";baudrate=9600";
                        LabelItem connectionItem = new LabelItem(port, 0, commports.substring(start, end));
                        this.commPortMenu.addItem(connectionItem);
                        start = end + 1;
                        end = (commports.indexOf(',', start) >= 0 ? commports.indexOf(',', start) : commports.length());
                    }
                    return;
                }
                if (deviceEvent.equals(this.connectedToggle)) {
                    // Turns the fix on or off to match the toggle.
                    this.gps.currentFix.setActive(this.connectedToggle.isChecked());
                    return;
                }
                return;
            }
            if (menu.equals(this.systemMenu)) {
                // Each systemMenu toggle copies its check state to the matching navigator or
                // canvas setter and keeps the menu open.
                if (deviceEvent.equals(this.dayModeToggle)) {
                    this.gps.getNavigator().setDataVisible(this.dayModeToggle.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayOptionToggle1)) {
                    this.gps.getCanvas().setBacklightShort(this.displayOptionToggle1.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayOptionToggle2)) {
                    this.gps.getCanvas().setFullScreen(this.displayOptionToggle2.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayOptionToggle3)) {
                    this.gps.getCanvas().setBacklightLong(this.displayOptionToggle3.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayOptionToggle4)) {
                    this.gps.getCanvas().setDebug(this.displayOptionToggle4.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.speedTestItem)) {
                    this.gps.getCanvas().clearMenus();
                    // The menus are cleared before the speed test runs.
                    GeoMath.runSpeedTest();
                    return;
                }
                if (deviceEvent.equals(this.phoneTypeItem)) {
                    this.gps.getCanvas().clearMenus();
                    // Clears the menus, then stores phone type 0 through ConfigStore.
                    ConfigStore.setPhoneType(0);
                    return;
                }
                return;
            }
            if (menu.equals(this.displaySettingsMenu)) {
                // Each layer toggle sets one navigator flag; gpsLogToggle sets navData's
                // show-bearing flag.
                if (deviceEvent.equals(this.displayLayerToggle1)) {
                    this.gps.getNavigator().setStatusVisible(this.displayLayerToggle1.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayLayerToggle2)) {
                    this.gps.getNavigator().setInfoVisible(this.displayLayerToggle2.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayLayerToggle3)) {
                    this.gps.getNavigator().setCompassVisible(this.displayLayerToggle3.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayLayerToggle4)) {
                    this.gps.getNavigator().setAltitudeVisible(this.displayLayerToggle4.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.displayLayerToggle5)) {
                    this.gps.getNavigator().setScaleVisible(this.displayLayerToggle5.isChecked());
                    return;
                }
                if (deviceEvent.equals(this.gpsLogToggle)) {
                    VlkGps.navData.setShowBearing(this.gpsLogToggle.isChecked());
                    return;
                }
                return;
            }
            // Each entry only prepares the check marks from the current setting before its submenu
            // opens. coordinateFormatMenu, distanceUnitMenu, altitudeUnitMenu and speedUnitMenu then
            // apply the choice in their own handlers below.
            if (menu.equals(this.unitsMenu)) {
                // Mark the current choice before a submenu opens
                if (deviceEvent.equals(this.gpsFormatItem1)) {
                    // Marks the entry whose data equals the current format mode; with a mode
                    // outside 0 to 2 none is checked.
                    this.modeOption0.setChecked((GeoMath.getFormatMode() == 0));
                    this.modeOption1.setChecked((GeoMath.getFormatMode() == 1));
                    this.modeOption2.setChecked((GeoMath.getFormatMode() == 2));
                    return;
                }
                if (deviceEvent.equals(this.gpsFormatItem2)) {
                    this.unitOption0.setChecked((GeoPoint3D.getDistanceUnit() == 0));
                    this.unitOption1.setChecked((GeoPoint3D.getDistanceUnit() == 1));
                    this.unitOption2.setChecked((GeoPoint3D.getDistanceUnit() == 2));
                    return;
                }
                if (deviceEvent.equals(this.gpsFormatItem3)) {
                    // unitOption0 was last set by whichever of gpsFormatItem2 and gpsFormatItem3
                    // ran last, so it is correct only for the submenu just prepared.
                    this.unitOption0.setChecked((GeoPoint3D.getAltitudeUnit() == 0));
                    this.unitOption3.setChecked((GeoPoint3D.getAltitudeUnit() == 3));
                    return;
                }
                if (deviceEvent.equals(this.gpsFormatItem4)) {
                    this.dateOption0.setChecked((GeoPoint3D.getSpeedUnit() == 0));
                    this.dateOption1.setChecked((GeoPoint3D.getSpeedUnit() == 1));
                    this.dateOption2.setChecked((GeoPoint3D.getSpeedUnit() == 2));
                    this.dateOption3.setChecked((GeoPoint3D.getSpeedUnit() == 3));
                    return;
                }
                return;
            }
            if (menu.equals(this.speedUnitMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    // The Integer item data 0 to 3 is the new speed unit.
                    GeoPoint3D.setSpeedUnit(((Integer) deviceEvent.getData()).intValue());
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }
            // Entries here set GeoPoint3D's altitude unit from the Integer item data. unitOption0
            // is shared with distanceUnitMenu, so its check mark holds whichever submenu was
            // prepared last.
            if (menu.equals(this.altitudeUnitMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    GeoPoint3D.setAltitudeUnit(((Integer) deviceEvent.getData()).intValue());
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }
            // Entries here set GeoPoint3D's distance unit from the Integer item data.
            if (menu.equals(this.distanceUnitMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    GeoPoint3D.setDistanceUnit(((Integer) deviceEvent.getData()).intValue());
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }
            if (menu.equals(this.coordinateFormatMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    // The Integer item data 0 to 2 is the new coordinate format mode.
                    GeoMath.setFormatMode(((Integer) deviceEvent.getData()).intValue());
                    this.gps.getCanvas().closeMenu();
                    return;
                }
                return;
            }
            if (menu.equals(this.connectionMenu)) {
                if (deviceEvent.equals(Menu.exitItem)) {
                    // BACK discards the discovery so no stale provider remains.
                    VlkGps.locationProvider = null;
                    return;
                }
                // The chosen entry goes to the current provider's startServiceSearch, and the
                // menus are cleared.
                VlkGps.locationProvider.startServiceSearch(deviceEvent);
                this.gps.getCanvas().clearMenus();
                return;
            }
            if (menu.equals(this.commPortMenu)) {
                if (deviceEvent.equals(Menu.exitItem)) {
                    VlkGps.locationProvider = null;
                    return;
                }
                // The entry's data is the serial URL built in the bluetoothMenu branch; after
                // connecting, the fix is marked active and connectedToggle is checked to match.
                VlkGps.gpsController.onConnectionUrl((String) deviceEvent.getData(), 1);
                this.gps.currentFix.setActive(true);
                this.gps.getMenu().connectedToggle.setChecked(true);
                this.gps.getCanvas().clearMenus();
                return;
            }
            if (menu.equals(this.languageMenu)) {
                if (!deviceEvent.equals(Menu.exitItem)) {
                    // The new index is set before the rebuild, so the new MainScreen reads its
                    // texts in the chosen language. The rebuilt instance replaces the owner's
                    // mainMenu field.
                    VlkGps.localeStrings.setIndex(((Integer) deviceEvent.getData()).intValue());
                    this.gps.getCanvas().clearMenus();
                    // the menus are built again with the new language's texts
                    this.gps.mainMenu = new MainScreen(this.gps);
                    return;
                }
                return;
            }
            if (menu.equals(this.waypointCreateMenu)) {
                if (deviceEvent.equals(this.recordToggle)) {
                    if (VlkGps.gpsController.isRecording()) {
                        VlkGps.gpsController.setRecording(false);
                    } else {
                        VlkGps.gpsController.setRecording(true);
                    }
                    this.gps.getCanvas().clearMenus();
                    return;
                }
                if (deviceEvent.equals(this.newWaypointItem2)) {
                    // Store a waypoint at the current position, named by the current time
                    VlkGps.waypoints.insertRecord(new Waypoint(new GeoPoint3D(VlkGps.navData.getPosition()), new WaypointData(0, false, false, false, "", ExternalGps.format(Calendar.getInstance()), "", "", ""), 0, 53));
                    this.gps.getCanvas().clearMenus();
                    VlkGps.navData.requestRedraw();
                    return;
                }
                return;
            }
            // Each mode item maps to one of the four configure(boolean, boolean) combinations.
            // BACK applies (true, false), the same as skipItem, so leaving the menu always
            // sets a mode.
            if (!menu.equals(this.duplicateWaypointMenu)) {
                return;
            }
            // The first configure argument is true for the two skip entries and the second is true
            // for the two all entries.
            if (deviceEvent.equals(this.overwriteItem)) {
                VlkGps.waypoints.configure(false, false);
                this.gps.getCanvas().closeMenu();
                return;
            }
            if (deviceEvent.equals(this.overwriteAllItem)) {
                VlkGps.waypoints.configure(false, true);
                this.gps.getCanvas().closeMenu();
                return;
            }
            if (deviceEvent.equals(this.skipItem)) {
                VlkGps.waypoints.configure(true, false);
                this.gps.getCanvas().closeMenu();
                return;
            }
            if (deviceEvent.equals(this.skipAllItem)) {
                VlkGps.waypoints.configure(true, true);
                this.gps.getCanvas().closeMenu();
                return;
            }
            if (!deviceEvent.equals(Menu.exitItem)) {
                return;
            }
            VlkGps.waypoints.configure(true, false);
            this.gps.getCanvas().closeMenu();
            return;
        } catch (Throwable e) {
            // Any failure in a branch is only logged; menus and state changed before the failure
            // stay changed.
            Log.logException(e);
        }
    }

    /**
     * Returns the private trackListMenu to code that holds an instance; static and taking the
     * instance as an argument.
     */
    static Menu getTrackMenu(MainScreen me) {
        return me.trackListMenu;
    }

    // Fills the waypoint list with the waypoints nearest to the current position
    static void refreshTrackList(MainScreen me) {
        // Searches near the current position within the map view's bounds. The list is cleared
        // before it is refilled, so an empty result leaves routeListMenu empty.
        Vector waypoints = VlkGps.waypoints.searchNear(VlkGps.mapView.getBounds(), VlkGps.navData.getPosition());
        me.routeListMenu.clear();

        Log.log("Count : " + waypoints.size() + " MaxSize : " + me.routeListMenu.getMaxVisible());

        try {
            // Takes up to four times the visible row count; with 7 visible rows and 40 results, 28
            // entries are added.
            int count = Math.min(me.routeListMenu.getMaxVisible() << 2, waypoints.size());
            for (int i = 0; i < count; i++) {
                Object o = waypoints.elementAt(i);
                // Results that are not PointDistance with a point are logged by class name and
                // skipped. A null element throws in the log call and ends the loop through the
                // catch, leaving a partial list.
                if (o instanceof PointDistance && ((PointDistance) o).getPoint() != null) {
                    Waypoint waypoint = (Waypoint) ((PointDistance) o).getPoint();
                    if (waypoint != null) {
                        // The distance is truncated to int and stored in the entry's int slot,
                        // then converted by Coordinate.toDisplay for the label.
                        int distance = (int) ((PointDistance) o).getDistance();
                        String name = waypoint.getDetails().getDescription();
                        if (name == null || "".equals(name)) {
                            name = waypoint.getDetails().getName();
                        }
                        // Labels use the short name, or the name when that is empty, cut to 15
                        // characters.
                        if (name.length() > 15) {
                            name = name.substring(0, 15);
                        }
                        // The entry's data is the Waypoint itself, which the routeListMenu branch
                        // casts back when the entry is chosen.
                        me.routeListMenu.addItem(new LabelItem(waypoint, distance, name + " (" + GeoPoint3D.formatDistance(Coordinate.toDisplay(distance))
                                + GeoPoint3D.getDistanceUnitName() + ")", IconSet.getIcon(waypoint.getCategory())));
                    }
                } else {
                    Log.log("Error : " + o.getClass().getName());
                }
            }
            return;
        } catch (Throwable e) {
            // Entries added before a failure stay in the menu.
            Log.logException(e);
            return;
        }
    }
}
