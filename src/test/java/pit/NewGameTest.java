/*
 * Checks that the character panel and the stage slot move only onto unlocked entries, and that
 * starting from the third slot reaches level 9 of stage 2 with no tutorial on the way.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Play {
    @Test
    public void unlockedCharacterAndStageSlotsOnlyThenTheStagesFirstLevel() {
        press(SELECT);
        assertEquals(6, PitGame.state);
        // RIGHT leaves the panel at 0 while characterUnlocked is 0.
        press(RIGHT);
        assertEquals(0, PitGame.selectedPanel);
        PitGame.characterUnlocked = 1;
        press('6');
        assertEquals(1, PitGame.selectedPanel);
        press(LEFT, LEFT);
        assertEquals(1, PitGame.selectedPanel);
        press(SELECT);
        assertEquals(7, PitGame.state);
        press(DOWN);
        assertEquals(0, canvas.menu.selectedSlot);
        PitGame.slotCount = 3;
        // With three slots, UP from slot 0 wraps to slot 2, and three DOWNs come back round to it.
        press(UP);
        assertEquals(2, canvas.menu.selectedSlot);
        press(DOWN, DOWN, DOWN);
        assertEquals(2, canvas.menu.selectedSlot);
        press(SELECT);
        assertFalse(canvas.menu.running);
        for (int i = 0; i < 100 && state() != 1; i++) {
            frames(1);
            // Starting from slot 2 must never pass through state 7, the tutorial.
            assertTrue(state() != 7);
        }
        assertEquals((byte) 9, get(canvas.game, "levelIndex"));
        assertEquals((byte) 2, get(canvas.game, "stage"));
    }
}
