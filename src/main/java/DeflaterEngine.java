/**
 * Compresses bytes with the Deflate scheme, keeping up to 64 KiB of recent data in a byte window
 * and indexing three-byte strings through hash chains in head and prev. A caller passes data with
 * setInput, picks level and strategy, then calls deflate until it returns false. Each pass refills
 * the window, slides it when it nears the end, and runs the block method chosen by setLevel: raw
 * stored blocks, immediate matching, or lazy matching that holds back one byte. Literals and
 * matches go to a DeflateOutput that reports when its block is full, and a running checksum covers
 * every byte read.
 */
final class DeflaterEngine implements DeflateParams
{
    private DeflateController controller;
    private DeflateOutput output;
    private Checksum checksum;
    /**
     * Two 32768-byte halves; slideWindow copies the upper half down so positions stay below 65536.
     */
    private byte[] window;
    /**
     * head maps a 15-bit hash to the latest position with that hash; prev links each position,
     * modulo 32768, to the one before it. Positions are stored as shorts and read back with &
     * 0xffff, and 0 ends a chain.
     */
    private short[] head, prev;
    /**
     * Bytes from windowStart to windowStart + lookahead are in the window but not yet processed;
     * blockStart marks the first byte not yet written as a block.
     */
    private int windowStart, inputOffset, inputEnd, blockStart;
    private int function, matchStart, matchLength, strategy;
    private int niceLength, maxLazy, goodLength, maxChain;
    private long totalIn;
    private int hash;
    private byte[] input;
    /**
     * In lazy mode, true when window[windowStart - 1] still has to be written as a literal.
     */
    private boolean matchAvailable;
    private int lookahead;

    DeflaterEngine( DeflateController controller )
    {
	this.controller = controller;
	output = new DeflateOutput( controller );
	checksum = new Checksum();
	window = new byte[65536];
	head = new short[32768];
	prev = new short[32768];
	windowStart = 1; // 1 to avoid 0 as index in prev
	blockStart = 1;
    }
    
    public void reset()
    {
	output.reset();
	checksum.reset();
	windowStart = 1; // 1 to avoid 0 as index in prev
	blockStart = 1;
	lookahead = 0;
	totalIn = 0L;
	matchAvailable = false;
	// A length of 2 means no match, since matches need at least 3 bytes.
	matchLength = 2;
	for( int b = 0; b < 32768; b++ )
	{
	    head[b] = 0;
	}
	for( int p = 0; p < 32768; p++ )
	{
	    prev[p] = 0;
	}
    }
    
    public void resetChecksum()
    {
	checksum.reset();
    }
    
    public int getChecksum()
    {
	return (int) checksum.getValue();
    }
    
    public void setStrategy( int s )
    {
	strategy = s;
    }
    
    public void setLevel( int lvl )
    {
	niceLength = NICE_LENGTHS[lvl];
	maxLazy = MAX_LAZY_MATCHES[lvl];
	goodLength = GOOD_LENGTHS[lvl];
	maxChain = MAX_CHAIN_LENGTHS[lvl];
	
	// Before the method changes, the old one's pending work is written out so the new one starts
	// on a clean block.
	if( FUNCTIONS[lvl] != function )
	{
	    switch( function )
	    {
	    case 0:
		if( windowStart > blockStart )
		{
		    output.flushStored( window, blockStart, windowStart - blockStart, false );
		    blockStart = windowStart;
		}
		// Stored mode never hashes, so the hash is seeded here before matching starts.
		updateHash();
		break;
	    case 1:
		if( windowStart > blockStart )
		{
		    output.flushBlock( window, blockStart, windowStart - blockStart, false );
		    blockStart = windowStart;
		}
		break;
	    case 2:
		if( matchAvailable )
		{
		    output.addLiteral( window[windowStart-1] & 0xff );
		}
		if( windowStart > blockStart )
		{
		    output.flushBlock( window, blockStart, windowStart - blockStart, false );
		    blockStart = windowStart;
		}
		matchAvailable = false;
		matchLength = 2;
		break;
	    }
	    function = FUNCTIONS[lvl];
	}
    }
    
    private void updateHash()
    {
	// Seeds the rolling hash with two bytes; insertString mixes in the third.
	hash = (window[windowStart] << 5 ^ window[windowStart + 1]) ;
    }
    
    private int insertString()
    {
	short match;
	// Each step shifts the old hash 5 bits and masks to 15, so after three inserts a byte's bits
	// have been shifted out.
	int hash = (this.hash << 5 ^ window[windowStart + 2]) & 0x7fff;
	
	// The position is pushed onto the front of its chain; the old head is returned, or 0 when the
	// chain was empty.
	prev[windowStart & 0x7fff] = match = head[hash];
	head[hash] = (short) windowStart;
	this.hash = hash;
	return match & 0xffff;
    }
    
    private void slideWindow()
    {
	// Only called once windowStart has passed 65274, so the current data all lies in the upper
	// half.
	System.arraycopy( window, 32768, window, 0, 32768 );
	matchStart -= 32768;
	windowStart -= 32768;
	blockStart -= 32768;
	
	for( int i = 0; i < 32768; i++ )
	{
	    int m = head[i] & 0xffff;
	    // For example, position 40000 becomes 7232 and position 20000 becomes 0, ending any chain
	    // that reached it.
	    head[i] = (m >= 32768) ? (short) (m-32768) : (short) 0;
	}
	
	for( int i = 0; i < 32768; i++ )
	{
	    int m = prev[i] & 0xffff;
	    prev[i] = (m >= 32768) ? (short) (m-32768) : (short) 0;
	}
    }
    
    
    /**
     * Find the best (longest) string in the window matching the
     * string starting at windowStart.
     *
     * Preconditions:
     * <pre>
     * windowStart + 258 <= window.length</pre>
     *
     * @param curMatch the current match.
     * @return True, if a match of at least the minimum match length is found
     */
    private boolean longestMatch(int curMatch)
    {
	int chainLength = this.maxChain;
	int niceLength = this.niceLength;
	short[] prev = this.prev;
	int scan = this.windowStart;
	int match;
	int best_end = this.windowStart + matchLength;
	int best_len = Math.max( matchLength, 2 );
	// Candidates at or below this point are too far back; 32506 is 32768 minus 262.
	int limit = Math.max( this.windowStart - 32506, 0 );
	
	int strend = this.windowStart + 258 - 1;
	byte scan_end1 = window[best_end-1];
	byte scan_end = window[best_end];
	
	/* Do not waste too much time if we already have a good match: */
	if( best_len >= this.goodLength )
	{
	    chainLength >>= 2;
	}
	
	/* Do not look for matches beyond the end of the input. */
	if( niceLength > lookahead )
	{
	    niceLength = lookahead;
	}
	
	do
	{
	    match = curMatch;
	    // A candidate that differs at the current best length, or in its first two bytes, cannot
	    // give a longer match and is skipped cheaply.
	    if( window[match + best_len]   != scan_end
		|| window[match + best_len - 1] != scan_end1
		|| window[match]       != window[scan]
		|| window[match + 1]   != window[scan + 1] )
	    {
		continue;
	    }
	    
	    int scanOff = match+2;
	    scan += 2;
	    
	    /* We check for insufficient lookahead only every 8th comparison. */
	    do
	    {
	    } while( window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && window[++scan] == window[++scanOff]
		     && scan < strend );
	    
	    // A longer match resets the end bytes the next candidates are checked against.
	    if( scan > best_end )
	    {
		matchStart = curMatch;
		best_end = scan;
		best_len = scan - windowStart;

		if( best_len >= niceLength )
		{
		    break;
		}

		scan_end1 = window[best_end-1];
		scan_end  = window[best_end];
	    }
	    scan = windowStart;
	} while( (curMatch = (prev[curMatch & 0x7fff] & 0xffff)) > limit
		 && --chainLength != 0);
	
	// The scan can run past the valid bytes, so the length is clamped to lookahead.
	matchLength = Math.min( best_len, lookahead );
	return matchLength >= 3;
    }
    
    public boolean deflate(boolean flush, boolean finish)
    {
	boolean progress;
	do
	{
    // 65274 is 65536 minus 262, so a full lookahead of 262 bytes still fits after the slide.
    if (windowStart >= 65274)
	{
	    slideWindow();
	}
	
	/* If there is window space left, get some new input */
	while( lookahead < 262 && inputOffset < inputEnd )
	{
	    // Free space after the unprocessed bytes; the loop stops once 262 bytes are ahead or the
	    // input runs out.
	    int more = 65536 - lookahead - windowStart;
	    if( more > inputEnd - inputOffset )
	    {
		more = inputEnd - inputOffset;
	    }
	    System.arraycopy( input, inputOffset,
			      window, windowStart + lookahead, more);
	    checksum.update( input, inputOffset, more );
	    inputOffset += more;
	    totalIn += more;
	    lookahead += more;
	}
	
	if( lookahead >= 3 )
	{
	    updateHash();
	}
	// True only when all caller input is in the window; every method uses it, not just stored
	// mode.
	final boolean flushStoredBlock = flush && inputOffset == inputEnd;
	
	switch( function )
	{
default:
    throw new Error();
	    
case 0:
	    {
		if( !flushStoredBlock && lookahead == 0 )
		{
		    progress = false;
		    break;
		}

		windowStart += lookahead;
		lookahead = 0;

		int storedLen = windowStart - blockStart;
    		
		/* Keep collecting while the block is not full, cannot move out
		 * of the window and no flush was requested. */
    		if( storedLen < MAX_BLOCK_SIZE
    		    && (blockStart >= 32768 || storedLen < 32506)
    		    && !flushStoredBlock )
    		{
    		    progress = true;
    		    break;
    		}

    		boolean lastBlock = finish;
    		// An oversized block is cut to the limit; progress stays true, so the loop writes the
    		// rest on the next pass.
    		if( storedLen > MAX_BLOCK_SIZE )
    		{
    		    storedLen = MAX_BLOCK_SIZE;
    		    lastBlock = false;
    		}
    		    
    		output.flushStored( window, blockStart, storedLen, lastBlock );
    		blockStart += storedLen;
    		progress = !lastBlock;
    		break;
	    }
	    
case 1:
	    {
		// Matching needs 262 bytes ahead, so that longestMatch can read 258, unless all input is
		// being flushed.
		if( ! (lookahead >= 262 || flushStoredBlock) )
		{
		    progress = false;
		    break;
		}
		while( true )
		{
		    if( ! (lookahead >= 262 ||
			   flushStoredBlock) )
			{
			    progress = true;
			    break;
			}
		    
		    if( lookahead == 0 )
		    {
			// We are flushing everything
			output.flushBlock( window, blockStart,
						  windowStart - blockStart, finish );
			blockStart = windowStart;
			progress = false;
			break;
		    }
		    
		    if( windowStart > 65274 )
		    {
			// slide window, as insertString() relies on it!
			slideWindow();
		    }
		    
		    /* Insert the string window[windowStart .. windowStart+2] in the
		     * dictionary, and set hashHead to the head of the hash chain:
		     */
		    int hashHead;
		    // Strategy 2 turns matching off; a match is tried only when a chain exists within
		    // 32506 bytes.
		    if( lookahead >= 3
			&& (hashHead = insertString()) != 0
			&& strategy != 2
			&& windowStart - hashHead <= 32506
			&& longestMatch(hashHead) )
		    {
			// longestMatch sets matchStart and matchLength

			boolean full = output.addMatch( windowStart - matchStart,
							       matchLength );
			lookahead -= matchLength;
			
			// Short matches insert each covered position into the chains; longer ones skip them
			// and only reseed the hash.
			if( matchLength <= maxLazy && lookahead >= 3 )
			{
			    while( --matchLength > 0 )
			    {
				windowStart++;
				insertString();
			    }
			    windowStart++;
			}
			else
			{
			    windowStart += matchLength;
			    if( lookahead >= 2 )
			    {
				updateHash();
			    }
			}
			matchLength = 2;
			if( ! full )
			{
			    // Skips the isFull check, since addMatch has just said the block has room.
			    continue;
			}
		    }
		    else
		    {
			// No match found
			output.addLiteral( window[windowStart] & 0xff );
			windowStart++;
			lookahead--;
		    }
		    
		    if( output.isFull() )
		    {
			// The block is the last one only when finishing with no bytes left.
			boolean lastBlock = finish && lookahead == 0;
			output.flushBlock( window, blockStart,
						  windowStart - blockStart, lastBlock );
			blockStart = windowStart;
			progress = ! lastBlock;
			break;
		    }
		}
		break;
	    }
	    
case 2:
	    {
		if( ! (lookahead >= 262 || flushStoredBlock) )
		{
		    progress = false;
		    break;
		}
		while( true )
		{
		    if( ! (lookahead >= 262 ||
			   flushStoredBlock) )
			{
			    progress = true;
			    break;
			}
		    if( lookahead == 0 )
		    {
			if( matchAvailable )
			{
			    output.addLiteral( window[windowStart - 1] & 0xff );
			}
			matchAvailable = false;
			// We are flushing everything
			output.flushBlock( window, blockStart,
						  windowStart - blockStart, finish );
			blockStart = windowStart;
			progress = false;
			break;
		    }
		    
		    if( windowStart >= 65274 )
		    {
			// slide window, as insertString() relies on it!
			slideWindow();
		    }
		    
		    /* Insert the string window[windowStart .. windowStart+2] in the
		     * dictionary, and set hashHead to the head of the hash chain:
		     */
		    int prevMatch = matchStart;
		    int prevLen = matchLength;
		    if( lookahead >= 3 )
		    {
			int hashHead = insertString();
			
			if( strategy != 2
			    && hashHead != 0
			    && windowStart - hashHead <= 32506
			    && longestMatch(hashHead) )
			{
			    // longestMatch sets matchStart and matchLength

			    /* Discard match if too small and too far away */
			    if( matchLength <= 5
				&& ( (strategy == 1)
				     || (matchLength == 3
					 && windowStart - matchStart > 4096) ) )
				{
				    matchLength = 2;
				}
			}
		    }
		    
		    /* previous match was better */
		    if( prevLen >= 3 && matchLength <= prevLen )
		    {
			// The previous match began at windowStart - 1. With prevLen 3 the loop runs once and
			// the two increments advance 2 bytes, covering all 3.
			output.addMatch( windowStart - 1 - prevMatch, prevLen );
			prevLen -= 2;
			do
			{
			    windowStart++;
			    lookahead--;
			    if( lookahead >= 3 )
			    {
				insertString();
			    }
			} while( --prevLen > 0 );
			
			windowStart++;
			lookahead--;
			matchAvailable = false;
			matchLength = 2;
		    }
		    else
		    {
			// The current byte might start a longer match, so the byte before it is written as a
			// literal and this one becomes pending.
			if( matchAvailable )
			{
			    output.addLiteral( window[windowStart-1] & 0xff );
			}
			
			matchAvailable = true;
			windowStart++;
			lookahead--;
		    }
		    
		    if( output.isFull() )
		    {
			int len = windowStart - blockStart;
			if( matchAvailable )
			{
			    // A pending literal is left out, so it goes into the next block.
			    len--;
			}
			boolean lastBlock = (finish && lookahead == 0
						 && !matchAvailable);
			output.flushBlock( window, blockStart, len, lastBlock );
			blockStart += len;
			progress = ! lastBlock;
			break;
		    }
		}
		break;
	    }
	    
	}
	} while(controller.isRunning() && progress);
	return progress;
    }
    
    public void setInput(byte[] b, int off, int len)
    {
	// New input is refused until deflate has read all of the previous array.
	if( inputOffset < inputEnd )
	{
	    throw new IllegalStateException("Old input was not completely processed");
	}
    
	final int end = off + len;
    
	/* The check also handles integer wrap around. */
	if( off < 0 || off > end || end > b.length)
	{
	    throw new ArrayIndexOutOfBoundsException();
	}
    
	input = b;
	inputOffset = off;
	inputEnd = end;
    }
    
    public boolean needsInput()
    {
	return inputEnd == inputOffset;
    }
}
