package pit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it loads the score record, makes the menu and shows the canvas that
 * runs the frame loop.
 */
public class PitMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            PitGame.loadRecords();
            canvas = new GameCanvas(this, new PitGame());
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.loop = new Thread(canvas);
        canvas.loop.start();
    }

    /**
     * The frame loop stops while the host pauses the MIDlet and starts again with startApp.
     */
    protected void pauseApp() {
        canvas.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
    }
}
