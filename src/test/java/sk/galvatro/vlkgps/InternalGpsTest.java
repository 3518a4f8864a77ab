/*
 * Checks how the internal GPS obtains its speed. The first test switches the phone to the internal
 * GPS playing a one-line fix file and waits until the reported speed is taken. The second test
 * drives the fix listener directly through reflection, with fixes that carry no speed, so the
 * speed must come from the positions.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.InternalGps;

/**
 * Job 17: the phone's internal GPS, the JSR-179 stand-in playing a fix file, and the listener
 * that turns its fixes into position and speed.
 */
public class InternalGpsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theReportedSpeedIsTaken() throws Exception {
        // A unique name under target keeps runs apart. The trailing 10.0 is the reported speed
        // that the wait below looks for.
        File fixes = new File("target/standing-fix-" + System.nanoTime() + ".txt");
        FileWriter out = new FileWriter(fixes);
        out.write("51.054220 13.737641 113.0 10.0\n");
        out.close();
        System.setProperty("vlkgps.location.file", fixes.getAbsolutePath());
        Phone.mainMenu("Setup", "GPS", "Internal GPS");
        Phone.waitFor("the reported 10 m/s (36 km/h) on a standing fix", new Phone.Condition() {
            public boolean holds() {
                // 10 m/s is 36 km/h, held in units of 1/10000 km/h as 360000.
                return Phone.gps.currentFix instanceof InternalGps && Phone.gps.currentFix.getSpeed() == 360000;
            }
        });
    }

    @Test
    public void anUpdateWithoutCoordinatesKeepsTheTimeOfTheLastFix() throws Exception {
        // Without the property, this InternalGps has no fix file to play.
        System.clearProperty("vlkgps.location.file");
        InternalGps gps = new InternalGps();
        Constructor<?> listen = Class.forName("unnamed.LocationFixListener").getDeclaredConstructor(InternalGps.class, InternalGps.class);
        // Location's hidden constructor takes coordinates, speed and validity. A NaN speed leaves
        // distance over time as the only source for the speed asserted below.
        Constructor<Location> fix = Location.class.getDeclaredConstructor(QualifiedCoordinates.class, float.class, boolean.class);
        listen.setAccessible(true);
        fix.setAccessible(true);
        LocationListener listener = (LocationListener) listen.newInstance(gps, gps);
        listener.locationUpdated(null, fix.newInstance(new QualifiedCoordinates(51.0, 13.7, 100f, 5f, 10f), Float.NaN, true));
        Thread.sleep(500);
        // An invalid update with no coordinates, placed between the two valid fixes.
        listener.locationUpdated(null, fix.newInstance(null, Float.NaN, false));
        Thread.sleep(500);
        listener.locationUpdated(null, fix.newInstance(new QualifiedCoordinates(51.001, 13.7, 100f, 5f, 10f), Float.NaN, true));
        // 111 m in about a second is about 400 km/h
        assertTrue("speed " + gps.getSpeed(), gps.getSpeed() > 1000000);
    }
}
