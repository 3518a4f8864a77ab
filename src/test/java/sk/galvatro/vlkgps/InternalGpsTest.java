package sk.galvatro.vlkgps;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.InternalGps;

/**
 * Job 17: the phone's internal GPS, the JSR-179 stand-in playing a fix file.
 */
public class InternalGpsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theReportedSpeedIsTaken() throws Exception {
        File fixes = new File("target/standing-fix-" + System.nanoTime() + ".txt");
        FileWriter out = new FileWriter(fixes);
        out.write("51.054220 13.737641 113.0 10.0\n");
        out.close();
        System.setProperty("vlkgps.location.file", fixes.getAbsolutePath());
        Phone.mainMenu("Setup", "GPS", "Internal GPS");
        Phone.waitFor("the reported 10 m/s (36 km/h) on a standing fix", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix instanceof InternalGps && Phone.gps.currentFix.getSpeed() == 360000;
            }
        });
    }
}
