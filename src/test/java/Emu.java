import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** One in-process emulator per test JVM (128x160, memory RMS), wired as the headless host does. */
public final class Emu {
    public static final List platformRequests = new ArrayList();
    private static Common common;
    private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { synchronized (platformRequests) { platformRequests.add(url); } return false; }
    };

    public static synchronized void initDevice() {
        if (common != null) return;
        common = new Common(CONTEXT);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", "football.jad", "--resizableDevice", "128", "160"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        snapshotStatics();
    }

    /** The game's classes; their static fields are what a phone would rebuild on each launch. */
    private static final String[] GAME_CLASSES = {"GloftRF10", "GameCanvas", "ScreenController", "TurnController",
        "GameBoard", "GameSetup", "Board", "Config", "Sprite", "Tile", "PlatformLinkThread", "Dialog", "Settings"};
    private static final Map INITIAL = new HashMap();

    /** Keeps every non-final static of the game's classes as class initialisation left it. */
    private static void snapshotStatics() {
        try {
            for (int i = 0; i < GAME_CLASSES.length; i++) {
                Field[] fs = Class.forName(GAME_CLASSES[i]).getDeclaredFields();
                for (int j = 0; j < fs.length; j++) {
                    int mod = fs[j].getModifiers();
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                    fs[j].setAccessible(true);
                    INITIAL.put(fs[j], copy(fs[j].get(null)));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) return v;
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) Array.set(c, i, copy(Array.get(v, i)));
        return c;
    }

    /**
     * A clean launch, as on a phone where each run loads the classes afresh: ends the previous
     * game (its canvas loop, as GameCanvas.shutdown does), puts every game static back to its
     * initial value and starts GloftRF10. firstRun false skips the intro and sound prompt (the
     * loading then ends on the main menu); wipeStores false keeps the record stores of the last run.
     */
    public static MIDlet restart(boolean wipeStores, boolean firstRun) throws Exception {
        initDevice();
        stopGame();
        for (Iterator it = INITIAL.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            ((Field) e.getKey()).set(null, copy(e.getValue()));
        }
        GameCanvas.firstRun = firstRun;
        synchronized (platformRequests) { platformRequests.clear(); }
        return start(wipeStores);
    }

    /** Ends the canvas loop of a running game and waits until it has destroyed the MIDlet. */
    public static void stopGame() throws Exception {
        if (GloftRF10.instance != null) {
            Field running = GameCanvas.class.getDeclaredField("running");
            running.setAccessible(true);
            running.set(null, Boolean.FALSE);
            waitFor(new Condition() { public boolean met() { return GloftRF10.instance == null; } }, 3000);
        }
        if (MIDletBridge.getMIDletContext() != null) destroy();
    }

    public static boolean inState(final int state, long ms) throws InterruptedException {
        return waitFor(new Condition() { public boolean met() { return GameCanvas.gameState == state; } }, ms);
    }

    /** Starts the game's MIDlet as the host does; wipeStores clears the saved records first. */
    public static MIDlet start(boolean wipeStores) throws Exception {
        initDevice();
        if (wipeStores) wipeStores();
        Field f = Common.class.getDeclaredField("midletClassOrUrl");
        f.setAccessible(true);
        f.set(common, "GloftRF10");
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 5000;
        while (Display.getDisplay(m).getCurrent() == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return m;
    }

    /** Deletes every memory record store. */
    public static void wipeStores() {
        initDevice();
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).init();
    }

    static DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /**
     * A key as the phone sends it: pressed, held until a frame has taken it (a slow frame, e.g.
     * the first MIDI start, would miss a press held for a fixed time), released, and done once
     * the next frame has seen the release (so the frame that acted on the key is over).
     */
    public static void key(int code) throws InterruptedException {
        DisplayAccess display = displayAccess();
        display.keyPressed(code);
        waitFor(new Condition() { public boolean met() { return heldSeen() != 0 || GloftRF10.instance == null; } }, 3000);
        display.keyReleased(code); // to the same display: the key may have closed the game
        waitFor(new Condition() { public boolean met() { return heldSeen() == 0 || GloftRF10.instance == null; } }, 3000);
    }

    /** The keys held at the start of the last frame (GameCanvas.previousHeldKeys). */
    static int heldSeen() {
        try {
            Field f = GameCanvas.class.getDeclaredField("previousHeldKeys");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    /** Waits until the condition's fields reach the value, up to ms; returns whether they did. */
    public static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    public interface Condition { boolean met(); }

    public static boolean inMenu(final int menu, long ms) throws InterruptedException {
        return waitFor(new Condition() { public boolean met() { return GameCanvas.gameState == 2 && GameCanvas.menuId == menu; } }, ms);
    }

    /** What the emulator last drew, 128x160. */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    public static void destroy() throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) ma.destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }
}
