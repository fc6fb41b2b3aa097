/*
 * Follows a new game on slot 0 through the loading bar, the tutorial skipped with the left soft
 * key and the uncovering slice, to play, where the level waits for a key.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest extends Play {
    @Test
    public void loadingBarThenTheTutorialSkippedThenTheSliceAndPressAnyKey() {
        press(SELECT, SELECT, SELECT);
        frames(20);
        frames(1); // the 21st loading frame draws the bar at 20 of 46 images, 3 px each from x 19
        assertEquals(6, state());
        assertEquals((byte) 21, get(canvas.game, "loadIndex"));
        // 20 images at 3 px from x 19 fill the bar up to x 78, so x 77 has the bar colour and x 80
        // does not.
        assertEquals(0x00CCFF, pixel(77, 127));
        assertEquals(0x000066, pixel(80, 127));
        frames(25);
        assertEquals(6, state());
        // Loading lasts 47 frames, and the 47th frame shows the tutorial.
        frames(1);
        assertEquals(7, state());
        frames(5);
        assertEquals(7, state());
        press(SOFT_LEFT);
        assertEquals(5, state());
        frames(21);
        assertEquals(5, state());
        frames(1);
        assertEquals(1, state());
        frames(10);
        assertFalse((Boolean) get(canvas.game, "levelStarted"));
        // Any key, here '3', starts the level.
        press('3');
        assertTrue((Boolean) get(canvas.game, "levelStarted"));
        assertEquals((byte) 0, get(canvas.game, "levelIndex"));
    }
}
