/*
 * Gives a sliding window over a stream that can only be read forward, so callers can move back and
 * forth through it. fillBuffer centres the window on pos, keeps any bytes it shares with the old
 * window and reads only the rest. It tracks how far the open stream has been read in loadedEnd,
 * reopening the source when a read must start earlier. close releases the stream and drops the
 * buffer.
 */
import java.io.InputStream;

/**
 * Buffered source that reads sequentially from a stream source.
 * The stream is reopened when data before the current read position is
 * needed again. A read in progress stops early once flush() was called
 * and `closed` is set.
 */
public final class BufferedStreamReader extends BufferedSource {
   private StreamSource source;
   private InputStream stream;
   private boolean closed;
   private boolean cancelled;
   /**
    * Bytes consumed so far from the current stream, which is its read position.
    */
   private int loadedEnd;

   /**
    * When available() reports fewer than 2 bytes, the whole stream is drained to count its length.
    * That leaves loadedEnd at the end, so the first fill reopens the stream.
    */
   public BufferedStreamReader(String name, StreamSource src, boolean flag)throws Exception{
      super(name, true);
      source = src;
      closed = false;
      ResourceUtils.collectGarbageIfLowMemory();
      try{
         stream = source.openStream();
      }
      catch (Exception e){
    	  throw new Exception("");
      }

      loadedEnd = 0;
      length = stream.available();

      if (length < 2){
         try{
             int read;
             do{
                 if((read  = stream.read(buffer, 0, buffer.length)) < 0)
                     read  = 0;
                 length += read;
             } while (read > 0);

             loadedEnd = length;
         }
         catch (Exception e){
        	 source.closeStream(stream);
        	 throw new Exception("");
         }
      }
   }

   public final void close(){
	   source.closeStream(stream);
	   buffer = null;
   }

   public final void flush(){
	   // fillBuffer clears this flag before each read.
	   cancelled = true;
   }

   protected final boolean fillBuffer(){
       int start;
	   // For example, a 4096-byte buffer with pos 10000 starts at 7952, half a buffer back.
	   if ((start = pos - (buffer.length / 2)) < 0)
	       start = 0;

       int len;
	   if ((len = length - start) > buffer.length)
	       len = buffer.length;

       int destOffset = 0;
       int toRead = len;
	   // If the new window starts inside the old one, the shared tail moves to the front and only
	   // the remainder is read.
	   if (start >= bufferStart){
           int overlapStart = start - bufferStart;
           int keep;

		   if ((keep = bufferLength - overlapStart) > 0){
			   System.arraycopy(buffer, overlapStart, buffer, 0, keep);
			   destOffset = keep;
			   toRead -= keep;
		   }
	   }

	   bufferStart = start;
	   bufferLength = len;

	   if (toRead > 0){
		   try{
               int readPos = bufferStart + destOffset;

	           cancelled = false;

	           if (loadedEnd > readPos){
	               // Can't seek backwards on sequential streams — reopen.
	               source.closeStream(stream);
	               stream = source.openStream();
	               loadedEnd = 0;
	           }

	           // Skip forward to the read position
	           while (true){
	               if (loadedEnd >= readPos){
	                   cancelled = false;
	                   // Advanced by toRead here because the loop below reads exactly that many
	                   // bytes.
	                   loadedEnd += toRead;
	                   break;
	               }
	               if (closed && cancelled){
	                   cancelled = false;
	                   clearBuffer();
	                   return false;
	               }

	               int want = (readPos - loadedEnd);
	               int chunk = want < buffer.length ? want : buffer.length;
	               // Skipped bytes are read into the front of the buffer and thrown away.
	               loadedEnd += stream.read(buffer, 0, chunk);
	           }

	           int read;
	           while (toRead > 0){
	               read = stream.read(buffer, destOffset, toRead);
	               destOffset += read;
	               toRead -= read;
	           }
		   }
		   catch (Exception e){
			   return false;
	       }
	   }

	   return true;
   }
}
