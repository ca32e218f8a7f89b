import javax.microedition.lcdui.Graphics;

/**
 * This class abstracts font drawing resources over multiple platforms.
 */
public abstract class TextRenderer
{
	/**
	 * Horizontal drawing offset.
	 */
	public byte offsetX;

	/**
	 * Id of the font, as <code>FontRegistry</code> lists it.
	 */
	public int fontId;

	/**
	 * The code page passed to <code>TextCodec</code> when decoding.
	 */
	public byte codePage;

	/**
	 * The character set passed to <code>TextCodec</code> when decoding.
	 */
	public byte charset;

	/**
	 * Flag passed to <code>TextCodec</code> when decoding: accented letters
	 * are drawn as plain ones.
	 */
	public boolean accentsOff;

	/**
	 * If <code>true</code> all text is drawn with colors inverted.
	 */
	public boolean inverted;

	/**
	 * Foreground text color.
	 */
	public int fgColor;

	/**
	 * Background color behind the font.
	 */
	public int bgColor;

	/**
	 * Line height in pixels.
	 */
	public byte lineHeight;


	/**
	 * Draws a string on screen.
	 *
	 * @param g
	 *            graphics object to draw with
	 * @param x
	 *            screen x coord to draw at
	 * @param y
	 *            screen y coord to draw at
	 * @param s
	 *            string to draw
	 */
	public abstract void drawString(Graphics g, int x, int y, String s);


	/**
	 * Draws a string on screen.
	 *
	 * @param g
	 *            graphics object to draw with
	 * @param x
	 *            screen x coord to draw at
	 * @param y
	 *            screen y coord to draw at
	 * @param word
	 *            buffer to get word from
	 * @param start
	 *            start position in <code>word</code>
	 * @param len
	 *            number of bytes to draw
	 * @param reversed
	 *            flag passed to the decoder
	 * @param wordsReversed
	 *            if the bytes are reversed and drawn one character at a time
	 */
	public abstract void drawBytes(Graphics g, int x, int y, byte[] word, int start, int len, boolean reversed, boolean wordsReversed);


	/**
	 * Computes the width in pixels of the given byte array using the current
	 * font.
	 *
	 * @param s
	 *            bytes to measure
	 * @param len
	 *            number of bytes to measure
	 * @return the width in pixels of <code>s</code>
	 */
	public abstract int measureBytes(byte[] s, int len);


	/**
	 * Returns the width in pixels of the given string in the current font.
	 *
	 * @param s
	 *            string to measure
	 * @return the width in pixels of <code>s</code>
	 */
	public abstract int measureString(String s);


	/**
	 * Returns the width in pixels of the given 8bit character in the current
	 * font.
	 *
	 * @param c
	 *            character to measure
	 * @return the width in pixels of <code>c</code> in the current font
	 */
	public abstract int measureChar(byte c);
}
