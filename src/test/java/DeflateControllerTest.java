/*
 * Checks that DeflateController output, read back by java.util.zip.Inflater, gives the input
 * exactly at levels 6 and 9. It uses text that compresses and random bytes that do not. The
 * deflate helper pushes the input in pieces and drains the output after each piece and again after
 * finish. The inflate helper decodes the stream and asserts that it ends exactly where the bytes
 * end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflateControllerTest {

    /** zlib stream of in, fed in 10000-byte pieces and taken through a 1000-byte buffer. */
    static byte[] deflate(byte[] in, int level) {
        DeflateController d = new DeflateController(level, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int off = 0; off < in.length; off += 10000) {
            d.setInput(in, off, Math.min(10000, in.length - off));
            // The output is drained until deflate returns 0 before the next piece is set.
            for (int n; (n = d.deflate(buf, 0, buf.length)) > 0;) out.write(buf, 0, n);
        }
        d.finish();
        for (int n; (n = d.deflate(buf, 0, buf.length)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] inflate(byte[] z, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(z);
        // One spare byte lets a stream that yields too much show up as a length mismatch in the
        // array comparison instead of being cut off silently.
        byte[] out = new byte[size + 1];
        int n = inflater.inflate(out);
        assertTrue("stream incomplete", inflater.finished());
        assertTrue("bytes after the stream", inflater.getRemaining() == 0);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void inputOver64KiBRoundTripsAtTheProgramsLevels() throws Exception {
        Random random = new Random(1);
        String[] words = {"theme", "colors", "background", "menu_item", "idle", "softkey", "png", "\n"};
        StringBuffer text = new StringBuffer();
        while (text.length() < 200000) text.append(words[random.nextInt(words.length)]).append(' ');
        byte[] compressible = text.toString().getBytes("UTF-8"), incompressible = new byte[150000];
        random.nextBytes(incompressible);
        // ImageEncoder deflates at level 6, ThemeWriterTask zips at level 9.
        for (int level = 6; level <= 9; level += 3) {
            byte[] z = deflate(compressible, level);
            assertArrayEquals("level " + level, compressible, inflate(z, compressible.length));
            // The text must shrink below three fifths of its size: about 200000 bytes give a limit
            // near 120000.
            assertTrue("level " + level + ": " + z.length, z.length < compressible.length * 3 / 5);
            z = deflate(incompressible, level);
            assertArrayEquals("level " + level, incompressible, inflate(z, incompressible.length));
            // Blocks that do not compress are stored: 5 bytes per block of 16 KiB or more.
            assertTrue("level " + level + ": " + z.length, z.length <= incompressible.length + incompressible.length / 1000 + 11);
        }
    }
}
