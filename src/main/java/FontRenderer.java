import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * This class is a wrapper for a single native font, i.e. a single font size
 * and style.
 * </p>
 * <p>
 * Text is decoded with <code>TextCodec</code> using the renderer's character
 * set, code page and accent settings.
 * </p>
 */
public final class FontRenderer extends TextRenderer
{
	

	/**
	 * The native font used for drawing and measuring.
	 *
	 * @see Font
	 */
	private Font font;


	/**
	 * Creates a renderer using a built-in system font.
	 *
	 * @param style
	 *            font style
	 * @param size
	 *            font size
	 * @param fontId
	 *            id of the font
	 * @param charset
	 *            the character set passed to the decoder
	 * @param accentsOff
	 *            accents flag passed to the decoder
	 * @param codePage
	 *            the code page passed to the decoder
	 * @param inverted
	 *            if the colors are swapped
	 * @param fgColor
	 *            palette index of the foreground color
	 * @param bgColor
	 *            palette index of the background color
	 * @see TextCodec
	 */
	public FontRenderer(int style, int size, int fontId, byte charset, boolean accentsOff, byte codePage, boolean inverted, int fgColor, int bgColor)
	{
		super();
		offsetX = 0;
		this.codePage = codePage;
		this.charset = charset;
		this.inverted = inverted;
		this.accentsOff = accentsOff;
		this.fontId = fontId;
		font = Font.getFont(Font.FACE_SYSTEM, style, size);

		// The height is stored as a byte, which holds values up to 127.
		lineHeight = (byte)font.getHeight();

		// fgColor and bgColor are indexes into ResourceUtils.palette and must be 0..15. When
		// inverted, the two lookups are swapped.
		if ( inverted ) {
			this.fgColor = ResourceUtils.palette[ bgColor ];
			this.bgColor = ResourceUtils.palette[ fgColor ];
		} else {
			this.fgColor = ResourceUtils.palette[ fgColor ];
			this.bgColor = ResourceUtils.palette[ bgColor ];
		}
	}


	/**
	 * Draws a string on screen.
	 *
	 * @param g
	 *            graphics object to draw with
	 * @param x
	 *            x coord to draw at
	 * @param y
	 *            y coord to draw at
	 * @param s
	 *            string to draw
	 */
	public final void drawString(Graphics g, int x, int y, String s)
	{		
		// encode according to the current settings

		drawBytes( g, x, y, ResourceUtils.toBytes(s), 0, s.length(), false, false);
	}


	/**
	 * Draws a string on screen.
	 *
	 * @param g
	 *            graphics object to draw with
	 * @param x
	 *            x coord of the left edge to draw at
	 * @param y
	 *            y coord to draw at
	 * @param word
	 *            buffer to get string from
	 * @param start
	 *            not used, the bytes are read from position 0
	 * @param len
	 *            number of bytes to read
	 * @param reversed
	 *            flag passed to the decoder
	 * @param wordsReversed
	 *            if the bytes are reversed and drawn one character at a time
	 */
	public final void drawBytes(Graphics g, int x, int y, byte[] word, int start, int len, boolean reversed, boolean wordsReversed)
	{
		if ( len == 0 ) {
			return;
		}

		// reverse the bytes, they are drawn character by character below
		if ( wordsReversed ) {
			// Only bytes 0..len are reversed. The start argument is never used.
			word = TextCodec.reverseWords(word, 0, len);
		}

		// The font is set on the shared Graphics before every draw, because other renderers may
		// have changed it.
		g.setFont(font);

		if (inverted) {
			g.setGrayScale(255);
		} else {
			g.setGrayScale(0);
		}

		g.setColor(fgColor);
		if ( !wordsReversed ) {
			// Decodes len bytes starting at index 0 and draws them as one string anchored at the
			// top left.
			g.drawString(TextCodec.decode(charset, accentsOff, codePage, word, 0, len, reversed), x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			final String s = TextCodec.decode(charset, accentsOff, codePage, word, 0, len, reversed);
			// Each character is drawn separately, and x advances by that character's own width.
			// For example, widths 5, 3 and 5 put the glyphs at x, x+5 and x+8.
			for ( int i = 0, k = s.length(), c; i < k; i++, x += font.charWidth(( char )c) ) {
				c = s.charAt(i);
				g.drawChar(( char )c, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		
	}


	/**
	 * Empty input returns 0 without decoding. Widths are always measured with reversed set to
	 * false.
	 */
	public final int measureBytes(byte[] s, int len)
	{
		if ( len == 0 ) {
			return 0;
		}
		return font.stringWidth(TextCodec.decode(charset, accentsOff, codePage, s, 0, len, false));
	}


	public final int measureString(String s)
	{
		if ( s.length() == 0 ) {
			return 0;
		}
		// s.length() is used as the byte count of the converted bytes.
		return font.stringWidth(TextCodec.decode(charset, accentsOff, codePage, ResourceUtils.toBytes(s), 0, s.length(), false));
	}


	public final int measureChar(byte c)
	{
		// A single byte is decoded, so multi-byte code pages see only that one byte.
		final byte[] s = new byte[1];
		s[ 0 ] = c;
		return font.stringWidth(TextCodec.decode(charset, accentsOff, codePage, s, 0, 1, false));
	}
}
