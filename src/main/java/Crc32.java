/**
 * Computes the standard CRC-32 (reflected polynomial 0xedb88320) over byte ranges, with a
 * 256-entry table built once per class load; update inverts the register in and out so it can run
 * across calls, and getValue returns it unsigned.
 */
public final class Crc32
{
private static int[] crcTable;
private int crc = 0;

static
{
    int[] crcTable = new int[256];
    for( int n = 0; n < 256; n++ )
    {
        int c = n;
        int k = 8;
        while( --k >= 0 )
        {
            if( (c & 1) != 0 )
            {
                c  = 0xedb88320 ^ (c >>> 1);
            }
            else
            {
                c = c >>> 1;
            }
        }
        crcTable[n]= c;
    }
    Crc32.crcTable = crcTable;
}

public final long getValue()
{
    return crc & 0xffffffffL;
}

public final void reset()
{
    crc = 0;
}

public final void update(byte[] buf, int off, int len)
{
    int c = ~crc;
    while(--len >= 0)
    {
        c = crcTable[  ( c ^ buf[off++]) & 0xff] ^ (c >>> 8);
    }
    crc = ~c;
}
}
