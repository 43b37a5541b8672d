import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * PNG encoder: 8-bit RGBA (colour type 6) from the image's ARGB pixels. Each row gets the filter
 * with the smallest sum of absolute values, and the rows go as a zlib stream into IDAT chunks.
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
    /** Filtered row candidates: the best so far and the one being tried. */
    private byte[] best, trial;

    private ImageEncoder(int rowLength) {
        best = new byte[rowLength + 1];
        trial = new byte[rowLength + 1];
        // Filtered rows deflate better when short matches are left out.
        deflater.setStrategy(1);
    }

    /**
     * Returns the image as a PNG file. The gauge, if not null, shows the rows done out of the
     * height.
     */
    static byte[] encode(Image image, Gauge gauge) {
        int width = image.getWidth(), height = image.getHeight(), rowLength = 4 * width;
        ImageEncoder e = new ImageEncoder(rowLength);
        e.png.write(SIGNATURE, 0, SIGNATURE.length);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8; // bits per sample
        header[9] = 6; // RGBA; compression, filter method and interlace stay 0
        e.chunk(IHDR, header, header.length);
        if (gauge != null) {
            gauge.setMaxValue(height);
            gauge.setValue(0);
        }
        int[] argb = new int[width];
        // The row above the first is taken as zeros.
        byte[] row = new byte[rowLength], prior = new byte[rowLength];
        for (int y = 0; y < height; y++) {
            image.getRGB(argb, 0, width, 0, y, width, 1);
            for (int x = 0, i = 0; x < width; x++) {
                int p = argb[x];
                row[i++] = (byte) (p >> 16);
                row[i++] = (byte) (p >> 8);
                row[i++] = (byte) p;
                row[i++] = (byte) (p >>> 24);
            }
            byte[] filtered = e.filter(row, prior);
            e.deflater.setInput(filtered, 0, filtered.length);
            e.pump();
            byte[] t = prior;
            prior = row;
            row = t;
            if (gauge != null) gauge.setValue(y + 1);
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

    /**
     * Returns the row, filter type byte first, under the PNG filter (None, Sub, Up, Average or
     * Paeth) that gives the smallest sum of the filtered bytes taken as signed.
     */
    private byte[] filter(byte[] row, byte[] prior) {
        int bestSum = Integer.MAX_VALUE;
        for (int type = 0; type < 5; type++) {
            byte[] out = trial;
            out[0] = (byte) type;
            int sum = 0;
            for (int i = 0; i < row.length; i++) {
                int a = i >= 4 ? row[i - 4] & 0xff : 0, b = prior[i] & 0xff, predictor;
                switch (type) {
                case 0:
                    predictor = 0;
                    break;
                case 1:
                    predictor = a;
                    break;
                case 2:
                    predictor = b;
                    break;
                case 3:
                    predictor = (a + b) >> 1;
                    break;
                default:
                    int c = i >= 4 ? prior[i - 4] & 0xff : 0, p = a + b - c;
                    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    predictor = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                }
                int v = (row[i] - predictor) & 0xff;
                out[i + 1] = (byte) v;
                sum += v < 128 ? v : 256 - v;
            }
            if (sum < bestSum) {
                bestSum = sum;
                trial = best;
                best = out;
            }
        }
        return best;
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
