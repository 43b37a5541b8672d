import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflateControllerTest {

    /** zlib stream of in, fed in 10000-byte pieces and taken through a 1000-byte buffer. */
    static byte[] deflate(byte[] in, int level, int strategy, boolean raw) {
        DeflateController d = new DeflateController(level, raw);
        d.setStrategy(strategy);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int off = 0; off < in.length; off += 10000) {
            d.setInput(in, off, Math.min(10000, in.length - off));
            for (int n; (n = d.deflate(buf, 0, buf.length)) > 0;) out.write(buf, 0, n);
        }
        d.finish();
        while (!d.finished()) out.write(buf, 0, d.deflate(buf, 0, buf.length));
        return out.toByteArray();
    }

    static byte[] inflate(byte[] z, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(z);
        byte[] out = new byte[size + 1];
        int n = inflater.inflate(out);
        assertTrue("stream incomplete", inflater.finished());
        assertTrue("bytes after the stream", inflater.getRemaining() == 0);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void compressibleInputOver64KiBRoundTripsAtAllLevelsAndStrategies() throws Exception {
        Random random = new Random(1);
        String[] words = {"theme", "colors", "background", "menu_item", "idle", "softkey", "png", "\n"};
        StringBuffer text = new StringBuffer();
        while (text.length() < 200000) text.append(words[random.nextInt(words.length)]).append(' ');
        byte[] in = text.toString().getBytes("UTF-8");
        for (int level = 0; level <= 9; level++) {
            for (int strategy = 0; strategy <= 2; strategy++) {
                byte[] z = deflate(in, level, strategy, false);
                assertArrayEquals("level " + level + " strategy " + strategy, in, inflate(z, in.length));
                // Even Huffman codes alone (strategy 2) take this text below 60 %.
                if (level > 0) assertTrue("level " + level + ": " + z.length, z.length < in.length * 3 / 5);
            }
        }
    }

    @Test
    public void incompressibleInputRoundTripsAndStaysNearItsSize() throws Exception {
        byte[] in = new byte[150000];
        new Random(2).nextBytes(in);
        for (int level = 0; level <= 9; level++) {
            for (int strategy = 0; strategy <= 2; strategy++) {
                byte[] z = deflate(in, level, strategy, false);
                assertArrayEquals("level " + level + " strategy " + strategy, in, inflate(z, in.length));
                // Blocks that do not compress are stored: 5 bytes per block of 16 KiB or more.
                assertTrue("level " + level + ": " + z.length, z.length <= in.length + in.length / 1000 + 11);
            }
        }
    }
}
