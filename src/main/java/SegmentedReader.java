/*
 * Presents a text resource stored as numbered segment files as one stream, with BufferedSource's
 * buffer holding a window of it. The constructor sums the sizes of segments 0, 1, 2 and onward
 * until one cannot be read, which gives length, and leaves segment 0 open at offset 0. fillBuffer
 * recenters the window on pos, keeping bytes it already holds and reading the rest from the
 * segment stream, reopening or skipping as needed. Offsets map to segments on the basis that every
 * segment except the last holds exactly 32768 bytes.
 */
import java.io.InputStream;

public final class SegmentedReader extends BufferedSource {


	private InputStream segmentStream;
	private int segmentOffset;
	private int segmentIndex;

	/**
	 * Segment names drop the first 10 characters of name and append the index and .txt; for
	 * example, resource2:res/book gives res/book0.txt.
	 */
	private InputStream openSegment(int p_segmentIndex) {
		
		return AppUtils.openResource( (new StringBuffer()).append(name.substring(10)).append(p_segmentIndex).append(".txt").toString() );
			

	}

	public SegmentedReader(String p_path) throws Exception {

		super(p_path, true);

		ResourceUtils.collectGarbageIfLowMemory();
		
		this.segmentIndex = 0;
		this.length = 0;
		do {

			try {

				segmentStream = openSegment(segmentIndex);

			} catch (Exception e) {

				if (segmentIndex == 0)
					throw new Exception("");

				break;

			};

			int size;
			try {

				// openResource returns null for a missing segment, so the loop ends here when
				// available() fails. A missing first segment makes construction fail.
				size = segmentStream.available();
				
			} catch( Exception e ) {
				
				if (segmentIndex == 0)
					throw new Exception("");

				break;
			}

			// Stream size is unknown: count it by reading through
			if( size < 2 )
				do {
	
					try {
						int read = 0;
						 
						read = segmentStream.read( buffer, 0, buffer.length );
						if( read == -1 ) read = 0;
						size += read;
						
						if( read == 0 ) 
							break;
						
					} catch( Exception e ) {
						segmentStream.close();
						throw new Exception("");
					};
					
				} while( true );
			
			segmentStream.close();
			
			segmentIndex++;
			this.length += size;
			
		} while (true);
		

		this.segmentIndex = 0;
		this.segmentStream = openSegment(segmentIndex);
		this.segmentOffset = 0;
		
	}

	public final void close() {

		try {
			segmentStream.close();
		} catch( Exception ex ) {}

		buffer = null;

	}

	protected final boolean fillBuffer() {

		// The window starts half a buffer before pos, clamped to 0, and holds at most
		// buffer.length bytes, fewer near the end.
		int startPos = this.pos - (this.buffer.length / 2);

		if (startPos < 0)
			startPos = 0;

		int srcPos = startPos;
		
		int desired = this.length - startPos;
		if (desired > this.buffer.length)
			desired = this.buffer.length;

		int needed = desired;
		int existing = 0;
		// When the window moves forward, its overlap with the old window is shifted to the front,
		// so only the remainder is read.
		if (srcPos >= this.bufferStart) {

			int offset = srcPos - this.bufferStart;
			int len = this.bufferLength - offset;

			if (len > 0) {

				System.arraycopy(this.buffer, offset, this.buffer, 0, len);

				needed -= len;
				existing = len;

			}

		}

		this.bufferLength = desired;
		this.bufferStart = startPos;
		
		if (needed > 0) {

			try {

				srcPos = bufferStart+existing;
				// Segment index and offset of the first byte still needed; for example, 40000 is
				// segment 1, offset 7232. Streams only move forward, so a different segment or an
				// earlier offset reopens the segment.
				int reqSegmentIndex = srcPos / (32*1024);
				int reqSegmentOffset = srcPos - (reqSegmentIndex << 15);
				
				if (this.segmentIndex != reqSegmentIndex || reqSegmentOffset < this.segmentOffset) {

					segmentStream.close();

					this.segmentIndex = reqSegmentIndex;
					this.segmentOffset = 0;

					this.segmentStream = openSegment(this.segmentIndex);

				}

				if (reqSegmentOffset > this.segmentOffset) {

					segmentStream.skip(reqSegmentOffset - this.segmentOffset);

				}
				
				this.segmentOffset = reqSegmentOffset;
				
				int availableInSegment = (32*1024) - reqSegmentOffset;
				
				int inCurrentSegment = availableInSegment > needed ? needed : availableInSegment;
				needed -= inCurrentSegment;
				this.segmentOffset += inCurrentSegment;
				
				for( int cur;inCurrentSegment > 0; inCurrentSegment -= cur, existing += cur)
					cur = this.segmentStream.read( this.buffer, existing, inCurrentSegment );

				
				// The remainder comes from the start of the next segment, so a window can span at
				// most two segments, which holds while the buffer is no larger than 32768 bytes.
				if( needed > 0 ) {
					
					segmentStream.close();
					
					this.segmentIndex = (reqSegmentIndex+1);
					this.segmentOffset = needed;

					this.segmentStream = openSegment(this.segmentIndex);
					for( int cur;needed > 0; needed -= cur, existing += cur )
						cur = this.segmentStream.read( this.buffer, existing, needed );
					
				}
				
			} catch (Exception e) {
				// Any open or read failure is reported to the caller as false.
				return false;
			}

		}

		return true;

	}

}
