import java.io.DataInputStream;
import java.io.IOException;

/**
 * Translates text between encodings to CP850, Latin1, and Unicode.
 */
public final class TextCodec {

   // Two character tables for the 128 high codes
   private static char[][] charTable = new char[2][128];

   // Extra language character sets
   public static byte[][] extraCharsets = new byte[4][128];

   // Symbol substitution table
   public static byte[] symbolTable = new byte[128];

   /**
    * Reads the 128 char character set and the extra/symbol tables.
    */
   TextCodec() throws IOException{
      // cp.bin has two tables of 128 chars, four tables of 128 bytes and 128 symbols
      DataInputStream stream = new DataInputStream(AppUtils.openResource("res/cp.bin"));
      // The file must hold at least 1152 bytes: 2×256 for the char tables, 4×128 for the extra
      // tables and 128 for the symbols. readFully throws EOFException if it is shorter.
      byte[] scratch = new byte[256];
      int pos;

      for (int ii = 0; ii < 2; ii++){
         stream.readFully(scratch, 0, 256);
         pos = 0;
         for (int jj = 0; jj < 128; jj++){
            // Each char is stored as two bytes, low byte first.
            charTable[ii][jj] = (char)((scratch[pos] & 0xFF) + ((scratch[pos + 1] & 0xFF) << 8));
            pos += 2;
         }
      }

      for (int ii = 0; ii < 4; ii++)
         stream.readFully(extraCharsets[ii], 0, 128);

      stream.readFully(symbolTable, 0, 128);
      stream.close();
   }

   /**
    * Decodes bytes into a string, applying the code page table and the
    * symbol table to bytes >= 0x80 when requested.
    */
   public static String decode(int unicodeCharset, boolean doSymbols, byte codePage, byte[] paraBuf, int offs, int len, boolean reversed){
      StringBuffer str = new StringBuffer(len);
      byte[] charMap = null;
      char[] unicodeMap;
      int curr, end = offs + len;

      // Code page table
      if (codePage > 0)
         charMap = extraCharsets[codePage - 1];

      // unicodeCharset selects a char table and must be 0 or 1. A non-zero value also upper-cases
      // a-z.
      unicodeMap = charTable[unicodeCharset];
      for (curr = offs; curr != end; curr++){
         // The order matters: code page, then symbols, then output. Either table may map a byte
         // below 128, which then takes the ASCII path.
         int b = (paraBuf[curr] & 0xFF);
         // Code page mapping applied to bytes >= 0x80
         if (codePage > 0){
            if (b >= 128)
               b = (charMap[b - 128] & 0xFF);
         }
         // Symbol substitution
         if (doSymbols && b >= 128)
            b = (symbolTable[b - 128] & 0xFF);

         // Translate ASCII set
         if (b <= 127){
            // NUL and every other control code come out as a space.
            if (b <= 32){
               // Convert all control chars and space to space (20)
               str.append(' ');
               continue;
            }
            // Other charsets are uppercase only, convert lowercase up
            if (unicodeCharset != 0){
               if (b >= 'a' && b <= 'z')
                  b -= ('a' - 'A');
	   	}
	   	str.append((char)b);
	   	continue;
   	}
   	// Translate CP850 set to Unicode
   	str.append(unicodeMap[b - 128]);
	}
	if (reversed){
		// Returning RTL string, so it needs to be reversed.
		str.reverse();
	}
	return str.toString();
}
/**
 * Upper-cases the text and maps characters found in the first table
 * to the second table.
 */
public static String mapToTable(String paraText){
	int len = paraText.length(), rec, c;
	StringBuffer paraBuf = new StringBuffer(paraText.toUpperCase());
	for (rec = 0; rec < len; rec++){
		c = paraBuf.charAt(rec);
		// Every matching entry is applied, so the last match in the table wins.
		if (c > 128){
			for (int ii = 0; ii < 128; ii++){
				if (c == charTable[0][ii])
					paraBuf.setCharAt(rec, charTable[1][ii]);
			}
		}
	}
	return paraBuf.toString();
}
/**
 * Encodes extended Unicode chars for CP850; unknown chars become a space.
 */
public static String encode(String paraText){
	int texLen = paraText.length();
	StringBuffer paraBuf = new StringBuffer(texLen);
	char character;
	for (int rec = 0; rec < texLen; rec++){
		if ((character = paraText.charAt(rec)) < 0x0080){
			paraBuf.append(character);
		}
		else{
			boolean found = false;
			// The first matching entry decides. Entry ii becomes 0x80+ii, so the output stays
			// within 0-0xFF.
			for (int ii = 0; ii < 128 && !found; ii++){
				if (charTable[0][ii] == character){
					paraBuf.append((char)(0x0080 + ii));
					found = true;
				}
			}
			if (!found)
				paraBuf.append(" ");
		}
	}
	return paraBuf.toString();
}
/**
 * Checks for word breaking characters.
 */
private static final boolean isWordBreak(byte b){
	if (b == ' ' || b == '"' || b == ',' || b == '.' || b == ':' || b == ';' || b == '?')
		return true;
	return false;
}
/**
 * Reverses byte array text RTL.
 * Runs of bytes below 0x80 keep their order, all other bytes are reversed.
 */
public static final byte[] reverseWords(byte[] paraBuf, int offset, int length){
	byte[] retBuf = new byte[length];
    int inpInx = offset + length - 1, outInx = 0, wordLen;
	while (inpInx >= offset){
		// Bytes 0x80 and above are negative as Java bytes, so they are copied singly in reverse
		// order, and so is NUL. A positive non-break byte starts a run of positive bytes that
		// keeps its order.
		if (paraBuf[inpInx] > 0 && !isWordBreak(paraBuf[inpInx])){
			wordLen = 0;
			// Find word start
			while ((inpInx - wordLen) >= offset && paraBuf[inpInx - wordLen] > 0)
				wordLen ++;
			// Move at end of word to simplify reversed copy
			inpInx -= wordLen;
			// Skip non-word breaking characters
			while (wordLen > 0 && isWordBreak(paraBuf[inpInx + 1]))
			{
				wordLen --;
				inpInx ++;
			}
			// Reverse copy word
			for (int ii = 1; ii <= wordLen; ii ++)
				retBuf[outInx ++] = paraBuf[inpInx + ii];
			continue;
		}
		// Copy character. Note those too can be word breaking characters or control chars.
		retBuf[outInx ++] = paraBuf[inpInx --];
	}
	return retBuf;
}
}
