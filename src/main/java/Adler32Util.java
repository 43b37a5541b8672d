/**
 * Вычисление контрольной суммы Adler32
 */
final class Adler32Util {

	/**
	 * Обновить контрольную сумму Adler32
	 * 
	 * @param adler
	 *            контрольная сумма Adler32 предыдущего блока
	 * @param b
	 *            массив байт исходных данных
	 * @param offset
	 *            смещение до исходных данных
	 * @param len
	 *            длина исходных данных
	 * 
	 * @return контрольная сумма Adler32
	 */
	static final long updateAdler32(long adler, byte[] b, int offset, int len) {
		// A null array yields 1, the Adler-32 starting value, whatever checksum was passed in.
		if (b == null) return 1L;
		long s1 = adler & 0xFFFF;
		// Shift binds tighter than &, so this takes bits 16..31 of the running checksum as the
		// second sum.
		long s2 = adler >> 16 & 0xFFFF;
		while (len > 0) {
			// Bytes are summed in blocks of at most 5552 before reducing, the largest run for
			// which the Adler-32 sums cannot exceed 32 bits.
			int k = len >= 5552 ? 5552 : len;
			len -= k;
			while (k >= 16) {
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				s1 += b[offset++] & 0xFF;
				s2 += s1;
				k -= 16;
			}
			if (k != 0) do {
				s1 += b[offset++] & 0xFF;
				s2 += s1;
			} while (--k != 0);
			// 65521 is the largest prime below 65536, as Adler-32 requires.
			s1 %= 65521L;
			s2 %= 65521L;
		}
		// Packs the second sum into the high 16 bits; the checksum of no bytes is therefore 1.
		return s1 | s2 << 16;
	}
}
