package sk.galvatro.vlkgps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import unnamed.CheckBoxItem;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.InputField;
import unnamed.LabelItem;
import unnamed.Screen;
import vlkgps.host.Air;
import vlkgps.host.EmulatedDevice;

/**
 * The program started headless in MicroEmulator, once per test JVM (Surefire forks one per test
 * class), with an empty emulated file system under target/phone-*, driven by keys and touches.
 */
public final class Phone {
    public static VlkGps gps;
    public static Screen screen;
    public static File files;

    /**
     * Starts the MIDlet and answers the phone-type prompt ('1' generic, '*' no QWERTY).
     */
    public static synchronized void start() throws Exception {
        start(new EmulatedDevice[0]);
    }

    /**
     * As start(), with BlueCove's emulated air holding the stand-in devices around the phone.
     */
    public static synchronized void start(EmulatedDevice[] devices) throws Exception {
        if (gps != null) return;
        if (devices.length > 0) Air.startInProcess(devices);
        File home = new File("target/phone-" + System.nanoTime()).getAbsoluteFile();
        files = new File(home, ".microemulator/filesystem/c");
        files.mkdirs();
        System.setProperty("user.home", home.getPath());
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "vlkgps.host.BluetoothConnector",
                        "sk.galvatro.vlkgps.VlkGps"});
            }
        }).start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof VlkGps
                        && ((VlkGps) MIDletBridge.getCurrentMIDlet()).getMenu() != null
                        && VlkGps.waypoints != null && VlkGps.waypoints.isLoaded();
            }
        });
        gps = (VlkGps) MIDletBridge.getCurrentMIDlet();
        screen = gps.getCanvas();
        waitFor("the GPS provider", new Condition() {
            public boolean holds() {
                return gps.currentFix != null;
            }
        });
        key('1');
        key('*');
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    public static void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    public static void touch(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
    }

    /**
     * Paints the canvas into an image, as the emulator does.
     */
    public static Image paint() {
        Image image = Image.createImage(Screen.width, Screen.height);
        screen.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static Object field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /**
     * @return the menu on top, null on the map
     */
    public static Menu menu() throws Exception {
        Stack stack = (Stack) field(screen, "menuStack");
        return stack.empty() ? null : (Menu) stack.peek();
    }

    public static String text(MenuItem item) throws Exception {
        if (item instanceof LabelItem) return (String) field(item, "text");
        if (item instanceof CheckBoxItem) return (String) field(item, "label");
        if (item instanceof InputField) return (String) field(item, "caption");
        return "";
    }

    public static Vector items(Menu menu) throws Exception {
        return (Vector) field(menu, "items");
    }

    /**
     * @return the item of the top menu whose text starts with the label
     */
    public static MenuItem item(String label) throws Exception {
        Menu menu = menu();
        assertNotNull("no menu open for " + label, menu);
        Vector items = items(menu);
        for (int i = 0; i < items.size(); i++) {
            if (text((MenuItem) items.elementAt(i)).startsWith(label)) {
                menu.selectIndex(i);
                return (MenuItem) items.elementAt(i);
            }
        }
        StringBuffer texts = new StringBuffer();
        for (int i = 0; i < items.size(); i++) texts.append(" [").append(text((MenuItem) items.elementAt(i))).append(']');
        fail("no item " + label + " in menu " + field(menu, "title") + ":" + texts);
        return null;
    }

    /**
     * Moves the cursor to the item and presses fire, as a user does.
     */
    public static void choose(String label) throws Exception {
        item(label);
        key(-5);
    }

    /**
     * Types the value into the input field: fire starts editing, fire again keeps the text.
     */
    public static void enter(String label, String value) throws Exception {
        InputField field = (InputField) item(label);
        field.setValue(value);
        key(-5);
        key(-5);
    }

    /**
     * Opens the main menu with fire and follows the labels down the menus.
     */
    public static void mainMenu(String... path) throws Exception {
        screen.clearMenus();
        key(-5);
        for (int i = 0; i < path.length; i++) {
            choose(path[i]);
        }
    }
}
