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
		new java.io.DataInputStream(getClass().getResourceAsStream("/res/book0.txt")).readFully(book);
		int marker = 0;
		while ( book[ marker ] != 1 ) {
			marker++;
		}
		Phone.gotoPage(marker / 128 + 1);
		boolean sky = false;
		final int[] rgb = Phone.screen();
		for ( int i = 0; i < rgb.length; i++ ) {
			sky |= (rgb[ i ] & 0xffffff) == 0xBFE3F0;
		}
		assertTrue(sky);
	}


	@Test
	public void statisticsAndTheKeyboardLock()
	{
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
		Phone.gotoPage(120);
		assertEquals(119 * 128, ReaderScreen.scrollPos);
		Phone.key(Phone.GOTO);
		assertEquals("120", Phone.offered());
		Phone.answer("", true);
		Phone.waitState(0);
		assertEquals(120, Phone.page());
		Phone.key(Phone.BACK);
		Phone.waitState(3);
		Phone.choose(0);
		assertEquals("120", Phone.offered());
		Phone.answer("50", true);
		Phone.waitState(0);
		assertEquals(50, Phone.page());
	}


	@Test
	public void searchOpensThePageOfTheWordThenTheNextOne()
	{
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
		Phone.key(Phone.BACK);
		Phone.waitState(3);
		Phone.choose(1);
		assertEquals("hesper", Phone.offered());
		Phone.answer("quetzalcoatl", true);
		Phone.waitState(0);
		assertEquals(at, ReaderScreen.scrollPos);
		assertEquals(0, ReaderScreen.searchResult);

		Phone.key(Phone.BACK);
		Phone.waitState(3);
		Phone.choose(1);
		Phone.answer("", true);
		Phone.waitState(0);
		assertEquals(at, ReaderScreen.scrollPos);
	}


	private static String text(int pos, int len)
	{
		final byte[] b = new byte[len];
		ReaderScreen.currentFile.seek(pos);
		ReaderScreen.currentFile.read(b, 0, len);
		return new String(b);
	}
}
