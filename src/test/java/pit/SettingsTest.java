/*
 * Checks the settings screen (state 2). Volume and difficulty clamp at their ends and are saved
 * only on leaving, and the 9755 key sequence toggles the test keys with a blinking screen.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends Play {
    @Test
    public void arrowsSetVolumeAndDifficultyWithinTheirRangesAndLeavingSavesThem() throws Exception {
        press(RIGHT, SELECT);
        assertEquals(2, PitGame.state);
        press(RIGHT, RIGHT, RIGHT);
        // Volume tops out at 5 and bottoms out at 0, however many more presses follow.
        assertEquals(5, PitGame.volume);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, PitGame.volume);
        press(DOWN, LEFT, LEFT);
        assertEquals(1, PitGame.difficulty);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, PitGame.difficulty);
        // Byte 73 still holds the earlier volume of 3.
        assertEquals(3, record()[73]); // not saved yet
        press(SOFT_RIGHT);
        assertEquals(1, PitGame.state);
        byte[] data = record();
        assertEquals(3, data[72]);
        assertEquals(0, data[73]);
    }

    @Test
    public void nineSevenFiveFiveTogglesTheTestKeysAndTheScreenBlinks() {
        press(RIGHT, SELECT);
        press('9', '7', '5');
        assertFalse(GameScreen.canPause);
        press('5');
        assertTrue(GameScreen.canPause);
        for (int i = 0; i < 10; i++) {
            frames(1);
            // Even frames draw (88, 100) black and odd frames do not.
            assertEquals("frame " + i + " blank", i % 2 == 0, pixel(88, 100) == 0);
        }
        press('9', '7', '5', '5');
        assertFalse(GameScreen.canPause);
    }
}
