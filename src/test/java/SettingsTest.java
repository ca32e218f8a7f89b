import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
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
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		Phone.choose(1);
		Phone.choose(item);
	}


	/** Back keys until the page shows again. */
	private static void leave()
	{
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
		settings(0);
		assertEquals(7, MenuScreen.scrollOffset + MenuScreen.selectedIndex);
		Phone.choose(3);
		leave();
		assertTrue(ReaderScreen.pageRenderer.textSource instanceof FontRenderer);
		assertEquals(5, ReaderScreen.pageRenderer.textSource.spacing);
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
		assertEquals(0, ReaderScreen.textAlign);
		assertFalse(ReaderScreen.autoScroll);
	}


	@Test
	public void joinLinesSqueezeSpacesAndJoinHyphens() throws Exception
	{
		assertTrue(Arrays.equals(show("salt road"), show("salt\r\nroad")));
		assertTrue(Arrays.equals(show("salt road"), show("salt    road")));
		assertTrue(Arrays.equals(show("saltroad"), show("salt-\r\nroad")));
		settings(1);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(2);
		leave();
		assertFalse(Arrays.equals(show("salt road"), show("salt\r\nroad")));
		assertFalse(Arrays.equals(show("salt road"), show("salt    road")));
		assertFalse(Arrays.equals(show("salt-road"), show("salt-\r\nroad")));
		settings(1);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(2);
		leave();
	}


	@Test
	public void hyphenationJustifySentenceBreaksAndRightToLeftEachChangeThePage()
	{
		final int[] page = firstPage();
		for ( int item = 3; item <= 7; item++ ) {
			if ( item == 5 ) {
				continue;
			}
			settings(1);
			Phone.choose(item);
			leave();
			assertFalse("text option " + item, Arrays.equals(page, firstPage()));
			settings(1);
			Phone.choose(item);
			leave();
			assertTrue("text option " + item, Arrays.equals(page, firstPage()));
		}
	}


	@Test
	public void lineSpacingStepsFromMinusTwoToThree()
	{
		final int lines = WorkBuffer.linesPerPage;
		settings(1);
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
}
