/*
 * Plays the boss level from slot 0 and checks that the boss starts with 70 health, that pressing
 * '5' once a trail through it has been drawn takes one point, and that its defeat leads to name
 * entry, unlocks the character and writes the score to the record.
 */
package pit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossLevelTest extends Arena {
    @Test
    public void thePartnerWearsTheBossDownAndItsDefeatEndsTheGameWithANewRecord() throws Exception {
        GameScreen game = play();
        level(21);
        clear(2);
        clear(0);
        Sprite boss = (Sprite) of("bossSprite");
        assertTrue(game.bossActive);
        assertEquals(70, boss.health);
        boss.speed = 0; // it stands on (11,18)
        hold(UP, 8);
        press('5');
        hold(RIGHT, 14); // a trail through the boss along row 11, to (11,25) out of its reach
        assertEquals(1, player().state);
        assertEquals(70, boss.health);
        press('5');
        assertEquals(69, boss.health);
        // Set to 2, the boss needs only two more frames to reach 0 and set bossDefeated.
        boss.health = 2;
        frames(2);
        assertEquals(0, boss.health);
        assertTrue(game.bossDefeated);
        GameScreen.score = 55000;
        // The 200-frame cap makes a game that never leaves play fail the next assert instead of
        // looping forever.
        for (int i = 0; i < 200 && state() == 1; i++)
            frames(1);
        assertEquals(9, state());
        assertEquals(2, GameScreen.highlightedRank);
        assertEquals(1, PitGame.characterUnlocked);
        byte[] record = record();
        assertEquals(1, record[75]);
        // The record holds the score in bytes 18 to 20, low byte first: 55000 is 0xD6D8, so D8,
        // D6, 00.
        assertEquals(55000, (record[18] & 0xFF) | (record[19] & 0xFF) << 8 | (record[20] & 0xFF) << 16);
    }
}
