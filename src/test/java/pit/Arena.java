package pit;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.After;

/** Helpers for the tests that play a level: the game's sprites, level jumps and the sounds. */
abstract class Arena extends Play {
    final List<Integer> sounds = new ArrayList<Integer>();
    Player[] players, real;

    /** Slot 0 with a seeded random, the tutorial skipped, the level's enemies taken out. */
    GameScreen play() {
        GameCanvas.random = new Random(7);
        startGame(0);
        clear(2);
        return canvas.game;
    }

    Object of(String name) {
        return get(canvas.game, name);
    }

    int num(String name) {
        return ((Number) of(name)).intValue();
    }

    Sprite player() {
        return (Sprite) of("player");
    }

    Sprite[] list(int slot) {
        return ((Sprite[][]) of("spriteLists"))[slot];
    }

    int count(int slot) {
        return ((byte[]) of("spriteCounts"))[slot];
    }

    void clear(int slot) {
        for (Sprite s : list(slot))
            if (s != null)
                call(canvas.game, "removeSprite", s);
    }

    /** A type 0 enemy on the centre of map cell (row, col). */
    Sprite enemy(int row, int col) {
        return (Sprite) call(canvas.game, "createEnemy", col * 8 + (Byte) of("offsetX") + 4, row * 8 + (Byte) of("offsetY") + 4, 0);
    }

    /** Goes to a level the way the test keys do: cover, build, uncover, then any key. */
    void level(int index) {
        set(canvas.game, "levelIndex", (byte) index);
        set(GameScreen.class, "gameState", (byte) 4);
        set(canvas.game, "stateFrame", (byte) 0);
        for (int i = 0; i < 60 && state() != 1; i++)
            frames(1);
        press('0');
    }

    /** An enemy steps onto the unprotected player; frames run until the hit is over. */
    void hit() {
        GameScreen.invulnerableTimer = 0;
        Sprite p = player();
        call(canvas.game, "createEnemy", (int) p.x, (int) p.y, 0);
        frames(1);
        clear(2);
        for (int i = 0; i < 20 && p.state != 8 && state() != 3; i++)
            frames(1);
    }

    /** Swaps the game's players for ones that note which sound starts. */
    void listen() {
        players = (Player[]) get(GameScreen.class, "soundPlayers");
        real = players.clone();
        for (int i = 0; i < players.length; i++) {
            final int n = i;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> {
                if (m.getName().equals("start"))
                    sounds.add(n);
                return m.getReturnType() == int.class ? 0 : null;
            });
        }
    }

    /** Puts back the game's players and an unseeded random. */
    @After
    public void restore() {
        if (real != null)
            System.arraycopy(real, 0, players, 0, real.length);
        GameCanvas.random = new Random();
    }
}
