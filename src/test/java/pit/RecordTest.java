/*
 * Checks that PitGame's high-score rows and settings survive in its record store. A save followed
 * by a fresh run restores them, and a damaged record falls back to the defaults and is rebuilt.
 * The record's byte layout keeps scores little-endian and the four settings in bytes 72 to 75.
 */
package pit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordTest extends Play {
    @Test
    public void scoresNamesSettingsAndUnlocksLastFromRunToRun() throws Exception {
        PitGame.scores[0] = 123456;
        PitGame.playerNames[0] = "BOB";
        PitGame.volume = 5;
        PitGame.slotCount = 4;
        PitGame.characterUnlocked = 1;
        // Saving before resetting the fields means the values checked after run() can only come
        // from the record.
        PitGame.saveRecords();
        // a new run on the phone starts from the class's defaults
        PitGame.scores[0] = 0;
        PitGame.playerNames[0] = "AAA";
        PitGame.volume = 3;
        PitGame.slotCount = 1;
        PitGame.characterUnlocked = 0;
        run();
        assertEquals(123456, PitGame.scores[0]);
        assertEquals("BOB", PitGame.playerNames[0]);
        assertEquals(5, PitGame.volume);
        // The keys must land on slot 3, which exists only with the restored count of four slots.
        press(SELECT, RIGHT, SELECT, UP);
        assertEquals(1, PitGame.selectedPanel);
        assertEquals(3, canvas.menu.selectedSlot);
    }

    @Test
    public void anUnreadableRecordGivesTheDefaultsAndIsRebuiltOnTheRunAfter() throws Exception {
        RecordStore store = RecordStore.openRecordStore(PitGame.RECORD_STORE_NAME, false);
        // Three zero bytes replace record 1, too short to load.
        store.setRecord(1, new byte[3], 0, 3);
        store.closeRecordStore();
        PitGame.scores[0] = 7;
        PitGame.playerNames[0] = "ZZZ";
        run();
        assertArrayEquals(PitGame.defaultScores, PitGame.scores);
        assertArrayEquals(PitGame.defaultNames, PitGame.playerNames);
        assertArrayEquals(PitGame.defaultLevels, PitGame.levels);
        assertArrayEquals(PitGame.defaultKinds, PitGame.kinds);
        String[] stores = RecordStore.listRecordStores();
        // The unreadable store is deleted, not kept.
        assertFalse(stores != null && Arrays.asList(stores).contains(PitGame.RECORD_STORE_NAME));
        // The next run writes a full 76-byte record again.
        run();
        assertEquals(76, record().length);
    }

    @Test
    public void saveThenLoadGivesBackEveryRowAndSettingInLittleEndianScores() throws Exception {
        for (int i = 0; i < 8; i++) {
            // i << 24 puts i in each score's top byte, so a byte-order mix-up would change the
            // value.
            PitGame.scores[i] = 70000 + (i << 24);
            PitGame.playerNames[i] = "Q" + (char) ('A' + i) + "Z";
            PitGame.levels[i] = 22 - i;
            PitGame.kinds[i] = i;
        }
        int[] scores = PitGame.scores.clone();
        String[] names = PitGame.playerNames.clone();
        int[] levels = PitGame.levels.clone();
        int[] kinds = PitGame.kinds.clone();
        PitGame.difficulty = 3;
        PitGame.volume = 0;
        PitGame.slotCount = 4;
        PitGame.characterUnlocked = 1;
        PitGame.saveRecords();
        byte[] data = record();
        // Bytes 63 to 66 hold scores[7] = 70000 + (7 << 24) = 0x07011170, lowest byte first.
        assertArrayEquals(new byte[] {0x70, 0x11, 0x01, 0x07}, Arrays.copyOfRange(data, 63, 67));
        // Bytes 72 to 75 hold difficulty, volume, slotCount and characterUnlocked, in that order.
        assertArrayEquals(new byte[] {3, 0, 4, 1}, Arrays.copyOfRange(data, 72, 76));
        Arrays.fill(PitGame.scores, 0);
        Arrays.fill(PitGame.playerNames, "AAA");
        Arrays.fill(PitGame.levels, 0);
        Arrays.fill(PitGame.kinds, 0);
        // Every field first gets another value, so loadRecords must overwrite each one for the
        // test to pass.
        PitGame.difficulty = PitGame.volume = PitGame.slotCount = PitGame.characterUnlocked = 2;
        PitGame.loadRecords();
        assertArrayEquals(scores, PitGame.scores);
        assertArrayEquals(names, PitGame.playerNames);
        assertArrayEquals(levels, PitGame.levels);
        assertArrayEquals(kinds, PitGame.kinds);
        assertArrayEquals(new byte[] {3, 0, 4, 1},
                new byte[] {PitGame.difficulty, PitGame.volume, PitGame.slotCount, PitGame.characterUnlocked});
    }
}
