/*
 * Checks that choosing the entry one LEFT from the main menu's start ends the MIDlet.
 */
package pit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Play {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        press(LEFT);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        press(SELECT);
        assertTrue(canvas.menu.quitting);
        assertFalse(canvas.menu.running);
        // The paint that sees quitting calls notifyDestroyed, and after that MicroEmulator no
        // longer has a context for the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
