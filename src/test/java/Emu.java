import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs a MIDlet headless in this JVM on MicroEmulator's default device (as org.microemu.app.Headless does). */
public final class Emu {
    /**
     * Key codes of MicroEmulator's default device; GameCanvas.toGameKey turns them into the game's
     * keys.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** URLs the MIDlet passed to platformRequest, in order. */
    public static final List<String> platformRequests = new Vector<String>();
    /** Record stores live here for the whole JVM, across restarts; clear with rms.deleteStores(). */
    public static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    /** Class loader of the last MIDlet started (its static fields stay readable after it exits). */
    static ClassLoader loader;

    static final EmulatorContext context = new EmulatorContext() {
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            // Resources come through the running MIDlet's class, so through its own class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        // Requests are only recorded; false tells the MIDlet it need not exit before they are
        // handled.
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };

    /**
     * Starts midletClass (destroying the running one) in a new MIDletClassLoader, so static fields start fresh.
     * jadLines ("Key: value") are what getAppProperty returns.
     */
    public static MIDlet start(String midletClass, String... jadLines) throws Exception {
        return start(false, midletClass, jadLines);
    }

    /** Same, but from the test's own class path (no instrumentation; statics are shared with the test and survive restarts). */
    public static MIDlet startSystem(String midletClass, String... jadLines) throws Exception {
        return start(true, midletClass, jadLines);
    }

    static MIDlet start(boolean systemLoader, String midletClass, String... jadLines) throws Exception {
        // Only one MIDlet runs at a time, so the one before is destroyed first.
        stop();
        File jad = File.createTempFile("emu", ".jad");
        jad.deleteOnExit();
        // The name and version here are what About shows (MenuTest expects "Loot|Version 1.0.0");
        // jadLines follow them.
        StringBuilder text = new StringBuilder("MIDlet-Name: Loot\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) text.append(line).append('\n');
        FileOutputStream out = new FileOutputStream(jad);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        Common common = new Common(context);
        // The same store manager is used on every start, so saves outlive restarts until reset.
        common.setRecordStoreManager(rms);
        List<String> params = new ArrayList<String>(Arrays.asList(midletClass, "--propertiesjad", jad.getPath()));
        if (systemLoader) params.add("--usesystemclassloader");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);   // returns after startApp() has returned
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Anything but the requested class, such as the launcher, means the start failed.
        if (m == null || !m.getClass().getName().equals(midletClass)) throw new IllegalStateException("not started: " + m);
        // Kept so that get, set and call reach the started copy of the game's classes.
        loader = m.getClass().getClassLoader();
        return m;
    }

    /** Ends the running game (it saves as it goes) and forgets its saves and link requests. */
    public static void reset() throws Exception {
        stop();
        rms.deleteStores();
        platformRequests.clear();
    }

    /** destroyApp(true) on the running MIDlet, if any. */
    public static void stop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // MicroEmulator's own launcher, which is current once a game has exited, is left alone.
        if (access != null && !access.midlet.getClass().getName().startsWith("org.microemu")) {
            access.destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
        }
    }

    static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** keyPressed(code) on the current Displayable, as the device's button sends it; returns once handled. */
    public static void press(int code) { DisplayAccess d = display(); d.keyPressed(code); sync(d); }
    public static void release(int code) { DisplayAccess d = display(); d.keyReleased(code); sync(d); }
    public static void tap(int code) { press(code); release(code); }
    public static void sync() { sync(display()); }

    /** Waits until d's event thread has handled everything queued so far (keys, repaints, callSerially). */
    static void sync(DisplayAccess d) {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so its countdown marks the queue
        // as handled.
        d.getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        long end = System.currentTimeMillis() + 5000;
        try {
            // Short waits let the loop notice a MIDlet that exits meanwhile and leaves no event
            // thread to run the countdown.
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                MIDletAccess now = MIDletBridge.getMIDletAccess();
                if (now == null || now.getDisplayAccess() != d) return;   // the MIDlet exited: its event thread is gone
                if (System.currentTimeMillis() > end) throw new IllegalStateException("event thread busy for 5 s");
            }
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** The phone's whole screen (176x220 on the default device) as last painted. */
    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** How many pixels of the game's 130x130 area, in rows top to bottom, have colour rgb a few frames on. */
    public static int count(int rgb, int top, int bottom) throws Exception {
        // Waits a few frames, so the screen shows the state after the last input.
        Thread.sleep(300);
        BufferedImage s = screen();
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < 130; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Waits up to 15 s until the game's static field equals value, and returns its last value. */
    public static Object waitFor(String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Object now;
        while (!value.equals(now = get("AppTHQLoot", field)) && System.currentTimeMillis() < end) Thread.sleep(20);
        // Returns the last value even on timeout, so a failing assertEquals shows what the field
        // held.
        return now;
    }

    /** Answers the game's "Enable Sounds?" prompt (screen 5) with key; returns the screen after loading (1, the main menu). */
    public static Object answer(int key) throws Exception {
        waitFor("currentScreen", 5);
        tap(key);
        return waitFor("currentScreen", 1);
    }

    /** A static field of the running game. */
    public static Object get(String field) throws Exception {
        return get("AppTHQLoot", field);
    }

    /** Sets a static field of the running game (for the rules of one method). */
    public static void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = Class.forName("AppTHQLoot", true, loader).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls the running game's static method of that name and arity (for the rules of one method). */
    public static Object call(String name, Object... args) throws Exception {
        // Only name and arity are matched, so the first of two same-arity overloads wins.
        // Reflection unboxes args, so 0 and 'a' reach int and char.
        for (java.lang.reflect.Method m : Class.forName("AppTHQLoot", true, loader).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** A static field as the last started MIDlet sees it (the test's own copy of the class is another class). */
    public static Object get(String className, String field) throws Exception {
        // The class is looked up and initialised in the MIDlet's loader, not the test's.
        java.lang.reflect.Field f = Class.forName(className, true, loader).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
