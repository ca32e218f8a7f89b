/*
 * Draws the reader's menu screens and handles their input: the main menu, the settings menu and
 * its submenus, and the bookmark list. Each show method builds an array of row labels and passes
 * it to setItems, which stores the menu id in ReaderScreen.stepState and resets scrolling.
 * drawHeader then paints the title and button captions, and redraw paints the visible rows and the
 * selection. handleInput is polled, reads ReaderScreen.pendingAction, acts according to stepState,
 * and then clears the action. drawHeader copies the image that drawFrame stores, so drawFrame must
 * run before a menu session's first header.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Absolute row of the display menu's back entry: 11 on color displays, where rows 7 to 10 are
	 * color rows, and 7 otherwise; handleInput checks it before any other display row.
	 */
	private static byte displayBackIndex;
	/**
	 * Row number that the settings menu's default branch compares with the selection to cycle the
	 * backlight; showSettings assigns it.
	 */
	private static byte backlightIndex;
	/**
	 * Absolute rows in the settings menu for the auto-off and break-reminder entries; showSettings
	 * writes their labels at these positions and handleInput compares the selection with them.
	 */
	private static byte autoOffIndex;
	private static byte breakReminderIndex;
	/**
	 * Absolute row of the settings menu's back entry, which returns to the main menu with row 1
	 * highlighted.
	 */
	private static byte settingsBackIndex;
	private static byte settingsEndIndex;
	/**
	 * One-byte glyph strings drawn through font.drawBytes or ResourceUtils.fromBytes for the
	 * scroll markers and the margin labels.
	 */
	private static byte[] upArrow = { -122 };
	private static byte[] downArrow = { -121 };
	private static final byte[] leftArrow = { -120 };
	/**
	 * Menu font; its lineHeight sets every vertical measure here, and list rows are lineHeight + 1
	 * pixels apart.
	 */
	public static TextRenderer font;
	/**
	 * Image slot taken from the page renderer by drawFrame; drawHeader copies it to the back
	 * buffer, and applySettings drops it.
	 */
	private static Image background;
	private static Graphics menuGraphics;
	/**
	 * Time in milliseconds after which handleInput forces a redraw; 0 means no redraw is pending.
	 */
	private static long redrawAt;
	/**
	 * Right edge of the menu panel; the buttons drawn by drawButton lie to the right of it, each
	 * buttonWidth wide.
	 */
	public static int panelWidth;
	public static int buttonWidth;
	/**
	 * Selected row relative to scrollOffset, kept between 0 and visibleCount - 1; the absolute
	 * item is scrollOffset + selectedIndex.
	 */
	public static int selectedIndex;
	public static int scrollOffset;
	private static String[] items;
	/**
	 * Number of list rows the panel shows at once; it bounds selectedIndex and sets the scroll
	 * step.
	 */
	public static int visibleCount;
	/**
	 * Absolute row of the font list's back entry, which is fontCount + 3 because three fixed rows
	 * come before the font names.
	 */
	private static int fontBackIndex;
	public static int titleScroll;
	public static long nextTitleScroll;

	static
	{
		// Start with no pending redraw and with the title scroll values at zero.
		redrawAt = 0L;
		titleScroll = 0;
		nextTitleScroll = 0L;
	}

	/**
	 * Takes an image slot from the page renderer, hatches the whole screen with diagonal lines,
	 * and paints a white panel with a one-pixel outline, a two-pixel shadow on its right and
	 * bottom, and a beveled lower-right corner. It then adds the two button boxes. Rotation is set
	 * to 0 and the deadline is cleared before the slot is taken.
	 */
	private static final void drawFrame()
	{
		ReaderScreen.setRotation((byte)0, false);
		ReaderScreen.deadline = 0L;
		final int m = ReaderScreen.pageRenderer.popSlot(ReaderScreen.scrollPos);
		background = ReaderScreen.pageRenderer.slotImages[m];
		(MenuScreen.menuGraphics = ReaderScreen.pageRenderer.slotGraphics[m]).setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		ResourceUtils.fillImageBackground(background, MenuScreen.menuGraphics, 0);
		MenuScreen.menuGraphics.setGrayScale(255);
		// Rows are 10 pixels apart and each segment runs 10 by 10 pixels diagonally. x starts at
		// -10 so that the left edge is covered, and y runs to height + 10 so that the last row
		// reaches the bottom.
		for (int j = 0; j < ReaderScreen.screenHeight + 10; j += 10)
		{
			for (int k = -10; k < ReaderScreen.screenWidth; k += 2)
			{
				MenuScreen.menuGraphics.setColor(8700453);
				MenuScreen.menuGraphics.drawLine(k, j, k + 10, j + 10);
			}
		}
		MenuScreen.menuGraphics.setGrayScale(255);
		// Panel body, followed by a 2-pixel strip at the top; the black lines below trace the
		// outline and the shadow.
		MenuScreen.menuGraphics.fillRect(2, 4, MenuScreen.panelWidth - 2, ReaderScreen.screenHeight - 6);
		MenuScreen.menuGraphics.fillRect(2, 2, MenuScreen.panelWidth - 3, 2);
		MenuScreen.menuGraphics.setGrayScale(0);
		MenuScreen.menuGraphics.drawLine(2, 2, MenuScreen.panelWidth - 2, 2);
		MenuScreen.menuGraphics.drawLine(2, 2, 2, ReaderScreen.screenHeight - 3);
		MenuScreen.menuGraphics.drawLine(2, ReaderScreen.screenHeight - 3, MenuScreen.panelWidth - 5, ReaderScreen.screenHeight - 3);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 2, 2, MenuScreen.panelWidth - 2, ReaderScreen.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(3, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth - 2, ReaderScreen.screenHeight - 2);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 6, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth - 2, ReaderScreen.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 7, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth - 3, ReaderScreen.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 1, 4, MenuScreen.panelWidth + 1, 4);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 1, 5, MenuScreen.panelWidth + 1, 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth, 4, MenuScreen.panelWidth, ReaderScreen.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth + 1, 4, MenuScreen.panelWidth + 1, ReaderScreen.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 2, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth + 1, ReaderScreen.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 3, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth, ReaderScreen.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 4, ReaderScreen.screenHeight - 2, MenuScreen.panelWidth - 1, ReaderScreen.screenHeight - 5);
		// The two button tops are at height - 15 - 2·lineHeight and at height - 9 - lineHeight;
		// for example, with height 320 and lineHeight 12 they are 281 and 299. drawHeader repeats
		// these formulas, so both places must change together.
		drawButton(MenuScreen.menuGraphics, ReaderScreen.screenHeight - 15 - (MenuScreen.font.lineHeight << 1));
		drawButton(MenuScreen.menuGraphics, ReaderScreen.screenHeight - 9 - MenuScreen.font.lineHeight);
	}

	/**
	 * Copies the stored background to the back buffer and centres each caption on its button at x
	 * = width - 2 - buttonWidth/2 - textWidth/2. For example, with width 240, buttonWidth 60 and a
	 * 20-pixel caption, x is 240 - 2 - 30 - 10 = 198. It draws the title at (4,4) and underlines
	 * it at y = lineHeight + 4.
	 */
	private static final void drawHeader(final String title, final String selectLabel, final String backLabel)
	{
		synchronized (AppUtils.lock)
		{
			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			ReaderScreen.backGraphics.drawImage(MenuScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			final int selectY = ReaderScreen.screenHeight - 15 - (MenuScreen.font.lineHeight << 1);
			final int backY = ReaderScreen.screenHeight - 9 - MenuScreen.font.lineHeight;
			MenuScreen.font.drawString(ReaderScreen.backGraphics, ReaderScreen.screenWidth - 2 - MenuScreen.buttonWidth / 2 - MenuScreen.font.measureString(selectLabel) / 2, selectY + 2, selectLabel);
			MenuScreen.font.drawString(ReaderScreen.backGraphics, ReaderScreen.screenWidth - 2 - MenuScreen.buttonWidth / 2 - MenuScreen.font.measureString(backLabel) / 2, backY + 2, backLabel);
			MenuScreen.font.drawString(ReaderScreen.backGraphics, 4, 4, title);
			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			ReaderScreen.backGraphics.setGrayScale(0);
			ReaderScreen.backGraphics.drawLine(3, MenuScreen.font.lineHeight + 4, MenuScreen.panelWidth - 2, MenuScreen.font.lineHeight + 4);
		}
	}

	/**
	 * Clears the list area under the title and writes up to visibleCount labels, starting at
	 * items[scrollOffset]. Row r is drawn at y = 8 + lineHeight + r·(lineHeight + 1); with
	 * lineHeight 12, row 0 is at 20 and row 2 at 46. Arrows mark hidden rows above or below, and
	 * the selection box and repaint follow after the lock is released.
	 */
	private static void redraw()
	{
		synchronized (AppUtils.lock)
		{
			int row = 0;
			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			ReaderScreen.backGraphics.setGrayScale(255);
			ReaderScreen.backGraphics.fillRect(4, MenuScreen.font.lineHeight + 6, MenuScreen.panelWidth - 7, ReaderScreen.screenHeight - 11 - MenuScreen.font.lineHeight);
			// Two short one-pixel strips near the bottom edge are cleared as well, each one pixel
			// shorter than the one above, following the beveled corner.
			ReaderScreen.backGraphics.fillRect(4, ReaderScreen.screenHeight - 5, MenuScreen.panelWidth - 8, 1);
			ReaderScreen.backGraphics.fillRect(4, ReaderScreen.screenHeight - 4, MenuScreen.panelWidth - 9, 1);
			// Stops at the end of the array, so a list shorter than visibleCount leaves the
			// remaining rows blank.
			while (row < MenuScreen.visibleCount && row + MenuScreen.scrollOffset < MenuScreen.items.length)
			{
				MenuScreen.font.drawString(ReaderScreen.backGraphics, 6, 8 + MenuScreen.font.lineHeight + row * (MenuScreen.font.lineHeight + 1), MenuScreen.items[row + MenuScreen.scrollOffset]);
				++row;
			}
			if (MenuScreen.scrollOffset > 0)
			{
				MenuScreen.font.drawBytes(ReaderScreen.backGraphics, MenuScreen.panelWidth - 10, 8 + MenuScreen.font.lineHeight, MenuScreen.upArrow, 0, 1, false, false);
			}
			// The down arrow goes on the last visible row, and only when items remain beyond
			// scrollOffset + visibleCount.
			if (MenuScreen.scrollOffset + MenuScreen.visibleCount < MenuScreen.items.length)
			{
				MenuScreen.font.drawBytes(ReaderScreen.backGraphics, MenuScreen.panelWidth - 10, 8 + MenuScreen.font.lineHeight + (MenuScreen.font.lineHeight + 1) * (MenuScreen.visibleCount - 1), MenuScreen.downArrow, 0, 1, false, false);
			}
		}
		drawSelection(0);
		AppUtils.repaintAll();
	}

	/**
	 * Stops page rendering, switches to menu state 3 and records menuId in stepState, which is how
	 * handleInput knows which menu is shown. A selected index past the visible rows is moved into
	 * scrollOffset one step at a time. For example, with visibleCount 6 and selectedIndex 9, the
	 * result is selectedIndex 5 and scrollOffset 4, so item 9 sits on the bottom row.
	 */
	private static final void setItems(final int menuId, final String[] items, final int selectedIndex)
	{
		ReaderScreen.pageRenderer.cancelAndWait();
		ReaderScreen.screenState = 3;
		ReaderScreen.stepState = menuId;
		MenuScreen.items = items;
		MenuScreen.selectedIndex = selectedIndex;
		MenuScreen.scrollOffset = 0;
		// Scroll so that the selected row fits into the visible rows
		while (MenuScreen.selectedIndex >= MenuScreen.visibleCount)
		{
			--MenuScreen.selectedIndex;
			++MenuScreen.scrollOffset;
		}
	}

	/**
	 * Replaces one label in place and repaints the list; handleInput uses it after a value cycles,
	 * so the menu stays where it is.
	 */
	private static void setItem(final int index, final String s)
	{
		MenuScreen.items[index] = s;
		redraw();
		drawSelection(0);
	}

	// Flips the value when the option pattern has 'n' at the given position
	private static final boolean displayFlag(final boolean b, final int index)
	{
		// Callers in this class pass pattern positions 0 to 9, so strings[118] needs at least ten
		// characters.
		return b ^ AppUtils.strings[118].charAt(index) == 'n';
	}

	/**
	 * Seven rows, whose order matches the cases 0 to 6 that handleInput runs for menu id 0.
	 * selectedIndex lets callers returning from a submenu highlight the row they came from, such
	 * as 1 for settings or 2 for bookmarks.
	 */
	public static final void showMainMenu(final int selectedIndex)
	{
		ReaderScreen.pageRenderer.cancelAndWait();
		ReaderScreen.screenState = 3;
		ReaderScreen.frameClock.signal();
		ResourceUtils.collectGarbageIfLowMemory();
		final String[] items = new String[7];
		items[0] = AppUtils.strings[124];
		items[1] = AppUtils.strings[1];
		items[2] = AppUtils.strings[2];
		items[3] = AppUtils.strings[3];
		items[4] = AppUtils.strings[4];
		items[5] = AppUtils.strings[5];
		items[6] = AppUtils.strings[0];
		setItems(0, items, selectedIndex);
		// drawFrame runs after setItems, which has already stopped the renderer, and before
		// drawHeader, which needs the background image it creates.
		drawFrame();
		drawHeader(AppUtils.strings[6], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	/**
	 * Builds the settings list without calling drawFrame and reuses the existing background.
	 * Submenus return here with selected set to their own row: 0 fonts, 1 formatting, 2 display, 3
	 * code page and 4 slides.
	 */
	private static void showSettings(final int selected)
	{
		ResourceUtils.collectGarbageIfLowMemory();
		ReaderScreen.requestUpdate();
		MenuScreen.backlightIndex = 127;
		MenuScreen.autoOffIndex = 5;
		MenuScreen.breakReminderIndex = 6;
		MenuScreen.settingsBackIndex = 7;
		MenuScreen.settingsEndIndex = 8;
		final String[] items = new String[8];
		items[0] = AppUtils.strings[12];
		items[1] = AppUtils.strings[13];
		items[2] = AppUtils.strings[15];
		items[3] = AppUtils.strings[14];
		items[4] = AppUtils.strings[83];
		ReaderScreen.requestUpdate();
		// A value of 0 minutes is shown as the word in strings[89] instead of a number; the
		// break-reminder row below does the same.
		if (ReaderScreen.autoOffMinutes != 0)
		{
			items[MenuScreen.autoOffIndex] = new StringBuffer().append(AppUtils.strings[17]).append(ReaderScreen.autoOffMinutes).toString();
		}
		else
		{
			items[MenuScreen.autoOffIndex] = new StringBuffer().append(AppUtils.strings[17]).append(AppUtils.strings[89]).toString();
		}
		if (ReaderScreen.breakReminderMinutes != 0)
		{
			items[MenuScreen.breakReminderIndex] = new StringBuffer().append(AppUtils.strings[18]).append(ReaderScreen.breakReminderMinutes).toString();
		}
		else
		{
			items[MenuScreen.breakReminderIndex] = new StringBuffer().append(AppUtils.strings[18]).append(AppUtils.strings[89]).toString();
		}
		items[MenuScreen.settingsBackIndex] = AppUtils.strings[4];
		setItems(2, items, selected);
		drawHeader(AppUtils.strings[26], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	/**
	 * Menu id 8 has three duration rows, each showing its number and value in milliseconds, then a
	 * scrolling-mode row and a back row at index 4.
	 */
	private static void showSlideSettings(final int n)
	{
		ResourceUtils.collectGarbageIfLowMemory();
		final String[] items = new String[5];
		for (int i = 0; i < 3; ++i)
		{
			items[i] = new StringBuffer().append(AppUtils.strings[80]).append(i + 1).append(AppUtils.strings[81]).append(ReaderScreen.slideDurations[i]).toString();
		}
		items[3] = AppUtils.getScrollingLabel();
		items[4] = AppUtils.strings[4];
		setItems(8, items, 0);
		drawHeader(AppUtils.strings[82], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	/**
	 * Builds 16 rows: rows 0 and 1 open input dialogs, rows 2 and 13 are separators, rows 3 to 12
	 * are the ten bookmark slots, row 14 jumps to the furthest position and row 15 goes back.
	 * handleInput relies on these fixed positions.
	 */
	public static final void showBookmarks(final int selected)
	{
		final String[] items = new String[16];
		items[0] = AppUtils.strings[19];
		items[1] = AppUtils.strings[20];
		items[2] = "-----------";
		for (int i = 0; i < 10; ++i)
		{
			if (ReaderScreen.bookmarkTexts[i] != null)
			{
				// The page shown is position / 128 + 1; for example, position 1000 gives 7 + 1, so
				// the label starts with "[8] ".
				String substring = new StringBuffer().append("[").append(ReaderScreen.bookmarkPositions[i] / 128 + 1).append("] ").append(ReaderScreen.bookmarkTexts[i]).toString();
				final int maxWidth = MenuScreen.panelWidth - 10;
				int length = substring.length();
				// Labels wider than panelWidth - 10 lose one character at a time from the end
				// until the rest fits.
				if (MenuScreen.font.measureString(substring) > maxWidth)
				{
					while (MenuScreen.font.measureString(substring.substring(0, length)) > maxWidth)
					{
						--length;
					}
					substring = substring.substring(0, length);
				}
				items[i + 3] = substring;
			}
			else
			{
				// An empty slot shows strings[21] followed by its number from 1 to 10.
				items[i + 3] = new StringBuffer().append(AppUtils.strings[21]).append(i + 1).toString();
			}
		}
		items[13] = "-----------";
		items[14] = AppUtils.strings[22];
		items[15] = AppUtils.strings[4];
		setItems(3, items, selected);
		drawHeader(AppUtils.strings[23], AppUtils.strings[24], AppUtils.strings[25]);
		redraw();
	}

	/**
	 * fromPage is true when the list is opened from the reading page, which needs the renderer
	 * stopped and a fresh frame. fromMainMenu records where leaving the list should return to.
	 */
	public static final void openBookmarks(final boolean fromPage)
	{
		if (fromPage)
		{
			ReaderScreen.pageRenderer.cancelAndWait();
			ReaderScreen.screenState = 3;
			ReaderScreen.frameClock.signal();
			drawFrame();
		}
		ResourceUtils.collectGarbageIfLowMemory();
		ReaderScreen.fromMainMenu = !fromPage;
		showBookmarks(0);
	}

	/**
	 * The display list has 12 rows on color displays, with color rows 7 to 10 and back at 11, and
	 * 8 rows otherwise, with back at 7. displayBackIndex records which layout is shown.
	 */
	public static final void showDisplaySettings(final int selected)
	{
		ResourceUtils.collectGarbageIfLowMemory();
		int count;
		if (AppUtils.colorDisplay)
		{
			MenuScreen.displayBackIndex = 11;
			count = 11 + 1;
		}
		else
		{
			MenuScreen.displayBackIndex = 7;
			count = 7 + 1;
		}
		final String[] items = new String[count];
		items[0] = AppUtils.appendSuffix(AppUtils.strings[44], displayFlag(ReaderScreen.scrollbarOn, 8));
		items[1] = StatusBar.getStatusText();
		items[2] = AppUtils.appendSuffix(new StringBuffer().append(AppUtils.strings[46]).append(ResourceUtils.fromBytes(MenuScreen.leftArrow, 0, 1)).toString(), ReaderScreen.leftMargin);
		items[3] = AppUtils.appendSuffix(new StringBuffer().append(AppUtils.strings[46]).append(ResourceUtils.fromBytes(MenuScreen.downArrow, 0, 1)).toString(), ReaderScreen.topMargin);
		items[4] = AppUtils.appendSuffix(AppUtils.strings[47], displayFlag(ReaderScreen.inverse, 9));
		// Orientation is stored as a step from 0 to 3 and shown in degrees; for example, 3 is
		// shown as 270.
		items[5] = new StringBuffer().append(AppUtils.strings[125]).append(ReaderScreen.orientation * 90).toString();
		items[6] = AppUtils.appendSuffix(AppUtils.strings[134], ReaderScreen.rotationEnabled);
		if (AppUtils.colorDisplay)
		{
			items[7] = AppUtils.strings[121];
			items[8] = AppUtils.strings[122];
			items[9] = AppUtils.strings[126];
			items[10] = AppUtils.strings[132];
		}
		items[MenuScreen.displayBackIndex] = AppUtils.strings[4];
		setItems(6, items, selected);
		drawHeader(AppUtils.strings[48], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	/**
	 * Restores the reader's rotation and releases the menu image. It then picks text and
	 * background colors from the palette, swapped when inverse is on, and compares them and the
	 * font settings with the current text source. Any difference rebuilds the font and sets
	 * layoutChanged. With no book open it calls openBook("") and returns false; true tells callers
	 * they may switch to reading state 11.
	 */
	public static final boolean applySettings()
	{
		ReaderScreen.setRotation(ReaderScreen.orientation, false);
		ResourceUtils.collectGarbageIfLowMemory();
		TextRenderer newFont = null;
		MenuScreen.background = null;
		MenuScreen.menuGraphics = null;
		int bgColor;
		int fgColor;
		if (ReaderScreen.inverse)
		{
			bgColor = ResourceUtils.palette[ReaderScreen.textColorIndex];
			fgColor = ResourceUtils.palette[ReaderScreen.backgroundColorIndex];
		}
		else
		{
			fgColor = ResourceUtils.palette[ReaderScreen.textColorIndex];
			bgColor = ResourceUtils.palette[ReaderScreen.backgroundColorIndex];
		}
		// Rebuilds the font when the font id, code page, capitals flag, inverse flag or accents
		// flag differ. The color comparison only counts when the source's offsetX is 0.
		if (ReaderScreen.fontId != ReaderScreen.pageRenderer.textSource.fontId || ReaderScreen.pageRenderer.textSource.codePage != ReaderScreen.codePage || ReaderScreen.pageRenderer.textSource.charset != ReaderScreen.capitalsOnly || ReaderScreen.pageRenderer.textSource.inverted != ReaderScreen.inverse || ReaderScreen.pageRenderer.textSource.accentsOff != ReaderScreen.accentsOff || (ReaderScreen.pageRenderer.textSource.offsetX == 0 && (ReaderScreen.pageRenderer.textSource.fgColor != fgColor || ReaderScreen.pageRenderer.textSource.bgColor != bgColor)))
		{
			AppUtils.showMessage(AppUtils.strings[50]);
			// The old source is released before the collector pass so that its memory can be
			// reclaimed before the new font is built, provided nothing else holds it.
			ReaderScreen.pageRenderer.textSource = null;
			ResourceUtils.collectGarbageIfLowMemory();
			newFont = FontRegistry.createFont(FontRegistry.findFontIndex(ReaderScreen.fontId), ReaderScreen.capitalsOnly, ReaderScreen.codePage);
			ReaderScreen.layoutChanged = true;
		}
		if (ReaderScreen.layoutChanged)
		{
			try
			{
				// When only layout options changed, newFont is still null here; any exception from
				// setSource is caught and the state is saved anyway.
				ReaderScreen.pageRenderer.setSource(newFont);
			}
			catch (Exception ex)
			{
			}
			ReaderScreen.saveState();
		}
		// Options are saved on every call, whether or not the layout changed.
		AppUtils.saveOptions(false);
		if (ReaderScreen.currentFile == null)
		{
			ReaderScreen.openBook("");
			return false;
		}
		return true;
	}

	/**
	 * If the list was opened from the main menu, returns there with row 2 highlighted; otherwise
	 * applies the settings and resumes reading in state 11 with the reader's rotation.
	 */
	public static final void leaveBookmarks()
	{
		if (ReaderScreen.fromMainMenu)
		{
			showMainMenu(2);
			return;
		}
		if (applySettings())
		{
			ReaderScreen.setRotation(ReaderScreen.orientation, false);
			ReaderScreen.screenState = 11;
			ReaderScreen.stepState = 0;
			ReaderScreen.frameClock.signal();
		}
	}

	/**
	 * From the main menu it only restores menu state 3 and repaints the canvas without rebuilding
	 * any list; otherwise it applies the settings and resumes reading like leaveBookmarks.
	 */
	public static final void resumeMenu()
	{
		if (ReaderScreen.fromMainMenu)
		{
			ReaderScreen.screenState = 3;
			MIDlet1.Canvas.repaint();
			return;
		}
		if (applySettings())
		{
			ReaderScreen.screenState = 11;
			ReaderScreen.stepState = 0;
			ReaderScreen.frameClock.signal();
		}
	}

	/**
	 * Paints one button at top y next to the right screen edge: a white fill, a black outline, and
	 * shadow lines along its bottom and right side.
	 */
	private static void drawButton(final Graphics graphics, final int y)
	{
		graphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(ReaderScreen.screenWidth - 1 - MenuScreen.buttonWidth, y + 1, MenuScreen.buttonWidth - 3, MenuScreen.font.lineHeight + 1);
		graphics.setGrayScale(0);
		graphics.drawRect(ReaderScreen.screenWidth - 2 - MenuScreen.buttonWidth, y, MenuScreen.buttonWidth - 2, MenuScreen.font.lineHeight + 2);
		graphics.drawLine(ReaderScreen.screenWidth - 1 - MenuScreen.buttonWidth, y + 3 + MenuScreen.font.lineHeight, ReaderScreen.screenWidth - 6, y + 3 + MenuScreen.font.lineHeight);
		graphics.drawLine(ReaderScreen.screenWidth - 3, y, ReaderScreen.screenWidth - 3, y + MenuScreen.font.lineHeight);
		graphics.drawLine(ReaderScreen.screenWidth - 5, y + 1 + MenuScreen.font.lineHeight, ReaderScreen.screenWidth - 5, y + 1 + MenuScreen.font.lineHeight);
	}

	/**
	 * Draws the selection box one pixel above the text row at y = 7 + lineHeight + (lineHeight +
	 * 1)·selectedIndex - 1. With lineHeight 12 and selectedIndex 2 that is 44, while the text is
	 * at 46. On the bottom visible row, a single pixel near the beveled corner is drawn again.
	 */
	private static void drawSelection(final int unused)
	{
		synchronized (AppUtils.lock)
		{
			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			ReaderScreen.backGraphics.setGrayScale(0);
			ReaderScreen.backGraphics.drawRect(4, 7 + MenuScreen.font.lineHeight + (MenuScreen.font.lineHeight + 1) * MenuScreen.selectedIndex - 1, MenuScreen.panelWidth - 7 - 1, MenuScreen.font.lineHeight + 1 + 1);
			if (MenuScreen.selectedIndex == MenuScreen.visibleCount - 1)
			{
				ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
				ReaderScreen.backGraphics.setGrayScale(0);
				ReaderScreen.backGraphics.drawLine(MenuScreen.panelWidth - 4, ReaderScreen.screenHeight - 5, MenuScreen.panelWidth - 4, ReaderScreen.screenHeight - 5);
			}
		}
		// Color swatches next to the color items of the display menu
		if (AppUtils.colorDisplay && ReaderScreen.stepState == 6)
		{
			for (int i = 0; i < MenuScreen.visibleCount; ++i)
			{
				if (i + MenuScreen.scrollOffset < MenuScreen.items.length)
				{
					boolean b = false;
					if (i + MenuScreen.scrollOffset == 7)
					{
						ReaderScreen.backGraphics.setColor(ResourceUtils.palette[ReaderScreen.textColorIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 8)
					{
						ReaderScreen.backGraphics.setColor(ResourceUtils.palette[ReaderScreen.backgroundColorIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 9)
					{
						ReaderScreen.backGraphics.setColor(ResourceUtils.palette[ReaderScreen.stripeColorIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 10)
					{
						ReaderScreen.backGraphics.setColor(ResourceUtils.palette[ReaderScreen.lineColorIndex]);
						b = true;
					}
					if (b)
					{
						ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
						final int swatchX = MenuScreen.panelWidth - MenuScreen.font.lineHeight - 6;
						final int swatchY = 8 + MenuScreen.font.lineHeight + i * (MenuScreen.font.lineHeight + 1) - 1;
						ReaderScreen.backGraphics.fillRect(swatchX, swatchY, MenuScreen.font.lineHeight + 1, MenuScreen.font.lineHeight + 1);
						ReaderScreen.backGraphics.setGrayScale(0);
						ReaderScreen.backGraphics.drawRect(swatchX - 1, swatchY - 1, MenuScreen.font.lineHeight + 2, MenuScreen.font.lineHeight + 2);
					}
				}
			}
		}
	}

	/**
	 * Color changes are accepted only for font ids 5 to 8. Otherwise it shows strings[123], sets a
	 * deadline 2 seconds ahead, switches to state 20 and returns false, and the caller leaves the
	 * value unchanged.
	 */
	private static final boolean colorsAvailable()
	{
		if (ReaderScreen.fontId >= 5 && ReaderScreen.fontId <= 8)
		{
			return true;
		}
		AppUtils.showMessage(AppUtils.strings[123]);
		ReaderScreen.deadline = System.currentTimeMillis() + 2000L;
		ReaderScreen.screenState = 20;
		return false;
	}

	public static final void handleInput()
	{
		// A pending timed redraw is done first, before the key action is handled.
		if (MenuScreen.redrawAt != 0L && MenuScreen.redrawAt < System.currentTimeMillis())
		{
			MenuScreen.redrawAt = 0L;
			redraw();
		}
		switch (ReaderScreen.pendingAction)
		{
			// Action 1 moves the selection up. At the top of a scrolled list it pages up:
			// scrollOffset drops by up to visibleCount while the selection moves down. For
			// example, with 5 visible rows, scrollOffset 7 and selection 0, the result is
			// scrollOffset 2 and selection 4, so item 6 is selected.
			case 1:
			{
				if (MenuScreen.selectedIndex > 0)
				{
					--MenuScreen.selectedIndex;
					redraw();
				}
				else if (MenuScreen.scrollOffset > 0)
				{
					--MenuScreen.scrollOffset;
					for (int n = 0; n < MenuScreen.visibleCount - 1 && MenuScreen.scrollOffset > 0; ++n)
					{
						--MenuScreen.scrollOffset;
						++MenuScreen.selectedIndex;
					}
					redraw();
				}
				else
				{
					// Wrapping from the first item goes to the last one; for example, 16 items
					// with 6 visible gives scrollOffset 10 and selection 5, which is item 15. Both
					// values are clamped for lists shorter than visibleCount.
					MenuScreen.scrollOffset = MenuScreen.items.length - MenuScreen.visibleCount;
					if (MenuScreen.scrollOffset < 0)
					{
						MenuScreen.scrollOffset = 0;
					}
					MenuScreen.selectedIndex = MenuScreen.visibleCount - 1;
					if (MenuScreen.selectedIndex > MenuScreen.items.length - 1)
					{
						MenuScreen.selectedIndex = MenuScreen.items.length - 1;
					}
					redraw();
				}
				ReaderScreen.pendingAction = 0;
				break;
			}
			case 3:
			{
				// Action 3 moves the selection down, and wraps to the first item when none is left
				// below.
				if (MenuScreen.selectedIndex < MenuScreen.visibleCount - 1)
				{
					if (MenuScreen.selectedIndex + MenuScreen.scrollOffset < MenuScreen.items.length - 1)
					{
						++MenuScreen.selectedIndex;
						redraw();
					}
					else
					{
						MenuScreen.scrollOffset = 0;
						MenuScreen.selectedIndex = 0;
						redraw();
					}
				}
				else if (MenuScreen.scrollOffset + MenuScreen.selectedIndex < MenuScreen.items.length - 1)
				{
					// Pages down, without letting scrollOffset pass length - visibleCount. For
					// example, with 16 items, 5 visible and item 4 on the bottom row, scrollOffset
					// becomes 5 and the selection 0, so item 5 is selected.
					++MenuScreen.scrollOffset;
					for (int n2 = 0; n2 < MenuScreen.visibleCount - 1 && MenuScreen.scrollOffset < MenuScreen.items.length - MenuScreen.visibleCount; ++n2)
					{
						++MenuScreen.scrollOffset;
						--MenuScreen.selectedIndex;
					}
					redraw();
				}
				else
				{
					MenuScreen.scrollOffset = 0;
					MenuScreen.selectedIndex = 0;
					redraw();
				}
				ReaderScreen.pendingAction = 0;
				break;
			}
			case 2:
			case 5:
			{
				// Actions 2 and 5 select the highlighted row; menu ids are 0 main, 2 settings, 3
				// bookmarks, 4 fonts, 5 formatting, 6 display, 7 code page and 8 slides.
				switch (ReaderScreen.stepState)
				{
					case 0:
					{
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								// Row 0 opens the bundled book and row 3 opens the bundled help
								// text after applying the settings. Row 4 resumes reading if
								// applySettings allows it.
								ReaderScreen.openBook("resource2:res/book");
								break;
							}
							case 1:
							{
								showSettings(0);
								break;
							}
							case 2:
							{
								openBookmarks(false);
								break;
							}
							case 3:
							{
								applySettings();
								ReaderScreen.openBook("resource:res/rmhelp.txt");
								break;
							}
							case 4:
							{
								if (applySettings())
								{
									ReaderScreen.screenState = 11;
									ReaderScreen.stepState = 0;
									ReaderScreen.frameClock.signal();
								}
								break;
							}
							case 5:
							{
								MIDlet1.QuitMidletSerially();
								break;
							}
							case 6:
							{
								try
								{
									// Asks the platform to open a web address; if no connection is
									// found, the exception is only printed.
									MIDlet1.instance.platformRequest("http://wap.library.example/lib/");
								}
								catch (ConnectionNotFoundException ex)
								{
									ex.printStackTrace();
								}
								break;
							}
						}
						break;
					}
					case 2:
					{
						// The absolute row is cast to a byte to compare it with the byte index
						// fields in the default branch.
						final byte b = (byte)(MenuScreen.scrollOffset + MenuScreen.selectedIndex);
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								ResourceUtils.collectGarbageIfLowMemory();
								// Builds the font list: rows 0 and 1 are toggles, row 2 is a
								// separator, font names start at row 3 and back is at fontCount +
								// 3. The row of the current font id is preselected.
								final String[] items = new String[FontRegistry.fontCount + 1 + 3];
								items[0] = AppUtils.appendSuffix(AppUtils.strings[99], displayFlag(ReaderScreen.capitalsOnly != 0, 0));
								items[1] = AppUtils.appendSuffix(AppUtils.strings[108], displayFlag(!ReaderScreen.accentsOff, 1));
								items[2] = "-----------";
								int selected = 0;
								for (int i = 0; i < FontRegistry.fontCount; ++i)
								{
									int nameEnd;
									// Each shown name is the text after the last backslash and up
									// to the first '.', or to the end of the name when there is
									// none.
									if ((nameEnd = FontRegistry.fontNames[i].indexOf(".", 0)) < 0)
									{
										nameEnd = FontRegistry.fontNames[i].length();
									}
									int nameStart;
									if ((nameStart = FontRegistry.fontNames[i].lastIndexOf('\\')) < 0)
									{
										nameStart = 0;
									}
									else
									{
										++nameStart;
									}
									items[i + 3] = FontRegistry.fontNames[i].substring(nameStart, nameEnd);
									if (FontRegistry.fontIds[i] == ReaderScreen.fontId)
									{
										selected = i + 3;
									}
								}
								items[FontRegistry.fontCount + 3] = AppUtils.strings[4];
								MenuScreen.fontBackIndex = FontRegistry.fontCount + 3;
								setItems(4, items, selected);
								drawHeader(AppUtils.strings[49], AppUtils.strings[7], AppUtils.strings[8]);
								redraw();
								break;
							}
							case 1:
							{
								ResourceUtils.collectGarbageIfLowMemory();
								final String[] items2 = new String[9];
								items2[0] = AppUtils.appendSuffix(AppUtils.strings[36], displayFlag(ReaderScreen.joinLines, 2));
								items2[1] = AppUtils.appendSuffix(AppUtils.strings[37], displayFlag(ReaderScreen.squeezeSpaces, 3));
								items2[2] = AppUtils.appendSuffix(AppUtils.strings[38], displayFlag(ReaderScreen.joinHyphens, 4));
								items2[3] = AppUtils.appendSuffix(AppUtils.strings[39], displayFlag(ReaderScreen.hyphenation, 5));
								items2[4] = AppUtils.appendSuffix(AppUtils.strings[40], displayFlag(ReaderScreen.justify, 6));
								items2[5] = new StringBuffer().append(AppUtils.strings[41]).append(ReaderScreen.lineSpacing).toString();
								items2[6] = AppUtils.appendSuffix(AppUtils.strings[42], displayFlag(ReaderScreen.sentenceBreaks, 7));
								items2[7] = AppUtils.appendSuffix(AppUtils.strings[133], ReaderScreen.rightToLeft);
								items2[8] = AppUtils.strings[4];
								setItems(5, items2, 0);
								drawHeader(AppUtils.strings[43], AppUtils.strings[7], AppUtils.strings[8]);
								redraw();
								break;
							}
							case 2:
							{
								showDisplaySettings(0);
								break;
							}
							case 3:
							{
								ResourceUtils.collectGarbageIfLowMemory();
								final String[] items3 = new String[5];
								items3[0] = AppUtils.strings[94];
								items3[1] = AppUtils.strings[95];
								items3[2] = AppUtils.strings[96];
								items3[3] = AppUtils.strings[97];
								items3[4] = AppUtils.strings[4];
								// The code page list preselects the current codePage, so rows 0 to
								// 3 match code page values 0 to 3.
								setItems(7, items3, ReaderScreen.codePage);
								drawHeader(AppUtils.strings[27], AppUtils.strings[7], AppUtils.strings[8]);
								redraw();
								break;
							}
							case 4:
							{
								showSlideSettings(0);
								break;
							}
							default:
							{
								if (b == MenuScreen.backlightIndex)
								{
									// The backlight first steps up with a wrap at 10, then any
									// value above 1 becomes 0, so it alternates between 0 and 1; 0
									// goes to 1, and 1 goes to 2 and then 0. The label uses
									// strings[9] or strings[10] without its first character.
									if (++ReaderScreen.backlight > 10)
									{
										ReaderScreen.backlight = 0;
									}
									ReaderScreen.requestUpdate();
									if (ReaderScreen.backlight > 1)
									{
										ReaderScreen.backlight = 0;
									}
									ReaderScreen.requestUpdate();
									setItem(MenuScreen.backlightIndex, (ReaderScreen.backlight > 0) ? new StringBuffer().append(AppUtils.strings[16]).append(AppUtils.strings[9].substring(1)).toString() : new StringBuffer().append(AppUtils.strings[16]).append(AppUtils.strings[10].substring(1)).toString());
									AppUtils.applyScreenMode(ReaderScreen.backlight);
									break;
								}
								if (b == MenuScreen.autoOffIndex)
								{
									// Auto-off cycles 5, 10, 15, 20 and then 0, because 20 + 5 =
									// 25 is above 20.
									if ((ReaderScreen.autoOffMinutes += 5) > 20)
									{
										ReaderScreen.autoOffMinutes = 0;
									}
									if (ReaderScreen.autoOffMinutes != 0)
									{
										setItem(MenuScreen.autoOffIndex, new StringBuffer().append(AppUtils.strings[17]).append(ReaderScreen.autoOffMinutes).toString());
										break;
									}
									setItem(MenuScreen.autoOffIndex, new StringBuffer().append(AppUtils.strings[17]).append(AppUtils.strings[89]).toString());
									break;
								}
								else if (b == MenuScreen.breakReminderIndex)
								{
									// The reminder timer restarts on every change, and the
									// interval cycles 10 to 60 minutes and then 0.
									ReaderScreen.breakReminderStart = System.currentTimeMillis();
									if ((ReaderScreen.breakReminderMinutes += 10) > 60)
									{
										ReaderScreen.breakReminderMinutes = 0;
									}
									if (ReaderScreen.breakReminderMinutes != 0)
									{
										setItem(MenuScreen.breakReminderIndex, new StringBuffer().append(AppUtils.strings[18]).append(ReaderScreen.breakReminderMinutes).toString());
										break;
									}
									setItem(MenuScreen.breakReminderIndex, new StringBuffer().append(AppUtils.strings[18]).append(AppUtils.strings[89]).toString());
									break;
								}
								else
								{
									if (b == MenuScreen.settingsBackIndex)
									{
										showMainMenu(1);
										break;
									}
									break;
								}
							}
						}
						break;
					}
					case 3:
					{
						// Row 0 asks for a page number prefilled with scrollPos / 128 + 1, and row
						// 1 edits the search text. Rows 3 to 12 name a bookmark from the current
						// snippet, row 14 jumps to the furthest position and row 15 returns to the
						// main menu. Separator rows do nothing.
						final int item = MenuScreen.scrollOffset + MenuScreen.selectedIndex;
						if (item == 0)
						{
							InputDialog.showInputDialog(AppUtils.strings[55], 2, String.valueOf(ReaderScreen.scrollPos / 128 + 1), (byte)0);
						}
						else if (item == 1)
						{
							InputDialog.showInputDialog(AppUtils.strings[56], 0, ReaderScreen.searchText, (byte)4);
						}
						else if (item >= 3 && item < 13)
						{
							InputDialog.showInputDialog("BOOKMARK:", 0, ReaderScreen.getSnippet(), (byte)8);
						}
						else if (item == 14)
						{
							ReaderScreen.gotoFurthestPosition();
						}
						if (item == 15)
						{
							showMainMenu(2);
							break;
						}
						break;
					}
					case 4:
					{
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								// capitalsOnly is kept as 0 or 1 and compared with the text
								// source's charset in applySettings.
								if (ReaderScreen.capitalsOnly != 0)
								{
									ReaderScreen.capitalsOnly = 0;
								}
								else
								{
									ReaderScreen.capitalsOnly = 1;
								}
								setItem(0, AppUtils.appendSuffix(AppUtils.strings[99], displayFlag(ReaderScreen.capitalsOnly != 0, 0)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 1:
							{
								ReaderScreen.accentsOff = !ReaderScreen.accentsOff;
								setItem(1, AppUtils.appendSuffix(AppUtils.strings[108], displayFlag(!ReaderScreen.accentsOff, 1)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 2:
							{
								break;
							}
							default:
							{
								if (MenuScreen.scrollOffset + MenuScreen.selectedIndex == MenuScreen.fontBackIndex)
								{
									showSettings(0);
									break;
								}
								// Font rows map to registry index row - 3. Inverse stays on only
								// if the new font's fontAvailable flag allows it, and then the
								// settings menu returns with row 0 highlighted.
								ReaderScreen.fontId = FontRegistry.fontIds[MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3];
								ReaderScreen.inverse &= FontRegistry.fontAvailable[MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3];
								showSettings(0);
								break;
							}
						}
						break;
					}
					case 5:
					{
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								ReaderScreen.joinLines = !ReaderScreen.joinLines;
								setItem(0, AppUtils.appendSuffix(AppUtils.strings[36], displayFlag(ReaderScreen.joinLines, 2)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 1:
							{
								ReaderScreen.squeezeSpaces = !ReaderScreen.squeezeSpaces;
								setItem(1, AppUtils.appendSuffix(AppUtils.strings[37], displayFlag(ReaderScreen.squeezeSpaces, 3)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 2:
							{
								ReaderScreen.joinHyphens = !ReaderScreen.joinHyphens;
								setItem(2, AppUtils.appendSuffix(AppUtils.strings[38], displayFlag(ReaderScreen.joinHyphens, 4)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 3:
							{
								ReaderScreen.hyphenation = !ReaderScreen.hyphenation;
								setItem(3, AppUtils.appendSuffix(AppUtils.strings[39], displayFlag(ReaderScreen.hyphenation, 5)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 4:
							{
								ReaderScreen.justify = !ReaderScreen.justify;
								setItem(4, AppUtils.appendSuffix(AppUtils.strings[40], displayFlag(ReaderScreen.justify, 6)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 5:
							{
								// Line spacing cycles from -2 to 3; 3 + 1 = 4 is above 3, so it
								// wraps to -2.
								if (++ReaderScreen.lineSpacing > 3)
								{
									ReaderScreen.lineSpacing = -2;
								}
								setItem(5, new StringBuffer().append(AppUtils.strings[41]).append(ReaderScreen.lineSpacing).toString());
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 6:
							{
								ReaderScreen.sentenceBreaks = !ReaderScreen.sentenceBreaks;
								setItem(6, AppUtils.appendSuffix(AppUtils.strings[42], displayFlag(ReaderScreen.sentenceBreaks, 7)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 7:
							{
								ReaderScreen.rightToLeft = !ReaderScreen.rightToLeft;
								setItem(7, AppUtils.appendSuffix(AppUtils.strings[133], ReaderScreen.rightToLeft));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 8:
							{
								showSettings(1);
								break;
							}
						}
						break;
					}
					case 6:
					{
						// The back row is checked before the switch, because on monochrome
						// displays it shares index 7 with the first color row.
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex == MenuScreen.displayBackIndex)
						{
							showSettings(2);
							break;
						}
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								ReaderScreen.scrollbarOn = !ReaderScreen.scrollbarOn;
								setItem(0, AppUtils.appendSuffix(AppUtils.strings[44], displayFlag(ReaderScreen.scrollbarOn, 8)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 1:
							{
								// The status bar position cycles through 0, 1 and 2;
								// StatusBar.getStatusText builds the label from it.
								if (++ReaderScreen.statusBarPosition > 2)
								{
									ReaderScreen.statusBarPosition = 0;
								}
								setItem(1, StatusBar.getStatusText());
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 2:
							{
								ReaderScreen.leftMargin = !ReaderScreen.leftMargin;
								setItem(2, AppUtils.appendSuffix(new StringBuffer().append(AppUtils.strings[46]).append(ResourceUtils.fromBytes(MenuScreen.leftArrow, 0, 1)).toString(), ReaderScreen.leftMargin));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 3:
							{
								ReaderScreen.topMargin = !ReaderScreen.topMargin;
								setItem(3, AppUtils.appendSuffix(new StringBuffer().append(AppUtils.strings[46]).append(ResourceUtils.fromBytes(MenuScreen.downArrow, 0, 1)).toString(), ReaderScreen.topMargin));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 4:
							{
								// Inverse can only be toggled when the current font's
								// fontAvailable flag is set; otherwise a message shows for 2
								// seconds in state 18.
								if (!FontRegistry.fontAvailable[FontRegistry.findFontIndex(ReaderScreen.fontId)])
								{
									AppUtils.showMessage(AppUtils.strings[120]);
									ReaderScreen.deadline = System.currentTimeMillis() + 2000L;
									ReaderScreen.screenState = 18;
									break;
								}
								ReaderScreen.inverse = !ReaderScreen.inverse;
								setItem(4, AppUtils.appendSuffix(AppUtils.strings[47], displayFlag(ReaderScreen.inverse, 9)));
								ReaderScreen.layoutChanged = true;
								break;
							}
							case 5:
							{
								// Orientation steps through 0 to 3 modulo 4 and does not mark the
								// layout as changed.
								ReaderScreen.orientation = (byte)((ReaderScreen.orientation + 1) % 4);
								setItem(5, new StringBuffer().append(AppUtils.strings[125]).append(ReaderScreen.orientation * 90).toString());
								break;
							}
							case 6:
							{
								ReaderScreen.rotationEnabled = !ReaderScreen.rotationEnabled;
								setItem(6, AppUtils.appendSuffix(AppUtils.strings[134], ReaderScreen.rotationEnabled));
								break;
							}
							case 7:
							{
								if (MenuScreen.displayBackIndex == 7 || !colorsAvailable())
								{
									break;
								}
								// Color rows step through 16 palette entries and wrap to 0; redraw
								// repaints the swatch with the new color.
								if (++ReaderScreen.textColorIndex >= 16)
								{
									ReaderScreen.textColorIndex = 0;
								}
								redraw();
								break;
							}
							case 8:
							{
								if (!colorsAvailable())
								{
									break;
								}
								if (++ReaderScreen.backgroundColorIndex >= 16)
								{
									ReaderScreen.backgroundColorIndex = 0;
								}
								// A new background color also sets the stripe color to the same
								// entry.
								ReaderScreen.stripeColorIndex = ReaderScreen.backgroundColorIndex;
								redraw();
								break;
							}
							case 9:
							{
								if (!colorsAvailable())
								{
									break;
								}
								// The stripe color changes only when inverse is off; resetSlots
								// then discards the cached page images. With inverse on,
								// strings[127] shows for 2 seconds.
								if (!ReaderScreen.inverse)
								{
									if (++ReaderScreen.stripeColorIndex >= 16)
									{
										ReaderScreen.stripeColorIndex = 0;
									}
									redraw();
									ReaderScreen.pageRenderer.resetSlots();
									break;
								}
								AppUtils.showMessage(AppUtils.strings[127]);
								ReaderScreen.deadline = System.currentTimeMillis() + 2000L;
								ReaderScreen.screenState = 20;
								break;
							}
							case 10:
							{
								if (++ReaderScreen.lineColorIndex >= 16)
								{
									ReaderScreen.lineColorIndex = 0;
								}
								redraw();
								break;
							}
						}
						break;
					}
					case 7:
					{
						// Rows 0 to 3 set the code page directly; the back row at 4 only returns
						// to the settings menu with row 3 highlighted.
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex < 4)
						{
							ReaderScreen.codePage = (byte)(MenuScreen.scrollOffset + MenuScreen.selectedIndex);
							ReaderScreen.layoutChanged = true;
						}
						showSettings(3);
						break;
					}
					case 8:
					{
						final int item = MenuScreen.scrollOffset + MenuScreen.selectedIndex;
						if (item < 3)
						{
							// Durations step by 100 and wrap back to 100 once they pass 3000; for
							// example, 3000 + 100 = 3100 becomes 100.
							ReaderScreen.slideDurations[item] += 100;
							if (ReaderScreen.slideDurations[item] > 3000)
							{
								ReaderScreen.slideDurations[item] = 100;
							}
							setItem(item, new StringBuffer().append(AppUtils.strings[80]).append(item + 1).append(AppUtils.strings[81]).append(ReaderScreen.slideDurations[item]).toString());
							break;
						}
						if (item == 3)
						{
							// The scrolling mode cycles 0, 1, 2, and AppUtils.getScrollingLabel
							// gives its label.
							if (++ReaderScreen.scrollingMode > 2)
							{
								ReaderScreen.scrollingMode = 0;
							}
							setItem(3, AppUtils.getScrollingLabel());
							break;
						}
						showSettings(4);
						break;
					}
				}
				break;
			}
			case 4:
			{
				// Action 4 resumes reading from the main menu and returns to the parent menu from
				// any submenu, highlighting the row the submenu was opened from.
				switch (ReaderScreen.stepState)
				{
					case 0:
					{
						if (applySettings())
						{
							ReaderScreen.screenState = 11;
							ReaderScreen.stepState = 0;
							ReaderScreen.frameClock.signal();
						}
						break;
					}
					case 2:
					{
						showMainMenu(1);
						break;
					}
					case 3:
					{
						// In the bookmark list, action 4 on a slot row jumps to bookmark row - 3
						// after applying the settings, and on row 14 it jumps to the furthest
						// position. Any other row leaves the list.
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex >= 3 && MenuScreen.scrollOffset + MenuScreen.selectedIndex < 13)
						{
							if (applySettings())
							{
								ReaderScreen.gotoBookmark(MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3);
							}
							break;
						}
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex == 14)
						{
							if (applySettings())
							{
								ReaderScreen.gotoFurthestPosition();
							}
							break;
						}
						leaveBookmarks();
						break;
					}
					case 4:
					{
						showSettings(0);
						break;
					}
					case 5:
					{
						showSettings(1);
						break;
					}
					case 6:
					{
						showSettings(2);
						break;
					}
					case 7:
					{
						showSettings(3);
						break;
					}
					case 8:
					{
						showSettings(4);
						break;
					}
				}
				break;
			}
		}
		// Clears the action for every code, including unknown ones, and lets timers run on each
		// poll.
		ReaderScreen.pendingAction = 0;
		AppUtils.checkTimers();
	}
}
