/*
 * Drives whole play sessions through Arena's helpers and checks the level rules by reading the
 * game's fields. It covers the trail the player lays and the partner that walks it, chain scoring,
 * losing a life, clearing a level and unlocking the next stage, enemy respawn markers, a chaser's
 * beam, and building every spawnable enemy. Each test starts with play(), steers with press, hold
 * and frames, and reads state through num, of, list and count. Map positions are compared as cell
 * numbers from cell().
 */
package pit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class PlayLevelTest extends Arena {
    /** The map cell under a sprite, row * 100 + column. */
    int cell(Sprite s) {
        // Subtracts the scroll offsets before dividing by the 8-pixel cell size. For example, a
        // sprite at x 120 with offsetX -60 is in column (120 + 60) / 8 = 22.
        return (s.y - num("offsetY")) / 8 * 100 + (s.x - num("offsetX")) / 8;
    }

    @Test
    public void thePartnerRunsTheTrailAndKnocksOutAnEnemyOnIt() {
        play();
        level(3);
        clear(2);
        listen();
        Sprite p = player();
        press('5');
        hold(RIGHT, 8);
        // Eight frames right take the player from column 18 to column 22, four cells, hence the
        // trail of four checked below.
        assertEquals(120, p.x);
        assertEquals(-60, num("offsetX"));
        assertEquals(4, num("trailLength"));
        enemy(15, 20);
        press('5');
        // The partner's run knocks out the enemy placed on the trail: one knockout scores 400 and
        // lowers the enemy count to 9.
        assertEquals(400, GameScreen.score);
        assertEquals(9, num("enemyTotal"));
        assertEquals(asList(0), sounds);
        byte[][] occupied = (byte[][]) of("occupancy");
        assertEquals(0, occupied[15 - 3][18 - 2]);
        assertEquals(1, occupied[15 - 3][19 - 2]);
        // The knocked-out enemy comes back as the only entry in list 2, and the loop expects it on
        // a tileMap cell holding 2.
        assertEquals(1, count(2));
        for (Sprite e : list(2))
            if (e != null)
                assertEquals(2, ((short[][]) of("tileMap"))[cell(e) / 100][cell(e) % 100]);
        // Three frames later the player stands again (state 0) and the trail is emptied.
        frames(3);
        assertEquals(0, p.state);
        assertEquals(0, num("trailLength"));
    }

    @Test
    public void theTrailGrowsShrinksAndPast60CellsThePartnerWalksIt() {
        play();
        Sprite partner = (Sprite) of("partner");
        press('5');
        hold(RIGHT, 2);
        assertEquals(1, num("trailLength"));
        hold(LEFT, 2); // back onto the first cell
        assertEquals(0, num("trailLength"));
        // Stepping back takes the cell out of the occupancy grid as well as off the count.
        assertEquals(0, ((byte[][]) of("occupancy"))[15 - 3][19 - 2]);
        for (int i = 0; i < 8; i++) { // round the block from (15,18) by (13,18), (13,16), (15,16): 8 cells
            hold(UP, 4);
            hold(LEFT, 4);
            // The last lap stops after up and left: seven laps of 8 cells plus 4 gives the 60
            // checked next.
            if (i < 7) {
                hold(DOWN, 4);
                hold(RIGHT, 4);
            }
        }
        assertEquals(60, num("trailLength"));
        assertEquals(1518, cell(partner));
        // One step past 60 cells sets the partner walking (state 2) from the start cell 1518.
        hold(DOWN, 1);
        assertEquals(2, partner.state);
        frames(1);
        // After one frame the partner has reached the trail's second entry, 1418, one row up.
        assertEquals(1, num("trailStart"));
        assertEquals(1418, cell(partner));
        // Sixty frames walk the rest; after that the trail is empty and the occupancy grid is
        // gone.
        frames(60);
        assertEquals(0, partner.state);
        assertEquals(0, num("trailLength"));
        assertNull(of("occupancy"));
    }

    @Test
    public void knockOutsInOneRunDoubleThePoints() {
        play();
        set(canvas.game, "enemyTotal", (short) 20); // the level doesn't end on the way
        press('5');
        hold(LEFT, 8);
        hold(UP, 4);
        short[][] trail = (short[][]) of("trail");
        int[] gains = new int[6];
        for (int i = 0; i < 6; i++) { // an enemy on each cell the partner steps onto
            int before = GameScreen.score;
            // Trail entry i + 1 is the cell the partner steps onto in step i, so each enemy is met
            // one frame after the last; only the first press starts the run.
            enemy(trail[1][i + 1], trail[0][i + 1]);
            if (i == 0)
                press('5');
            else
                frames(1);
            gains[i] = GameScreen.score - before;
        }
        // Each knockout in one run doubles the previous gain, up to 6400, which then repeats.
        assertArrayEquals(new int[] {400, 800, 1600, 3200, 6400, 6400}, gains);
        frames(1);
        press('5');
        hold(DOWN, 2);
        enemy(14, 14);
        press('5');
        // The six gains sum to 18800; a knockout in a new run scores 400 again, so the chain does
        // not carry over between runs.
        assertEquals(18800 + 400, GameScreen.score);
    }

    @Test
    public void anEnemyTakesALifeAndThePlayerFallsBackIn() {
        play();
        listen();
        hold(RIGHT, 8);
        assertEquals(-60, num("offsetX"));
        // A hit costs one of three lives, plays sound 2 and shifts offsetX from -60 to -56.
        hit();
        assertEquals(2, GameScreen.livesLeft);
        assertEquals(asList(2), sounds);
        assertEquals(-56, num("offsetX"));
        // After 39 more frames the player stands at the start cell 1518 with 30 frames of
        // invulnerability left.
        frames(39);
        Sprite p = player();
        assertEquals(0, p.state);
        assertEquals(1518, cell(p));
        assertEquals(30, GameScreen.invulnerableTimer);
    }

    @Test
    public void theLastEnemyFleesToTheGoalAndTheClearedLevelPaysItsItemsAndUnlocksStage2() throws Exception {
        play();
        level(3);
        clear(2);
        listen();
        Sprite p = player();
        // Three items put under the player are picked up together, giving the three sound 1s;
        // sound 3 follows when the level is cleared.
        short[] items = {1010, 1010, 1020};
        for (int i = 0; i < 3; i++) {
            list(0)[i].type = items[i];
            list(0)[i].setPosition(p.x, p.y);
        }
        set(canvas.game, "enemyTotal", (short) 1);
        Sprite e = enemy(3, 24); // the goal (3,18) is left along row 3, the player down column 24
        // The last enemy is expected at the goal cell 318 after 25 frames and gone 15 frames
        // later, taking the enemy count to 0.
        frames(25);
        assertEquals(318, cell(e));
        assertEquals(1, count(2));
        frames(15);
        assertEquals(0, count(2));
        assertEquals(0, num("enemyTotal"));
        // Waits at most 100 frames for play (state 1) to end.
        for (int i = 0; i < 100 && state() == 1; i++)
            frames(1);
        assertEquals(asList(1, 1, 1, 3), sounds);
        // The expected 250 is written as two 100s and a 50, one term per item picked up.
        assertEquals(2 * 100 + 50, GameScreen.score);
        assertEquals(4, num("levelIndex"));
        // slotCount is still 1 here; it becomes 2, with record byte 74 holding 2, only after the
        // next level starts in stage 1 with 6 enemies.
        assertEquals(1, PitGame.slotCount);
        for (int i = 0; i < 60 && state() != 1; i++)
            frames(1);
        assertEquals(1, num("stage"));
        assertEquals(6, num("enemyTotal"));
        assertEquals(2, PitGame.slotCount);
        assertEquals(2, record()[74]);
    }

    @Test
    public void aKnockedOutEnemyComesBackOnAnotherSpawnMarkerTheLastOneIncluded() {
        play();
        level(3); // ten in the list: four on the markers, six to come back
        Set<Integer> markers = new TreeSet<Integer>();
        int last = 0;
        for (int i = 0; i < 6; i++) {
            clear(2);
            // Knocks the enemy out directly through onEnemyKilled; the one that comes back is read
            // from list 2 and must land on a different marker than the previous one.
            call(canvas.game, "onEnemyKilled", enemy(15, 20));
            int back = cell(list(2)[0]);
            assertNotEquals(last, back);
            markers.add(last = back);
        }
        // All six comebacks must land on one of these four cells, and the last of them, 1930, must
        // be among them.
        assertTrue(asList(306, 330, 1906, 1930).containsAll(markers));
        assertTrue(markers.contains(1930)); // the last marker too
    }

    @Test
    public void aChasersBeamGrows12PixelsAFrameDownOrRightAndHitsThePlayerWhenItReaches() {
        play();
        Sprite p = player();
        int[][] cells = {{19, 18, 3, 18}, {7, 28, 7, 12}}; // the player's cell, the chaser's 16 cells up or left
        int[][] firstBeams = {{90, 36, 4, 48}, {44, 56, 48, 4}};
        int[] hitFrames = {10, 11};
        for (int i = 0; i < 2; i++) {
            clear(2);
            clear(5);
            // Waits for the player to stand again after the previous case's hit, then clears
            // invulnerability so the beam can hit.
            for (int f = 0; f < 60 && p.state != 0; f++)
                frames(1);
            GameScreen.invulnerableTimer = 0;
            // col * 8 - 52 and row * 8 + 12 invert cell() for offsets -52 and 12; the first case
            // puts the player at (92, 164), cell 1918.
            p.setPosition(cells[i][1] * 8 - 52, cells[i][0] * 8 + 12);
            Sprite chaser = (Sprite) call(canvas.game, "createEnemy", cells[i][3] * 8 - 52, cells[i][2] * 8 + 12, 4);
            chaser.speed = 0; // it stands still and fires
            // Reads the beam once the chaser's timer reaches 5; the 48-pixel length is four growth
            // steps of 12.
            for (int f = 0; f < 100 && chaser.timer < 5; f++)
                frames(1);
            assertArrayEquals(firstBeams[i], new int[] {num("beamX"), num("beamY"), num("beamWidth"), num("beamHeight")});
            for (int f = 0; f < 30 && p.state == 0; f++)
                frames(1);
            // The vertical beam is expected to reach the player at timer 10, the horizontal one at
            // 11.
            assertEquals(hitFrames[i], chaser.timer);
        }
    }

    @Test
    public void everyEnemyInEveryLevelsSpawnListCanBeBuilt() {
        play();
        // Builds one enemy of each type in every level's spawn list and skips values above 21; the
        // test passes when no build throws.
        for (byte[][] levels : (byte[][][]) of("spawnTable"))
            for (byte[] spawns : levels)
                for (byte type : spawns)
                    if (type <= 21) {
                        clear(2);
                        call(canvas.game, "createEnemy", 92, 132, (int) type);
                    }
    }
}
