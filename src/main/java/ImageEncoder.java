import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * PNG encoder: 8-bit RGBA (colour type 6) from the image's ARGB pixels. Each row gets filter type
 * 0 (None), and the rows go as a zlib stream into IDAT chunks.
 */
final class ImageEncoder {
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] IHDR = {'I', 'H', 'D', 'R'}, IDAT = {'I', 'D', 'A', 'T'}, IEND = {'I', 'E', 'N', 'D'};

    private final ByteArrayOutputStream png = new ByteArrayOutputStream();
    private final Crc32 crc = new Crc32();
    private final DeflateController deflater = new DeflateController(6, false);
    /** IDAT data collected so far; a full buffer becomes one chunk. */
    private final byte[] idat = new byte[8192];
    private int idatLength;

    /** Returns the image as a PNG file. The gauge shows the rows done out of the height. */
    static byte[] encode(Image image, Gauge gauge) {
        int width = image.getWidth(), height = image.getHeight();
        ImageEncoder e = new ImageEncoder();
        e.png.write(SIGNATURE, 0, SIGNATURE.length);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8; // bits per sample
        header[9] = 6; // RGBA; compression, filter method and interlace stay 0
        e.chunk(IHDR, header, header.length);
        gauge.setMaxValue(height);
        gauge.setValue(0);
        int[] argb = new int[width];
        // Filter type byte 0, then the pixels. The deflater has taken the row in by the time the
        // next one overwrites it.
        byte[] row = new byte[1 + 4 * width];
        for (int y = 0; y < height; y++) {
            image.getRGB(argb, 0, width, 0, y, width, 1);
            for (int x = 0, i = 1; x < width; x++) {
                int p = argb[x];
                row[i++] = (byte) (p >> 16);
                row[i++] = (byte) (p >> 8);
                row[i++] = (byte) p;
                row[i++] = (byte) (p >>> 24);
            }
            e.deflater.setInput(row, 0, row.length);
            e.pump();
            gauge.setValue(y + 1);
        }
        e.deflater.finish();
        e.pump();
        if (e.idatLength > 0) e.chunk(IDAT, e.idat, e.idatLength);
        e.chunk(IEND, header, 0);
        return e.png.toByteArray();
    }

    /** Takes the deflater's output until it needs input (or, once finishing, is done). */
    private void pump() {
        int n;
        while ((n = deflater.deflate(idat, idatLength, idat.length - idatLength)) > 0) {
            idatLength += n;
            if (idatLength == idat.length) {
                chunk(IDAT, idat, idatLength);
                idatLength = 0;
            }
        }
    }

    /** Writes a chunk: length, type, data and the CRC-32 of type and data. */
    private void chunk(byte[] type, byte[] data, int length) {
        byte[] word = new byte[4];
        putInt(word, 0, length);
        png.write(word, 0, 4);
        png.write(type, 0, 4);
        png.write(data, 0, length);
        crc.reset();
        crc.update(type, 0, 4);
        crc.update(data, 0, length);
        putInt(word, 0, (int) crc.getValue());
        png.write(word, 0, 4);
    }

    /** Big-endian 32-bit value at b[off]. */
    private static void putInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }
}
