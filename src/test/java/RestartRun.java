import org.microemu.app.Headless;

/**
 * Test helper: one run of the MIDlet in a JVM of its own, its record stores
 * in files under user.home, for RestartTest. "read" reads, sets a bookmark
 * and options and exits through the menu; "report" prints what it opened
 * with, then waits for the auto-off.
 */
public final class RestartRun
{
	public static void main(String[] args)
	{
		// With "file", record stores are files under user.home, so a second run with the same home
		// sees what the first stored.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "MIDlet1" });
		Phone.waitState(0);
		if ( args[ 0 ].equals("read") ) {
			// Visiting 40 and then 35 makes 40 the furthest page and 35 the current one.
			Phone.gotoPage(40);
			Phone.gotoPage(35);
			// Item 3 of the BACK menu adds the bookmark titled "Keep".
			Phone.menu(Phone.BACK, 3);
			Phone.answer("Keep", true);
			Phone.waitState(3);
			Phone.key(Phone.BACK);
			Phone.waitState(0);
			Phone.menu(Phone.FIRE, 1);
			Phone.choose(3);
			Phone.choose(2);
			Phone.choose(1);
			Phone.choose(4);
			Phone.key(Phone.BACK);
			Phone.choose(5);
			Phone.key(Phone.BACK);
			Phone.choose(5);
			for ( int i = 0; i < 200 && MIDlet1.instance != null; i++ ) {
				Phone.sleep(25);
			}
			// RestartTest reads this line to check the run ended through the menu.
			System.out.println("exited=" + (MIDlet1.instance == null));
		} else {
			// RestartTest matches this line word for word.
			System.out.println("page=" + Phone.page() + " furthest=" + (ReaderScreen.furthestScrollPos / 128 + 1) + " codepage=" + ReaderScreen.codePage
					+ " fontcodepage=" + ReaderScreen.pageRenderer.textSource.codePage + " bookmark=" + ReaderScreen.bookmarkTexts[ 0 ] + "@"
					+ (ReaderScreen.bookmarkPositions[ 0 ] / 128 + 1) + " justify=" + ReaderScreen.justify + " autooff=" + ReaderScreen.autoOffMinutes);
			final long start = System.currentTimeMillis();
			// Puts the last draw just over the auto-off time in the past. The loop then waits up
			// to 800 × 25 ms = 20 s for the MIDlet to end.
			ReaderScreen.lastDrawTime = start - ReaderScreen.autoOffMinutes * 60000L - 1000;
			for ( int i = 0; i < 800 && MIDlet1.instance != null; i++ ) {
				Phone.sleep(25);
			}
			System.out.println("ended after " + (System.currentTimeMillis() - start) / 1000 + " s");
		}
		System.exit(0);
	}
}
