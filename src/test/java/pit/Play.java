package pit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does, in MicroEmulator's headless device with the record
 * store in memory, then stops its frame loop so that each test runs the frames itself, one
 * paint at a time, with the emulator's key codes.
 */
public abstract class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static PitMIDlet midlet;
    static Image screen;
    GameCanvas canvas;

    /** A fresh start: no record, the statics a run leaves behind reset, the menu on screen. */
    @Before
    public void launch() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pit.PitMIDlet"});
            midlet = (PitMIDlet) MIDletBridge.getCurrentMIDlet();
            pause();
            screen = Image.createImage(176, 208);
        }
        try {
            RecordStore.deleteRecordStore(PitGame.RECORD_STORE_NAME);
        } catch (Exception e) {
        }
        PitGame.state = 1;
        PitGame.highlightRow = -1;
        PitGame.selectedPanel = 0;
        GameScreen.quitRequested = false;
        GameScreen.canPause = false;
        GameScreen.paused = false;
        GameScreen.keepLives = false;
        GameScreen.sfxOff = false;
        set(GameScreen.class, "menuSelection", (byte) 0);
        set(GameScreen.class, "gameState", (byte) 0);
        GameCanvas.keyState = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.releasedKeys = 0;
        run();
    }

    /**
     * A new run of the MIDlet on the record store as it is. The host's event thread still holds
     * paints queued by showing the canvas and by the loop; they are waited out, so that only the
     * test runs frames.
     */
    void run() throws Exception {
        midlet.canvas = null;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        pause();
        canvas = midlet.canvas;
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await();
        }
        GameCanvas.pressedKeys = 0;
    }

    static void pause() throws InterruptedException {
        Thread loop = midlet.canvas.loop;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        loop.join();
    }

    /** Runs n frames, each drawn into screen. */
    void frames(int n) {
        for (int i = 0; i < n; i++)
            canvas.paint(screen.getGraphics());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(PitGame.RECORD_STORE_NAME, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Presses and releases a key around one frame. */
    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            frames(1);
            canvas.keyReleased(key);
        }
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** From the main menu to the first frame of play on the given stage slot. */
    void startGame(int slot) {
        press(SELECT, SELECT);
        for (int i = 0; i < slot; i++)
            press(DOWN);
        press(SELECT);
        for (frames(1); state() != 1 || !(Boolean) get(canvas.game, "levelStarted"); frames(1)) {
            if (state() == 7)
                press(SOFT_LEFT);
            if (state() == 1)
                press('0');
        }
    }

    /** GameScreen's screen state: 6 loading, 7 tutorial, 4 and 5 slices, 1 play, 3 continue, 8 help, 9 name entry. */
    static byte state() {
        return (Byte) get(GameScreen.class, "gameState");
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
