import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font rendered using custom font file (.fnt)
 * This allows multiple fonts with different characteristics to be used
 */
public final class BitmapFont extends TextRenderer {

   private Image image;
   private short[] charX;  // X position in sprite sheet
   private short[] charY;  // Y position in sprite sheet
   private byte[] charWidths;
   private byte ascent;

   /**
    * Loads a custom bitmap font from resources
    * @param fontFile Path to the .fnt file (e.g., "font2.fnt" or "resource:res/font2.fnt")
    * @param charset Character table, 1 for capitals only
    * @param accentsOff Also applies the symbol table to the high glyphs
    * @param codePage Code page table (0 for none)
    * @param inverted Swaps the two colours and reads the glyph image from the header offset
    */
   public BitmapFont(String fontFile, byte charset, boolean accentsOff, byte codePage, boolean inverted)throws Exception{
	   super();
	   try{
		   this.offsetX = 1;
		   this.codePage = codePage;
		   this.charset = charset;
		   this.inverted = inverted;
		   this.accentsOff = accentsOff;

		   // Calculate the font id from the font name
		   String fontFileUpper = fontFile.toUpperCase();
		   // The id depends only on the upper-cased name: each step adds the index, then XORs the
		   // character. For "AB": 0+0=0, 0^65=65, 65+1=66, 66^66=0; raised to 1000 and stored as
		   // 1010.
		   int id = 0;
		   for (int ii = 0; ii < fontFileUpper.length(); ii++){
			   id += ii;
			   id ^= fontFileUpper.charAt(ii);
		   }
		   while(id < 1000)
			   id += 1000;
		   this.fontId = id + 10;

		   // Load font file
		   ResourceUtils.collectGarbageIfLowMemory();
		   this.charX = new short[256];
		   this.charY = new short[256];
		   this.charWidths = new byte[256];

		   ResourceStream res;
		   // The first two bytes, read little-endian, must give 0x3401, or the file is rejected.
		   int magicId = (res = ResourceStream.open(fontFile)).readShort();
		   if (magicId != 0x3401){
			   // Invalid font file
			   res.close();
			   throw new Exception();
		   }

		   // Read font metadata
		   int dataStart = res.readInt();  // Offset used when colours are swapped
		   this.lineHeight = res.readByte();
		   this.ascent = res.readByte();

		   // Read normal colors
		   this.fgColor = res.readInt();
		   this.bgColor = res.readInt();

		   if (inverted){
			   // Swap fg and bg colors
			   int temp = this.fgColor;
			   this.fgColor = this.bgColor;
			   this.bgColor = temp;
		   }

		   // Skip control characters (0-31), set them to 0 width
		   for (int ii = 0; ii < 32; ii++){
			   this.charX[ii] = 0;
			   this.charY[ii] = 0;
			   this.charWidths[ii] = 0;
		   }

		   // Read character widths (32-255) and calculate positions in sprite sheet
		   short currentX = 0;
		   short currentY = 0;
		   // Glyph positions are not stored in the file. Widths for codes 32-255 are packed left
		   // to right in rows 200 pixels wide and lineHeight tall, so the embedded image must use
		   // the same layout. A glyph at x=195 with width 8 would end at 203, so it starts the
		   // next row at x=0.
		   int imageMaxWidth = 200; // Maximum width for sprite sheet

		   for (int ii = 32; ii < 256; ii++){
			   byte width = res.readByte();

			   // Wrap to next row if character doesn't fit
			   if (currentX + width > imageMaxWidth){
				   currentX = 0;
				   currentY += lineHeight;
			   }

			   this.charX[ii] = currentX;
			   this.charY[ii] = currentY;
			   this.charWidths[ii] = width;

			   currentX += width;
		   }

		   // Without inversion, the image size directly follows the 224 width bytes.
		   if (inverted){
			   // Jump to the offset read from the header
			   res.seek(dataStart);
		   }

		   // Read embedded PNG image from file
		   int embeddedSize = res.readInt();

		   ResourceUtils.collectGarbageIfLowMemory();
		   // A negative size from the file throws here and, like any failure below, leaves as a
		   // plain Exception.
		   byte[] embeddedPng = new byte[embeddedSize];
		   res.read(embeddedPng, 0, embeddedSize);
		   res.close();
		   ResourceUtils.collectGarbageIfLowMemory();

		   // Create image from embedded PNG data
		   this.image = Image.createImage(embeddedPng, 0, embeddedSize);

		   byte[] map = null;
		   if (codePage > 0)
			   map = TextCodec.extraCharsets[codePage - 1];

		   byte[] highChars = null;
		   if (charset > 0)
			   highChars = TextCodec.extraCharsets[3];

		   // Copy the high bit glyphs if different encoding is necessary.
		   if (map != null || highChars != null || accentsOff){
			   // Results go to temporary arrays first, because the source positions index entries
			   // 128-255, which the copy below overwrites.
			   short[] newX = new short[128];
			   short[] newY = new short[128];
			   byte[] newWidthValues = new byte[128];

			   for (int ii = 0; ii < 128; ii++){
				   int position = ii;
				   // A map value below 128 makes position negative, which skips the capitals table
				   // and lands on an ASCII glyph: 0x41 gives -63, then 65.
				   if (map != null)
					   position = (map[ii] & 0xFF) - 128;

				   if (highChars != null && position >= 0)
					   position = (highChars[position] & 0xFF);
				   else
					   position += 128;

				   if (accentsOff && position >= 128)
					   position = (TextCodec.symbolTable[position - 128] & 0xFF);

				   newX[ii] = this.charX[position];
				   newY[ii] = this.charY[position];
				   newWidthValues[ii] = this.charWidths[position];
			   }

			   // Now overlay the new character widths with the high bit values
			   System.arraycopy(newX, 0, this.charX, 128, 128);
			   System.arraycopy(newY, 0, this.charY, 128, 128);
			   System.arraycopy(newWidthValues, 0, this.charWidths, 128, 128);

			   // Draw lowercase letters with the uppercase glyphs
			   if (charset > 0){
				   // Codes 97-122 take the A-Z glyph cells.
				   System.arraycopy(this.charX, 65, this.charX, 97, 26);
				   System.arraycopy(this.charY, 65, this.charY, 97, 26);
				   System.arraycopy(this.charWidths, 65, this.charWidths, 97, 26);
			   }
		   }
	   }
	   catch (Exception e){
		   // Every failure, including running out of memory, surfaces as a plain Exception so
		   // callers can choose another font.
		   throw new Exception();
      }
	   catch (OutOfMemoryError e){
		   throw new Exception();
      }
   }

   /**
    * Draws a Unicode string
    */
   public final void drawString(Graphics g, int x, int y, String text){
	   int length = text.length();

	   for (int ii = 0; ii < length; ii++){
		   // Characters above 0xFF are drawn as NUL
		   char ch = text.charAt(ii);
		   // Glyph 0 always has width 0, so such characters are skipped without moving x.
		   if (ch > 0xFF)
			   ch = 0x00; // Default to NUL

		   if (this.charWidths[ch] == 0)
			   continue; // Skip zero-width characters

		   // Skip glyphs that end left of the origin
		   if (x + charWidths[ch] < 0){
			   x += charWidths[ch];
			   continue;
		   }

		   // The clip exposes a single glyph cell, and the whole sheet is drawn shifted so that
		   // cell lands at (x, y). The clip is not restored afterwards.
		   g.setClip(x, y, charWidths[ch], lineHeight);
		   g.drawImage(this.image, x - charX[ch], y - charY[ch], Graphics.LEFT | Graphics.TOP );
		   x += charWidths[ch];
	   }
   }

   /**
    * Draws CP850 encoded bytes.
    * The offset is not used; the text is read from index 0.
    */
   public final void drawBytes(Graphics g, int x, int y, byte[] data, int offset, int length, boolean reverse, boolean mirror){
	   if (mirror){
		   // CP850 text needs to be mirrored word-by-word.
		   data = TextCodec.reverseWords(data, 0, length);
	   }

	   int step = 1;
	   int start = 0;
	   int end = length;

       if (reverse){
		   // For length 0, start and end are both -1, so nothing is drawn.
		   start = end - 1;
		   end = -1;
		   step = -1;
	   }

	   int position;
	   for (int ii = start; ii != end; ii += step){
		   position = data[ii];
		   // Handle signed bytes
		   if (position < 0)
			   position += 256;

		   if (charWidths[position] == 0)
			   continue;

		   // Skip glyphs that end left of the origin
		   if (x + charWidths[position] < 0){
			   x += charWidths[position];
			   continue;
		   }

		   g.setClip(x, y, charWidths[position], lineHeight);
		   g.drawImage(this.image, x - charX[position], y - charY[position], Graphics.LEFT | Graphics.TOP );
		   x += charWidths[position];
	   }
   }

   /**
    * Measures CP850 bytes
    */
   public final int measureBytes(byte[] data, int length){
	   int width = 0;
       int value;
	   for (int ii = 0; ii < length; ii++){
		   value = data[ii];

		   // Handle signed bytes
		   if (value < 0)
			   value += 256;

		   width += charWidths[value];
	   }
	   return width;
   }

   /**
    * Measures Unicode string
    */
   public final int measureString(String text){
	   int width = 0;
	   char ch;
	   int length = text.length();

	   for (int ii = 0; ii < length; ii++){
		   ch = text.charAt(ii);
		   // This uses the same mapping as drawString, so the result equals the distance
		   // drawString advances.
		   if (ch > 0xFF)
			   ch = 0x00;

		   width += charWidths[ch];
	   }
	   return width;
   }

   /**
    * Measures a single CP850 byte
    */
   public final int measureChar(byte character){
	   int index = character;
	   // Handle signed bytes - CP850 is unsigned but Java bytes can be signed
	   if (index < 0)
		   index += 256;
	   return charWidths[index];
   }

   /**
    * Checks if a BITMAP font file is valid
    */
   public static final boolean isValidFont(String fontFile){
	   boolean result = false;

	   ResourceStream res;
	   try{
		   res = ResourceStream.open(fontFile);
	   }
	   catch (Exception e){
		   return false;
	   }

	   try{
		   // Magic number (not checked here)
		   res.readShort();
		   int dataSize = res.readInt();
		   res.readByte();
		   res.readByte();

		   // The header int that the constructor reads as dataStart must lie inside the resource.
		   // The magic, line height and ascent are not checked.
		   result = dataSize < res.length;
	   }
	   catch (Exception e){
		   // Invalid font file
	      ;
      }

	   res.close();

	   return result;
   }
}
