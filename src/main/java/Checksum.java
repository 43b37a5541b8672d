/**
 * Running Adler-32 checksum of the bytes the deflater has read, for the zlib trailer. A new or
 * reset checksum is 1, the value of no bytes.
 */
final class Checksum {
    private long value = 1L;

    void reset() {
        value = 1L;
    }

    void update(byte[] b, int off, int len) {
        value = Adler32Util.updateAdler32(value, b, off, len);
    }

    long getValue() {
        return value;
    }
}
