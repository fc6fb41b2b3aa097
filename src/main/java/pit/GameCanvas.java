package pit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that runs the frame loop, about one frame every 80 ms. While the menu is
 * running a frame is PitGame.paint; once choosing a stage slot has stopped it, a GameScreen for
 * that slot ticks each frame until it stops, and the menu goes on in the state the game left.
 * Keys are gathered into the bit masks that both read: keyState holds the keys that are down,
 * pressedKeys and releasedKeys the presses and releases since the last frame.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static long pressedKeys;
    public static long releasedKeys;
    public static int keyState;
    static Random random = new Random();
    PitMIDlet midlet;
    PitGame menu;
    GameScreen game;
    Thread loop; // the thread that runs the frames; cleared to stop it

    public GameCanvas(PitMIDlet midlet, PitGame menu) {
        this.midlet = midlet;
        this.menu = menu;
        setFullScreenMode(true);
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long rest = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs one frame, then clears the presses and releases it has read.
     */
    protected void paint(Graphics g) {
        if (menu.running)
            menu.paint(g);
        else {
            if (game == null)
                game = new GameScreen(menu.selectedSlot);
            game.tick(g);
            if (!GameScreen.running) {
                game = null;
                menu.running = true;
            }
        }
        pressedKeys = 0L;
        releasedKeys = 0L;
        if (menu.quitting || GameScreen.quitRequested) {
            loop = null;
            midlet.notifyDestroyed();
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        keyState |= mask;
        pressedKeys |= mask;
    }

    protected void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        keyState &= ~mask;
        releasedKeys |= mask;
    }

    /**
     * Digits 1 to 9 are 1 << (7 + digit), 0 is 0x20000, * 0x40000 and # 0x80000. The soft keys
     * are 0x10 and 0x20, the arrows 1, 2, 4 and 8 and select 0x100000.
     */
    int keyMask(int keyCode) {
        if (keyCode == KEY_NUM0)
            return 0x20000;
        if (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (7 + keyCode - KEY_NUM0);
        switch (keyCode) {
        case KEY_STAR:
            return 0x40000;
        case KEY_POUND:
            return 0x80000;
        case -6:
            return 0x10;
        case -7:
            return 0x20;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 0x100000;
        }
        return 0;
    }

    /**
     * Both ends are included: randomInt(0, 9) is 0 one time in ten.
     */
    public static int randomInt(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    /**
     * Reads exactly n bytes; callers also use it to skip.
     */
    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int done = 0; done < n;) {
            int count = in.read(data, done, n - done);
            if (count < 0)
                throw new IOException("end of stream");
            done += count;
        }
        return data;
    }

    /**
     * Draws the w x h part of img at (srcX, srcY) at (x, y). The clip is left set to that
     * rectangle.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a title or label in the system font, white, with (x, y) its top-left corner.
     */
    public static void drawText(Graphics g, int x, int y, String s) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
