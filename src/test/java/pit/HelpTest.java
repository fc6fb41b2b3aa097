/*
 * Opens help with two RIGHTs from the menu start and checks that every wrapped line is narrower
 * than 162 px and that no text is lost. It also checks that scrolling stops at 0 and at the line
 * count less the lines that fit in 160 px.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest extends Play {
    @Test
    public void theHelpTextIsWrappedToTheScreenAndScrollsWithinItsEnds() {
        press(RIGHT, RIGHT, SELECT);
        assertEquals(3, PitGame.state);
        Font font = Font.getDefaultFont();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < PitGame.helpLines.size(); i++) {
            String line = (String) PitGame.helpLines.elementAt(i);
            assertTrue(line, font.stringWidth(line) < 162);
            text.append(line);
        }
        // Joining the lines gives back helpText without its newlines, so wrapping drops the
        // newlines and adds no characters.
        assertEquals(PitGame.helpText.replace("\n", ""), text.toString());
        int end = PitGame.helpLines.size() - 160 / font.getHeight();
        assertTrue(end > 0);
        press(UP);
        assertEquals(0, PitGame.helpScroll);
        // Three presses past the end show that the scroll stops at end.
        for (int i = 0; i < end + 3; i++)
            press(DOWN);
        assertEquals(end, PitGame.helpScroll);
        press(UP);
        assertEquals(end - 1, PitGame.helpScroll);
    }
}
