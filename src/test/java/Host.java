import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite in MicroEmulator's headless mode, drives it with key codes and
 * reaches the game's classes through the MIDlet's class loader, as the host loads them.
 */
final class Host {

    static final List<String> requests = new Vector<String>();
    private static Common host;

    /**
     * Starts the game anew from the JAD, in the same host; extra lines go in a copy of the JAD. A
     * clean start has no record stores.
     */
    static void start(String extraJadLines, boolean clean) throws Exception {
        String jad = "target/BigFoot.jad";
        if (extraJadLines != null) {
            // The extra lines go in a copy, so the built JAD stays as it is.
            StringBuilder s = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()), "UTF-8"));
            jad = "target/BigFootExtra.jad";
            FileWriter w = new FileWriter(jad);
            w.write(s.append("\n").append(extraJadLines).append("\n").toString());
            w.close();
        }
        // Noted so that the wait below sees a new MIDlet, not the one already running.
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        // The first call boots the headless host; later calls reuse it in the same JVM.
        if (host == null) {
            Headless.main(new String[] { jad });
            host = (Common) MIDletBridge.getMicroEmulator();
        } else {
            // As a player does: the host's launcher lists the suite's MIDlet, which is started.
            Common.openMIDletUrlSafe(new File(jad).toURI().toString());
            if (clean) {
                // Stores are deleted after the suite is opened but before the MIDlet starts, so it
                // starts with none.
                host.getRecordStoreManager().deleteStores();
            }
            host.initMIDlet(true);
        }
        // Wrapped once. Every call goes on to the host but platformRequest, which is recorded and
        // answered with false.
        if (!Proxy.isProxyClass(MIDletBridge.getMicroEmulator().getClass())) {
            // The host as it is, but for the pages the game asks it to show, which are noted.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] { MicroEmulator.class }, (p, m, a) -> {
                if (m.getName().equals("platformRequest")) {
                    requests.add((String) a[0]);
                    return Boolean.FALSE;
                }
                return m.invoke(host, a);
            }));
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BigFoot")
                && get("Screen", "instance") != null && menu() != null);
    }

    static void start(String extraJadLines) throws Exception {
        start(extraJadLines, false);
    }

    /** Starts the game with no record stores and the intro already shown, at the main menu. */
    static void startAtMenu() throws Exception {
        start(null, true);
        set("MenuScreen", "introDone", true);
        frames(2);
    }

    static boolean hasStore(String name) {
        String[] names = MIDletBridge.getMicroEmulator().getRecordStoreManager().listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static Class<?> cls(String name) throws Exception {
        // Through the MIDlet's loader: the same class from the test classpath would be another
        // class with its own statics.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // Superclasses are searched too. A String target names a class, whose static field is
        // meant.
        for (Class<?> c = target instanceof String ? cls((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when the target is a class name. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof String ? cls((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only; the first match wins.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The game's own exception is rethrown, not the reflection wrapper.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object newInstance(String name) throws Exception {
        return cls(name).newInstance();
    }

    /** A text of the current language file. */
    static String text(String key) throws Exception {
        return ((String[][]) get("Localization", "strings"))[(Integer) get("Localization", key)][0];
    }

    static Object screen() throws Exception {
        return get("Screen", "instance");
    }

    static Object menu() throws Exception {
        return get(screen(), "menuScreen");
    }

    static String menuLabel() throws Exception {
        return (String) call(menu(), "getMenuLabel", get(menu(), "selected"));
    }

    /** Presses and releases a key, then lets the game's loop take it and draw two frames. */
    static void key(int code) throws Exception {
        final Object screen = screen();
        final int paints = (Integer) get(screen, "paintCount");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Two paints, or screenState 3, ends the wait.
        waitFor(() -> (Integer) get(screen, "paintCount") >= paints + 2 || ((Number) get(screen, "screenState")).intValue() == 3);
    }

    /** Waits up to 30 s for a condition. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static void frames(int n) throws InterruptedException {
        // Real time: 100 ms a frame, plus 50 ms of margin.
        Thread.sleep(100 * n + 50);
    }

    /** One frame of a Game's process, of the loop's 100 ms. */
    static void process(Object game) throws Exception {
        set("Screen", "frameTimeMs", 100L);
        call(game, "process");
    }

    /** Runs a Game's frames as the game's loop does: process, then paint. */
    static void step(Object game, int frames) throws Exception {
        Image image = Image.createImage(208, 208);
        for (int i = 0; i < frames; i++) {
            process(game);
            call(game, "paint", image.getGraphics());
        }
    }
}
