/*
 * Starts the shared MIDlet and checks it opens the bundled book of over 32768 bytes in the bitmap
 * font and draws its page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void theMidletOpensTheBundledBookAndDrawsItsPage()
	{
		Phone.start();
		assertEquals("resource2:res/book", ReaderScreen.filePath);
		assertTrue(ReaderScreen.currentFile.length > 32768);
		assertTrue(ReaderScreen.pageRenderer.textSource instanceof BitmapFont);
		assertTrue(Phone.inked() > 3000);
	}
}
