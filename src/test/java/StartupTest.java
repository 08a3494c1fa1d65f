/*
 * Runs the game in an emulator and checks two things. The first test covers the first start: the
 * saved record store and the loading screen. The second checks that the pack-reading methods keep
 * going when the stream returns short reads. The @After method stops the shared emulator, so none
 * outlives its test. recordCount() reads the record store directly and is polled through
 * emulator.waitUntil.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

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
        // The check passes only when the current displayable's runtime class is named exactly
        // GameScreen.
        assertTrue(emulator.current().getClass().getName().equals("GameScreen"));

        String[] stores = RecordStore.listRecordStores();
        assertNotNull(stores);
        // Opened with createIfNecessary false, so this throws rather than creates a store. Record
        // IDs start at 1, so record 1 is the single record that recordCount saw.
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        assertEquals(1, store.getNumRecords());
        assertEquals(143, store.getRecordSize(1));
        store.closeRecordStore();

        // The loader advances its 19 steps while the splash shows.
        emulator.waitUntil(() -> emulator.getInt("GameScreen", "progressStep") > 0);
        emulator.failOnUncaught();
    }

    /** The pack readers read on where the stream hands over fewer bytes than asked for. */
    @Test
    public void packReadsGoOnAcrossShortStreamReads() {
        emulator.start();
        // Waits until screenState reaches 4, with Menus.LOADING_MS as the limit, before the stream
        // is swapped.
        emulator.waitUntil(() -> emulator.getInt("GameScreen", "screenState") == 4, Menus.LOADING_MS);
        byte[] pack = new byte[3000];
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) i;
        }
        byte[] head = new byte[1500];
        byte[] tail = new byte[400];
        // Results leave the lambda through an array, since a lambda cannot assign the method's
        // local variables.
        int[] got = new int[2];
        Garage.betweenFrames(emulator, () -> {
            // a stream that hands over at most 100 bytes a read
            Garage.set(emulator, "resourceStream", new ByteArrayInputStream(pack) {
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 100));
                }
            });
            // At 100 bytes a read, 1500 bytes take 15 reads. head[1499] equal to (byte) 1499 shows
            // the reads ran on in order.
            got[0] = (Integer) Garage.call(emulator, "readBytes", new Class<?>[] {byte[].class, int.class}, head, 1500);
            Garage.call(emulator, "skipBytes", new Class<?>[] {int.class}, 1000);
            // After 1500 bytes read and 1000 skipped, the stream stands at 2500, so tail must hold
            // bytes 2500..2899. tail[0] proves the skip moved exactly 1000.
            got[1] = (Integer) Garage.call(emulator, "readBytesRange", new Class<?>[] {byte[].class, int.class, int.class}, tail, 0, 400);
            Garage.call(emulator, "closeResource", new Class<?>[0]);
        });
        assertEquals(1500, got[0]);
        assertEquals((byte) 1499, head[1499]);
        assertEquals(400, got[1]);
        assertEquals((byte) 2500, tail[0]);
        assertEquals((byte) 2899, tail[399]);
    }

    /** Records in the first listed store, 0 while there is none. */
    private static int recordCount() {
        try {
            String[] stores = RecordStore.listRecordStores();
            // listRecordStores returns null, not an empty array, while the MIDlet has no store.
            if (stores == null) {
                return 0;
            }
            // Opened without creating, so polling never makes the store itself.
            RecordStore store = RecordStore.openRecordStore(stores[0], false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (RecordStoreException e) {
            return 0;
        }
    }
}
