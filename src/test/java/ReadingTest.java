/*
 * Drives the one running reader through its keys and dialogs and checks ReaderScreen's static
 * state and the drawn pixels. Tests share that state, so most begin with Phone.gotoPage and put
 * back any static they change. Positions are byte offsets, and page n starts at (n - 1) * 128.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadingTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
	}


	@Test
	public void downShowsTheNextPageAndUpThePageBefore()
	{
		Phone.gotoPage(1);
		final int[] first = Phone.screen();
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
		final int next = ReaderScreen.scrollPos;
		assertTrue(next > 0);
		assertFalse(Arrays.equals(first, Phone.screen()));
		// The pause keeps presses from counting as a held key, which the next test produces with
		// presses 120 ms apart.
		Phone.sleep(500);
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
		assertTrue(ReaderScreen.scrollPos > next);
		Phone.sleep(500);
		Phone.key(Phone.UP);
		Phone.waitState(0);
		assertEquals(next, ReaderScreen.scrollPos);
		Phone.sleep(500);
		Phone.key(Phone.UP);
		Phone.waitState(0);
		Phone.sleep(500);
		// The position is already 0 here, so this extra UP must leave it at 0 and bring back the
		// first screen exactly.
		Phone.key(Phone.UP);
		Phone.waitState(0);
		assertEquals(0, ReaderScreen.scrollPos);
		assertTrue(Arrays.equals(first, Phone.screen()));
	}


	@Test
	public void downHeldJumpsFurtherOnThePageGrid()
	{
		Phone.gotoPage(1);
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
		final int onePage = ReaderScreen.scrollPos;
		Phone.gotoPage(1);
		for ( int i = 0; i < 8; i++ ) {
			// Calling keyPressed directly skips Phone.key's wait, so the presses arrive as a held
			// key; the result must pass eight single steps and still land on a multiple of 128.
			MIDlet1.Canvas.keyPressed(Phone.DOWN);
			Phone.sleep(120);
		}
		Phone.waitState(0);
		assertTrue(ReaderScreen.scrollPos > 8 * onePage);
		assertEquals(0, ReaderScreen.scrollPos % 128);
	}


	@Test
	public void pastTheEndComesAPageOfDashes()
	{
		// length / 128 + 1 is the page of the last byte; DOWN is pressed until the position
		// reaches the length, where the dashes must ink 10 to 100 pixels.
		Phone.gotoPage(ReaderScreen.currentFile.length / 128 + 1);
		while ( ReaderScreen.scrollPos < ReaderScreen.currentFile.length ) {
			Phone.sleep(500);
			Phone.key(Phone.DOWN);
			Phone.waitState(0);
		}
		final int dashes = Phone.inked();
		assertTrue(dashes > 10 && dashes < 100);
	}


	@Test
	public void theInlinePictureIsDrawnOnItsPage() throws Exception
	{
		final byte[] book = new byte[32768];
		// Byte 1 starts an inline picture, as in the next test's text; the marker must lie within
		// the first 32768 bytes or the scan runs past the array.
		new java.io.DataInputStream(getClass().getResourceAsStream("/res/book0.txt")).readFully(book);
		int marker = 0;
		while ( book[ marker ] != 1 ) {
			marker++;
		}
		Phone.gotoPage(marker / 128 + 1);
		assertTrue(Phone.shows(0xBFE3F0));
	}


	@Test
	public void aMissingPictureIsDrawnAsACrossedBox() throws Exception
	{
		final ResourceStream book = FileResource.open("nopic.txt");
		// The picture name between bytes 1 and 2 is one the test never provides; the crossed box
		// must show a red pixel.
		final byte[] text = "Before\r\n\001gone.png\002\r\nAfter".getBytes();
		book.write(text, 0, text.length);
		book.close();
		ReaderScreen.openBook("nopic.txt");
		Phone.waitState(0);
		assertTrue(Phone.shows(0xFF0000));
		ReaderScreen.openBook("resource2:res/book");
		Phone.waitState(0);
	}


	@Test
	public void statisticsAndTheKeyboardLock()
	{
		// STATISTICS gives state 12 and POUND locks the keys in state 22, where DOWN and
		// STATISTICS change nothing; POUND then ROTATE returns to 12.
		Phone.key(Phone.STATISTICS);
		Phone.waitState(12);
		Phone.key(Phone.POUND);
		Phone.waitState(22);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.STATISTICS);
		assertEquals(22, ReaderScreen.screenState);
		Phone.key(Phone.POUND);
		Phone.key(Phone.ROTATE);
		Phone.waitState(12);
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
	}


	@Test
	public void goToPageOffersTheCurrentPageAndOpensTheOneTyped()
	{
		// The go-to dialog offers the current page number, and an empty answer keeps the page;
		// item 0 of the bookmarks menu opens the same dialog.
		Phone.gotoPage(120);
		assertEquals(119 * 128, ReaderScreen.scrollPos);
		Phone.key(Phone.GOTO);
		assertEquals("120", Phone.offered());
		Phone.answer("", true);
		Phone.waitState(0);
		assertEquals(120, Phone.page());
		Phone.menu(Phone.BACK, 0);
		assertEquals("120", Phone.offered());
		Phone.answer("50", true);
		Phone.waitState(0);
		assertEquals(50, Phone.page());
	}


	@Test
	public void searchOpensThePageOfTheWordThenTheNextOne()
	{
		// The search ignores case and stops on the match's first byte; a second SEARCH press
		// repeats it without a dialog and must move further.
		Phone.gotoPage(1);
		Phone.key(Phone.SEARCH);
		Phone.answer("hesper", true);
		Phone.waitState(0);
		final int first = ReaderScreen.scrollPos;
		assertEquals("Hesper", text(first, 6));
		Phone.key(Phone.SEARCH);
		Phone.waitState(0);
		assertTrue(ReaderScreen.scrollPos > first);
		assertEquals("Hesper", text(ReaderScreen.scrollPos, 6));

		final int at = ReaderScreen.scrollPos;
		// Item 1 offers the last term again; a word not found, or an empty term, leaves the
		// position, and the former sets searchResult to 0.
		Phone.menu(Phone.BACK, 1);
		assertEquals("hesper", Phone.offered());
		Phone.answer("quetzalcoatl", true);
		Phone.waitState(0);
		assertEquals(at, ReaderScreen.scrollPos);
		assertEquals(0, ReaderScreen.searchResult);

		Phone.menu(Phone.BACK, 1);
		Phone.answer("", true);
		Phone.waitState(0);
		assertEquals(at, ReaderScreen.scrollPos);
	}


	@Test
	public void aBookmarkKeepsItsPageAndTitle()
	{
		Phone.gotoPage(30);
		// Item 4 offers a title starting with the first ten characters of the trimmed page text,
		// and the bookmark lands in slot 1 at 29 * 128.
		Phone.menu(Phone.BACK, 4);
		assertTrue(Phone.offered().startsWith(text(29 * 128, 50).trim().substring(0, 10)));
		Phone.answer("Harbour", true);
		Phone.waitState(3);
		assertEquals("Harbour", ReaderScreen.bookmarkTexts[ 1 ]);
		assertEquals(29 * 128, ReaderScreen.bookmarkPositions[ 1 ]);
		Phone.key(Phone.BACK);
		Phone.waitState(0);

		Phone.gotoPage(60);
		Phone.menu(Phone.BACK, 4);
		// Cancelling the dialog must leave the stored title unchanged.
		Phone.answer("", false);
		Phone.waitState(3);
		assertEquals("Harbour", ReaderScreen.bookmarkTexts[ 1 ]);
		Phone.key(Phone.BACK);
		Phone.waitState(0);
		assertEquals(30, Phone.page());
	}


	@Test
	public void furthestPageOpensTheFurthestPageRead()
	{
		Phone.gotoPage(200);
		Phone.gotoPage(10);
		// Page 200 stays the furthest after the jump back to 10, and item 14 of the bookmarks menu
		// reopens it.
		Phone.menu(Phone.BACK, 14);
		Phone.waitState(0);
		assertTrue(Phone.page() >= 200);
	}


	@Test
	public void mainMenuOpensHelpReadsTheBookAgainAndGoesBack()
	{
		Phone.gotoPage(70);
		// Help opens from main-menu item 3; item 0 reopens the book at page 70, where item 4 must
		// also leave it.
		Phone.menu(Phone.FIRE, 3);
		Phone.waitState(0);
		assertEquals("resource:res/rmhelp.txt", ReaderScreen.filePath);
		assertEquals("POCKET", text(0, 6));
		Phone.menu(Phone.FIRE, 0);
		Phone.waitState(0);
		assertEquals("resource2:res/book", ReaderScreen.filePath);
		assertEquals(70, Phone.page());
		Phone.menu(Phone.FIRE, 4);
		Phone.waitState(0);
		assertEquals(70, Phone.page());
	}


	@Test
	public void onlineLibraryHandsItsAddressToThePhone()
	{
		final String[] asked = new String[1];
		// The emulator's message listener captures the text of the message it shows; the loop
		// allows up to 2 s.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				asked[ 0 ] = text;
			}
		});
		Phone.menu(Phone.FIRE, 6);
		for ( int i = 0; i < 100 && asked[ 0 ] == null; i++ ) {
			Phone.sleep(20);
		}
		assertTrue(asked[ 0 ].endsWith("http://wap.library.example/lib/"));
		Phone.key(Phone.BACK);
		Phone.waitState(0);
	}


	@Test
	public void pauseAndResumeKeepThePage()
	{
		Phone.gotoPage(90);
		final int[] before = Phone.screen();
		final byte autoOff = ReaderScreen.autoOffMinutes;
		MIDlet1.instance.pauseApp();
		// While paused, auto-off becomes one minute with the last draw two minutes old; after
		// resuming, page 90 must still show unchanged.
		ReaderScreen.autoOffMinutes = 1;
		ReaderScreen.lastDrawTime = System.currentTimeMillis() - 2 * 60000L;
		Phone.sleep(1200);
		MIDlet1.instance.startApp();
		Phone.sleep(600);
		ReaderScreen.autoOffMinutes = autoOff;
		assertEquals(0, ReaderScreen.screenState);
		assertEquals(90, Phone.page());
		assertTrue(Arrays.equals(before, Phone.screen()));
	}


	@Test
	public void slideshowTurnsPagesByItselfUntilItsKeyAgain()
	{
		final int speed = ReaderScreen.slideDurations[ 0 ];
		// With 100 ms turns, DELAY must push the next turn back by 3000 ms; two automatic turns
		// follow, the key again stops them, and 2.5 s must pass without a turn.
		ReaderScreen.slideDurations[ 0 ] = 100;
		Phone.gotoPage(1);
		Phone.key(Phone.SLIDESHOW1);
		assertEquals(1, ReaderScreen.slideshowSpeed);
		final long due = ReaderScreen.scheduledTime;
		Phone.key(Phone.DELAY);
		assertEquals(due + 3000, ReaderScreen.scheduledTime);
		waitForPageAfter(0);
		waitForPageAfter(ReaderScreen.scrollPos);
		Phone.key(Phone.SLIDESHOW1);
		Phone.waitState(0);
		assertEquals(0, ReaderScreen.slideshowSpeed);
		final int stopped = ReaderScreen.scrollPos;
		Phone.sleep(2500);
		assertEquals(stopped, ReaderScreen.scrollPos);
		ReaderScreen.slideDurations[ 0 ] = speed;
	}


	@Test
	public void smoothAndLineByLineScrollingBringTheNewPageInSteps()
	{
		final int speed = ReaderScreen.slideDurations[ 0 ];
		ReaderScreen.slideDurations[ 0 ] = 100;
		for ( byte mode = 1; mode <= 2; mode++ ) {
			ReaderScreen.scrollingMode = mode;
			Phone.gotoPage(1);
			final int[] first = Phone.screen();
			Phone.key(Phone.SLIDESHOW1);
			// stepState 3 marks a turn under way; a capture 300 ms later must differ from both the
			// old and new page, in mode 1 and in mode 2.
			while ( ReaderScreen.stepState != 3 ) {
				Phone.sleep(5);
			}
			Phone.sleep(300);
			final int[] between = Phone.screen();
			waitForPageAfter(0);
			final int[] next = Phone.screen();
			assertFalse(Arrays.equals(between, first));
			assertFalse(Arrays.equals(between, next));
			Phone.key(Phone.DOWN);
			Phone.waitState(0);
			assertEquals(0, ReaderScreen.slideshowSpeed);
		}
		ReaderScreen.scrollingMode = 2;
		ReaderScreen.slideDurations[ 0 ] = 20;
		Phone.gotoPage(1);
		Phone.key(Phone.SLIDESHOW1);
		waitForPageAfter(0);
		waitForPageAfter(ReaderScreen.scrollPos);
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
		ReaderScreen.scrollingMode = 0;
		ReaderScreen.slideDurations[ 0 ] = speed;
	}


	@Test
	public void rotateTurnsTheScreenAndTheDirectionKeys()
	{
		Phone.gotoPage(20);
		final int lines = WorkBuffer.linesPerPage;
		// ROTATE swaps the axes: the buffers take the canvas height as width, fewer lines fit and
		// the position stays at 19 * 128; four rotations restore everything.
		Phone.key(Phone.ROTATE);
		Phone.waitState(0);
		assertEquals(1, ReaderScreen.rotation);
		assertEquals(MIDlet1.Canvas.getHeight(), ReaderScreen.backBuffer.getWidth());
		assertEquals(MIDlet1.Canvas.getHeight(), ReaderScreen.pageRenderer.slotImages[ 0 ].getWidth());
		assertTrue(WorkBuffer.linesPerPage < lines);
		assertEquals(19 * 128, ReaderScreen.scrollPos);
		assertTrue(Phone.inked() > 3000);
		Phone.key(Phone.RIGHT);
		Phone.waitState(0);
		assertTrue(ReaderScreen.scrollPos > 19 * 128);
		for ( int i = 0; i < 3; i++ ) {
			Phone.key(Phone.ROTATE);
			Phone.waitState(0);
		}
		assertEquals(0, ReaderScreen.rotation);
		assertEquals(lines, WorkBuffer.linesPerPage);
	}


	@Test
	public void theBreakReminderShowsEveryIntervalAndBothTimersAreOffAtZero()
	{
		Phone.gotoPage(5);
		final int[] page = Phone.screen();
		// At 0 minutes both timers stay off even with times 61 minutes old; at 30 and 10 the
		// reminder shows, and its start must be reset to within the last 32 minutes.
		ReaderScreen.breakReminderMinutes = 0;
		ReaderScreen.autoOffMinutes = 0;
		ReaderScreen.breakReminderStart = System.currentTimeMillis() - 61 * 60000L;
		ReaderScreen.lastDrawTime = System.currentTimeMillis() - 61 * 60000L;
		Phone.sleep(1200);
		assertTrue(Arrays.equals(page, Phone.screen()));
		assertTrue(MIDlet1.instance != null);
		ReaderScreen.lastDrawTime = System.currentTimeMillis();
		ReaderScreen.autoOffMinutes = 10;
		ReaderScreen.breakReminderMinutes = 30;
		Phone.sleep(1200);
		assertTrue(ReaderScreen.breakReminderStart > System.currentTimeMillis() - 32 * 60000L);
		assertFalse(Arrays.equals(page, Phone.screen()));
		Phone.key(Phone.DOWN);
		Phone.waitState(0);
	}


	private static void waitForPageAfter(int pos)
	{
		// Polls up to 10 s for a later position on the page state, then asserts only the position.
		for ( int i = 0; i < 400 && !(ReaderScreen.scrollPos > pos && ReaderScreen.screenState == 0); i++ ) {
			Phone.sleep(25);
		}
		assertTrue(ReaderScreen.scrollPos > pos);
	}


	private static String text(int pos, int len)
	{
		final byte[] b = new byte[len];
		// Seeks the open book, so its read position moves as a side effect.
		ReaderScreen.currentFile.seek(pos);
		ReaderScreen.currentFile.read(b, 0, len);
		return new String(b);
	}
}
