import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * Utility class to draw a status bar.
 * </p>
 */
public final class StatusBar
{
	/**
	 * Height of the status bar in pixels.
	 */
	public static int barHeight;

	/**
	 * Earliest time of the next status bar redraw.
	 */
	private static long nextRedrawTime = System.currentTimeMillis();


	/**
	 * Draws the status bar on a line of the screen.
	 *
	 * @param backBuffer
	 *            back buffer image to draw to
	 * @param g
	 *            back buffer graphics to draw with
	 * @param y
	 *            top y to draw the status bar at
	 */
	private static void drawStatusBar(Image backBuffer, Graphics g, int y)
	{
		g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		g.setGrayScale(255);
		g.fillRect(0, y, ReaderScreen.screenWidth, barHeight);
		g.setGrayScale(0);
		
		int charWidth;
		int slideLineY;
		// Character width and progress-line offset depend on the font size tier. The default tier
		// uses 4 and 3.
		switch ( ReaderScreen.fontSizeTier ) {
			case 1:
				charWidth = 5;
				slideLineY = 4;
				break;
			case 3:
				charWidth = 7;
				slideLineY = 5;
				break;
			default:
				charWidth = 4;
				slideLineY = 3;
		}

		if ( ReaderScreen.slideshowSpeed > 0 ) {
			final int SLIDE_LEN = 29;
			final int SLIDESHOW_LEN = charWidth * 10 + 2;
			// slideshowSpeed is 1-based. The time for one page is a slide duration times the lines
			// per page.
			final int duration = ReaderScreen.slideDurations[ ReaderScreen.slideshowSpeed - 1 ] * WorkBuffer.linesPerPage;
			// x shrinks from SLIDESHOW_LEN + 29 toward SLIDESHOW_LEN as the next slide nears. With
			// charWidth 4, half the time remaining gives 42 + 14 = 56.
			int xPos = (int)(SLIDESHOW_LEN + SLIDE_LEN * (ReaderScreen.scheduledTime - System.currentTimeMillis()) / duration);
			if ( xPos > SLIDESHOW_LEN + SLIDE_LEN ) {
				xPos = SLIDESHOW_LEN + SLIDE_LEN;
			}
			if ( ReaderScreen.scrollingMode == 0 ) {
				g.drawLine(xPos, y + slideLineY, SLIDESHOW_LEN, y + slideLineY);
			}
			MenuScreen.font.drawString(g, charWidth * 9 + 2, y + 1, Integer.toString(ReaderScreen.slideshowSpeed));
		}

		// A page is 128 scroll units, matching the << 7 in InputDialog. For example, scrollPos 300
		// shows page 3.
		MenuScreen.font.drawString(g, 1, y + 1, ( ReaderScreen.scrollPos / 128 + 1 ) + "/" + ( ReaderScreen.currentFile.length / 128 + 1 ));
		// The time is right-aligned in room for six characters plus a 4-pixel margin.
		MenuScreen.font.drawString(g, ReaderScreen.screenWidth - charWidth * 6 - 4, y + 1, AppUtils.currentTimeString());

		// Limits redraws to about once a second.
		nextRedrawTime = System.currentTimeMillis() + 950;
		// The bar is drawn black on white and then inverted, unless the whole screen is already
		// inverse.
		if ( !ReaderScreen.inverse ) {
			ResourceUtils.drawInvertedImage(0, y, ReaderScreen.screenWidth, barHeight, backBuffer, g);
		}
	}


	/**
	 * Draws the status bar on top or bottom of the screen if any.
	 */
	public static final void refreshStatusBar()
	{
		// don't redraw too often, as it's quite costly
		if ( nextRedrawTime < System.currentTimeMillis() && ReaderScreen.statusBarPosition != 0 ) {
			if ( ReaderScreen.statusBarPosition == 1 ) {
				// The back buffer is drawn under the shared lock, and the repaint is requested
				// outside it.
				synchronized (AppUtils.lock) {
					drawStatusBar(ReaderScreen.backBuffer, ReaderScreen.backGraphics, 0);
				}
				AppUtils.repaintAll();
							
			} else {
				synchronized (AppUtils.lock) {
					drawStatusBar(ReaderScreen.backBuffer, ReaderScreen.backGraphics, ReaderScreen.screenHeight - barHeight);
				}
				AppUtils.repaintAll();
			}
		}
	}

	
	/**
	 * Calls <code>drawStatusBar</code> on the current back buffer to wanted
	 * location.
	 *
	 * @param g
	 *            back buffer graphics to draw with
	 * @param backBuffer
	 *            back buffer image to draw to
	 */
	public static final void paintStatusBar(Graphics g, Image backBuffer)
	{
		// Position 0 hides the bar, 1 puts it at the top, and any other value puts it at the
		// bottom.
		if ( ReaderScreen.statusBarPosition != 0 ) {
			g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			if ( ReaderScreen.statusBarPosition == 1 ) {
				drawStatusBar(backBuffer, g, 0);
			} else {
				drawStatusBar(backBuffer, g, ReaderScreen.screenHeight - barHeight);
			}
		}
	}


	/**
	 * Returns the text describing the current status bar position.
	 *
	 * @return current status bar text
	 */
	public static final String getStatusText()
	{
		// The label is string 45 followed by the name of the position.
		if ( ReaderScreen.statusBarPosition == 1 ) {
			return AppUtils.strings[ 45 ] + AppUtils.strings[ 92 ];
		}
		if ( ReaderScreen.statusBarPosition == 2 ) {
			return AppUtils.strings[ 45 ] + AppUtils.strings[ 93 ];
		}
		
		return AppUtils.strings[ 45 ] + AppUtils.strings[ 10 ];
	}
}
