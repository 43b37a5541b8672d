/*
 * Writes an archive with the project's ZipWriter and ZipEntry, reads it back with the JDK's
 * ZipFile, and checks that the two agree. The three entries are a small XML file, an empty file
 * and 100000 random bytes under a Cyrillic name. They test deflate output, CRCs, the archive
 * comment and non-ASCII names, while the JDK types are written out in full.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ZipWriterTest {

    @Test
    public void archiveOpensWithItsCommentNamesCrcsAndContents() throws Exception {
        byte[][] data = {"<theme name=\"t\" />\n".getBytes("UTF-8"), new byte[0], new byte[100000]};
        // The fixed seed gives the same random bytes on every run.
        new Random(3).nextBytes(data[2]);
        String[] names = {"theme_descriptor.xml", "empty.png", "фон.png"};
        String comment = "Theme comment\nsecond line";
        File file = File.createTempFile("zipwriter", ".zip");
        file.deleteOnExit();
        ZipWriter zip = new ZipWriter(new FileOutputStream(file));
        // Method 8 is DEFLATE in the zip format; level 9 is the highest compression.
        zip.setMethod(8);
        zip.setLevel(9);
        zip.setComment(comment);
        for (int i = 0; i < names.length; i++) {
            ZipEntry entry = new ZipEntry(names[i]);
            // The last entry takes the writer's method.
            if (i < 2) entry.setMethod(8);
            zip.putEntry(entry);
            zip.write(data[i], 0, data[i].length);
            zip.closeEntry();
        }
        zip.finish();
        zip.close();

        // Names without the UTF-8 flag would be read as IBM437, the zip default.
        ZipFile zf = new ZipFile(file, Charset.forName("IBM437"));
        try {
            assertEquals(comment, zf.getComment());
            Enumeration entries = zf.entries();
            for (int i = 0; i < names.length; i++) {
                java.util.zip.ZipEntry e = (java.util.zip.ZipEntry) entries.nextElement();
                assertEquals(names[i], e.getName());
                // Every entry must come out deflated, including the last one, which had no method
                // of its own.
                assertEquals(java.util.zip.ZipEntry.DEFLATED, e.getMethod());
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                assertEquals(crc.getValue(), e.getCrc());
                InputStream in = zf.getInputStream(e);
                byte[] back = new byte[data[i].length];
                int n = 0;
                // Reads until the buffer is full or read returns 0 or less. The -1 check after it
                // ensures that no extra bytes follow.
                for (int k; n < back.length && (k = in.read(back, n, back.length - n)) > 0;) n += k;
                assertEquals(-1, in.read());
                assertArrayEquals(data[i], back);
            }
        } finally {
            zf.close();
        }
    }
}
