/**
 * Provides memory buffering for streamed file sources.
 *
 */
public abstract class BufferedSource extends ResourceStream
{
	/**
	 * Current read position in the file, for seeking.
	 */
	protected int pos;

	/**
	 * Read buffer, smaller on low memory devices.
	 */
	protected byte[] buffer;

	/**
	 * Start position of the current buffered data in the file, important for
	 * filling the buffer.
	 */
	protected int bufferStart;

	/**
	 * Number of bytes stored in the buffer, 0 means an empty buffer.
	 */
	protected int bufferLength;


	/**
	 * Clears the buffer. Useful for seeking, as it forces the buffer to be
	 * reloaded.
	 */
	protected final void clearBuffer()
	{
		bufferLength = 0;
	}


	/**
	 * Creates a buffered stream reader for a resource.
	 *
	 * @param url
	 *            url of the resource
	 * @param gzipped
	 *            not used by this class
	 */
	protected BufferedSource(String url, boolean gzipped)
	{
		super(url);
		ResourceUtils.collectGarbageIfLowMemory();
		// The read buffer is 4096 bytes when the runtime reports more than 300000 bytes of total
		// memory, and 1024 bytes otherwise.
		buffer = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 1024];
		bufferLength = 0;
		pos = 0;
	}


	/**
	 * Returns the current read position, the same value that seek sets.
	 */
	public final int available()
	{
		return pos;
	}


	/**
	 * Clamps the target to the range 0..length, so seeking past either end leaves pos at that end.
	 */
	public final void seek(int newPos)
	{
		// see if new position is out of range
		if ( newPos > this.length ) {
			newPos = this.length;
		}

		if ( newPos < 0 ) {
			pos = 0;
		} else {
			pos = newPos;
		}
	}


	/**
	 * Reads the next buffer worth of data from the stream.
	 *
	 * @return <code>false</code> if buffer could not be filled, else <code>true</code>
	 */
	protected abstract boolean fillBuffer();


	/**
	 * Reads wantedLen bytes, clamped so that pos + wantedLen never passes length, and returns 0 at
	 * the end. Both branches rely on fillBuffer loading data that covers pos. Otherwise the
	 * recursive calls cannot make progress.
	 */
	public final int read(byte[] out, int start, int wantedLen)
	{
		// clamp to the end of the data
		if ( pos + wantedLen > this.length ) {
			wantedLen = this.length - pos;
		}
		if ( wantedLen == 0 ) {
			return 0;
		}

		// check if requested data is in buffer
		if ( pos >= bufferStart && pos < bufferStart + bufferLength ) {
			// determine how much data is left in buffer
			final int bufferLeft = bufferStart + bufferLength - pos;

			// see if old buffer data is enough
			if ( bufferLeft >= wantedLen ) {
				System.arraycopy(buffer, pos - bufferStart, out, start, wantedLen);
				pos += wantedLen;
				return wantedLen;
			} else {
				// need to buffer some more data
				System.arraycopy(buffer, pos - bufferStart, out, start, bufferLeft);
				// pos is advanced before the refill so that fillBuffer loads from the first unread
				// byte.
				pos += bufferLeft;

				this.fillBuffer();
				return bufferLeft + read(out, start + bufferLeft, wantedLen - bufferLeft);
			} 
		} else {
			this.fillBuffer();
			return this.read(out,start,wantedLen);
		}
	}


	/**
	 * Reads the byte at the current position into <code>out[pos]</code> and
	 * advances one byte.
	 */
	public final boolean readNext(byte[] out, int pos)
	{
		if ( this.pos >= this.length ) {
			return false;
		}

		boolean alive = true;
		if ( this.pos < bufferStart || this.pos >= bufferStart + bufferLength ) {
			alive = this.fillBuffer();
		}
		// The parameter pos only indexes out. The buffer is indexed by the read position this.pos.
		out[ pos ] = buffer[ this.pos - bufferStart ];
		this.pos++;
		// The result of fillBuffer is returned, but the byte is stored whether or not the refill
		// succeeded.
		return alive;
	}


	/**
	 * Steps back one byte and reads that byte into <code>out[pos]</code>.
	 */
	public final boolean readPrevious(byte[] out, int pos)
	{
		if ( this.pos == 0 ) {
			return false;
		}

		boolean alive = true;
		// The position steps back first, so the buffer range check applies to the byte being read.
		this.pos--;
		if ( this.pos < bufferStart || this.pos >= bufferStart + bufferLength ) {
			alive = this.fillBuffer();
		}
		out[ pos ] = buffer[ this.pos - bufferStart ];
		return alive;
	}


	/**
	 * Reads the next byte at the current position and advances reading one
	 * character.
	 *
	 * @return the next byte in the reader, or 0x00 at the end of the data
	 */
	public final byte readByte()
	{
		if ( this.pos >= this.length ) {
			// A 0x00 returned at the end cannot be told apart from a zero byte in the data.
			return 0x00;
		}

		if ( this.pos < bufferStart || this.pos >= bufferStart + bufferLength ) {
			fillBuffer();
		}
		final byte out = buffer[ this.pos - bufferStart ];
		this.pos++;
		return out;
	}
}
