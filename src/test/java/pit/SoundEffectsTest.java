/*
 * Checks sound as heard through play, with the sound numbers collected in sounds after listen().
 * It covers the sfxOff switch set from volume 0 and flipped in the pause menu, and a missing
 * player that must not silence the others. It also covers the level-clear tune playing again after
 * its player was closed.
 */
package pit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundEffectsTest extends Arena {
    /** Puts the next of the level's items under the player for a frame. */
    void pickUp() {
        for (Sprite item : list(0))
            if (item != null) {
                item.setPosition(player().x, player().y);
                break;
            }
        frames(1);
    }

    @Test
    public void soundsLoadedAtVolumeZeroAreOffUntilThePauseMenuSwitchesThemOn() {
        Object loaded = get(GameScreen.class, "soundPlayers");
        set(GameScreen.class, "soundPlayers", null);
        PitGame.volume = 0;
        try {
            play();
            assertTrue(GameScreen.sfxOff);
            listen();
            pickUp();
            assertEquals(asList(), sounds);
            press(SOFT_LEFT, DOWN, SELECT, SOFT_RIGHT);
            assertFalse(GameScreen.sfxOff);
            pickUp();
            assertEquals(asList(1), sounds);
            // There is no DOWN this time, so SELECT hits the sound entry again and turns sound
            // back off; neither the pickup nor playSound(0) adds to sounds.
            press(SOFT_LEFT, SELECT, SOFT_RIGHT);
            pickUp();
            GameScreen.playSound(0);
            assertEquals(asList(1), sounds);
        } finally {
            if (loaded != null)
                set(GameScreen.class, "soundPlayers", loaded);
        }
    }

    @Test
    public void aSoundThatFailedToLoadLeavesTheOthersPlaying() {
        play();
        listen();
        players[3] = null; // as loadSounds leaves a player the device could not create
        pickUp();
        assertEquals(asList(1), sounds);
    }

    @Test
    public void theLevelClearTunePlaysAgainAfterTheHostClosedItsPlayer() throws Exception {
        play();
        Player tune = ((Player[]) get(GameScreen.class, "soundPlayers"))[3];
        GameScreen.playSound(3);
        assertEquals(Player.STARTED, tune.getState());
        // Waits up to 5 seconds (250 × 20 ms) for the tune to stop; it is then expected to be
        // CLOSED, and playing it again must not throw.
        for (int i = 0; i < 250 && tune.getState() == Player.STARTED; i++)
            Thread.sleep(20);
        assertEquals(Player.CLOSED, tune.getState());
        GameScreen.playSound(3);
    }
}
