import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in MicroEmulator's headless runner on the 240x320 device, and plays it by its keys. */
final class Emulator {
    static PumpItUp app;

    /** Starts the MIDlet with the record stores in memory or in files, ending one still running. */
    static PumpItUp start(String rms) throws Exception {
        PumpItUp previous = app;
        // Only a MIDlet that is still current is ended, which also stops its frame loop and music.
        if (previous != null && MIDletBridge.getCurrentMIDlet() == previous) {
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
        }
        // The system class loader makes the MIDlet's classes the test's own, so the cast below and
        // PumpItUp.screenState refer to the same class.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", rms,
                "--appclassloader", "system", "PumpItUp"});
        // Waits up to 500 × 20 ms = 10 s for a new MIDlet showing the menu canvas. On timeout it
        // returns whatever it has.
        for (int i = 0; i < 500 && (app == previous || app.display == null
                || app.display.getCurrent() != app.menuCanvas); i++) {
            Thread.sleep(20);
            // Another MIDlet may be current while the runner starts.
            app = MIDletBridge.getCurrentMIDlet() instanceof PumpItUp ? (PumpItUp) MIDletBridge.getCurrentMIDlet() : previous;
        }
        return app;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Presses and releases each key, each followed by one frame. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // The key is released before the frame, so a key that must stay held across frames has
            // to be pressed on display() directly.
            display().keyPressed(key);
            display().keyReleased(key);
            frames(1);
        }
    }

    /** Runs on the event thread once all that is queued before it has run there. */
    static void onEventThread(Runnable runnable) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(() -> {
            runnable.run();
            done.countDown();
        });
        // The events of a MIDlet that has just ended run no more.
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Paints the shown canvas n times, as the MIDlet's frame loop does, only faster; each paint
     * comes after the keys already pressed.
     */
    static void frames(int n) throws Exception {
        // Stops early once the MIDlet has ended.
        for (int i = 0; i < n && MIDletBridge.getCurrentMIDlet() == app; i++) {
            // Lets key events already queued run before the paint.
            onEventThread(() -> { });
            Displayable shown = app.display.getCurrent();
            if (shown instanceof Canvas) {
                ((Canvas) shown).repaint();
                // callSerially runs only after pending repaints are serviced, so this waits for
                // the paint.
                onEventThread(() -> { });
            }
        }
    }

    /** What the display shows after one more frame. */
    static BufferedImage screen() throws Exception {
        frames(1);
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        // A copy is taken so that later paints leave the returned image unchanged.
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Copied between two paints, on the thread that paints.
        onEventThread(() -> copy.getGraphics().drawImage(shown, 0, 0, null));
        return copy;
    }

    /** Paints frames until the condition holds, at most max of them; tells whether it held. */
    static boolean until(Callable<Boolean> condition, int max) throws Exception {
        // The condition is checked before each frame, so a max of 0 only checks it.
        for (int i = 0; i < max && !condition.call(); i++) {
            frames(1);
        }
        return condition.call();
    }

    /** From the loading bar to the main menu, with sound on. */
    static void toMenu() throws Exception {
        // 30 frames fill the loading bar. Then '*' answers yes to sound and '5' leaves the intro
        // picture.
        frames(30);
        press('*', '5');
        frames(1);
    }

    /** From the main menu's first row, through the intro text, to a running round. */
    static void startRound() throws Exception {
        // The first '5' selects the first row, and the second goes past the intro text.
        press('5', '5');
        until(() -> app.display.getCurrent() == app.game && app.game.state == 0, 20);
    }

    /** Fills lane 9's gauge, and plays on to the score screen. */
    static void crash() throws Exception {
        int[] gauge = (int[]) get(app.game, "laneGauge");
        // 30 is a full gauge. It is written between two paints.
        onEventThread(() -> gauge[9] = 30);
        until(() -> app.game.state == 2, 200);
    }

    /** A field of the running game, however declared. */
    static Object get(Object owner, String name) throws Exception {
        // Only the owner's own class is searched, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a field of the running game between two paints. */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        onEventThread(() -> {
            try {
                field.set(owner, value);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }
}
