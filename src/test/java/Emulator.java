import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet (from the built JAD + jar) inside MicroEmulator 2.0.4, headless,
 * with the device descriptor src/test/resources/racer-device/device.xml.
 *
 * <p>The MIDlet is loaded by MicroEmulator's own MIDletClassLoader (as in the GUI), which
 * instruments the classes, so {@code String.class.getResourceAsStream("/X.pak")} finds the
 * jar's resources. Record stores are kept in memory for the life of this object, so they
 * survive {@link #restart()}. Only one Emulator may run at a time in a JVM (MicroEmulator
 * keeps its state in static fields); always {@link #stop()} it (e.g. in an @After).
 *
 * <p>Keys go to the displayed Canvas through MicroEmulator's Display (same call the
 * device's input method makes), so GameCanvas key states are updated too. Key codes must
 * exist on the device (see the constants below).
 */
public final class Emulator {

    // Key codes of the racer device (racer-device/device.xml).
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    /**
     * Codes must match buttons in device.xml; displayAccessOrFail rejects any other code.
     */
    public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4;
    public static final int STAR = '*', POUND = '#';

    /** Key code of digit key d (0..9): its ASCII code. */
    public static int digit(int d) {
        // Example: digit(5) is '0' + 5 = 53.
        return '0' + d;
    }

    /** Class path resource name of the device descriptor (src/test/resources/racer-device/device.xml). */
    public static final String DEVICE = "racer-device/device.xml";
    /** The JAD to start; the pom passes it, this default matches finalName "racer". */
    public static final String JAD = System.getProperty("midlet.jad", "target/racer.jad");

    /**
     * The limit for sync and waitUntil; waitFrames adds 100 ms for each frame it waits for.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10000;

    private final File jad;
    /**
     * Kept for the life of this Emulator and given to Common once, so records written before
     * restart() are read back after it.
     */
    private final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
    private final Context context = new Context();
    private Common common;
    private MIDlet midlet;
    /**
     * Set by the Common subclass when the MIDlet calls notifyDestroyed; it is volatile because the
     * MIDlet's threads write it while the test thread polls it.
     */
    private volatile boolean destroyNotified;
    /**
     * Static because the default uncaught-exception handler and the log appender are JVM-wide;
     * only the first failure is kept, until the constructor or start clears it.
     */
    private static volatile Throwable uncaught;
    private static volatile String uncaughtThread;
    /**
     * frames is counted by the repaint listener and read by the test thread, hence atomic;
     * frameLock guards lastFrame for both sides.
     */
    private final AtomicLong frames = new AtomicLong();
    private final Object frameLock = new Object();
    private BufferedImage lastFrame;
    /**
     * Static because DeviceImpl.create builds RecordingDevice from its class, so the device cannot
     * reach an Emulator instance.
     */
    private static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

    public Emulator() {
        this(new File(JAD));
    }

    public Emulator(File jad) {
        this.jad = jad.getAbsoluteFile();
        // These statics outlive an Emulator, so an earlier instance's results are cleared here.
        vibrations.clear();
        uncaught = null;
        // Remember exceptions that end a thread (e.g. MicroEmulator's "event-thread").
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> threadDied(thread, e));
    }

    /**
     * threadDied is called both by the uncaught handler and by log for MicroEmulator's
     * MIDlet-thread message.
     */
    private static void threadDied(Thread thread, Throwable e) {
        // Only the first death is kept, so failures that follow from it do not hide the cause;
        // every death is still printed.
        if (uncaught == null) {
            uncaughtThread = thread.getName();
            uncaught = e;
        }
        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
        e.printStackTrace();
    }

    // ------------------------------------------------------------------ life cycle

    /** Creates the emulator (first call only) and starts the MIDlet; returns when startApp returned. Use restart() to start again. */
    public Emulator start() {
        if (!jad.isFile()) {
            throw new IllegalStateException(jad + " not found: build the jar and JAD first (mvn package)");
        }
        // Common, the device and the logger are set up on the first start only; restart reuses
        // them and just reloads the MIDlet.
        if (common == null) {
            common = new Common(context) {
                public void notifyDestroyed(MIDletContext ctx) {
                    try {
                        // destroyNotified is set in finally, so it is set even when
                        // MicroEmulator's own handling throws.
                        super.notifyDestroyed(ctx);
                    } finally {
                        destroyNotified = true;
                    }
                }
            };
            try {
                // DeviceImpl.create reads DEVICE from the test class path and instantiates
                // RecordingDevice as the device class.
                common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DEVICE, RecordingDevice.class));
            } catch (Exception e) {
                throw new IllegalStateException("cannot load device " + DEVICE, e);
            }
            // MicroEmulator logs class loading etc. at debug level; print only warnings and errors
            // (exceptions thrown by the MIDlet on its event thread or threads end up here).
            Logger.removeAllAppenders();
            // Every MicroEmulator log event now goes to log, which decides what is printed.
            Logger.addAppender(Emulator::log);
            List<String> args = new ArrayList<String>(Arrays.asList(jad.getPath()));
            DeviceEntry entry = new DeviceEntry("Racer device", null, DEVICE, true, false);
            // The JAD path is passed as if given on the command line, with entry as the device to
            // use.
            common.initParams(args, entry, J2SEDevice.class);
            common.setRecordStoreManager(recordStores);
        }
        // Per-run state is cleared before initMIDlet, so results of the previous run do not carry
        // over.
        destroyNotified = false;
        uncaught = null;
        midlet = null;
        common.initMIDlet(true); // opens the JAD, loads the jar in a new MIDletClassLoader, startApp()
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet, or one of MicroEmulator's own classes being current, means the JAD's
        // MIDlet was not started.
        if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("MIDlet did not start (see the log above)");
        }
        midlet = m;
        return this;
    }

    /** Destroys the MIDlet as the AMS would (destroyApp(true)), ending its threads and timers. */
    public void stop() {
        // Stopping an Emulator that is not running does nothing, so stop can run in every @After.
        if (midlet == null) {
            return;
        }
        MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
        if (ctx != null) {
            // destroyApp is called only when the MIDlet has not already called notifyDestroyed
            // itself.
            if (!destroyNotified) {
                try {
                    ctx.getMIDletAccess().destroyApp(true);
                } catch (Exception e) {
                    // like MicroEmulator: ignore a MIDletStateChangeException when unconditional
                }
            }
            // The context is dropped whether or not destroyApp ran.
            MIDletBridge.destroyMIDletContext(ctx);
        }
        midlet = null;
    }

    /** stop() and start() again: new class loader (fresh statics), same record stores. */
    public Emulator restart() {
        stop();
        return start();
    }

    // ------------------------------------------------------------------ state

    /** The running MIDlet instance (loaded by the MIDlet class loader). */
    public MIDlet midlet() {
        return midlet;
    }

    /**
     * MIDlet classes must be reached through this loader: a class such as GameScreen loaded by the
     * test's own loader would be a separate class with separate statics.
     */
    public ClassLoader midletClassLoader() {
        return midlet.getClass().getClassLoader();
    }

    /** The current Displayable of the MIDlet's Display; null when none or once the MIDlet was destroyed. */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** First exception that ended a thread (the MIDlet's or MicroEmulator's event thread) since start(), or null. */
    public Throwable uncaughtException() {
        return uncaught;
    }

    /** True once the MIDlet called notifyDestroyed() (reset by start/restart). */
    public boolean isDestroyNotified() {
        return destroyNotified;
    }

    /** Durations passed to Display.vibrate(int), in call order (MicroEmulator itself does nothing and returns false). */
    public List<Integer> vibrations() {
        synchronized (vibrations) {
            return new ArrayList<Integer>(vibrations);
        }
    }

    public void clearVibrations() {
        vibrations.clear();
    }

    /** Number of screen repaints (flushGraphics/repaint reaching the display) so far. */
    public long frames() {
        return frames.get();
    }

    /** Loads (and initializes) a class of the MIDlet through the MIDlet class loader. */
    public Class<?> midletClass(String className) {
        try {
            // Passing true runs the class's static initializers if they have not yet run in this
            // loader.
            return Class.forName(className, true, midletClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** Value of a static field (any visibility) of a MIDlet class, e.g. get("GameScreen", "screenState"). */
    public Object get(String className, String field) {
        try {
            Field f = findField(midletClass(className), field);
            // The null receiver makes this static-only; for an instance field Field.get throws
            // NullPointerException.
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String className, String field) {
        // Any numeric field type works through Number; a field of another type throws
        // ClassCastException.
        return ((Number) get(className, field)).intValue();
    }

    public boolean getBoolean(String className, String field) {
        // A boolean field comes back boxed from get; a field of another type throws
        // ClassCastException.
        return (Boolean) get(className, field);
    }

    private static Field findField(Class<?> c, String name) {
        // Walks up the class chain, so inherited statics are found; the first class that declares
        // the name wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    // ------------------------------------------------------------------ keys

    /** keyPressed(code) on the displayed Canvas (queued on MicroEmulator's event thread; waits until handled). */
    public Emulator press(int code) {
        // The code is checked against the device first; sync then makes the call return only after
        // the canvas has handled the key.
        displayAccessOrFail(code).keyPressed(code);
        sync();
        return this;
    }

    /** keyReleased(code) on the displayed Canvas; waits until handled. */
    public Emulator release(int code) {
        displayAccessOrFail(code).keyReleased(code);
        sync();
        return this;
    }

    /** press, hold for holdMs, release. */
    public Emulator tap(int code, long holdMs) {
        press(code);
        // The hold is wall-clock time, so how many game frames see the key held varies; tapFrames
        // holds for a count of frames instead.
        sleep(holdMs);
        return release(code);
    }

    /** press, hold for 100 ms, release. */
    public Emulator tap(int code) {
        return tap(code, 100);
    }

    /** press, hold until {@code frames} more screen frames were drawn, release. */
    public Emulator tapFrames(int code, int frames) {
        press(code);
        // Counts the repaints that arrive after press returned.
        waitFrames(frames);
        return release(code);
    }

    /** True if the device has a button sending this key code. */
    public static boolean deviceHasKey(int code) {
        // Looks at the buttons of DeviceFactory's current device; only J2SEButton entries are
        // compared by key code.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == code) {
                return true;
            }
        }
        return false;
    }

    private DisplayAccess displayAccessOrFail(int code) {
        if (!deviceHasKey(code)) {
            throw new IllegalArgumentException("the device has no key with code " + code);
        }
        DisplayAccess da = displayAccess();
        if (da == null) {
            throw new IllegalStateException("no MIDlet display");
        }
        return da;
    }

    private DisplayAccess displayAccess() {
        // Each link of the chain may be missing once the MIDlet is stopped or destroyed; null is
        // returned, and each caller decides whether that is an error.
        MIDlet m = midlet;
        if (m == null) {
            return null;
        }
        MIDletContext ctx = MIDletBridge.getMIDletContext(m);
        MIDletAccess ma = ctx == null ? null : ctx.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** Waits until every event queued so far on the MIDlet's event thread (keys, repaints, callSerially) was handled. */
    public Emulator sync() {
        DisplayAccess da = displayAccess();
        if (da == null) {
            return this;
        }
        // callSerially runs the Runnable after the events queued before it, so once the latch
        // opens those events have been handled.
        final CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + DEFAULT_TIMEOUT_MS;
        try {
            // A MIDlet that called notifyDestroyed() no longer runs its event queue.
            while (!done.await(10, TimeUnit.MILLISECONDS) && !destroyNotified) {
                // Polled every 10 ms, so a dead event thread is reported at once instead of after
                // the timeout.
                failOnUncaught();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("MIDlet event thread busy for " + DEFAULT_TIMEOUT_MS + " ms");
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends early.
            Thread.currentThread().interrupt();
        }
        return this;
    }

    // ------------------------------------------------------------------ waiting

    /** Throws if a thread died of an exception (MicroEmulator's event thread does, on any exception from the MIDlet). */
    public void failOnUncaught() {
        Throwable t = uncaught;
        if (t != null) {
            // The original exception is passed as the cause, so the test report shows its stack
            // trace.
            throw new AssertionError("uncaught exception in thread " + uncaughtThread, t);
        }
    }

    public Emulator sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /** Waits until condition holds (polled every 10 ms); AssertionError after timeoutMs. */
    public Emulator waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // A thread death fails the wait before the timeout is checked.
            failOnUncaught();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(10);
        }
        return this;
    }

    public Emulator waitUntil(BooleanSupplier condition) {
        return waitUntil(condition, DEFAULT_TIMEOUT_MS);
    }

    /** Waits until n more frames were drawn. */
    public Emulator waitFrames(int n) {
        // Example: with 12 frames so far, n = 5 waits until frame 17, for at most 10000 + 500 ms.
        final long target = frames.get() + n;
        return waitUntil(() -> frames.get() >= target, DEFAULT_TIMEOUT_MS + 100L * n);
    }

    // ------------------------------------------------------------------ screen

    /** Copy of the last frame drawn on the device screen (176x220), or null before the first one. */
    public BufferedImage screenshot() {
        // A copy is returned, so the caller's image does not change as new frames arrive.
        synchronized (frameLock) {
            if (lastFrame == null) {
                return null;
            }
            BufferedImage copy = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(lastFrame, 0, 0, null);
            return copy;
        }
    }

    /** RGB (0xRRGGBB) of a pixel of the last frame. */
    public int pixel(int x, int y) {
        synchronized (frameLock) {
            if (lastFrame == null) {
                throw new IllegalStateException("nothing drawn yet");
            }
            // The alpha bits are masked off, so the result compares directly with 0xRRGGBB values.
            return lastFrame.getRGB(x, y) & 0xFFFFFF;
        }
    }

    private void frameDrawn(MutableImage image) {
        // Only J2SE mutable images are copied; any other image still counts as a frame but leaves
        // lastFrame as it was.
        if (image instanceof J2SEMutableImage) {
            java.awt.Image awt = ((J2SEMutableImage) image).getImage();
            synchronized (frameLock) {
                int w = awt.getWidth(null), h = awt.getHeight(null);
                // The buffer is reused across frames and made again only when the screen size
                // changes.
                if (lastFrame == null || lastFrame.getWidth() != w || lastFrame.getHeight() != h) {
                    lastFrame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                }
                Graphics g = lastFrame.getGraphics();
                g.drawImage(awt, 0, 0, null);
                g.dispose();
            }
        }
        frames.incrementAndGet();
    }

    // ------------------------------------------------------------------ MicroEmulator glue

    private static void log(LoggingEvent e) {
        String m = e.getMessage();
        if ("MIDletThread throws".equals(m) && e.getThrowable() != null) {
            // MicroEmulator catches what ends a MIDlet's own thread and logs it at debug level.
            threadDied(Thread.currentThread(), e.getThrowable());
            return;
        }
        // Other events are printed only at WARN and above, and class-loading messages are dropped
        // even then.
        if (e.getLevel() >= LoggingEvent.WARN && !(m != null && m.startsWith("Loading MIDlet class"))) {
            System.err.println("[microemu] " + e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : ""));
            if (e.getThrowable() != null) {
                e.getThrowable().printStackTrace();
            }
        }
    }

    /** The device class: the default J2SE device, recording vibrate() calls. */
    public static class RecordingDevice extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            // super is still called, so the device's own result is returned unchanged.
            return super.vibrate(duration);
        }
    }

    /** Headless EmulatorContext (as org.microemu.app.Headless), with a repaint listener. */
    private final class Context implements EmulatorContext {
        /**
         * NoUiDisplayComponent needs no window; its repaint listener is where frames are captured.
         */
        private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        Context() {
            displayComponent.addDisplayRepaintListener(Emulator.this::frameDrawn);
        }

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources are looked up through the current MIDlet's class, so they come from the
            // jar in its class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Platform requests are refused: the MIDlet gets false and nothing is opened.
            return false;
        }
    }
}
