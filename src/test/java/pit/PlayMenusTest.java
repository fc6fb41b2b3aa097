/*
 * Checks the in-game menus and screens through Arena's key and frame helpers: the minimap toggle,
 * the pause menu's entries, the continue screen after the last life, name entry for a new high
 * score, and the hidden test keys. Screens are told apart by the numbers from state() and
 * PitGame.state. Saved settings are read from the record, where byte 72 holds the difficulty.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayMenusTest extends Arena {
    /** Runs a frame and tells whether the minimap's cyan player square is at (38, 180). */
    boolean miniMapShown() {
        // Runs a frame first so the pixel check sees a screen drawn after the last key.
        frames(1);
        return pixel(38, 180) == 0x00FFFF;
    }

    @Test
    public void hashShowsAndHidesTheMiniMap() {
        GameScreen game = play();
        assertFalse(miniMapShown());
        press('#');
        assertTrue(game.showMiniMap);
        assertTrue(miniMapShown());
        press('#');
        assertFalse(miniMapShown());
    }

    @Test
    public void thePauseMenuContinuesSwitchesSoundShowsHelpAndLeaves() throws Exception {
        play();
        press(SOFT_LEFT);
        assertTrue(GameScreen.inMenu);
        hold(RIGHT, 2);
        // Holding right while the menu is open leaves the player at x 92, so the game stands still
        // behind the menu.
        assertEquals(92, player().x);
        PitGame.difficulty = 3;
        press(SELECT);
        assertFalse(GameScreen.inMenu);
        // Continuing saves: the difficulty set just before is now in record byte 72.
        assertEquals(3, record()[72]);
        press(SOFT_LEFT, DOWN, SELECT);
        assertTrue(GameScreen.sfxOff);
        press(DOWN, SELECT);
        // The third entry opens help (state 8), and SOFT_RIGHT returns to state 1.
        assertEquals(8, state());
        press(SOFT_RIGHT);
        assertEquals(1, state());
        PitGame.difficulty = 1;
        press(DOWN, SELECT);
        // The fourth entry ends the game, drops canvas.game, goes back to main menu state 1 and
        // saves difficulty 1.
        assertFalse(GameScreen.running);
        assertNull(canvas.game);
        assertEquals(1, PitGame.state);
        assertEquals(1, record()[72]);
        startGame(0);
        PitGame.difficulty = 2;
        press(SOFT_LEFT, DOWN);
        canvas.keyPressed(SELECT);
        canvas.game.tick(screen.getGraphics()); // the game's frame alone: Play restarts an ended MIDlet unreliably
        // keyPressed was called with no matching release, so the static key state is cleared by
        // hand for later tests.
        GameCanvas.pressedKeys = GameCanvas.keyState = 0;
        assertTrue(GameScreen.quitRequested);
        assertFalse(GameScreen.running);
        assertEquals(2, record()[72]);
    }

    @Test
    public void withNoLifeLeftTheContinueScreenRestartsTheLevelOrGivesUp() {
        play();
        GameScreen.livesLeft = 1;
        GameScreen.score = 5000;
        hit();
        // Losing the last life opens the continue screen, state 3.
        assertEquals(3, state());
        frames(100);
        press(SOFT_LEFT);
        // SOFT_LEFT restarts the level with three lives and three enemies in list 2 while the
        // score is kept.
        assertEquals(1, state());
        assertEquals(3, GameScreen.livesLeft);
        assertEquals(3, count(2));
        assertEquals(5000, GameScreen.score);
        press('0');
        GameScreen.livesLeft = 1;
        hit();
        // SOFT_RIGHT gives up: the game stops, and one frame later the main menu runs.
        press(SOFT_RIGHT);
        assertFalse(GameScreen.running);
        frames(1);
        assertEquals(1, PitGame.state);
        assertTrue(canvas.menu.running);
    }

    @Test
    public void aNewRecordTakesThreeLettersAndShowsItsRowInTheHallOfFame() throws Exception {
        play();
        GameScreen.livesLeft = 1;
        GameScreen.score = 70000;
        hit();
        press(SOFT_RIGHT);
        // A score of 70000 earns a place in the table, so giving up leads to name entry, state 9.
        assertEquals(9, state());
        press(UP, RIGHT, DOWN, RIGHT, DOWN, DOWN, LEFT, UP);
        // The arrow keys edit the name in place in row 1 of playerNames.
        assertEquals("UAY", PitGame.playerNames[1]);
        press(SELECT, SELECT);
        assertEquals(5, PitGame.state);
        assertEquals(1, PitGame.highlightRow);
        // After two SELECTs the hall of fame (state 5) highlights row 1, whose name sits in record
        // bytes 13 to 15.
        assertEquals("UAY", new String(record(), 13, 3));
        frames(1);
        assertTrue(canvas.menu.running);
    }

    @Test
    public void theHiddenSequenceUnlocksTheTestKeys() {
        // RIGHT, SELECT opens the settings, where 9755 turns the test keys on.
        press(RIGHT, SELECT, '9', '7', '5', '5');
        assertTrue(GameScreen.canPause);
        frames(10);
        press(SOFT_RIGHT);
        // A fixed seed makes the started level the same on every run.
        GameCanvas.random = new Random(7);
        startGame(0);
        press('*');
        assertTrue(GameScreen.paused);
        hold(RIGHT, 2);
        assertEquals(92, player().x);
        press('9');
        assertFalse(GameScreen.paused);
        // After '9' unpauses and 45 frames pass, the game is on level index 1.
        frames(45);
        assertEquals(1, num("levelIndex"));
        press('0');
        frames(5);
        press('*', '1'); // level 1's enemies test their paths in this frame
        frames(45);
        assertEquals(0, num("levelIndex"));
        assertEquals(0, num("stage"));
        press('*', '7', '0');
        assertTrue(GameScreen.keepLives);
        // With keepLives set, a hit leaves all three lives.
        hit();
        assertEquals(3, GameScreen.livesLeft);
        int[] first = {0, 4, 9, 15, 21};
        // '*' then digit k jumps to stage k - 1 at its first level index; the order 5, 2, 1, 3, 4
        // makes every jump land on a new stage.
        for (int k : new int[] {5, 2, 1, 3, 4}) {
            press('*', '0' + k);
            frames(45);
            assertEquals(first[k - 1], num("levelIndex"));
            assertEquals(k - 1, num("stage"));
        }
    }
}
