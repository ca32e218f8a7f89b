import javax.microedition.rms.RecordStore;

/**
 * Random-access data stream kept in a record store of the given name,
 * as its one record. The store is created when it is missing.
 */
public final class FileResource extends ResourceStream {
   private RecordStore store;
   private byte[] data;
   private int pos;

   /**
    * The store is created if missing, and an empty store gets an empty first record, so record 1
    * always exists for getRecord and setRecord.
    */
   private FileResource(String name)throws Exception{
      super(name);
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0)
         store.addRecord(new byte[0], 0, 0);
      data = store.getRecord(1);
      // A null record is taken as zero bytes, so data is never null.
      if (data == null)
         data = new byte[0];
      length = data.length;
      pos = 0;
   }

   public static ResourceStream open(String name)throws Exception{
      return new FileResource(name);
   }

   // Whether the JSR-75 FileConnection API is present
   public static boolean hasFileSupport(){
      return System.getProperty("microedition.io.file.FileConnection.version") != null;
   }

   public void close(){
      try{
         store.closeRecordStore();
      }
      catch (Exception e){
      }
   }

   public int available(){
      return pos;
   }

   /**
    * Offsets are clamped to 0..length; seeking past the end lands on the end.
    */
   public void seek(int offset){
      if (offset > length)
         offset = length;
      if (offset < 0)
         pos = 0;
      else
         pos = offset;
   }

   /**
    * Reads at most the bytes left. At or past the end it returns 0, not -1.
    */
   public int read(byte[] buf, int offset, int len){
      if (pos + len > length)
         len = length - pos;
      if (len <= 0)
         return 0;
      System.arraycopy(data, pos, buf, offset, len);
      pos += len;
      return len;
   }

   // Reads the byte at the current position into buf[pos] and advances one byte
   public boolean readNext(byte[] buf, int pos){
      if (this.pos >= length)
         return false;
      buf[pos] = data[this.pos++];
      return true;
   }

   // Steps back one byte and reads that byte into buf[pos]
   public boolean readPrevious(byte[] buf, int pos){
      if (this.pos == 0)
         return false;
      buf[pos] = data[--this.pos];
      return true;
   }

   /**
    * At the end this returns 0 without advancing, the same value as a stored zero byte.
    */
   public byte readByte(){
      if (pos >= length)
         return 0x00;
      return data[pos++];
   }

   // Writes at the current position and stores the record
   public int write(byte[] buf, int offset, int len)throws Exception{
      // Writing past the end grows the array to exactly pos + len. For example, 4 bytes at pos 2
      // of a 3-byte record give 6 bytes. Writing inside the data never shortens it.
      if (pos + len > length){
         byte[] grown = new byte[pos + len];
         System.arraycopy(data, 0, grown, 0, length);
         data = grown;
         length = grown.length;
      }
      System.arraycopy(buf, offset, data, pos, len);
      pos += len;
      // Every write stores the whole record again, not only the changed bytes.
      store.setRecord(1, data, 0, length);
      return len;
   }
}
