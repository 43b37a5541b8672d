/**
 * Tuning tables for DeflaterEngine, indexed by compression level 0..9. The values are zlib's
 * configuration table: level 0 stores, levels 1..3 take each match at once and levels 4..9 look
 * one byte ahead for a longer match.
 */
interface DeflateParams {
    /**
     * Longest stored block the engine writes. It fits the 16-bit LEN field of a stored block, and
     * with the 6 bytes at most of block header and LEN/NLEN it fits the pending output.
     */
    int MAX_BLOCK_SIZE = DeflateController.PENDING_SIZE - 6;

    /** A match at least this long cuts the chain search to a quarter. */
    int[] GOOD_LENGTHS = {0, 4, 4, 4, 4, 8, 8, 8, 32, 32};

    /**
     * Function 1: matches up to this length have every position inserted into the hash chains.
     * Function 2: a longer match is not searched for at the next position.
     */
    int[] MAX_LAZY_MATCHES = {0, 4, 5, 6, 4, 16, 16, 32, 128, 258};

    /** The chain search stops at a match this long. */
    int[] NICE_LENGTHS = {0, 8, 16, 32, 16, 32, 128, 128, 258, 258};

    /** Hash chain entries followed per search at most. */
    int[] MAX_CHAIN_LENGTHS = {0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};

    /** 0 stored, 1 fast (matches taken at once), 2 lazy (one byte held back). */
    int[] FUNCTIONS = {0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
}
