import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * Writes a zip archive to a stream. Deflated entries are raw deflate. Each entry's CRC-32 and
 * sizes follow its data in a data descriptor (general purpose flag bit 3), so the stream is never
 * rewound; finish() writes the central directory and the end record with the archive comment.
 */
final class ZipWriter {
    static final int DEFLATED = 8;
    /** Flag bits: sizes in a data descriptor; name in UTF-8. */
    private static final int FLAG_DESCRIPTOR = 0x0008, FLAG_UTF8 = 0x0800;

    private final OutputStream out;
    private final Vector entries = new Vector();
    private final Crc32 crc = new Crc32();
    private final byte[] buffer = new byte[8192];
    /** Header being assembled; the central directory header (46 bytes) is the longest. */
    private final byte[] head = new byte[46];
    private int headLength;
    private DeflateController deflater;
    private ZipEntry entry;
    private int method = DEFLATED, level = 6;
    private String comment = "";
    /** Bytes written to out so far. */
    private int written;

    ZipWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Method of entries that set none. It must be 8, deflated: entry data is always deflated, and
     * stored data would need its sizes ahead of it for readers that stream.
     */
    void setMethod(int method) {
        this.method = method;
    }

    /** Compression level 0..9 of the entries put from now on. */
    void setLevel(int level) {
        this.level = level;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    /** Closes the open entry, if any, and starts e. */
    void putEntry(ZipEntry e) throws IOException {
        closeEntry();
        if (e.method < 0) e.method = method;
        e.nameBytes = e.name.getBytes("UTF-8");
        // The UTF-8 form is longer than the name only if the name is not plain ASCII.
        e.flags = FLAG_DESCRIPTOR | (e.nameBytes.length != e.name.length() ? FLAG_UTF8 : 0);
        e.dosTime = dosTime();
        e.offset = written;
        e.size = e.compressedSize = 0;
        putInt(0x04034b50, 4);
        putInt(20, 2); // version needed: 2.0
        putInt(e.flags, 2);
        putInt(e.method, 2);
        putInt(e.dosTime, 4);
        putInt(0, 4); // CRC and sizes follow in the data descriptor
        putInt(0, 4);
        putInt(0, 4);
        putInt(e.nameBytes.length, 2);
        putInt(0, 2); // no extra field
        writeHead();
        emit(e.nameBytes, 0, e.nameBytes.length);
        crc.reset();
        if (deflater == null) {
            deflater = new DeflateController(level, true);
        } else {
            deflater.reset();
            deflater.setLevel(level);
        }
        entry = e;
    }

    /** Writes data of the open entry. */
    void write(byte[] b, int off, int len) throws IOException {
        crc.update(b, off, len);
        entry.size += len;
        deflater.setInput(b, off, len);
        pump();
    }

    /** Ends the open entry with its data descriptor. */
    void closeEntry() throws IOException {
        ZipEntry e = entry;
        if (e == null) return;
        deflater.finish();
        pump();
        e.crc = (int) crc.getValue();
        putInt(0x08074b50, 4);
        putInt(e.crc, 4);
        putInt(e.compressedSize, 4);
        putInt(e.size, 4);
        writeHead();
        entries.addElement(e);
        entry = null;
    }

    /** Closes the open entry and writes the central directory and the end record. Called once. */
    void finish() throws IOException {
        closeEntry();
        int start = written, count = entries.size();
        for (int i = 0; i < count; i++) {
            ZipEntry e = (ZipEntry) entries.elementAt(i);
            putInt(0x02014b50, 4);
            putInt(20, 2); // made by: 2.0, MS-DOS attributes
            putInt(20, 2);
            putInt(e.flags, 2);
            putInt(e.method, 2);
            putInt(e.dosTime, 4);
            putInt(e.crc, 4);
            putInt(e.compressedSize, 4);
            putInt(e.size, 4);
            putInt(e.nameBytes.length, 2);
            putInt(0, 2); // extra field
            putInt(0, 2); // comment
            putInt(0, 2); // disk
            putInt(0, 2); // internal attributes
            putInt(0, 4); // external attributes
            putInt(e.offset, 4);
            writeHead();
            emit(e.nameBytes, 0, e.nameBytes.length);
        }
        byte[] c = comment.getBytes("UTF-8");
        putInt(0x06054b50, 4);
        putInt(0, 2); // this disk
        putInt(0, 2); // disk of the central directory
        putInt(count, 2);
        putInt(count, 2);
        putInt(written - start, 4);
        putInt(start, 4);
        putInt(c.length, 2);
        writeHead();
        emit(c, 0, c.length);
        out.flush();
    }

    /** Closes the stream; finish() must have been called. */
    void close() throws IOException {
        out.close();
    }

    /** Writes what the deflater has ready; it then needs input, or after finish() is done. */
    private void pump() throws IOException {
        int n;
        while ((n = deflater.deflate(buffer, 0, buffer.length)) > 0) {
            emit(buffer, 0, n);
            entry.compressedSize += n;
        }
    }

    /** Appends the low bytes of value to the header, least significant first. */
    private void putInt(int value, int bytes) {
        for (; bytes > 0; bytes--) {
            head[headLength++] = (byte) value;
            value >>>= 8;
        }
    }

    private void writeHead() throws IOException {
        emit(head, 0, headLength);
        headLength = 0;
    }

    private void emit(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        written += len;
    }

    /** The current local time in MS-DOS form: date in the high 16 bits, time in the low. */
    private static int dosTime() {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21
                | c.get(Calendar.DAY_OF_MONTH) << 16 | c.get(Calendar.HOUR_OF_DAY) << 11
                | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
    }
}
