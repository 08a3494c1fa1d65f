/*
 * Builds the whole container in memory first: a two-byte entry count, then each entry's running
 * offset, then the entries back to back. Only after that does it write the file, creating any
 * missing parent directories first.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Build tool: writes the game's .pak container (u16 LE entry count, one u32 LE offset per entry
 * relative to the end of that header, then the entries' bytes), as GameScreen.openResource and
 * seekResource read it.
 */
public final class PakWriter {
    private PakWriter() {
    }

    public static void write(File file, byte[][] entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.length & 0xff);
        out.write(entries.length >> 8 & 0xff);
        // Offsets start at zero and grow by each entry's length, so entries of 5 and 3 bytes get
        // offsets 0 and 5.
        int offset = 0;
        for (byte[] entry : entries) {
            for (int shift = 0; shift < 32; shift += 8) {
                out.write(offset >> shift & 0xff);
            }
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }
}
