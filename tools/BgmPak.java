/*
 * Generates the sound pack. entries() fills 22 slots, most left empty, and puts a small Standard
 * MIDI File into each played slot via smf(). smf() builds one track of tempo, an optional program
 * change and note on/off pairs with vlq() delta times, then wraps it in MThd and MTrk chunks
 * through the big-endian writers. main hands the array to PakWriter.write and reports the file
 * size and the count of non-empty entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Build tool: writes /BGM.pak, the game's sound pack, into the directory given as the first
 * argument (e.g. src/main/resources). Needs PakWriter.java beside it:
 *
 * <pre>
 *   javac -d /tmp/bgm tools/PakWriter.java tools/BgmPak.java
 *   java -cp /tmp/bgm BgmPak src/main/resources
 * </pre>
 *
 * The pack has 22 entries because a pack entry's size is the gap to the next entry's offset, so
 * the last entry's size is always 0. Each track that GameScreen.playMusic is ever asked for (and
 * track 15, which musicTrackEnabled allows) is a short Standard MIDI File, format 0, one track:
 * tempo meta, a program change, a few notes and end-of-track. They are our own tunes, written
 * here byte by byte. The other entries are empty.
 *
 * <pre>
 *   0  menu music (title and menus)      1  garage music        2  unlock jingle
 *   4  select / back sound               5  race lost           6  race won
 *   7  countdown before the start        15 spare sting (enabled, never asked for)
 *   19 event sting (asked for by event 8, currently disabled in musicTrackEnabled)
 *   20 crash / bust sequence             3, 8-14, 16-18, 21: empty
 * </pre>
 */
public final class BgmPak {
    /** Entry count: indices 0..21, as GameScreen's preload loop (loadSound(i, true)) walks them. */
    public static final int ENTRIES = 22;

    /** Ticks per quarter note in every file. */
    private static final int PPQ = 96;

    /**
     * Note lengths in ticks at PPQ 96 are Q 96, E 48, S 24 and H 192. At 120 bpm a quarter lasts
     * 500 ms, so S is 125 ms.
     */
    private static final int Q = PPQ;      // quarter
    private static final int E = PPQ / 2;  // eighth
    private static final int S = PPQ / 4;  // sixteenth
    private static final int H = PPQ * 2;  // half

    private BgmPak() {
    }

    public static void main(String[] args) throws IOException {
        // Any other argument count prints usage and exits with status 2 before anything is
        // written.
        if (args.length != 1) {
            System.err.println("usage: java BgmPak OUTPUT_DIR");
            System.exit(2);
        }
        File out = new File(args[0], "BGM.pak");
        byte[][] entries = entries();
        PakWriter.write(out, entries);
        int sounds = 0;
        for (byte[] entry : entries) {
            if (entry.length > 0) {
                sounds++;
            }
        }
        // out.length() is read after the write, so it reports the size of the file just made.
        System.out.println("wrote " + out + " (" + out.length() + " bytes, " + entries.length
                + " entries, " + sounds + " MIDI files)");
    }

    /** All 22 entries; the ones no code plays are empty. */
    public static byte[][] entries() {
        byte[][] e = new byte[ENTRIES][];
        // Every slot starts as a zero-length array so none stays null. Only the listed indices are
        // then replaced.
        for (int i = 0; i < ENTRIES; i++) {
            e[i] = new byte[0];
        }
        // 0: menu music. A bouncy square-lead phrase in C major, 150 bpm.
        e[0] = smf(bpm(150), 0, 80, new int[][] {
            {72, E}, {76, E}, {79, E}, {76, E}, {74, E}, {77, E}, {81, Q},
            {79, E}, {76, E}, {72, E}, {74, E}, {76, Q}, {72, Q},
        });
        // 1: garage music. A slow walking bass in A minor, 100 bpm.
        e[1] = smf(bpm(100), 0, 33, new int[][] {
            {45, Q}, {48, Q}, {50, Q}, {52, Q}, {50, Q}, {48, Q}, {47, Q}, {45, H},
        });
        // 2: unlock jingle. A quick rising arpeggio on a vibraphone.
        e[2] = smf(bpm(180), 0, 11, new int[][] {
            {67, S}, {72, S}, {76, S}, {79, S}, {84, Q},
        });
        // 4: select / back sound. One short high blip.
        e[4] = smf(bpm(120), 0, 80, new int[][] {
            {88, S},
        });
        // 5: race lost. A slow falling line on a trombone.
        e[5] = smf(bpm(90), 0, 57, new int[][] {
            {67, Q}, {65, Q}, {63, Q}, {60, H},
        });
        // 6: race won. A brass fanfare.
        e[6] = smf(bpm(140), 0, 61, new int[][] {
            {72, E}, {72, E}, {72, E}, {79, Q}, {76, E}, {79, H},
        });
        // 7: countdown. Three low beeps and a high one, one per 900 ms beat (66.7 bpm), so the
        // 3.6 s file spans the four 900 ms countdown frames. It must outlast the 900 ms in which
        // state 45 asks for it every frame, or it would restart.
        e[7] = smf(900000, 0, 80, new int[][] {
            {69, E}, {-1, E}, {69, E}, {-1, E}, {69, E}, {-1, E}, {81, Q},
        });
        // 15: spare sting (enabled, never asked for). Two notes on a marimba.
        e[15] = smf(bpm(120), 0, 12, new int[][] {
            {76, E}, {84, E},
        });
        // 19: event sting (asked for by event 8; musicTrackEnabled[19] is false today). A car horn
        // made of two overlapping-sounding short notes.
        e[19] = smf(bpm(120), 0, 66, new int[][] {
            {64, E}, {-1, S}, {64, Q},
        });
        // 20: crash. General MIDI drums on channel 10: bass drum, snare, crash cymbal, toms.
        // 2.6 s: longer than the first 2000 ms of the wreck sequence, in which it is asked for
        // every frame, so it plays once.
        e[20] = smf(bpm(120), 9, -1, new int[][] {
            {36, S}, {38, S}, {36, S}, {49, H + Q}, {43, E}, {41, Q},
        });
        return e;
    }

    /** Microseconds per quarter note for a tempo in beats per minute. */
    private static int bpm(int beatsPerMinute) {
        // Integer division drops the fraction. 150 bpm gives 400000 µs, 120 gives 500000 and 90
        // gives 666666.
        return 60000000 / beatsPerMinute;
    }

    /**
     * One Standard MIDI File, format 0, one track: tempo meta (microseconds per quarter note),
     * program change (unless program is negative), the notes one after another ({key, ticks};
     * key -1 is a rest) and end-of-track.
     */
    static byte[] smf(int tempo, int channel, int program, int[][] notes) {
        // The track body is built first because the MTrk header needs its byte length.
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        vlq(trk, 0);
        trk.write(0xFF);
        trk.write(0x51);
        trk.write(0x03);
        // The set-tempo event holds three bytes, so only the low 24 bits of tempo survive. 900000
        // and every bpm() value here fit.
        trk.write(tempo >> 16 & 0xFF);
        trk.write(tempo >> 8 & 0xFF);
        trk.write(tempo & 0xFF);
        // The drum entry passes -1 and gets no program change. Channel index 9 is the General MIDI
        // percussion channel, channel 10 counted from 1.
        if (program >= 0) {
            vlq(trk, 0);
            trk.write(0xC0 | channel);
            trk.write(program);
        }
        // rest gathers the ticks of rest entries and becomes the delta before the next note-on.
        // For {64, E}, {-1, S}, {64, Q}, 24 ticks precede the second note-on.
        int rest = 0;
        for (int[] note : notes) {
            if (note[0] < 0) {
                rest += note[1];
                continue;
            }
            vlq(trk, rest);
            // Each note is a note-on at velocity 100 followed, after its own length, by its
            // note-off. Notes therefore never overlap, and a file lasts the sum of all its
            // entries.
            trk.write(0x90 | channel);
            trk.write(note[0]);
            trk.write(100);
            vlq(trk, note[1]);
            trk.write(0x80 | channel);
            trk.write(note[0]);
            trk.write(64);
            rest = 0;
        }
        // A trailing rest becomes the delay before end-of-track, so the file still lasts through
        // it.
        vlq(trk, rest);
        trk.write(0xFF);
        trk.write(0x2F);
        trk.write(0x00);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "MThd");
        // The MThd chunk length is always 6, for the three 16-bit fields that follow.
        u32be(out, 6);
        u16be(out, 0);   // format 0
        u16be(out, 1);   // one track
        u16be(out, PPQ); // ticks per quarter note
        ascii(out, "MTrk");
        u32be(out, trk.size());
        out.write(trk.toByteArray(), 0, trk.size());
        return out.toByteArray();
    }

    /** MIDI variable-length quantity: 7 bits a byte, most significant first, bit 7 = more. */
    private static void vlq(ByteArrayOutputStream out, int value) {
        // Groups of 7 bits are stacked with the least significant in the low byte, so the output
        // loop emits the most significant first. For 200, buffer starts at 0x48, becomes 0x4881
        // once value is 1, and the bytes written are 0x81 then 0x48.
        int buffer = value & 0x7F;
        // The unsigned shift makes the loop end even for a negative int.
        while ((value >>>= 7) != 0) {
            buffer <<= 8;
            buffer |= (value & 0x7F) | 0x80;
        }
        while (true) {
            out.write(buffer & 0xFF);
            // Only the last group lacks bit 7, since every higher group was ORed with 0x80.
            if ((buffer & 0x80) == 0) {
                break;
            }
            buffer >>>= 8;
        }
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Writes the low byte of each char, which holds the whole value for the ASCII chunk
            // tags.
            out.write(s.charAt(i));
        }
    }

    private static void u32be(ByteArrayOutputStream out, int v) {
        // MIDI chunk lengths and header fields are big-endian, most significant byte first.
        out.write(v >>> 24 & 0xFF);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    private static void u16be(ByteArrayOutputStream out, int v) {
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }
}
