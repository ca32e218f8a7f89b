import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtils
{
	/**
	 * Common color palette, indexed by color number.
	 */
	public static final int[] palette = { 0x000000, 0xFFFFFF, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080, 0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xff00FF, 0x00FFFF };
	
	private static boolean lowMemory;
	private static byte charsetMode;
	private static String configText = null;

	static
	{
		// The constructor is run once when the class loads, to set lowMemory and charsetMode.
		new ResourceUtils();
	}

	ResourceUtils()
	{
		// This is the same 300000-byte threshold that BufferedSource uses for its buffer size.
		lowMemory = Runtime.getRuntime().totalMemory() < 300000;

		byte[] in = new byte[1];
		// Probe byte 0xB2. Mode 1 means ISO-8859-1 decodes it to U+00B2. Mode 0 means the default
		// encoding does. Mode 2 maps each byte to its char by hand.
		in[0] = (byte)178;
		try {
			if ( new String(in, 0, 1, "ISO-8859-1").charAt(0) != '\u00B2' ) {
				charsetMode = 2;
			} else {
				charsetMode = 1;
			}
		} catch ( Exception e ) {
			if ( new String(in, 0, 1).length() == 1  && (new String(in, 0, 1)).charAt(0) == '\u00B2' ) {
				charsetMode = 0;
			} else {
				charsetMode = 2;
			}
		}
	}


	/**
	 * Loads a bitmap image from its source. This is an easy way to read image files.
	 *
	 * @param source the source of the image
	 *
	 * @return the loaded image
	 */
	public static Image loadImage(String source) throws Exception
	{
		final ResourceStream in = ResourceFactory.openResource(source);
    // The whole resource is read in one call, sized by its length.
    final byte[] arr = new byte[in.length];
    in.read(arr,0,arr.length);
		in.close();
		return Image.createImage(arr, 0, arr.length);
	}


	/**
	 * Fill image background with the given color.
	 *
	 * @param backBuffer
	 *            image to fill
	 * @param g
	 *            graphics of image to fill
	 * @param bgColor
	 *            RGB color to fill with
	 */
	public static final void fillImageBackground(Image backBuffer, Graphics g, int bgColor)
	{
		final int screenW = backBuffer.getWidth();
		final int screenH = backBuffer.getHeight(); //screen size

		// Unpacks 0xRRGGBB, so 0x808000 becomes 128, 128, 0.
		g.setColor(bgColor >> 16 & 0xff, bgColor >> 8 & 0xff, bgColor & 0xff);
		g.setClip(0, 0, screenW, screenH);
		g.fillRect(0, 0, screenW, screenH);
	}


	/**
	 * Forces the garbage collector to free up some space if the system is low
	 * on free heap memory.
	 */
	public static final void collectGarbageIfLowMemory()
	{
		if ( lowMemory ) {
			System.gc();
		}
	}


	/**
	 * Causes the current thread to sleep for some time.
	 *
	 * @param time
	 *            number of milliseconds to sleep
	 */
	public static final void sleepMillis(int time)
	{
		try {
			Thread.sleep(time);
		} catch ( final Exception e ) {

		}
	}


	/**
	 * Returns the number of fields separated by '|' characters in a string.
	 *
	 * @param s
	 *            input string to count fields in
	 * @return number of fields
	 */
	public static final int countFields(String s)
	{
		// n separators give n + 1 fields: "a|b|" has 3, and "" has 1.
		int field = 1;
		int pos = 0;

		while ( (pos = s.indexOf('|', pos)) >= 0 ) {
			field++;
			pos++;
		}

		return field;
	}


	/**
	 * Parses a field from a string of fields separated by '|'.
	 *
	 * @param s
	 *            input string to parse
	 * @param field
	 *            number of the field to get (start at 0)
	 * @return field value
	 */
	public static final String getField(String s, int field)
	{
		int start = 0;
		int end = 0;
		int current = 0;

		while ( true ) {
			// Example: getField("a|b|c", 1) returns "b". A field number past the last field
			// returns null.
			end = s.indexOf('|', end);
			
			// end of field reached
			if ( current++ == field ) {
				if ( end == -1 ) {
					end = s.length();
				}
				return s.substring(start, end);
			}

			// skip field separator
			end++;
			start = end;
			// indexOf returned -1, and incrementing it gave 0, so no separator is left.
			if ( end <= 0 ) {
				return null;
			}
		}
	}


	/**
	 * Converts a UNICODE String to a byte array in native character encoding
	 * (binary data is preserved).
	 *
	 * @param in
	 *            input string to convert
	 * @return byte array in native charset
	 */
	public static final byte[] toBytes(String in)
	{
		switch ( charsetMode ) {
			default:
			case 0:
				return in.getBytes();
			case 1:
				try {
					return in.getBytes("ISO-8859-1");
				} catch ( final Exception e ) {
					return null;
				}
			case 2:
				final byte[] bytes = new byte[in.length()];
				for ( int i = 0, k = bytes.length; i < k; i++ ) {
					// Keeps the low 8 bits of each char, one byte per char.
					bytes[ i ] = (byte)in.charAt(i);
				}
				return bytes;
		}
	}


	/**
	 * Converts a raw string in native encoding stored in a byte array (binary
	 * data is preserved) to Java standard UNICODE.
	 *
	 * @param in
	 *            buffer to read from
	 * @param start
	 *            position to start at
	 * @param length
	 *            number of bytes to read
	 * @return converted UNICODE string
	 */
	public static final String fromBytes(byte[] in, int start, int length)
	{
		switch ( charsetMode ) {
			default:
			case 0:
				return new String(in, start, length);
			case 1:
				try {
					return new String(in, start, length, "ISO-8859-1");
				} catch ( final Exception e ) {
					return null;
				}
			case 2:
				final StringBuffer out = new StringBuffer(length);
				for ( int i = 0; i < length; i++ ) {
					// The mask maps bytes 128..255 to chars U+0080..U+00FF, not to negative
					// values.
					out.append((char)(in[ start + i ] & 0xff));
				}
				return out.toString();
		}
	}


	/**
	 * Rounds a non-negative number up to be dividable by 8.
	 *
	 * @param in
	 *            number to round
	 * @return number divisible by 8
	 */
	public static int roundUpToByteBits(int in)
	{
		// 13 becomes 16, 16 stays 16, and 0 stays 0.
		return ((in + 7) / 8) << 3;
	}


	/**
	 * Draws an inverted portion of an image. Useful if no native inverted
	 * drawing is provided by the platform.
	 *
	 * @param x
	 *            not used, the rectangle always starts at the left edge
	 * @param y
	 *            screen y coordinate to draw image to
	 * @param w
	 *            width of rectangle to copy
	 * @param h
	 *            height of rectangle to copy
	 * @param backBuffer
	 *            image to get data from
	 * @param screenGraphics
	 *            the graphics to draw to
	 */
	public static void drawInvertedImage(int x, int y, int w, int h,
			Image backBuffer, Graphics screenGraphics)
	{
		int[] rgb = new int[w * h];
		final int screenW = backBuffer.getWidth();
		final int screenH = backBuffer.getHeight();

		screenGraphics.setClip(0, 0, screenW, screenH);

		// The rectangle always starts at x = 0.
		backBuffer.getRGB(rgb, 0, w, 0, y, w, h);
		for ( int i = 0, k = rgb.length; i < k; i++ ) {
			// The XOR flips RGB and the OR forces full alpha. For example, 0x00C0C0C0 becomes
			// 0xFF3F3F3F.
			rgb[ i ] = rgb[ i ] ^ 0xffffff | 0xff000000;
		}

		screenGraphics.drawRGB(rgb, 0, w, 0, y, w, h, false);
	}


	/**
	 * Get an entry from the configuration file.
	 * 
	 * @param key the key in the configuration file
	 * @return the value of that entry in a string
	 */
	public static final String getConfigValue (String key) {
		String value;
		// The file is loaded once and cached. A load failure returns null, and the load is retried
		// on the next call.
		if (configText == null) {
			try {
				final ResourceStream in = ResourceStream.open("resource:res/config.txt");
		    final byte[] arr = new byte[in.length];
		    in.read(arr,0,arr.length);
				// Decoded with the platform default encoding.
				configText = new String(arr,0,arr.length);
				in.close();
			} catch ( Exception e ) { return null; }	
		}
		// Finds the first "key: " anywhere in the text, not only at a line start.
		int foundInd = configText.indexOf(key+": ");
		if (foundInd == -1) return null; //null if not found
		foundInd += key.length() + 2; //move the cursor right after the colon/space thing
		
		//parse only till the end of line
		int caretFound = configText.indexOf(13,foundInd);
		// The value ends at the first CR (13) or LF (10), whichever comes first, or at the end of
		// the text.
		int newLineFound = configText.indexOf(10,foundInd);
		
		if (newLineFound != -1 && (caretFound == -1 || newLineFound < caretFound))
			caretFound = newLineFound;
		
		if (caretFound == -1 ) 
			caretFound = configText.length();
		
		value = configText.substring(foundInd, caretFound);

		return value;
	}


	/**
	 * Same as <code>getConfigValue</code>.
	 * 
	 * @param key the key in the configuration file
	 * @return the value of that entry in a string
	 */
	public static final String getConfigEntry (String key)
	{
		return getConfigValue (key);
	}


	/**
	 * The entry "KEY_<type>" (prefixed with MENU in menus) holds comma-separated key codes, then
	 * optionally ';' and game actions. code is matched against the codes and altCode against the
	 * actions. Example: "-5,53;8".
	 */
	public static boolean isKeyBound (String type, int code, int altCode, boolean inMenu) {
		if (inMenu) type = "MENU" + type;

		String value;
		
		if ((value = getConfigValue ("KEY_" + type)) == null) return false;
		
		value = value.trim();
		
		int semicolon;
		String keyCodes;
		String gameActions;
		
		if ((semicolon = value.indexOf(";")) >= 0) {
			keyCodes = value.substring(0, semicolon);
			gameActions = value.substring(semicolon + 1);
		} else {
			keyCodes = value;
			gameActions = "";
		}

		String codeText = String.valueOf(code);
		
		// Whole tokens are matched, so code 5 does not match 53.
		if (keyCodes.equals (codeText)
				|| (keyCodes.startsWith (codeText + ','))
				|| (keyCodes.indexOf (',' + codeText + ',') >= 0)
				|| (keyCodes.endsWith (',' + codeText))) {
			return true;
		}
		
		codeText = String.valueOf (altCode);
		
		if (gameActions.equals (codeText)
				|| (gameActions.startsWith (codeText + ','))
				|| (gameActions.indexOf (',' + codeText + ',') >= 0)
				|| (gameActions.endsWith (',' + codeText))) {
			return true;
		}
		
		return false;
	}
}
