/*
 * Shows a single-line text entry form and later applies the entered text according to the dialog
 * type recorded when it was shown. showInputDialog stores the type in static state, sets screen
 * state 21 and routes the form's commands to the reader canvas. finishInputDialog must follow it:
 * it reads the trimmed text, returns the display to the canvas, and then jumps to a page, starts a
 * search or saves a bookmark.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputDialog
{
	private static TextField inputField;

	private static ChoiceGroup choiceGroup;

	private static byte dialogType;


	public static void showInputDialog(String title, int inputType, String firstValue, byte type)
	{
		dialogType = type;
		ReaderScreen.screenState = 21;

		ResourceUtils.collectGarbageIfLowMemory();
		final Form inputBox = new Form(TextCodec.decode(0, false, (byte)0, ResourceUtils.toBytes(title), 0, title.length(), false));
		inputBox.addCommand(new Command(AppUtils.strings[ 65 ], Command.BACK, 2));
		inputBox.addCommand(new Command(AppUtils.strings[ 64 ], Command.OK, 1));

		inputField = new TextField("", "", 160, inputType);
		inputBox.append(inputField);

		// MIDP's setString throws if the value exceeds the 160-character limit or breaks the
		// field's constraints, so the field then starts empty.
		try {
			inputField.setString(firstValue);
		} catch ( final Exception e ) {
			inputField.setString("");
		}

		choiceGroup = null;

		inputBox.setCommandListener(MIDlet1.Canvas);
		Display.getDisplay(MIDlet1.instance).setCurrent(inputBox);
	}


	public static void finishInputDialog(boolean ok)
	{
		String s;
		if ( inputField != null ) {
			s = inputField.getString().trim();
		} else {
			s = null;
		}

		Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.Canvas);
		inputField = null;
		choiceGroup = null;

		ReaderScreen.lastDrawTime = System.currentTimeMillis();

		switch ( dialogType ) {
		// go to offset or page
			case 0:
				if ( ok ) {
					try {
						// Subtraction binds before the shift, so page n maps to offset (n-1)*128;
						// "3" gives 256 and "0" gives -128, which is clamped to 0 below.
						ReaderScreen.scrollPos = Integer.parseInt(s) - 1 << 7;
						if ( ReaderScreen.scrollPos < 0 ) {
							ReaderScreen.scrollPos = 0;
						}

						ReaderScreen.screenState = 16;

						ReaderScreen.frameClock.signal();

						return;
					} catch ( final Exception e ) {
					}
				}

				MenuScreen.resumeMenu();
				break;

			// find substring
			case 4:
				s = s.trim();
				if ( ok && !s.equals("") ) {
					// Entering the same text again after a hit advances to the next match; new
					// text restarts the search from result 0.
					if ( !ReaderScreen.searchText.equals(s) ) {
						ReaderScreen.searchResult = 0;
					} else if ( ReaderScreen.searchResult > 0 ) {
						// search next
						ReaderScreen.searchResult++;
					}

					ReaderScreen.searchText = s;
					ReaderScreen.screenState = 17;

					ReaderScreen.frameClock.signal();

					return;
				}

				MenuScreen.resumeMenu();
				break;

			// enter bookmark title text
			case 8:
				if ( ok ) {
					// add new bookmark
					ReaderScreen.setBookmark(MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3, s, ReaderScreen.scrollPos);

					MenuScreen.showBookmarks(MenuScreen.scrollOffset + MenuScreen.selectedIndex);
				}

				// return to bookmark list
				ReaderScreen.screenState = 3;
				MIDlet1.Canvas.repaint();
		}
	}
}
