/*
 * Exercises waypoint and track files on the emulated file system. It covers browsing directories
 * from the import menu, importing GPX, KML, LOC, CSV and binary files, writing each export format,
 * round-tripping exports back through import, escaping XML text, track export order, the
 * duplicate-waypoint prompt and files that import nothing. Each test begins with an empty waypoint
 * database and no menu open. Helpers copy sample resources or write text into Phone.files, run an
 * import on its own thread and wait for it, and look waypoints up by name.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import sk.galvatro.gpsdb.CsvFormat;
import sk.galvatro.gpsdb.GpxFormat;
import sk.galvatro.gpsdb.ImportProgress;
import sk.galvatro.gpsdb.ImportTask;
import sk.galvatro.gpsdb.KmlFormat;
import sk.galvatro.gpsdb.LocFormat;
import sk.galvatro.gpsdb.Named;
import sk.galvatro.gpsdb.TrackPoint;
import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointData;
import unnamed.GeoPoint3D;
import unnamed.TrackFile;

/**
 * Jobs 11, 13 and the file part of 15: browsing, importing every format, the duplicate prompt and
 * exporting waypoints and tracks to files on the emulated file system.
 */
public class FilesTest {

    @Before
    public void start() throws Exception {
        Phone.start();
        // After all waypoints are deleted, the wait for isLoaded precedes any lookup, and the
        // menus left open are cleared, so every test starts empty with no menu.
        Phone.mainMenu("Waypoint", "Delete all", "Yes");
        Phone.waitFor("the database", new Phone.Condition() {
            public boolean holds() {
                return VlkGps.waypoints.isLoaded();
            }
        });
        Phone.screen.clearMenus();
    }

    static void sample(String name) throws Exception {
        // REPLACE_EXISTING is needed because tests call start again and reuse file names.
        Files.copy(FilesTest.class.getResourceAsStream("/files/" + name), new File(Phone.files, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Phone.files, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Phone.files, name).toPath()), "UTF-8");
    }

    static void importFile(String name) throws Exception {
        // The import name is the file name without its extension, so sample.gpx imports as sample.
        // The task runs on its own thread, which is joined for up to 20 s.
        ImportTask task = new ImportTask("file:///c/" + name, VlkGps.waypoints, name.substring(0, name.lastIndexOf('.')));
        ((Thread) Phone.field(task, "thread")).join(20000);
    }

    /**
     * Exports as Waypoint > Export > Save! does, with the format, directory and name set.
     */
    static String export(Named format, Waypoint only, String track, String name) throws Exception {
        // Every export parameter is set on the controller before loadWaypoints or loadTrack
        // begins. The file written is the layer name plus the format's extension, for example
        // all.csv.
        VlkGps.gpsController.setStore(format);
        VlkGps.gpsController.setGpsFilter(only);
        VlkGps.gpsController.setDbName(track);
        VlkGps.gpsController.setPath("c/");
        VlkGps.gpsController.setLayerName(name);
        // A null track exports waypoints, and a track name exports that track. The name all is
        // used further down to export every track at once.
        if (track == null) VlkGps.gpsController.loadWaypoints();
        else VlkGps.gpsController.loadTrack();
        Phone.waitFor("the export", new Phone.Condition() {
            public boolean holds() {
                return ImportProgress.isIdle();
            }
        });
        return read(name + format.getName());
    }

    static Vector stored() {
        return VlkGps.waypoints.loadAll();
    }

    /**
     * Linear scan that returns the first stored waypoint whose name matches exactly, or null.
     */
    static Waypoint named(String name) {
        Vector all = stored();
        for (int i = 0; i < all.size(); i++) {
            Waypoint w = (Waypoint) all.elementAt(i);
            if (w.getDetails().getName().equals(name)) return w;
        }
        return null;
    }

    static Waypoint add(String lat, String lon, String name) {
        // Each added waypoint has altitude 100.5, colour 2, bold and large on, ident not hidden,
        // the upper-cased name as its description, and category 39, all values the export
        // assertions look for.
        Waypoint w = new Waypoint(new GeoPoint3D(lat, lon, "100.5"),
                new WaypointData(2, true, true, false, name, name.toUpperCase(), "City", "CC", "Note"), 0, 39);
        VlkGps.waypoints.insertRecord(w);
        return w;
    }

    static void waitItem(final String label) throws Exception {
        // Polls the open menu until an item has exactly this label, for lists such as directory
        // listings or discovered devices that fill in after a delay.
        Phone.waitFor(label, new Phone.Condition() {
            public boolean holds() throws Exception {
                java.util.Vector items = Phone.items(Phone.menu());
                for (int i = 0; i < items.size(); i++) {
                    if (Phone.text((unnamed.MenuItem) items.elementAt(i)).equals(label)) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void importFromTheBrowserAndExportFromTheMenu() throws Exception {
        sample("sample.kml");
        // A .txt file and a subdirectory are added so the browser's filtering and its navigation
        // into and out of sub/ can be checked.
        write("notes.txt", "not listed");
        new File(Phone.files, "sub").mkdir();
        VlkGps.gpsController.setPath("");
        Phone.mainMenu("Import", "Directory");
        waitItem("c/");
        Phone.choose("c/");
        waitItem("sample.kml");
        Phone.item("..");
        Phone.choose("sub/");
        waitItem("..");
        Phone.choose("..");
        waitItem("sample.kml");
        // Phone.item fails with AssertionError when the label is missing, which is the expected
        // outcome for the .txt file. Reaching the throw means the file was listed.
        try {
            Phone.item("notes.txt");
            throw new IllegalStateException("a .txt file is listed");
        } catch (AssertionError expected) {
        }
        Phone.choose("sample.kml");
        // Choosing a file closes the menu and the import runs in the background until both
        // placemarks of the sample are stored.
        assertNull(Phone.menu());
        Phone.waitFor("the import", new Phone.Condition() {
            public boolean holds() {
                return stored().size() == 2;
            }
        });

        Phone.mainMenu("Waypoint", "Export", "File format", "GPX");
        Phone.enter("File name", "mine");
        // the directory item shows the directory chosen last
        Phone.choose(FileBrowser.shortenPath(VlkGps.gpsController.getPath()));
        waitItem("c/");
        Phone.choose("c/");
        waitItem("sub/");
        // Use takes the directory being shown, c/, as the export path, as the next line checks.
        Phone.choose("Use");
        assertEquals("c/", VlkGps.gpsController.getPath());
        Phone.choose("Save!");
        Phone.waitFor("the file", new Phone.Condition() {
            public boolean holds() {
                return ImportProgress.isIdle() && new File(Phone.files, "mine.gpx").length() > 0;
            }
        });
        String gpx = read("mine.gpx");
        assertTrue(gpx, gpx.contains("<name>Old Town Hall</name>") && gpx.contains("<name>A very long placemark name</name>"));
        // GPX output ends with the closing tag and a CRLF.
        assertTrue(gpx.endsWith("</gpx>\r\n"));
    }

    @Test
    public void readersImportEveryFormat() throws Exception {
        sample("sample.gpx");
        importFile("sample.gpx");
        Waypoint castle = named("Bratislava castle");
        assertEquals("48.148600", castle.formatLatitude(4));
        assertEquals("17.107700", castle.formatLongitude(4));
        // Altitudes are held in tenths of a metre, so 1400 is 140.0 m.
        assertEquals(1400, castle.getAltitude());
        assertEquals("BACASTLE", castle.getDetails().getDescription());
        assertEquals("Castle on the hill", castle.getDetails().getNote());
        assertEquals(33, castle.getCategory());
        assertEquals(1, named("GC1ABCD").getCategory());
        assertEquals("Under the bridge", named("GC1ABCD").getDetails().getNote());
        assertEquals("-123.450000", named("Far west").formatLongitude(4));
        // The track from the GPX file goes to its own record store, sample.tr. Record 1 is the
        // header and records 2 to 5 are points, so record 5 is the last point.
        RecordStore track = RecordStore.openRecordStore("sample.tr", false);
        assertEquals(5, track.getNumRecords());
        TrackPoint last = new TrackPoint(track.getRecord(5));
        track.closeRecordStore();
        assertEquals("48.141500", last.formatLatitude(4));
        assertEquals(1430, last.getAltitude());
        assertEquals(43200, last.getValue());

        sample("sample.kml");
        importFile("sample.kml");
        Waypoint hall = named("Old Town Hall");
        assertEquals("48.143600", hall.formatLatitude(4));
        assertEquals(17.1089, hall.getLongitude(), 1.1e-6);
        assertEquals(1390, hall.getAltitude());
        assertEquals("Gothic hall", hall.getDetails().getNote());
        // The description is the name cut to 16 characters: A very long placemark name becomes A
        // very long plac.
        assertEquals("A very long plac", named("A very long placemark name").getDetails().getDescription());

        sample("sample.loc");
        importFile("sample.loc");
        Waypoint box = named("Hidden box & lid");
        assertEquals("GC12345", box.getDetails().getDescription());
        assertEquals("48.150000", box.formatLatitude(4));
        assertEquals(12, box.getCategory());

        sample("sample.csv");
        importFile("sample.csv");
        Waypoint station = named("Main station");
        assertEquals("STATION", station.getDetails().getDescription());
        assertEquals("48.158300", station.formatLatitude(4));
        assertEquals(1505, station.getAltitude());
        assertEquals(25, station.getRating());
        assertEquals(35, station.getCategory());
        assertEquals("Trains", station.getDetails().getNote());
        assertEquals(3, station.getDetails().getColor());
        assertTrue(station.getDetails().isLarge() && station.getDetails().isIdentHidden() && !station.getDetails().isBold());

        sample("sample.bin");
        importFile("sample.bin");
        Waypoint church = named("Blue church");
        assertEquals("48.145500", church.formatLatitude(4));
        assertEquals("17.106000", church.formatLongitude(4));
        assertEquals(1415, church.getAltitude());
        assertEquals(32, church.getCategory());
        // The sum follows the import order: 3 waypoints from the GPX file, then 2 from each later
        // file.
        assertEquals(3 + 2 + 2 + 2 + 2, stored().size());
    }

    @Test
    public void kmlPointWithoutWhitespaceKeepsItsCoordinates() throws Exception {
        // The KML coordinates are longitude, latitude and altitude with no whitespace around them.
        write("tight.kml", "<?xml version=\"1.0\"?><kml><Document><Placemark><name>Tight</name>"
                + "<Point><coordinates>17.107700,48.148600,140.0</coordinates></Point></Placemark></Document></kml>");
        importFile("tight.kml");
        assertEquals("48.148600", named("Tight").formatLatitude(4));
    }

    @Test
    public void csvLastLineWithoutNewlineIsImported() throws Exception {
        sample("sample.csv");
        // trim drops the final line break, so the last row ends at the end of the file.
        write("last.csv", read("sample.csv").trim());
        importFile("last.csv");
        assertNotNull(named("Main station"));
    }

    @Test
    public void writersWriteEveryWaypointInTheirFormat() throws Exception {
        add("N48.148600", "E017.107700", "Castle");
        add("S33.856800", "W123.450000", "Far");
        String csv = export(new CsvFormat(), null, null, "all");
        assertTrue(csv.startsWith("\"IDENT\";\"LATITUDE\";\"LONGITUDE\";\"ELEVATION\";"));
        // CSV fields are quoted and separated by semicolons. Category 39 is written as Summit, and
        // the colour and three style flags follow the note.
        assertTrue(csv, csv.contains("\"CASTLE\";\"48.148600\";\"17.107700\";\"100.5\";\"0.0\";\"Summit\";\"Castle\";\"City\";\"CC\";\"Note\";\"2\";\"true\";\"true\";\"false\";\"20"));
        // Southern latitudes and western longitudes are written as negative decimals.
        assertTrue(csv.contains("\"FAR\";\"-33.856800\";\"-123.450000\";"));
        String gpx = export(new GpxFormat(), null, null, "all");
        assertTrue(gpx, gpx.contains("<wpt lat=\"48.148600\" lon=\"17.107700\">\r\n    <ele>100.5</ele>"));
        assertTrue(gpx.contains("<name>Castle</name>\r\n    <desc>Note</desc>\r\n    <sym>Summit</sym>"));
        assertTrue(gpx.contains("<label_text>CASTLE</label_text>"));
        String kml = export(new KmlFormat(), null, null, "all");
        assertTrue(kml, kml.contains("<name>Far</name>\r\n    <description>Note</description>"));
        // KML writes longitude before latitude.
        assertTrue(kml.contains("<coordinates>-123.450000,-33.856800,100.5</coordinates>"));
        // Passing a waypoint as the filter exports only that waypoint, so Far must not appear.
        String loc = export(new LocFormat(), named("Castle"), null, "one");
        assertTrue(loc, loc.contains("<name id=\"CASTLE\"><![CDATA[Castle]]></name>\r\n    <coord lat=\"48.148600\" lon=\"17.107700\"/>\r\n    <type>Summit</type>"));
        assertFalse(loc.contains("Far"));
    }

    @Test
    public void everyFormatRoundTrips() throws Exception {
        Named[] formats = {new CsvFormat(), new GpxFormat(), new KmlFormat(), new LocFormat()};
        // Each format is exported and then re-imported into an emptied database. Fields a format
        // does not carry are skipped below: KML has no description or category, and LOC has no
        // note or altitude.
        for (int f = 0; f < formats.length; f++) {
            start();
            add("N48.148600", "E017.107700", "Castle");
            add("S33.856800", "W123.450000", "Far");
            export(formats[f], null, null, "trip");
            start();
            importFile("trip" + formats[f].getName());
            assertEquals(formats[f].getName(), 2, stored().size());
            Waypoint back = named("Castle");
            assertEquals(formats[f].getName(), "48.148600", back.formatLatitude(4));
            assertEquals("17.107700", back.formatLongitude(4));
            assertEquals("-123.450000", named("Far").formatLongitude(4));
            String format = formats[f].getName();
            if (!format.equals(".kml")) assertEquals(format, "CASTLE", back.getDetails().getDescription());
            if (!format.equals(".loc")) assertEquals(format, "Note", back.getDetails().getNote());
            // 100.5 m comes back as 1005 tenths.
            if (!format.equals(".loc")) assertEquals(format, 1005, back.getAltitude());
            if (!format.equals(".kml")) assertEquals(format, 39, back.getCategory());
            if (format.equals(".csv")) {
                assertEquals("City", back.getDetails().getComment());
                assertEquals("CC", back.getDetails().getCountry());
                assertTrue(back.getDetails().isBold() && back.getDetails().isLarge() && back.getDetails().getColor() == 2);
            }
        }
    }

    @Test
    public void xmlWritersEscapeTextAndWriteUtf8ThatTheReadersGetBack() throws Exception {
        Named[] formats = {new GpxFormat(), new KmlFormat(), new LocFormat()};
        for (int f = 0; f < formats.length; f++) {
            start();
            // The name, description and note contain &, quotes, angle brackets and a non-ASCII
            // letter, so both escaping and UTF-8 encoding are exercised.
            VlkGps.waypoints.insertRecord(new Waypoint(new GeoPoint3D("N48.148600", "E017.107700", "100.5"),
                    new WaypointData(2, false, false, false, "Tom & \"Jerry\" <Žilina>", "T&J \"<1>\"", "", "", "Fish & <chips>"), 0, 39));
            export(formats[f], null, null, "amp");
            start();
            importFile("amp" + formats[f].getName());
            String format = formats[f].getName();
            Waypoint back = named("Tom & \"Jerry\" <Žilina>");
            assertNotNull(format, back);
            if (!format.equals(".kml")) assertEquals(format, "T&J \"<1>\"", back.getDetails().getDescription());
            if (!format.equals(".loc")) assertEquals(format, "Fish & <chips>", back.getDetails().getNote());
        }
    }

    @Test
    public void trackNamesAreEscaped() throws Exception {
        // Raw 86667480 and 30793860 are 48.1486 and 17.1077 degrees at 1800000 units per degree.
        new TrackFile("R&B.tr").addPoint(new TrackPoint(new GeoPoint3D(86667480, 30793860, 500), 36000, 0L));
        // The & in the track name must appear as &amp; in both XML formats.
        assertTrue(export(new KmlFormat(), null, "R&B.tr", "rb").contains("<name>R&amp;B.tr</name>"));
        assertTrue(export(new GpxFormat(), null, "R&B.tr", "rb").contains("<name>R&amp;B.tr</name>"));
    }

    @Test
    public void trackExportWritesEveryPointOnceOldestFirst() throws Exception {
        TrackFile track = new TrackFile("walk.tr");
        for (int i = 0; i < 4; i++) {
            // Each point lies 1000 raw units further north and 0.1 m higher, and its time grows by
            // 1000. Point 3 is at 86670480 / 1800000 = 48.150266 degrees.
            track.addPoint(new TrackPoint(new GeoPoint3D(86667480 + i * 1000, 30793860, 1400 + i), 36000, 1000L * i));
        }
        String csv = export(new CsvFormat(), null, "walk.tr", "walk");
        String[] rows = csv.split("\r\n");
        // Four points give four CRLF-separated rows, and the first is the oldest, at time 0 and
        // 140.0 m.
        assertEquals(csv, 4, rows.length);
        assertTrue(rows[0], rows[0].startsWith("\"48.148600\";\"17.107700\";\"140.0\";\"3.6\";\"1970-01-01T00:00:00Z\""));
        assertTrue(rows[3], rows[3].startsWith("\"48.150266\";"));
        // Track name all puts every track into one GPX file. 140.0 appearing before 140.3 shows
        // the points are written oldest first.
        String gpx = export(new GpxFormat(), null, "all", "all_tracks");
        assertTrue(gpx, gpx.contains("<name>walk.tr</name>") && gpx.indexOf("140.0</ele>") < gpx.indexOf("140.3</ele>"));
        String kml = export(new KmlFormat(), null, "walk.tr", "walk");
        // Each KML coordinate line starts with eight spaces and a digit, so the number of pieces
        // minus one counts the points.
        assertEquals(4, kml.split("        \\d").length - 1);
    }

    private static void waitForImport() throws Exception {
        Phone.waitFor("the import", new Phone.Condition() {
            public boolean holds() {
                return !ImportTask.isRunning();
            }
        });
    }

    /**
     * Stores two waypoints, then imports a GPX file with new names at the same coordinates, so
     * each one raises the duplicate prompt titled with the new name. An answer ending in all
     * settles both at once. Otherwise the second prompt gets the opposite answer, so Overwrite
     * replaces the castle and keeps the old cache, and Skip does the reverse.
     */
    private static void duplicates(String answer) throws Exception {
        add("N48.148600", "E017.107700", "Old castle");
        add("N48.143900", "E017.099400", "Old cache");
        write("dup.gpx", "<?xml version=\"1.0\"?><gpx><wpt lat=\"48.148600\" lon=\"17.107700\"><name>New castle</name></wpt>"
                + "<wpt lat=\"48.143900\" lon=\"17.099400\"><name>New cache</name></wpt></gpx>");
        new ImportTask("file:///c/dup.gpx", VlkGps.waypoints, "dup");
        Phone.waitFor("the prompt", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.menu() == Phone.gps.getMenu().duplicateWaypointMenu && "New castle".equals(Phone.field(Phone.menu(), "title"));
            }
        });
        Phone.choose(answer);
        if (answer.endsWith("all")) {
            waitForImport();
            assertNull(Phone.menu());
            return;
        }
        Phone.waitFor("the second prompt", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.menu() == Phone.gps.getMenu().duplicateWaypointMenu && "New cache".equals(Phone.field(Phone.menu(), "title"));
            }
        });
        Phone.choose(answer.equals("Overwrite") ? "Skip" : "Overwrite");
        waitForImport();
    }

    @Test
    public void duplicatePromptDoesWhatEachAnswerSays() throws Exception {
        // After every round the store still holds exactly two waypoints, since each answer either
        // replaces a stored waypoint or keeps it.
        duplicates("Overwrite");
        assertNotNull(named("New castle"));
        assertNull(named("Old castle"));
        assertNotNull(named("Old cache"));
        assertEquals(2, stored().size());

        start();
        duplicates("Skip");
        assertNotNull(named("Old castle"));
        assertNotNull(named("New cache"));
        assertEquals(2, stored().size());

        start();
        duplicates("Overwrite all");
        assertNotNull(named("New castle"));
        assertNotNull(named("New cache"));
        assertEquals(2, stored().size());

        start();
        duplicates("Skip all");
        assertNotNull(named("Old castle"));
        assertNotNull(named("Old cache"));
        assertEquals(2, stored().size());
    }

    @Test
    public void badFilesImportNothing() throws Exception {
        // A missing file, a .txt with only a CSV header, a binary file with a bad header and a GPX
        // cut off inside a waypoint must each import nothing, leave no task running and leave no
        // menu open.
        importFile("missing.gpx");
        write("wrong.txt", "\"IDENT\";\"LATITUDE\"\n");
        importFile("wrong.txt");
        sample("bad-header.bin");
        importFile("bad-header.bin");
        write("cut.gpx", "<?xml version=\"1.0\"?><gpx><wpt lat=\"1\" lon=\"2\"><name>A</name>");
        importFile("cut.gpx");
        assertEquals(0, stored().size());
        assertFalse(ImportTask.isRunning());
        assertSame(null, Phone.menu());
    }
}
