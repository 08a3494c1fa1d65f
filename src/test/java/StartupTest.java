import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Start: the MIDlet shows the game screen, saves its first record and runs the loading screen. */
public class StartupTest {
    private final Emulator emulator = new Emulator();

    @After
    public void stop() {
        emulator.stop();
    }

    @Test
    public void startsSavesItsRecordAndLoads() throws Exception {
        emulator.start();
        emulator.waitUntil(() -> emulator.getInt("GameScreen", "screenState") == 1);
        assertTrue(emulator.current().getClass().getName().equals("GameScreen"));

        String[] stores = RecordStore.listRecordStores();
        assertNotNull(stores);
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        assertEquals(1, store.getNumRecords());
        assertEquals(143, store.getRecordSize(1));
        store.closeRecordStore();

        // The loader advances its 19 steps while the splash shows.
        emulator.waitUntil(() -> emulator.getInt("GameScreen", "animStep2") > 0);
        emulator.failOnUncaught();
    }
}
