/*
 * Checks that launching creates a 76-byte score record, and that LEFT and RIGHT wrap the menu
 * cursor around six entries.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LaunchTest extends Play {
    @Test
    public void launchCreatesTheRecordAndTheArrowsWalkTheSixEntries() throws Exception {
        RecordStore store = RecordStore.openRecordStore(PitGame.RECORD_STORE_NAME, false);
        assertEquals(76, store.getRecord(1).length);
        store.closeRecordStore();
        assertEquals(1, PitGame.state);
        // LEFT from entry 0 wraps to 5, and two RIGHTs from 5 reach 1 by way of 0.
        press(LEFT);
        assertEquals(5, canvas.menu.cursor);
        press(RIGHT, RIGHT);
        assertEquals(1, canvas.menu.cursor);
        assertTrue(canvas.menu.running);
    }
}
