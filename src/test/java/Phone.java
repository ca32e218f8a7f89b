import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Test helper: the one MIDlet that runs headless in this JVM, driven from
 * its keypad as a phone user drives it.
 */
final class Phone
{
	/**
	 * Negative codes are the canvas's direction keys. The others are the character codes of the
	 * keypad's digits, '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	static final int STATISTICS = 48, GOTO = 52, SEARCH = 54, SLIDESHOW1 = 49, DELAY = 57, ROTATE = 42, POUND = 35;

	private static boolean started;


	/** Starts the MIDlet once and waits for a page on screen. */
	static synchronized void start()
	{
		// Several test classes call start, but the MIDlet may run only once per JVM, hence the
		// flag and the lock.
		if ( !started ) {
			started = true;
			// With "memory", record stores live only as long as this JVM.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MIDlet1" });
		}
		waitState(0);
	}


	static void key(int code)
	{
		sleep(120);
		MIDlet1.Canvas.keyPressed(code);
		// Waits up to 100 × 20 ms = 2 s for the MIDlet to finish the key's action.
		for ( int i = 0; i < 100 && ReaderScreen.pendingAction != 0; i++ ) {
			sleep(20);
		}
		sleep(150);
	}


	static void waitState(int state)
	{
		// The state must also hold 200 ms later, so a passing state doesn't count. The wait gives
		// up after about 600 × 25 ms = 15 s.
		for ( int i = 0; i < 600; i++ ) {
			if ( ReaderScreen.screenState == state && ReaderScreen.pageRenderer != null && ReaderScreen.pageRenderer.isIdle() ) {
				sleep(200);
				if ( ReaderScreen.screenState == state ) {
					return;
				}
			}
			sleep(25);
		}
		throw new AssertionError("screen state " + ReaderScreen.screenState + ", waited for " + state);
	}


	/** From the page, opens the menu of the key (select: main menu, back: bookmarks) and selects the item. */
	static void menu(int key, int item)
	{
		key(key);
		waitState(3);
		choose(item);
	}


	/** Moves the menu cursor to the item and selects it. */
	static void choose(int item)
	{
		// The item counts from the top of the list, not the visible window. The cursor only moves
		// down.
		while ( MenuScreen.scrollOffset + MenuScreen.selectedIndex != item ) {
			key(DOWN);
		}
		key(FIRE);
	}


	static Form dialog()
	{
		// Waits up to 200 × 25 ms = 5 s for a Form to be current.
		for ( int i = 0; i < 200; i++ ) {
			final Displayable d = Display.getDisplay(MIDlet1.instance).getCurrent();
			if ( d instanceof Form ) {
				return (Form)d;
			}
			sleep(25);
		}
		throw new AssertionError("no dialog");
	}


	static String offered()
	{
		return ((TextField)dialog().get(0)).getString();
	}


	static void answer(String text, boolean ok)
	{
		final Form form = dialog();
		((TextField)form.get(0)).setString(text);
		MIDlet1.Canvas.commandAction(new Command("", ok ? Command.OK : Command.BACK, 1), form);
	}


	/** Opens the page through the go-to key and waits for it. */
	static void gotoPage(int page)
	{
		key(GOTO);
		answer(String.valueOf(page), true);
		waitState(0);
	}


	static int page()
	{
		// A page is 128 bytes of the text, so scrollPos 256 is page 3.
		return ReaderScreen.scrollPos / 128 + 1;
	}


	/** Pixels of the page, scrollbar aside, that are not its background colour. */
	static int inked()
	{
		final int[] rgb = screen();
		final int w = ReaderScreen.backBuffer.getWidth();
		int n = 0;
		for ( int i = 0; i < rgb.length; i++ ) {
			// The first pixel is taken as the background. The last two columns of each row hold
			// the scrollbar and are skipped.
			if ( rgb[ i ] != rgb[ 0 ] && i % w < w - 2 ) {
				n++;
			}
		}
		return n;
	}


	/** Whether a pixel of the page has the colour. */
	static boolean shows(int colour)
	{
		final int[] rgb = screen();
		for ( int i = 0; i < rgb.length; i++ ) {
			if ( (rgb[ i ] & 0xffffff) == colour ) {
				return true;
			}
		}
		return false;
	}


	/** The page's pixels, less the status bar. */
	static int[] screen()
	{
		// Status bar position 0 means no bar. Position 1 puts it at the top, so rows start below
		// it. Otherwise the rows just end before it.
		final int w = ReaderScreen.backBuffer.getWidth(), bar = ReaderScreen.statusBarPosition == 0 ? 0 : StatusBar.barHeight + 1;
		final int[] rgb = new int[w * (ReaderScreen.backBuffer.getHeight() - bar)];
		ReaderScreen.backBuffer.getRGB(rgb, 0, w, 0, ReaderScreen.statusBarPosition == 1 ? bar : 0, w, rgb.length / w);
		return rgb;
	}


	static void sleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch ( final InterruptedException e ) {
		}
	}
}
