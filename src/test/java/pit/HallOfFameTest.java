package pit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HallOfFameTest extends Play {
    /** The top of the first row of the table: the first pixel down column 31 that differs from the background. */
    int firstRow() {
        int y = 27;
        while (y < 196 && pixel(31, y) == pixel(31, 26))
            y++;
        return y;
    }

    @Test
    public void theTableSlidesInEachTimeItOpensAndANewRecordsRowBlinksEvenInEighthPlace() {
        press(RIGHT, RIGHT, RIGHT, SELECT);
        frames(1); // rows start 100 px below their rest at 51 and rise 2 px a frame
        assertEquals(151, firstRow());
        frames(19);
        frames(1);
        assertEquals(111, firstRow());
        frames(40);
        frames(1);
        assertEquals(51, firstRow());
        press(SOFT_RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        frames(1);
        assertEquals(151, firstRow());
        frames(60);
        PitGame.highlightRow = 7; // as name entry leaves it; row r rests at y 51 + 16 * r
        for (int i = 0; i < 4; i++) {
            boolean even = PitGame.ticks % 2 == 0;
            frames(1);
            assertEquals(even, pixel(31, 169) == pixel(31, 57));
            assertEquals(pixel(31, 57), pixel(31, 73));
        }
    }
}
