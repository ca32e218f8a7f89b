/*
 * Changes options through the settings menus as a user would and checks static reader state, the
 * page layout or pixels, and the saved options store. Short texts are written into fresh record
 * stores and opened as the book, so two texts are compared by their rendered pixels. As all tests
 * share one MIDlet, most toggle an option twice, back to where it was, and the bundled book is
 * reopened after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	/**
	 * Gives each text a new store, because writing starts at offset 0 of an existing record and a
	 * shorter text would keep the old tail.
	 */
	private static int texts;


	@BeforeClass
	public static void start()
	{
		Phone.start();
	}


	@After
	public void backToTheBook()
	{
		if ( !ReaderScreen.filePath.equals("resource2:res/book") ) {
			ReaderScreen.openBook("resource2:res/book");
			Phone.waitState(0);
		}
	}


	/** Opens main menu > Settings > the item. */
	private static void settings(int item)
	{
		Phone.menu(Phone.FIRE, 1);
		Phone.choose(item);
	}


	/** Back keys until the page shows again. */
	private static void leave()
	{
		// Menus have state 3.
		while ( ReaderScreen.screenState == 3 ) {
			Phone.key(Phone.BACK);
		}
		Phone.waitState(0);
	}


	/** Opens a text kept in a record store as the book, and returns its page. */
	private static int[] show(String text) throws Exception
	{
		final String name = "text" + ++texts;
		final ResourceStream store = FileResource.open(name);
		// ISO-8859-1 turns each character up to U+00FF into one byte, so é becomes 0xE9.
		final byte[] bytes = text.getBytes("ISO-8859-1");
		store.write(bytes, 0, bytes.length);
		store.close();
		ReaderScreen.openBook(name);
		Phone.waitState(0);
		return Phone.screen();
	}


	private static int[] firstPage()
	{
		Phone.gotoPage(1);
		return Phone.screen();
	}


	@Test
	public void theChosenFontLaysOutThePage()
	{
		final int lines = WorkBuffer.linesPerPage;
		// The fonts menu opens on item 7, the bitmap font; item 3 gives a FontRenderer with id 5
		// and another line count, and item 7 restores both.
		settings(0);
		assertEquals(7, MenuScreen.scrollOffset + MenuScreen.selectedIndex);
		Phone.choose(3);
		leave();
		assertTrue(ReaderScreen.pageRenderer.textSource instanceof FontRenderer);
		assertEquals(5, ReaderScreen.pageRenderer.textSource.fontId);
		assertTrue(WorkBuffer.linesPerPage != lines);
		assertTrue(Phone.inked() > 2000);
		settings(0);
		Phone.choose(7);
		leave();
		assertTrue(ReaderScreen.pageRenderer.textSource instanceof BitmapFont);
		assertEquals(lines, WorkBuffer.linesPerPage);
	}


	@Test
	public void capitalsOnlyAndAccentsOffDrawPlainCapitals() throws Exception
	{
		// Toggling items 0 and 1 makes capitals and accented lower case draw alike; toggling again
		// resets capitalsOnly to 0 and accentsOff to false.
		assertFalse(Arrays.equals(show("SALT CAFE"), show("Salt caf\u00e9")));
		settings(0);
		Phone.choose(0);
		Phone.choose(1);
		leave();
		assertTrue(Arrays.equals(show("SALT CAFE"), show("Salt caf\u00e9")));
		settings(0);
		Phone.choose(0);
		Phone.choose(1);
		leave();
		assertEquals(0, ReaderScreen.capitalsOnly);
		assertFalse(ReaderScreen.accentsOff);
	}


	@Test
	public void joinLinesSqueezeSpacesAndJoinHyphens() throws Exception
	{
		// By default a line break reads as a space, runs of spaces squeeze and a hyphen at a line
		// end joins; toggled, each pair differs.
		assertTrue(Arrays.equals(show("salt road"), show("salt\r\nroad")));
		assertTrue(Arrays.equals(show("salt road"), show("salt    road")));
		assertTrue(Arrays.equals(show("saltroad"), show("salt-\r\nroad")));
		toggleTheJoiningOptions();
		assertFalse(Arrays.equals(show("salt road"), show("salt\r\nroad")));
		assertFalse(Arrays.equals(show("salt road"), show("salt    road")));
		assertFalse(Arrays.equals(show("salt-road"), show("salt-\r\nroad")));
		toggleTheJoiningOptions();
	}


	/** Join lines, Squeeze spaces and Join hyphens, each toggled. */
	private static void toggleTheJoiningOptions()
	{
		settings(1);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(2);
		leave();
	}


	@Test
	public void hyphenationJustifySentenceBreaksAndRightToLeftEachChangeThePage()
	{
		final int[] items = { 3, 4, 6, 7 };
		for ( int i = 0; i < items.length; i++ ) {
			assertTogglingChangesThePage(1, items[ i ]);
		}
	}


	/** Toggling the item of the settings menu changes the first page; toggling it again restores it. */
	private static void assertTogglingChangesThePage(int menu, int item)
	{
		final int[] page = firstPage();
		settings(menu);
		Phone.choose(item);
		leave();
		assertFalse("option " + menu + "/" + item, Arrays.equals(page, firstPage()));
		settings(menu);
		Phone.choose(item);
		leave();
		assertTrue("option " + menu + "/" + item, Arrays.equals(page, firstPage()));
	}


	@Test
	public void lineSpacingStepsFromMinusTwoToThree()
	{
		final int lines = WorkBuffer.linesPerPage;
		settings(1);
		// choose itself presses FIRE, so lineSpacing steps 1, 2, 3, then wraps to -2, which fits
		// more lines; the second round goes -1, 0, 1.
		Phone.choose(5);
		Phone.key(Phone.FIRE);
		assertEquals(3, ReaderScreen.lineSpacing);
		Phone.key(Phone.FIRE);
		assertEquals(-2, ReaderScreen.lineSpacing);
		leave();
		assertTrue(WorkBuffer.linesPerPage > lines);
		settings(1);
		Phone.choose(5);
		for ( int i = 0; i < 2; i++ ) {
			Phone.key(Phone.FIRE);
		}
		leave();
		assertEquals(1, ReaderScreen.lineSpacing);
		assertEquals(lines, WorkBuffer.linesPerPage);
	}


	private static int pixel(int x, int y)
	{
		final int[] rgb = new int[1];
		ReaderScreen.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[ 0 ] & 0xffffff;
	}


	@Test
	public void scrollbarStatusBarAndInverse()
	{
		final int w = ReaderScreen.screenWidth, h = ReaderScreen.screenHeight;
		// The column two pixels from the right is the scrollbar; the first toggle turns it black
		// and puts the status bar at position 0, the second restores it, and another item 1 leaves
		// position 2.
		assertEquals(0xC0C0C0, pixel(w - 2, h / 2));
		settings(2);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(4);
		leave();
		assertEquals(0, ReaderScreen.statusBarPosition);
		assertEquals(0x000000, pixel(0, h - 1));
		assertEquals(0x000000, pixel(w - 2, h / 2));
		settings(2);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(4);
		leave();
		assertEquals(0x000000, pixel(w / 2, 2));
		assertEquals(0xFFFFFF, pixel(w / 2, h - 1));
		assertEquals(0xC0C0C0, pixel(w - 2, h / 2));
		settings(2);
		Phone.choose(1);
		leave();
		assertEquals(2, ReaderScreen.statusBarPosition);
		assertEquals(0x000000, pixel(w / 2, h - 2));
	}


	@Test
	public void theMarginsEachChangeThePage()
	{
		assertTogglingChangesThePage(2, 2);
		assertTogglingChangesThePage(2, 3);
	}


	@Test
	public void rotationTurnsTheScreenAndRotateKeysOffLeavesTheKeysAsTheyAre()
	{
		settings(2);
		// Rotated with rotated keys off, RIGHT opens a menu, state 3, without a scroll step; three
		// more presses on item 5, four in all, bring rotation back to 0.
		Phone.choose(5);
		Phone.choose(6);
		leave();
		assertEquals(1, ReaderScreen.rotation);
		assertEquals(ReaderScreen.screenHeight, MIDlet1.Canvas.getWidth());
		Phone.key(Phone.RIGHT);
		Phone.waitState(3);
		assertEquals(0, ReaderScreen.stepState);
		Phone.key(Phone.BACK);
		Phone.waitState(0);
		settings(2);
		Phone.choose(5);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.choose(6);
		leave();
		assertEquals(0, ReaderScreen.rotation);
		assertTrue(ReaderScreen.rotationEnabled);
	}


	@Test
	public void coloursNeedASystemFontAndThenColourTheText()
	{
		settings(2);
		// With the bitmap font, item 7 leaves textColorIndex 0 and the cursor on it; after font
		// item 3, choosing items 2 and 7 plus one FIRE gives 2, and palette entry 2 must show on
		// the page.
		Phone.choose(7);
		Phone.waitState(3);
		assertEquals(0, ReaderScreen.textColorIndex);
		assertEquals(7, MenuScreen.selectedIndex);
		leave();
		settings(0);
		Phone.choose(3);
		Phone.choose(2);
		Phone.choose(7);
		Phone.key(Phone.FIRE);
		leave();
		assertEquals(2, ReaderScreen.textColorIndex);
		boolean maroon = false;
		final int[] rgb = Phone.screen();
		for ( int i = 0; i < rgb.length; i++ ) {
			maroon |= (rgb[ i ] & 0xffffff) == ResourceUtils.palette[ 2 ];
		}
		assertTrue(maroon);
		settings(2);
		Phone.choose(7);
		for ( int i = 0; i < 13; i++ ) {
			Phone.key(Phone.FIRE);
		}
		Phone.key(Phone.BACK);
		Phone.choose(0);
		Phone.choose(7);
		leave();
		assertEquals(0, ReaderScreen.textColorIndex);
	}


	@Test
	public void aCodePageShowsItsBytesAsTheirLettersAndStaysWithItsBook() throws Exception
	{
		final int[] windows = show("caf\u00e9");
		// Code page 1 draws byte 0x82 as code page 0 drew 0xE9; the code page stays with its book,
		// 0 for the bundled one and 1 again on reopening.
		settings(3);
		Phone.choose(1);
		leave();
		final String dos = ReaderScreen.filePath;
		assertEquals(1, ReaderScreen.pageRenderer.textSource.codePage);
		assertTrue(Arrays.equals(windows, show("caf\u0082")));
		assertFalse(Arrays.equals(windows, show("caf\u00e9")));
		ReaderScreen.openBook("resource2:res/book");
		Phone.waitState(0);
		assertEquals(0, ReaderScreen.codePage);
		ReaderScreen.openBook(dos);
		Phone.waitState(0);
		assertEquals(1, ReaderScreen.codePage);
		settings(3);
		Phone.choose(0);
		leave();
	}


	@Test
	public void slideshowSpeedsStepBy100UpTo3000AndScrollingCycles()
	{
		settings(4);
		// Each FIRE adds 100 ms up to 3000, then wraps to 100; item 3 cycles scrollingMode 1, 2,
		// 0.
		Phone.choose(2);
		while ( ReaderScreen.slideDurations[ 2 ] < 3000 ) {
			final int speed = ReaderScreen.slideDurations[ 2 ];
			Phone.key(Phone.FIRE);
			assertEquals(speed + 100, ReaderScreen.slideDurations[ 2 ]);
		}
		Phone.key(Phone.FIRE);
		assertEquals(100, ReaderScreen.slideDurations[ 2 ]);
		for ( int mode = 1; mode <= 3; mode++ ) {
			Phone.choose(3);
			assertEquals(mode % 3, ReaderScreen.scrollingMode);
		}
		leave();
	}


	@Test
	public void autoOffAndBreakReminderCycleAndAreSaved()
	{
		settings(5);
		// Auto-off goes 15, then 0 after two presses; choosing item 6 leaves the reminder at 40
		// and three more presses 0, both saved as bytes 1 and 2; then one press gives 10 and three
		// give 30.
		assertEquals(15, ReaderScreen.autoOffMinutes);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(0, ReaderScreen.autoOffMinutes);
		Phone.choose(6);
		assertEquals(40, ReaderScreen.breakReminderMinutes);
		for ( int i = 0; i < 3; i++ ) {
			Phone.key(Phone.FIRE);
		}
		assertEquals(0, ReaderScreen.breakReminderMinutes);
		leave();
		assertEquals(0, saved(1));
		assertEquals(0, saved(2));
		settings(5);
		Phone.key(Phone.FIRE);
		Phone.choose(6);
		for ( int i = 0; i < 2; i++ ) {
			Phone.key(Phone.FIRE);
		}
		leave();
		assertEquals(10, saved(1));
		assertEquals(30, saved(2));
	}


	private static int saved(int at)
	{
		try {
			final ResourceStream options = FileResource.open("options.dat");
			options.seek(at);
			// readByte gives 0 past the end, so an unsaved value also reads 0.
			final int value = options.readByte();
			options.close();
			return value;
		} catch ( final Exception e ) {
			throw new AssertionError(e);
		}
	}
}
