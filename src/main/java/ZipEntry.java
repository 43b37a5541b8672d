/**
 * Entry of a ZipWriter archive. Without setMethod it takes the writer's method. The other fields
 * are filled in by the writer for the central directory.
 */
final class ZipEntry {
    final String name;
    int method = -1;
    byte[] nameBytes;
    int flags, dosTime, crc, compressedSize, size, offset;

    ZipEntry(String name) {
        this.name = name;
    }

    /** Must be 8, deflated: the only method ZipWriter writes. */
    void setMethod(int method) {
        this.method = method;
    }
}
