/*
 * Plays the mode menu, the garage, the parts screen and the options screen with key taps from the
 * main menu, and checks what the game keeps in GameScreen's statics and in its saved record. Each
 * step taps through Menus or Garage and then waits on the state, cursor or text it expects, so the
 * assertions never read a half-updated frame. expectedLabel renders reference text through the
 * game's own static method between frames, and assertSamePixels compares it with the label the
 * garage drew.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Mode menu, garage, parts and options, played with keys from the main menu. */
public class GarageTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own emulator, and stop
     * ends it afterwards.
     */
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        e.stop();
    }

    private int state() {
        return Menus.state(e);
    }

    @Test
    public void modeMenuMarksLockedModesAndKeepsTheCursorOffThem() {
        Menus.toMainMenu(e);
        Garage.open(e, 1);
        e.waitUntil(() -> state() == 10);
        // Two modes are open at the start, and the prefix loop below relies on that: rows 0 and 1
        // are open, rows 2 and 3 locked.
        assertEquals(2, e.getInt("GameScreen", "unlockedModes"));
        // Rows 0-3 are the labels, 4-7 the highlighted names without any prefix: the two locked
        // modes carry the "~ " prefix, the two open ones do not
        Image[] rows = (Image[]) e.get("GameScreen", "images");
        for (int m = 0; m < 4; m++) {
            // A positive difference means the label row is wider than the bare name, that is, it
            // carries the prefix.
            int prefix = rows[m].getWidth() - rows[4 + m].getWidth();
            assertTrue("mode " + m + " prefix width " + prefix, m < 2 ? prefix == 0 : prefix > 0);
        }
        // The cursor wraps over the open modes only: select can never land on a locked one
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.DOWN, 0);
        Menus.move(e, Emulator.UP, 1);
        Menus.move(e, Emulator.UP, 0);
        // Back returns to the main menu, cursor on the mode row
        Garage.back(e, 8);
        assertEquals(1, Menus.cursor(e));
        e.failOnUncaught();
    }

    @Test
    public void garageBrowsesCarsShowsPricesChangesColoursAndUnits() throws Exception {
        Menus.toMainMenu(e);
        Garage.open(e, 2);
        // State 12 alone is not enough, because the stats texts are built after the screen
        // appears.
        e.waitUntil(() -> state() == 12 && Garage.info(e, 0) != null);
        assertEquals(0, Menus.cursor(e));
        // Car 0's stock stats, in metric units with a comma as the decimal mark.
        assertEquals("190 KMH", Garage.info(e, 0));
        assertEquals("V1 130 HP", Garage.info(e, 1));
        assertEquals("1080 KG", Garage.info(e, 2));
        assertEquals("9,2 S", Garage.info(e, 3));

        // Right and left browse, and wrap from car 0 to car 9
        Menus.move(e, Emulator.RIGHT, 1);
        // Car 1's top speed proves the browse rebuilt the texts.
        e.waitUntil(() -> "205 KMH".equals(Garage.info(e, 0)));
        Menus.move(e, Emulator.LEFT, 0);
        // Left from car 0 wraps to car 9.
        Menus.move(e, Emulator.LEFT, 9);
        // Car 9 is locked (3 cars open at the start): no stats, and its label is the price
        e.waitUntil(() -> "????".equals(Garage.info(e, 0)));
        Image label = ((Image[]) e.get("GameScreen", "images"))[9];
        // The expected label is entry 93 of stringTable, a space, the car's unlock score and " $",
        // put together the same way as the game's label.
        String price = new String(((byte[][]) e.get("GameScreen", "stringTable"))[93]) + " "
                + Garage.ints(e, "carUnlockScores")[9] + " $";
        // Only the number at the end is pinned, so the check does not depend on the text of the
        // string-table entry.
        assertTrue(price, price.endsWith(" 600000 $"));
        assertSamePixels(expectedLabel(price), label);

        // Up/down and select do nothing on a locked car
        int colour = e.getInt("GameScreen", "optionIndex");
        // Garage.key is used here because a locked car shows no change that could be waited for.
        Garage.key(e, Emulator.DOWN);
        Garage.key(e, Emulator.FIRE);
        assertEquals(12, state());
        assertEquals(9, Menus.cursor(e));
        assertEquals(colour, e.getInt("GameScreen", "optionIndex"));

        // On car 0 down and up step through its 4 paints (and wrap)
        Menus.move(e, Emulator.RIGHT, 0);
        assertEquals(0, e.getInt("GameScreen", "optionIndex"));
        Menus.tap(e, Emulator.DOWN);
        // The wait also requires playerData[4] to follow the paint choice, so it is not only a
        // display index.
        e.waitUntil(() -> e.getInt("GameScreen", "optionIndex") == 1 && Garage.ints(e, "playerData")[4] == 1);
        Menus.tap(e, Emulator.UP);
        e.waitUntil(() -> e.getInt("GameScreen", "optionIndex") == 0);
        Menus.tap(e, Emulator.UP);
        // Up from paint 0 wraps to paint 3, which shows there are four paints.
        e.waitUntil(() -> e.getInt("GameScreen", "optionIndex") == 3);

        // With imperial units from the options, the same car reads in mph
        Garage.back(e, 8);
        Garage.open(e, 3);
        e.waitUntil(() -> state() == 22);
        // Right on row 0 of the options toggles units to imperial.
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "metricUnits"));
        Garage.back(e, 8);
        Garage.open(e, 2);
        e.waitUntil(() -> state() == 12 && Garage.info(e, 0) != null);
        assertEquals(0, Menus.cursor(e));
        // 190 km/h shows as 118 mph: 190 / 1.609 is about 118.1, dropped to 118.
        assertEquals("118 MPH", Garage.info(e, 0));
        e.failOnUncaught();
    }

    /** The label the game renders for text in font 0, built between two frames with the garage's glyph settings. */
    private Image expectedLabel(String text) {
        // A one-element array, because the lambda cannot assign a local variable.
        Image[] out = new Image[1];
        Garage.betweenFrames(e, () -> {
            Object renderer = e.get("GameScreen", "glyphRenderer");
            try {
                java.lang.reflect.Field sprite = renderer.getClass().getField("sprite");
                java.lang.reflect.Field palette = renderer.getClass().getField("palette");
                // The renderer's sprite and palette are saved here and restored after drawing, so
                // the game's next frame draws with its own settings.
                Object oldSprite = sprite.get(renderer);
                Object oldPalette = palette.get(renderer);
                // spriteSets[0] and palette 0 are the settings used for font-0 text.
                sprite.set(renderer, ((Object[]) e.get("GameScreen", "spriteSets"))[0]);
                palette.setByte(renderer, (byte) 0);
                // Calls the game's static createTextImageSimple(String, int, int) with the same
                // text it would draw.
                out[0] = (Image) Garage.call(e, "createTextImageSimple", new Class<?>[] {String.class, int.class, int.class}, text, 0, 20);
                sprite.set(renderer, oldSprite);
                palette.set(renderer, oldPalette);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        });
        return out[0];
    }

    private static void assertSamePixels(Image expected, Image actual) {
        // Sizes are compared first, so the two pixel arrays below are the same length and a size
        // mismatch reports as a size error.
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int[] a = new int[expected.getWidth() * expected.getHeight()];
        int[] b = new int[a.length];
        // A scan length equal to the width fills the array row by row with no gaps.
        expected.getRGB(a, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
        actual.getRGB(b, 0, actual.getWidth(), 0, 0, actual.getWidth(), actual.getHeight());
        assertArrayEquals(a, b);
    }

    @Test
    public void partsChooseCategoryAndOwnedOptionChangeStatsAndStayWithTheCar() {
        Menus.toMainMenu(e);
        // Only stock parts are owned at the start; the code makes every part owned
        Garage.code(e, 1);
        assertEquals(-1, Garage.ints(e, "unlockedParts")[0]);
        Garage.open(e, 2);
        e.waitUntil(() -> state() == 12);
        // Select on car 0 opens the parts screen, state 16.
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 16);
        // The parts screen ignores keys until its slide ends, so every key on it follows a settled
        // wait.
        Garage.settled(e);
        assertEquals(0, Menus.cursor(e));

        // Right steps through the categories to 4 (engine); left goes back
        for (int c = 1; c <= 4; c++) {
            Menus.move(e, Emulator.RIGHT, c);
            Garage.settled(e);
        }
        // Left and then right again check both directions before engine category 4 is left
        // selected.
        Menus.move(e, Emulator.LEFT, 3);
        Garage.settled(e);
        Menus.move(e, Emulator.RIGHT, 4);
        Garage.settled(e);
        e.waitUntil(() -> Garage.info(e, 1) != null);
        assertEquals("V1 130 HP", Garage.info(e, 1));
        assertEquals("9,2 S", Garage.info(e, 3));

        // Down fits engine option 1, then 2: more power, shorter 0-100 time
        Menus.tap(e, Emulator.DOWN);
        e.waitUntil(() -> "V1 136 HP".equals(Garage.info(e, 1)));
        assertEquals("9,1 S", Garage.info(e, 3));
        Menus.tap(e, Emulator.DOWN);
        e.waitUntil(() -> "V1 143 HP".equals(Garage.info(e, 1)));
        assertEquals("8,8 S", Garage.info(e, 3));
        // playerData[8] holds the fitted engine option, here 2.
        assertEquals(2, Garage.ints(e, "playerData")[8]);
        // Up goes back to option 1
        Menus.tap(e, Emulator.UP);
        e.waitUntil(() -> "V1 136 HP".equals(Garage.info(e, 1)));
        assertEquals(1, e.getInt("GameScreen", "optionIndex"));

        // Back keeps the choice for car 0: after looking at car 1 (stock engine), car 0 still has it
        Garage.back(e, 12);
        assertEquals(0, Menus.cursor(e));
        Menus.move(e, Emulator.RIGHT, 1);
        e.waitUntil(() -> Garage.info(e, 0) != null);
        // Car 1 reads 0 in playerData[8], so playerData holds the parts of the car on show, and
        // the choice for car 0 is kept elsewhere.
        assertEquals(0, Garage.ints(e, "playerData")[8]);
        Menus.move(e, Emulator.LEFT, 0);
        e.waitUntil(() -> Garage.info(e, 0) != null);
        assertEquals(1, Garage.ints(e, "playerData")[8]);
        assertEquals("V1 136 HP", Garage.info(e, 1));
        e.failOnUncaught();
    }

    @Test
    public void optionsChangeWithLeftRightOrSelectAndAreSavedOnLeaving() throws Exception {
        Menus.toMainMenu(e);
        Garage.open(e, 3);
        e.waitUntil(() -> state() == 22);
        // The record is read before any change; bytes 0, 1 and 2 hold units, volume and vibration,
        // all 1 at the start.
        byte[] before = Garage.record();
        assertArrayEquals(new byte[] {1, 1, 1}, new byte[] {before[0], before[1], before[2]});

        // Row 0, units: select and left both toggle
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "metricUnits"));
        Menus.tap(e, Emulator.LEFT);
        e.waitUntil(() -> e.getBoolean("GameScreen", "metricUnits"));
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "metricUnits"));

        // Row 1, volume 0-3: left down, right up, both wrap
        Menus.move(e, Emulator.DOWN, 1);
        // The volume starts at 1 from the sound prompt's Yes: left gives 0, left again wraps to 3,
        // right wraps to 0, and select and right each step up by one.
        Menus.tap(e, Emulator.LEFT);
        e.waitUntil(() -> e.getInt("GameScreen", "soundVolume") == 0);
        Menus.tap(e, Emulator.LEFT);
        e.waitUntil(() -> e.getInt("GameScreen", "soundVolume") == 3);
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> e.getInt("GameScreen", "soundVolume") == 0);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> e.getInt("GameScreen", "soundVolume") == 1);
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> e.getInt("GameScreen", "soundVolume") == 2);

        // Row 2, vibration: off, and on again with a 500 ms buzz, then off
        Menus.move(e, Emulator.DOWN, 2);
        // Vibration starts on, so right turns it off.
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "vibrationOn"));
        // Clearing the list means only the buzz from turning vibration back on is counted.
        e.clearVibrations();
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> e.getBoolean("GameScreen", "vibrationOn"));
        assertEquals(java.util.Collections.singletonList(500), e.vibrations());
        Menus.tap(e, Emulator.LEFT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "vibrationOn"));

        // Nothing is written until the screen is left
        assertArrayEquals(before, Garage.record());
        Garage.back(e, 8);
        assertEquals(3, Menus.cursor(e));
        byte[] after = Garage.record();
        // After leaving the screen: imperial units 0, volume 2, vibration off 0.
        assertArrayEquals(new byte[] {0, 2, 0}, new byte[] {after[0], after[1], after[2]});
        e.failOnUncaught();
    }
}
