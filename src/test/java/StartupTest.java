import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
        // screenState is 1 before the first save: wait for the store and its one record.
        emulator.waitUntil(() -> recordCount() == 1);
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

    /** Records in the first listed store, 0 while there is none. */
    private static int recordCount() {
        try {
            String[] stores = RecordStore.listRecordStores();
            if (stores == null) {
                return 0;
            }
            RecordStore store = RecordStore.openRecordStore(stores[0], false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (RecordStoreException e) {
            return 0;
        }
    }
}
