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
        if (canvas != null)
            return;
        PitGame.loadRecords();
        canvas = new GameCanvas(this, new PitGame());
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
