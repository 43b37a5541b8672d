/**
 * Block writer for DeflaterEngine (RFC 1951). It collects literals and matches, and writes each
 * block into the controller's pending output as a stored block or with fixed or dynamic Huffman
 * codes, whichever is shortest. Dynamic codes are length-limited: 15 bits for literal/length and
 * distance codes, 7 for the code-length code.
 */
final class DeflateOutput {
    /** Symbols per block, as with zlib's default memory level. */
    private static final int BUFFER_SIZE = 16384;
    private static final int LITERALS = 286, DISTANCES = 30, CODE_LENGTHS = 19;
    private static final int END_OF_BLOCK = 256;
    /** Longest stored block the format allows. */
    private static final int STORED_MAX = 65535;
    /** Order in which the code-length code lengths are sent. */
    private static final byte[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private static final int[] LENGTH_BASE = new int[29], LENGTH_EXTRA = new int[29];
    private static final int[] DIST_BASE = new int[30], DIST_EXTRA = new int[30];
    /** Length code less 257 for each match length less 3. */
    private static final byte[] LENGTH_CODE = new byte[256];
    /** Distance code for distance - 1 below 256, and at 256 + ((distance - 1) >> 7) above. */
    private static final byte[] DIST_CODE = new byte[512];
    private static final byte[] FIXED_LIT_LEN = new byte[288], FIXED_DIST_LEN = new byte[30];
    private static final int[] FIXED_LIT_CODE = new int[288], FIXED_DIST_CODE = new int[30];

    static {
        int base = 3;
        for (int i = 0; i < 28; i++) {
            int extra = i < 8 ? 0 : (i - 4) >> 2;
            LENGTH_BASE[i] = base;
            LENGTH_EXTRA[i] = extra;
            for (int n = 0; n < 1 << extra; n++) LENGTH_CODE[base - 3 + n] = (byte) i;
            base += 1 << extra;
        }
        // 258 has a code of its own, 285, rather than 284 with extra bits 31.
        LENGTH_BASE[28] = 258;
        LENGTH_CODE[255] = 28;
        base = 1;
        for (int i = 0; i < 30; i++) {
            int extra = i < 4 ? 0 : (i - 2) >> 1;
            DIST_BASE[i] = base;
            DIST_EXTRA[i] = extra;
            for (int v = base - 1; v < base - 1 + (1 << extra); v++) DIST_CODE[v < 256 ? v : 256 + (v >> 7)] = (byte) i;
            base += 1 << extra;
        }
        for (int i = 0; i < 288; i++) FIXED_LIT_LEN[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        for (int i = 0; i < 30; i++) FIXED_DIST_LEN[i] = 5;
        makeCodes(FIXED_LIT_LEN, 288, FIXED_LIT_CODE);
        makeCodes(FIXED_DIST_LEN, 30, FIXED_DIST_CODE);
    }

    private final DeflateController out;
    /** Per symbol: the literal, or the match length less 3 ... */
    private final byte[] symLit = new byte[BUFFER_SIZE];
    /** ... and 0 for a literal, or the match distance. */
    private final short[] symDist = new short[BUFFER_SIZE];
    private int symbols;
    private final int[] litFreq = new int[LITERALS], distFreq = new int[DISTANCES], clFreq = new int[CODE_LENGTHS];
    private final byte[] litLen = new byte[LITERALS], distLen = new byte[DISTANCES], clLen = new byte[CODE_LENGTHS];
    private final int[] litCode = new int[LITERALS], distCode = new int[DISTANCES], clCode = new int[CODE_LENGTHS];
    /** The code lengths of a dynamic block, run-length coded: symbols 0..18 and their extra bits. */
    private final byte[] lengths = new byte[LITERALS + DISTANCES];
    private final byte[] clSyms = new byte[LITERALS + DISTANCES], clExtra = new byte[LITERALS + DISTANCES];
    private int clCount;
    /** Work space of buildLengths. */
    private final int[] sorted = new int[LITERALS], weights = new int[2 * LITERALS], merged = new int[2 * LITERALS];
    private final byte[][] leafFlags = new byte[15][2 * LITERALS];

    DeflateOutput(DeflateController controller) {
        out = controller;
    }

    /** Drops the symbols collected so far. */
    void reset() {
        symbols = 0;
        for (int i = 0; i < LITERALS; i++) litFreq[i] = 0;
        for (int i = 0; i < DISTANCES; i++) distFreq[i] = 0;
    }

    void addLiteral(int literal) {
        symLit[symbols] = (byte) literal;
        symDist[symbols++] = 0;
        litFreq[literal]++;
    }

    /**
     * Adds a match of length 3..258 at distance 1..32768 back. Returns true once the symbol buffer
     * is full and the block must be flushed.
     */
    boolean addMatch(int distance, int length) {
        symLit[symbols] = (byte) (length - 3);
        symDist[symbols++] = (short) distance;
        litFreq[257 + LENGTH_CODE[length - 3]]++;
        distFreq[distanceCode(distance)]++;
        return symbols >= BUFFER_SIZE;
    }

    boolean isFull() {
        return symbols >= BUFFER_SIZE;
    }

    /** Writes window[offset .. offset+length) as stored block(s) and drops the symbols. */
    void flushStored(byte[] window, int offset, int length, boolean last) {
        writeStored(window, offset, length, last);
        reset();
    }

    /**
     * Writes the collected symbols, which stand for window[offset .. offset+length), as one block.
     * A negative offset means those bytes have left the window, so the block cannot be stored.
     */
    void flushBlock(byte[] window, int offset, int length, boolean last) {
        litFreq[END_OF_BLOCK]++;
        buildLengths(litFreq, LITERALS, 15, litLen);
        buildLengths(distFreq, DISTANCES, 15, distLen);
        int hlit = LITERALS;
        while (hlit > 257 && litLen[hlit - 1] == 0) hlit--;
        int hdist = DISTANCES;
        while (hdist > 1 && distLen[hdist - 1] == 0) hdist--;
        encodeLengths(hlit, hdist);
        buildLengths(clFreq, CODE_LENGTHS, 7, clLen);
        int hclen = CODE_LENGTHS;
        while (hclen > 4 && clLen[CL_ORDER[hclen - 1]] == 0) hclen--;

        // Exact sizes in bits of the fixed and the dynamic block.
        int extra = 0;
        for (int i = 0; i < 29; i++) extra += litFreq[257 + i] * LENGTH_EXTRA[i];
        for (int i = 0; i < DISTANCES; i++) extra += distFreq[i] * DIST_EXTRA[i];
        int fixedBits = 3 + extra;
        int dynamicBits = 3 + 5 + 5 + 4 + 3 * hclen + extra + 2 * clFreq[16] + 3 * clFreq[17] + 7 * clFreq[18];
        for (int i = 0; i < LITERALS; i++) {
            fixedBits += litFreq[i] * FIXED_LIT_LEN[i];
            dynamicBits += litFreq[i] * litLen[i];
        }
        for (int i = 0; i < DISTANCES; i++) {
            fixedBits += distFreq[i] * FIXED_DIST_LEN[i];
            dynamicBits += distFreq[i] * distLen[i];
        }
        for (int i = 0; i < CODE_LENGTHS; i++) dynamicBits += clFreq[i] * clLen[i];
        boolean dynamic = dynamicBits < fixedBits;
        int bits = dynamic ? dynamicBits : fixedBits;

        if (offset >= 0 && offset + length <= window.length && storedBits(length) <= bits) {
            writeStored(window, offset, length, last);
        } else {
            out.ensureRoom((bits >> 3) + 2);
            out.writeBits((last ? 1 : 0) | (dynamic ? 2 : 1) << 1, 3);
            int[] lc = FIXED_LIT_CODE, dc = FIXED_DIST_CODE;
            byte[] ll = FIXED_LIT_LEN, dl = FIXED_DIST_LEN;
            if (dynamic) {
                makeCodes(litLen, hlit, litCode);
                makeCodes(distLen, hdist, distCode);
                makeCodes(clLen, CODE_LENGTHS, clCode);
                out.writeBits(hlit - 257, 5);
                out.writeBits(hdist - 1, 5);
                out.writeBits(hclen - 4, 4);
                for (int i = 0; i < hclen; i++) out.writeBits(clLen[CL_ORDER[i]], 3);
                for (int i = 0; i < clCount; i++) {
                    int s = clSyms[i];
                    out.writeBits(clCode[s], clLen[s]);
                    if (s >= 16) out.writeBits(clExtra[i], s == 16 ? 2 : s == 17 ? 3 : 7);
                }
                lc = litCode;
                dc = distCode;
                ll = litLen;
                dl = distLen;
            }
            for (int i = 0; i < symbols; i++) {
                int lit = symLit[i] & 0xff;
                int dist = symDist[i] & 0xffff;
                if (dist == 0) {
                    out.writeBits(lc[lit], ll[lit]);
                } else {
                    int c = LENGTH_CODE[lit];
                    out.writeBits(lc[257 + c], ll[257 + c]);
                    if (LENGTH_EXTRA[c] != 0) out.writeBits(lit + 3 - LENGTH_BASE[c], LENGTH_EXTRA[c]);
                    c = distanceCode(dist);
                    out.writeBits(dc[c], dl[c]);
                    if (DIST_EXTRA[c] != 0) out.writeBits(dist - DIST_BASE[c], DIST_EXTRA[c]);
                }
            }
            out.writeBits(lc[END_OF_BLOCK], ll[END_OF_BLOCK]);
        }
        reset();
    }

    /** Size in bits of length bytes as stored blocks, from the current bit position. */
    private int storedBits(int length) {
        int blocks = length == 0 ? 1 : (length + STORED_MAX - 1) / STORED_MAX;
        // Each block: 3 header bits, padding to a byte, LEN and NLEN.
        int pad = (8 - ((out.pendingBits() + 3) & 7)) & 7;
        return 8 * length + pad + 35 * blocks + 5 * (blocks - 1);
    }

    private void writeStored(byte[] window, int offset, int length, boolean last) {
        do {
            int n = Math.min(length, STORED_MAX);
            out.ensureRoom(n + 6);
            out.writeBits(last && n == length ? 1 : 0, 3);
            out.alignToByte();
            out.writeBits(n, 16);
            out.writeBits(n ^ 0xffff, 16);
            out.writeBytes(window, offset, n);
            offset += n;
            length -= n;
        } while (length > 0);
    }

    private static int distanceCode(int distance) {
        int v = distance - 1;
        return DIST_CODE[v < 256 ? v : 256 + (v >> 7)];
    }

    /**
     * Run-length codes the literal/length and distance code lengths as one sequence (RFC 1951
     * 3.2.7; runs may cross from one to the other) and counts the symbols.
     */
    private void encodeLengths(int hlit, int hdist) {
        int n = 0;
        for (int i = 0; i < hlit; i++) lengths[n++] = litLen[i];
        for (int i = 0; i < hdist; i++) lengths[n++] = distLen[i];
        for (int i = 0; i < CODE_LENGTHS; i++) clFreq[i] = 0;
        clCount = 0;
        for (int i = 0; i < n; ) {
            int len = lengths[i];
            int run = 1;
            while (i + run < n && lengths[i + run] == len) run++;
            i += run;
            if (len == 0) {
                // 18 repeats a zero 11..138 times, 17 repeats it 3..10 times.
                while (run >= 11) {
                    int r = Math.min(run, 138);
                    addCodeLength(18, r - 11);
                    run -= r;
                }
                if (run >= 3) {
                    addCodeLength(17, run - 3);
                    run = 0;
                }
            } else {
                // 16 repeats the previous length 3..6 times.
                addCodeLength(len, 0);
                run--;
                while (run >= 3) {
                    int r = Math.min(run, 6);
                    addCodeLength(16, r - 3);
                    run -= r;
                }
            }
            while (run-- > 0) addCodeLength(len, 0);
        }
    }

    private void addCodeLength(int symbol, int extra) {
        clSyms[clCount] = (byte) symbol;
        clExtra[clCount++] = (byte) extra;
        clFreq[symbol]++;
    }

    /**
     * Sets len[0..n) to optimal code lengths of at most maxLen bits for the frequencies, by
     * package-merge. Unused symbols get 0. Fewer than two used symbols still get a complete code of
     * two 1-bit codes, since a decoder may refuse a code with a single symbol.
     */
    private void buildLengths(int[] freq, int n, int maxLen, byte[] len) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            len[i] = 0;
            if (freq[i] != 0) sorted[m++] = i;
        }
        if (m < 2) {
            for (int i = 0; m < 2; i++) if (freq[i] == 0) sorted[m++] = i;
            len[sorted[0]] = 1;
            len[sorted[1]] = 1;
            return;
        }
        // Symbols by rising frequency.
        for (int i = 1; i < m; i++) {
            int s = sorted[i], f = freq[s], j = i;
            for (; j > 0 && freq[sorted[j - 1]] > f; j--) sorted[j] = sorted[j - 1];
            sorted[j] = s;
        }
        // List 0 holds the leaves. Each further list merges the leaves with the pairs of the list
        // before it, by weight; leafFlags marks which items are leaves.
        int[] w = weights, next = merged;
        int size = m;
        for (int i = 0; i < m; i++) {
            w[i] = freq[sorted[i]];
            leafFlags[0][i] = 1;
        }
        for (int level = 1; level < maxLen; level++) {
            byte[] flags = leafFlags[level];
            int packages = size >> 1, a = 0, p = 0, k = 0;
            while (a < m || p < packages) {
                int pw = p < packages ? w[2 * p] + w[2 * p + 1] : Integer.MAX_VALUE;
                if (a < m && freq[sorted[a]] <= pw) {
                    next[k] = freq[sorted[a++]];
                    flags[k++] = 1;
                } else {
                    next[k] = pw;
                    flags[k++] = 0;
                    p++;
                }
            }
            size = k;
            int[] t = w;
            w = next;
            next = t;
        }
        // The first 2m - 2 items of the last list are taken. Their leaves are the least frequent
        // symbols, each one bit longer, and their pairs take the first items of the list before.
        int k = 2 * m - 2;
        for (int level = maxLen - 1; level >= 0 && k > 0; level--) {
            byte[] flags = leafFlags[level];
            int leaves = 0;
            for (int i = 0; i < k; i++) leaves += flags[i];
            for (int i = 0; i < leaves; i++) len[sorted[i]]++;
            k = 2 * (k - leaves);
        }
    }

    /** Canonical codes (RFC 1951 3.2.2) for the lengths, bit-reversed for LSB-first output. */
    private static void makeCodes(byte[] len, int n, int[] code) {
        int[] count = new int[16], next = new int[16];
        for (int i = 0; i < n; i++) count[len[i]]++;
        count[0] = 0;
        int c = 0;
        for (int bits = 1; bits < 16; bits++) {
            c = (c + count[bits - 1]) << 1;
            next[bits] = c;
        }
        for (int i = 0; i < n; i++) {
            int l = len[i];
            if (l != 0) {
                int v = next[l]++, r = 0;
                for (int b = 0; b < l; b++) {
                    r = r << 1 | v & 1;
                    v >>= 1;
                }
                code[i] = r;
            }
        }
    }
}
