/**
 * Random-access data stream interface.
 * Works for in-memory data/resources, segmented resources, and files.
 *
 * All multi-byte values are little-endian.
 */
public abstract class ResourceStream {
   protected ResourceStream(String name){
      this.name = name;
   }

   // Factory method — creates appropriate subclass based on path prefix.
   public static ResourceStream open(String path)throws Exception{
      // "resource2:" does not start with "resource:", so the order of these checks does not
      // matter.
      if (path.startsWith("resource:"))
         return ResourceFactory.openResource(path);

      if (path.startsWith("resource2:"))
         return new SegmentedReader(path);

      return FileResource.open(path);
   }

   // Hash of a name, limited to 12 bits
   private static final int hashName(String str){
      int hash = 0;

      for (int ii = 0; ii < str.length(); ii++)
         hash += (ii * str.charAt(ii));

      // The mask keeps 0-4095, which is at most four decimal digits.
      return hash & 0xFFF;
   }

   // Create a unique .idx filename for cache files.
   public static final String cacheFileName(String path){
      String path2 = path;

      // This removes the prefix plus the four characters after it: 13 here and 14 below, as for
      // "resource:res/".
      if (path.startsWith("resource:"))
         path2 = path2.substring(13);

      if (path2.startsWith("resource2:"))
         path2 = path2.substring(14);

      // If a file extension exists, convert ".ext" to "_ext"
      int extPos;
      // Only a dot after the last backslash counts, so "dir.v\book.txt" becomes "dir.v\book_txt".
      if ((extPos = path2.lastIndexOf('.')) > path2.lastIndexOf('\\'))
         path2 = path2.substring(0, extPos) + "_" + path2.substring(extPos + 1);

      int len;
      // Longer names keep 20 characters plus a hash of the rest except its last character, so the
      // base is at most 24 characters.
      if ((len = path2.length()) > 24)
         path2 = path2.substring(0, 20) + hashName(path2.substring(20, len - 1));

      return path2 + ".idx";
   }

   public abstract void close();

   public abstract int available();

   public abstract void seek(int offset);

   public void flush(){}

   public abstract int read(byte[] buf, int offset, int len);

   public abstract boolean readNext(byte[] buf, int pos);

   public abstract boolean readPrevious(byte[] buf, int pos);

   public abstract byte readByte();

   public int write(byte[] buf, int offset, int len)throws Exception{
      throw new Exception();
   }

   /**
    * Bytes are written low byte first, matching readInt.
    */
   public final void writeInt(int val)throws Exception{
      scratch[0] = (byte)val;
      scratch[1] = (byte)(val >> 8);
      scratch[2] = (byte)(val >> 16);
      scratch[3] = (byte)(val >>> 24);
      write(scratch, 0, 4);
   }

   public final void writeBoolean(boolean flag)throws Exception{
      if (flag)
         scratch[0] = 1;
      else
         scratch[0] = 0;

      write(scratch, 0, 1);
   }

   public final void writeByte(byte value)throws Exception{
      scratch[0] = value;
      write(scratch, 0, 1);
   }

   /**
    * The bytes are zeroed first so that any a short read leaves unfilled count as zero.
    */
   public final int readInt(){
      scratch[0] = 0;
      scratch[1] = 0;
      scratch[2] = 0;
      scratch[3] = 0;
      read(scratch, 0, 4);

      // Bytes to integer
      return (scratch[0] & 0xFF) + ((scratch[1] & 0xFF) << 8) + ((scratch[2] & 0xFF) << 16) + ((scratch[3] & 0xFF) << 24);
   }

   public final int readShort(){
      scratch[0] = 0;
      scratch[1] = 0;
      read(scratch, 0, 2);

      // Bytes to short
      return (scratch[0] & 0xFF) + ((scratch[1] & 0xFF) << 8);
   }

   public final boolean readBoolean(){
      if (readByte() != 0)
         return true;
      else
         return false;
   }

   // Scratch buffer shared by the read and write helpers.
   private byte[] scratch = new byte[4];

   // Path the stream was opened with
   public String name;

   // Size of the resource in bytes
   public int length;
}
