package pit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class AboutTest extends Play {
    /** Whether any text is drawn between the rows y0 and y1 of the last frame. */
    boolean inked(int y0, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < 176; x++)
                if (pixel(x, y) != pixel(0, y))
                    return true;
        return false;
    }

    @Test
    public void theCreditsScrollInFromBelowAndLoopUntilBack() {
        press(LEFT, LEFT, SELECT);
        assertEquals(4, PitGame.state);
        frames(1);
        int[] first = new int[176 * 208];
        screen.getRGB(first, 0, 176, 0, 0, 176, 208);
        assertFalse(inked(35, 120));
        assertTrue(inked(131, 145));
        // one loop later, 35 lines of 18 px, the screen is the same again
        int loop = PitGame.credits.length * (Font.getDefaultFont().getHeight() + 4);
        frames(loop - 1);
        frames(1);
        assertEquals(loop + 1, PitGame.creditsScroll);
        int[] again = new int[176 * 208];
        screen.getRGB(again, 0, 176, 0, 0, 176, 208);
        assertArrayEquals(first, again);
        press(SOFT_RIGHT);
        assertEquals(1, PitGame.state);
        assertNull(PitGame.credits);
    }
}
