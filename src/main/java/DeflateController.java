/**
 * Deflater around DeflaterEngine. Output is raw deflate (RFC 1951) or a zlib stream (RFC 1950:
 * header, then the Adler-32 of the input as trailer). Blocks are written into a pending buffer
 * that deflate() hands to the caller; the engine pauses while any of it waits to be taken.
 */
final class DeflateController {
    /** Size of the pending output; a stored block of MAX_BLOCK_SIZE fits with its header. */
    static final int PENDING_SIZE = 65536;

    private final DeflaterEngine engine;
    private final boolean raw;
    private int level;
    private byte[] pending = new byte[PENDING_SIZE];
    /** Bytes start..end of pending wait to be taken; bits holds bitCount (0..7) more bits. */
    private int start, end, bits, bitCount;
    private boolean started, finishing, finished;

    /**
     * @param level 0 (store) .. 9 (strongest)
     * @param raw true for raw deflate, false for a zlib stream
     */
    DeflateController(int level, boolean raw) {
        this.raw = raw;
        engine = new DeflaterEngine(this);
        setLevel(level);
        engine.reset();
    }

    void setLevel(int level) {
        this.level = level;
        engine.setLevel(level);
    }

    /** The bytes are read during later deflate() calls, so they must stay unchanged till then. */
    void setInput(byte[] b, int off, int len) {
        engine.setInput(b, off, len);
    }

    /** No more input follows: deflate() writes the last block and the trailer. */
    void finish() {
        finishing = true;
    }

    /** Starts a new stream with the same level. */
    void reset() {
        engine.reset();
        start = end = bits = bitCount = 0;
        started = finishing = finished = false;
    }

    /**
     * Fills b from off with up to len bytes of output and returns their number. 0 means that all
     * input given so far is taken in (or, after finish(), that the stream is complete).
     */
    int deflate(byte[] b, int off, int len) {
        final int wanted = len;
        if (!started) {
            started = true;
            if (!raw) {
                // CMF 0x78: deflate with a 32 KiB window. FLEVEL in bits 6..7 tells the level,
                // FCHECK makes the two bytes a multiple of 31.
                int header = 0x7800 | (level < 2 ? 0 : level < 6 ? 1 : level == 6 ? 2 : 3) << 6;
                header += 31 - header % 31;
                writeBits(header >> 8, 8);
                writeBits(header & 0xff, 8);
            }
        }
        while (true) {
            int n = Math.min(len, end - start);
            System.arraycopy(pending, start, b, off, n);
            start += n;
            off += n;
            len -= n;
            if (start == end) start = end = 0;
            if (len == 0 || finished) break;
            // Here nothing is pending, so the engine runs until it writes output or needs input.
            if (!engine.deflate(finishing, finishing)) {
                if (!finishing) break;
                // The last block is written: pad to a byte and add the trailer.
                ensureRoom(5);
                alignToByte();
                if (!raw) {
                    int adler = engine.getChecksum();
                    writeBits(adler >>> 24, 8);
                    writeBits(adler >>> 16 & 0xff, 8);
                    writeBits(adler >>> 8 & 0xff, 8);
                    writeBits(adler & 0xff, 8);
                }
                finished = true;
            }
        }
        return wanted - len;
    }

    /** True while no output waits to be taken; the engine's loop stops as soon as some does. */
    boolean isRunning() {
        return start == end;
    }

    /** Makes room for n more bytes of pending output. */
    void ensureRoom(int n) {
        if (end + n > pending.length) {
            byte[] b = end - start + n > pending.length ? new byte[end - start + n] : pending;
            System.arraycopy(pending, start, b, 0, end - start);
            end -= start;
            start = 0;
            pending = b;
        }
    }

    /** Appends the low count bits of value (count at most 16), least significant first. */
    void writeBits(int value, int count) {
        bits |= value << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            pending[end++] = (byte) bits;
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    /** Number of bits (0..7) written after the last whole byte. */
    int pendingBits() {
        return bitCount;
    }

    /** Pads the last byte with zero bits. */
    void alignToByte() {
        if (bitCount > 0) pending[end++] = (byte) bits;
        bits = 0;
        bitCount = 0;
    }

    /** Appends bytes; the output must be at a byte boundary. */
    void writeBytes(byte[] b, int off, int len) {
        System.arraycopy(b, off, pending, end, len);
        end += len;
    }
}
