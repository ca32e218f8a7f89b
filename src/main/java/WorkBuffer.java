import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// WorkBuffer — builds pages on a background thread and caches a small number of rendered pages.
// The heavy image work happens off the screen thread.
public final class WorkBuffer implements Runnable {

	private static int MAX_CHAR_BUFFER; // search read size, chosen from the total memory

	// ---------------- cache slots ----------------
	private int SLOT_COUNT = 4; // number of cached pages, lowered when memory is short
	public int[] slotTop = new int[SLOT_COUNT];		// file offset of each cached page's top
	public int[] slotBottom = new int[SLOT_COUNT];		// file offset of each cached page's bottom
	public Image[] slotImages = new Image[SLOT_COUNT];
	public Graphics[] slotGraphics = new Graphics[SLOT_COUNT];
	public int currentSlot = 0;

	// ---------------- row geometry, derived from the layout in ReaderScreen ----------------
	public static int linesPerPage; // rows that fit in the viewport
	private static int lineStep;	// pixel distance between row starts (line height + line spacing)

	// ---------------- worker thread & state machine ----------------
	private Thread worker;
	private WaitSignal throttle;
	private boolean cancelled, stopped; // cancelled aborts the current job, stopped ends the worker
	private static final int IDLE = 0, BUILD_FORWARD = 1, BUILD_BACKWARD = 2, SEARCH = 4;
	private int state;
	private String searchText;
	public int matchPos;

	// ---------------- shared work variables (used while building a page) ----------------
	private Image scrollTile;	// tile for the right-edge scrollbar+progress
	private int requestedPage;	// page being landed on (file offset)
	private int breakPos;		// parser marks a provisional wrap break here
	private boolean[] breakChars = new boolean[256];
	private int hyphenWidth;		// width of '-' in the current font
	// Allocates up to SLOT_COUNT page buffers, stopping early when free memory runs low.

	public WorkBuffer(int width, int height) throws Exception {
		ResourceUtils.collectGarbageIfLowMemory();
		// 4096 bytes per search read when total memory is over 300000 bytes, else 512.
		MAX_CHAR_BUFFER = (Runtime.getRuntime().totalMemory() > 300000L) ? 4096 : 512;
		throttle = new WaitSignal();

		cancelled = false;
		stopped = false;
		state = IDLE;
		matchPos = 0;
		searchText = null;

		for (int n = 0; n < SLOT_COUNT; n++) {
			slotImages[n] = Image.createImage(ResourceUtils.roundUpToByteBits(width), height);
			slotGraphics[n] = slotImages[n].getGraphics();
			// stop allocating if another buffer would not fit
			if (n >= 1 && Runtime.getRuntime().freeMemory() < ((width * height << 2) * 3 + 400 * 1024)) {
				System.gc();
				// Four bytes per pixel for three screens plus 400 KB: 240x320 needs 1331200 bytes
				// free.
				if (Runtime.getRuntime().freeMemory() < ((width * height << 2) * 3 + 400 * 1024)) {
					// Slot 0 is always kept; the arrays keep length 4 but only the first
					// SLOT_COUNT entries are used.
					SLOT_COUNT = n + 1;
					break;
				}
			}
		}

		scrollTile = ResourceUtils.loadImage("resource:res/sb.png");
		resetSlots();

		// start worker thread
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.MIN_PRIORITY);
	}
	// Signal new state
	private void setState(int state) {
		this.state = state;
		throttle.signal();
	}
	// Drop the cached page-location table
	public final void resetSlots() {
		// reset cache
		for (int n = 0; n < SLOT_COUNT; n++) {
			slotTop[n] = -1;
			slotBottom[n] = -1;
		}
	}
	// Recompute rows-per-page from the current layout flags
	private final void layoutPages() {
		int limit = ReaderScreen.screenHeight + 1 + ReaderScreen.lineSpacing;
		if (ReaderScreen.statusBarPosition != 0)  // leave room for the status bar
			limit -= StatusBar.barHeight + 1;
		if (ReaderScreen.topMargin)
			limit--;

		// lineStep must be above zero for the division below.
		lineStep = (textSource.lineHeight + ReaderScreen.lineSpacing);
		linesPerPage = limit / lineStep;
	}

	public TextRenderer textSource; // renderer whose encoding/color state the worker reads
// Bind a text renderer and rebuild the break-character table for it, drop cached pages
	public final void setSource(TextRenderer obj) {
		// A null argument keeps the current renderer, so it only works once one has been bound.
		if (obj != null)
			textSource = obj;

		hyphenWidth = textSource.measureChar((byte) '-');
		// setup array of characters after which a line may be broken

		for (int n = 0; n < 256; n++)
			breakChars[n] = false;

		// characters >= 128 are looked up in the encoding's byte table, if there is one

		byte[] charTable = null;
		// codePage 0 has no byte table; codePage k uses table k-1.
		if (textSource.codePage > 0)
			charTable = TextCodec.extraCharsets[textSource.codePage - 1];

		int len = AppUtils.strings[98].length();
		for (int n = 0; n < len; n++) {
			char ch;

			// Characters below 128, or any character when there is no table, index breakChars
			// directly, so they must be below 256.
			if ((ch = AppUtils.strings[98].charAt(n)) < 128 || charTable == null)
				breakChars[ch] = true;
			else {
				// need to decode to common encoding
				for (int t = 0; t < 128; t++) {
					if ((charTable[t] & 0xFF) == ch) {
						breakChars[t + 128] = true;
						break;
					}
				}
			}
		}

		// The new renderer's line height changes rows per page, and cached pages were drawn with
		// the old one.
		layoutPages();
		resetSlots();
	}
	// Request rendering of the page starting at the given file offset; false if it is already cached
	public final boolean showNextPage(int page) {

		// already being built?
		if ((state == BUILD_FORWARD) && requestedPage == page && !cancelled)
			return true;

		// The worker must be idle before currentSlot and requestedPage change under it.
		cancelAndWait();

		// already cached?
		if (findSlot(page, -2)) {
			return false;
		}

		if (++currentSlot == SLOT_COUNT)
			currentSlot = 0;

		// These are set before setState wakes the worker, which reads them at once.
		requestedPage = page;
		cancelled = false;
		setState(BUILD_FORWARD);

		return true;
	}
	// Request rendering of the page ending at the given file offset; false if it is already cached

	public final boolean showPrevPage(int page) {
		// already being built?
		if (state == BUILD_BACKWARD && (requestedPage == page) && !cancelled)
			return true;

		cancelAndWait();

		// already cached?
		if (findSlot(-2, page)) {
			return false;
		}

		if (--currentSlot < 0)
			currentSlot = SLOT_COUNT - 1;

		requestedPage = page;
		cancelled = false;

		setState(BUILD_BACKWARD);

		return true;
	}
	// Start a background search for pattern
	public final void startSearch(String pattern, int filePos) {

		// cancel current operation
		cancelAndWait();

		matchPos = filePos;
		searchText = pattern;
		cancelled = false;

		setState(SEARCH);
	}
	// Abort the worker and block until it finishes
	public final void cancelAndWait() {
		cancelled = true;
		try {
			if (ReaderScreen.currentFile != null)
				ReaderScreen.currentFile.flush();

			// Blocks the caller in 50 ms steps until the worker is back in IDLE; an exception ends
			// the wait early.
			while (state != IDLE) {
				Thread.sleep(50);
			}
		} catch (Exception ex) {
		}
	}
	// Flag the worker to stop at the next safe point
	public final void cancel() {
		cancelled = true;
		// Unlike cancelAndWait, this needs an open file.
		ReaderScreen.currentFile.flush();
	}
	// Offset as a percentage of the file length, 100 for an empty file
	private static int percentOf(int offset) {
		synchronized (ReaderScreen.currentFile) {
			// offset * 100 must fit in an int; offset 5000 of length 20000 gives 25.
			if (ReaderScreen.currentFile.length > 0)
				return (offset * 100 / ReaderScreen.currentFile.length);
			else
				return 100;
		}
	}
	// Trickle extra spaces between words into a justified line so both margins align

	// length: bytes of the line to justify, chars_left: bytes held in buf
	// returns number of spaces inserted
	private int wrapLine(byte[] buf, int length, int chars_left, int maxWidth, int spaceWidth) {
		int budget = textSource.measureBytes(buf, length);
		int added = 0;

		// strip any trailing spaces
		while (length > 0 && buf[length - 1] == 32) {
			length--;
			// Trailing spaces are removed only from the width budget and length; the bytes stay.
			budget -= spaceWidth;
		}

		int stopAt = 0;
		// skip leading spaces
		int n;
		for (n = 0; n < length && buf[n] == 32; n++)
			;
		int firstWord = n;

		// Each pass adds one space per word gap; reaching the last word ends a pass, so a gap gets
		// at most three extra spaces and a one-word line gets none.
		while (budget + spaceWidth <= maxWidth && chars_left < 95) {

			for (; n < length && buf[n] != 32; n++) ; // skip word

			if (n == length) {

				stopAt++;
				if (stopAt == 3)
					break; // three passes without a gap

				n = firstWord;
			} else {
				// now shuffle buffer upwards
				int delta;
				// The +1 also shifts the byte at chars_left, the character just read that is not
				// yet counted; chars_left below 95 keeps the copy inside the 100-byte buffer.
				if ((delta = (chars_left - n) + 1) > 0)
					System.arraycopy(buf, n, buf, n + 1, delta);

				// adjust markers, counts etc to take into account extra character
				length++;
				chars_left++;
				added++;

				// Keeps breakPos on the same character after the shift, since the caller cuts the
				// row there.
				if (n <= breakPos)
					breakPos++;

				for (; n < length && buf[n] == 32; n++) ; // skip forward over the spaces

				if (n >= length) { // nothing left? then start again from the first word
					n = firstWord;
				}

				budget += spaceWidth;
			}
		}

		return added;
	}

	// Worker entry point: builds pages forward or backward off-screen, and searches on request
	public final void run() {

		// Rows stop at 96 bytes; the rest is room for spaces added by justification.
		byte[] buf = new byte[100];
		// hyphenation flag for the current break position and its previous value
		boolean word_wrap_flag = false, prevWord_wrap_flag = false;

		while (!stopped) {
			try {

				// The screen is asked to redraw after every job, before the worker waits again.
				ReaderScreen.requestUpdate();

				// wait for instruction
				throttle.await(Integer.MAX_VALUE);

				switch (state) {
				case BUILD_FORWARD:
				case BUILD_BACKWARD: {
					// Offsets past the end are pulled back to the file length.
					if (requestedPage >= ReaderScreen.currentFile.length)
						requestedPage = ReaderScreen.currentFile.length;

					ReaderScreen.currentFile.seek(requestedPage);

					int n = 0;
					int chars_left = 0;
					breakPos = 0;
					int prevBreakPos = 0;
					int row_width = 0;
					int spaceWidth;

					// A negative space width falls back to 1.
					if ((spaceWidth = textSource.measureChar((byte) ' ')) < 0)
						spaceWidth = 1;

					// Three pixels are kept clear for the 2 px scrollbar at the right edge.
					int indent = (ReaderScreen.scrollbarOn) ? 3 : 0;
					int left_margin = ReaderScreen.leftMargin ? 1 : 0; // one pixel of left margin when it is on
					int vert_delta = ReaderScreen.topMargin ? 1 : 0; // one pixel of top margin when it is on

					// leave room for the status bar at the top
					if (ReaderScreen.statusBarPosition == 1)
						vert_delta += (StatusBar.barHeight + 1);

					int effectiveWidth = ReaderScreen.screenWidth - (indent) - left_margin;
					int line_ends = 0; // line ends seen in a row while joining lines
					int last_was_space = 0; // previous character was a space
					boolean page_full = false;
					boolean end_of_file = false;
					boolean line_feed_flag2 = false;
					boolean page_build_forward_flag = (state == BUILD_FORWARD);
					boolean force_justify_flag = false;

					Image img = null;
					int img_height = 24;
					boolean image_error_flag = false;
					int image_index = 0;

					// now fill background here
					if ((ReaderScreen.stripeColorIndex == ReaderScreen.backgroundColorIndex) || ReaderScreen.inverse || textSource.offsetX != 0) {
						ResourceUtils.fillImageBackground(slotImages[currentSlot], slotGraphics[currentSlot], textSource.bgColor);
					} else {
						Graphics g;
						(g = slotGraphics[currentSlot]).setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
						int def_screen_offset = 0;

						if (ReaderScreen.statusBarPosition == 1)
							def_screen_offset += StatusBar.barHeight;

						int lines = 0;
						int incStep = lineStep;

						// alternating row stripes
						for (int y = def_screen_offset; y < ReaderScreen.screenHeight; y += incStep) {

							if ((lines & 1) == 0)
								g.setColor(ResourceUtils.palette[ReaderScreen.backgroundColorIndex]);
							else
								g.setColor(ResourceUtils.palette[ReaderScreen.stripeColorIndex]);

							g.fillRect(0, y, ReaderScreen.screenWidth, incStep + 1);
							// With a top margin the first stripe is one pixel taller, matching the
							// text shifted by vert_delta.
							if (lines == 0 && ReaderScreen.topMargin) {
								y += 1;
							}

							lines++;
						}
					}

					slotGraphics[currentSlot].setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

					// A forward page at end of file only shows a dashed line.
					if (ReaderScreen.currentFile.length == requestedPage && state == BUILD_FORWARD) {
						textSource.drawString(slotGraphics[currentSlot], 0, vert_delta, "---------");

					} else
						while ((n < linesPerPage) && !cancelled && !page_full && !end_of_file) {

							// now grab a character (from input buffer) - page build forward
							if (page_build_forward_flag) {

								// Set by a kept break: the row it ended was left unjustified, and
								// the next row opens with one space.
								if (force_justify_flag) {
									buf[chars_left] = 0x20;
									chars_left++;
									force_justify_flag = false;
									row_width += textSource.measureChar((byte) ' ');
								}

								end_of_file = !ReaderScreen.currentFile.readNext(buf, chars_left);

							} else {
								// page_build_backward
								end_of_file = !ReaderScreen.currentFile.readPrevious(buf, chars_left);
							}

							if (!end_of_file) {

								int remove_code = 0;
								boolean word_wrap_flag2 = true;

								// A line ending in '-' loses both the hyphen and the return; the
								// '\n' left in its place is skipped below.
								if (ReaderScreen.joinHyphens && buf[chars_left] == 13 && chars_left >= 1 && buf[chars_left - 1] == '-') {
									// hyphen at the line end: join the word
									chars_left--;
									buf[chars_left] = '\n';
									line_feed_flag2 = true;
									// Without hyphenation the break the '-' registered is undone;
									// with it the join point becomes a hyphen break.
									if (!ReaderScreen.hyphenation) {
										breakPos = prevBreakPos;
										word_wrap_flag = prevWord_wrap_flag;
									} else {
										prevBreakPos = breakPos;
										prevWord_wrap_flag = word_wrap_flag;
										breakPos = chars_left;
										word_wrap_flag = true;
									}
								} else if (buf[chars_left] == (byte) '\n' && !line_feed_flag2) {
									// convert line feeds for paragraph breaks into returns
									buf[chars_left] = 13;
									word_wrap_flag2 = false;
								}

								// special treatment for line feeds, form feeds, returns and tabs
								if (buf[chars_left] == '\n' || buf[chars_left] == 0) {

									// skip it
									remove_code = 1;
								}
								// form feed, treat as carriage return and end the page
								else if (buf[chars_left] == 12) {
									page_full = true;
									buf[chars_left] = 13;
								} else if (buf[chars_left] == '\t') {
									// convert tabs to spaces
									buf[chars_left] = 32;
									line_ends = 0;
								} else if (buf[chars_left] == 13) { // carriage return
									// need to take account of line feed flag here
									line_feed_flag2 = word_wrap_flag2;

									// A '.' before the return ends a sentence unless the byte
									// before it lies in '.'..'9', so "3." and "..." do not count.
									if (ReaderScreen.sentenceBreaks && chars_left > 1 && buf[chars_left - 1] == '.' && ((buf[chars_left - 2] < '.') || (buf[chars_left - 2] > '9'))) {
										// sentence end - keep the break
										force_justify_flag = true;
										remove_code = 0;
									} else {
										if (!ReaderScreen.joinLines) {
											if (ReaderScreen.sentenceBreaks)
												force_justify_flag = true;
										} else {
											// With joinLines the first line end becomes a space,
											// the second keeps the break as a paragraph end, later
											// ones are dropped.
											if (line_ends == 0) {
												buf[chars_left] = ' '; // first line end becomes a space
												line_ends = 1;
											} else if (line_ends == 1) {
												// second one keeps the break
												line_ends = 2;
												if (ReaderScreen.sentenceBreaks)
													force_justify_flag = true;
											} else
												// further ones are dropped
												remove_code = 1;
										}
									}
								} else { // reset space collector
									if (buf[chars_left] != 32)
										line_ends = 0;
									line_feed_flag2 = false;
								}

								// With sentenceBreaks a space after a sentence end becomes a
								// return and starts a new row.
								if (ReaderScreen.sentenceBreaks && buf[chars_left] == 32 && chars_left > 1 && buf[chars_left - 1] == '.' && ((buf[chars_left - 2] < '.') || (buf[chars_left - 2] > '9'))) {
									// sentence end, start a new row here
									buf[chars_left] = 0x0D;
									force_justify_flag = true;
									remove_code = 0;
								}

								// squeeze repeated spaces and spaces at the start of a line
								if (remove_code == 0) {
									if (ReaderScreen.squeezeSpaces && buf[chars_left] == ' ') {
										// A space at the start of a row or after another space is
										// dropped.
										if (chars_left == 0)
											remove_code = 1;
										else if (last_was_space != 0)
											remove_code = 1;
										else
											last_was_space = 1;
									} else
										last_was_space = 0;
								}

								// ------------------- image markers (bytes 1 and 2) ------------------
								// the marker that ends an image name in the reading direction is skipped
								if ((buf[chars_left] == 1 && !page_build_forward_flag) || (buf[chars_left] == 2 && page_build_forward_flag)) {
									// A marker that would close an image name in this reading
									// direction is dropped like a line feed.
									buf[chars_left] = 0x0A;
									remove_code = 1;
								}

								if (buf[chars_left] == 1 || buf[chars_left] == 2) {
									// remember where the marker is, to come back if the image does not fit
									if (page_build_forward_flag) {
										// available() serves as the current file offset; the
										// marker was already read, so it sits one byte behind when
										// going forward and one ahead going back.
										image_index = ReaderScreen.currentFile.available() - 1;
									} else {
										image_index = ReaderScreen.currentFile.available() + 1;
									}

									int index2;
									byte[] buf2 = new byte[100];

									// read the image name up to the next marker
									for (index2 = 0; index2 < buf2.length; index2++) {
										boolean more;
										if (page_build_forward_flag)
											more = ReaderScreen.currentFile.readNext(buf2, index2);
										else
											more = ReaderScreen.currentFile.readPrevious(buf2, index2);
										if (!more || buf2[index2] == 1 || buf2[index2] == 2)
											break;
									}

									String img_name = TextCodec.decode(0, false, (byte) 0, buf2, 0, index2, !page_build_forward_flag);

									try {
										img = ResourceUtils.loadImage("resource:res/" + img_name);

										// Touching the image sends a null result into the catch,
										// which draws the crossed box instead.
										img.getWidth();
										img_height = img.getHeight();
									} catch (Throwable ex) {
										image_error_flag = true;
										// A failed image reserves 24 px, enough for the 22 px
										// crossed box.
										img_height = 24;
									}

									// end the current line here
									breakPos = chars_left;
									buf[chars_left] = 13;
									remove_code = 0;
								}

								if (remove_code == 0) {
									// after a break character inside a word the line may end with a hyphen
									if (ReaderScreen.hyphenation && chars_left > 1 && breakChars[buf[chars_left - 1] & 0xFF] && buf[chars_left - 2] != 32 && row_width < effectiveWidth - hyphenWidth) {
										prevBreakPos = breakPos;
										prevWord_wrap_flag = word_wrap_flag;
										breakPos = chars_left;
										word_wrap_flag = true;
									}

									// if it's a legal break character, reset break position and break flag
									if ((buf[chars_left] == ' ') || (buf[chars_left] == 13)
									|| (!page_build_forward_flag && (buf[chars_left] == '.' || buf[chars_left] == ',' || buf[chars_left] == '-' || buf[chars_left] == '?'))) {

										// prevBreakPos is kept so a later hyphen join can restore
										// this break.
										prevBreakPos = breakPos;
										prevWord_wrap_flag = word_wrap_flag;
										breakPos = chars_left; // (word START position)
										word_wrap_flag = false;
									}

									row_width += textSource.measureChar(buf[chars_left]);

									// A row ends on a return, past 95 bytes, or once it is wider
									// than the text area; the byte that overflowed stays in
									// buf[chars_left].
									if (chars_left <= 95 && row_width <= effectiveWidth && buf[chars_left] != 13) {
										// row not yet full

										if ((page_build_forward_flag))
											// punctuation break
											if ((buf[chars_left] == '.' || buf[chars_left] == ',' || buf[chars_left] == '-' || buf[chars_left] == '?')) {
												prevBreakPos = breakPos;
												prevWord_wrap_flag = word_wrap_flag;
												// Forward punctuation breaks fall after the mark, so
												// it stays on this row.
												breakPos = chars_left + 1; // (word END position)
												word_wrap_flag = false;
											}
										chars_left++;
									} else {
										// end of row: write out up to the break position
										int lineEnd;
										// With no break found the row is cut mid-word at the
										// current byte.
										if (breakPos > 0) {
											lineEnd = breakPos;
										} else {
											lineEnd = chars_left;
											breakPos = lineEnd;
										}

										// calculate offset (X value) to start plotting from
										int leftOffset = left_margin;
										if (ReaderScreen.rightToLeft)
											leftOffset = ReaderScreen.screenWidth - indent - 1;

										// if forwards, plot from the top.
										if ((page_build_forward_flag)) {
											int defaultY = n * lineStep + vert_delta;

											if ((breakPos > 0) && word_wrap_flag) {
												// write out to the break with a hyphen
												byte chr;
												// The byte under the hyphen is swapped for '-' only
												// while the row is justified and drawn, then put
												// back.
												chr = buf[lineEnd];
												buf[lineEnd] = '-';
												if (ReaderScreen.justify) {
													if (!force_justify_flag) {
														int added = wrapLine(buf, lineEnd + 1, chars_left, effectiveWidth, spaceWidth);
														lineEnd += added;
														chars_left += added;
													}
												}

												if (ReaderScreen.rightToLeft)
													leftOffset -= textSource.measureBytes(buf, lineEnd + 1);

												textSource.drawBytes(slotGraphics[currentSlot], leftOffset, defaultY, buf, 0, lineEnd + 1, false, ReaderScreen.rightToLeft);

												buf[lineEnd] = chr;
											} else {
												if (ReaderScreen.justify) {
													if (!force_justify_flag) {
														int added = wrapLine(buf, lineEnd, chars_left, effectiveWidth, spaceWidth);
														lineEnd += added;
														chars_left += added;
													}
												}

												if (ReaderScreen.rightToLeft)
													leftOffset -= textSource.measureBytes(buf, lineEnd);

												textSource.drawBytes(slotGraphics[currentSlot], leftOffset, defaultY, buf, 0, lineEnd, false, ReaderScreen.rightToLeft);
											}
										} else {
											// backwards rows are plotted from the bottom
											int defaultY = (linesPerPage - n - 1) * lineStep + vert_delta;

											if ((breakPos > 0) && word_wrap_flag) {
												if (ReaderScreen.rightToLeft)
													leftOffset -= textSource.measureBytes(buf, lineEnd + 1);

												textSource.drawBytes(slotGraphics[currentSlot], leftOffset, defaultY, buf, 0, lineEnd + 1, true, ReaderScreen.rightToLeft);

												// The '-' stored at lineEnd is the first byte
												// carried over to the next row built.
												buf[lineEnd] = '-';
											} else {
												// subtract trailing space if any
												if (lineEnd > 0 && buf[lineEnd - 1] == ' ')
													lineEnd--;

												if (ReaderScreen.rightToLeft)
													leftOffset -= textSource.measureBytes(buf, lineEnd);

												textSource.drawBytes(slotGraphics[currentSlot], leftOffset, defaultY, buf, 0, lineEnd, true, ReaderScreen.rightToLeft);
											}
										}

										if (img != null || image_error_flag) {
											// An empty row before the image does not use up a row.
											if (chars_left == 0)
												n--;

											// Rows for an image are height / lineStep + 1, rounded
											// down: 24 px at a 16 px step takes 2 rows, 32 px
											// takes 3.
											int img_rows = ((img_height) + lineStep - 1 + 1) / lineStep;

											// if the image won't fit, go back to its marker and end the page
											if (n > 0 && (n + img_rows >= linesPerPage)) {
												ReaderScreen.currentFile.seek(image_index);
												page_full = true;
											} else {
												// Centres the image in its rows: 2 rows of 16 px
												// around a 24 px image leave 4 px above it.
												int defaultY3 = ((img_rows * lineStep) - img_height);
												defaultY3 /= 2;
												if (page_build_forward_flag)
													defaultY3 += (((n + 1) * lineStep)) + vert_delta;
												else
													defaultY3 += (((linesPerPage - n - 1 - img_rows)) * lineStep + vert_delta);

												slotGraphics[currentSlot].setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

												if (!image_error_flag) {
													// The image is centred in the text area: half of
													// effectiveWidth plus the left margin, hanging from
													// its top edge.
													slotGraphics[currentSlot].drawImage(img, (effectiveWidth / 2) + left_margin, defaultY3, Graphics.HCENTER | Graphics.TOP);
												} else {
													// crossed box in place of an image that could not be loaded
													slotGraphics[currentSlot].setColor(255, 0, 0);
													int defaultX = ((effectiveWidth / 2) - 31) + left_margin;
													slotGraphics[currentSlot].drawRect(defaultX, defaultY3, 60 + 2, 20 + 2);
													slotGraphics[currentSlot].drawLine(defaultX, defaultY3, defaultX + 60 + 2, defaultY3 + 20 + 2);
													slotGraphics[currentSlot].drawLine(defaultX, defaultY3 + 20 + 2, defaultX + 60 + 2, defaultY3);
												}

												n += img_rows;

												img = null;
												image_error_flag = false;
											}
										}

										// The space or return at the break is not carried into the
										// next row.
										if (buf[breakPos] == ' ' || buf[breakPos] == 13)
											breakPos++;

										// The +1 counts the unread byte at buf[chars_left]; with
										// chars_left 40 and breakPos 31, 10 bytes carry over to
										// start the next row.
										if ((chars_left = (chars_left + 1) - breakPos) > 0) {
											// move remainder down to zero...
											System.arraycopy(buf, breakPos, buf, 0, chars_left);
										}

										n++;
										// The carried bytes already take up width in the new row.
										row_width = textSource.measureBytes(buf, chars_left);
										breakPos = 0;
										prevBreakPos = 0;
										last_was_space = 0;
									}
								}
							}
						}

					if (!cancelled) {

						// draw the unfinished last row, or step back over the unused characters
						if (n < linesPerPage && !page_full) {
							int num = page_build_forward_flag ? n : (linesPerPage - n - 1);
							int defaultX = left_margin;

							if (ReaderScreen.rightToLeft) {
								int pixLen = textSource.measureBytes(buf, chars_left);
								defaultX = (ReaderScreen.screenWidth - indent - pixLen - 1);
							}
							// here we have to decide where to plot according to forwards / backwards
							textSource.drawBytes(slotGraphics[currentSlot], defaultX, num * lineStep + vert_delta, buf, 0, chars_left, !page_build_forward_flag, ReaderScreen.rightToLeft);
						} else {
							// The page filled before these bytes were drawn, so the file position
							// is moved back over them and the next page starts with them.
							if (page_build_forward_flag)
								ReaderScreen.currentFile.seek(ReaderScreen.currentFile.available() - chars_left);
							else
								ReaderScreen.currentFile.seek(ReaderScreen.currentFile.available() + chars_left);
						}

						if (ReaderScreen.scrollbarOn) {

							Graphics g2;
							g2 = slotGraphics[currentSlot];

							int slideH = ReaderScreen.screenHeight;
							if (ReaderScreen.statusBarPosition != 0)
								slideH -= StatusBar.barHeight;

							int top = 0;
							if (ReaderScreen.statusBarPosition == 1)
								top = StatusBar.barHeight;

							// scrollbar along the right edge
							g2.setClip(ReaderScreen.screenWidth - 2, top, 2, slideH);

							g2.translate(ReaderScreen.screenWidth - 2, top);

							for (int y = 0; y < slideH; y += 32)
								g2.drawImage(scrollTile, 0, y, 0);

							// end marks and position mark
							int percent = percentOf(requestedPage);
							// Position mark: at 50 % with slideH 300 it starts at 147 and spans 6
							// px, bordered at mark-1 and mark+6.
							int mark = (percent * (slideH - 5)) / 100;

							g2.setGrayScale(AppUtils.inverseWhite());

							g2.setStrokeStyle(Graphics.SOLID);

							g2.drawLine(0, 0, 2, 0);
							g2.drawLine(0, slideH - 1, 2, slideH - 1);

							g2.drawLine(0, mark, 0, mark + 5);
							g2.drawLine(1, mark, 1, mark + 5);

							g2.setGrayScale(AppUtils.inverseBlack());

							g2.drawLine(0, mark - 1, 2, mark - 1);
							g2.drawLine(0, mark + 6, 2, mark + 6);

							g2.translate(-(ReaderScreen.screenWidth - 2), -(top));
						}

						// stash page details
						if (page_build_forward_flag) {
							slotTop[currentSlot] = requestedPage;
							slotBottom[currentSlot] = ReaderScreen.currentFile.available();
						} else {
							slotBottom[currentSlot] = requestedPage;
							slotTop[currentSlot] = ReaderScreen.currentFile.available();
						}
					} else {
						// An empty slot holds -1 in both offsets, which findSlot never matches.
						slotTop[currentSlot] = slotBottom[currentSlot] = -1; // nothing in buffer...
					}

					// paging back reached the start of the file: build the first page forwards instead
					if (state == BUILD_BACKWARD && (slotTop[currentSlot] == 0)) {
						setState(BUILD_FORWARD);
						requestedPage = 0;
					} else {
						// build finished, back to idle until a new request arrives
						setState(IDLE);
					}
					break;
				}
				case SEARCH: {
					if (searchText != null) {

						searchText = TextCodec.mapToTable(searchText);
						// search from current point in buffer to end of file
						if (matchPos < 0)
							matchPos = 0;

						if (matchPos > ReaderScreen.currentFile.length - 1)
							matchPos = ReaderScreen.currentFile.length - 1;

						ReaderScreen.currentFile.seek(matchPos);

						ResourceUtils.collectGarbageIfLowMemory();
						byte[] buffer = new byte[MAX_CHAR_BUFFER];
						int sizeRead = 0;
						String text = "", tail;
						boolean found = false;
						int compLen = searchText.length();

						int charCount = 0;

						while (!(ReaderScreen.currentFile.available() > ReaderScreen.currentFile.length - 1) && !cancelled) {
							int point;
							if (sizeRead == 0) {
								point = ReaderScreen.currentFile.available();
								sizeRead = ReaderScreen.currentFile.read(buffer, 0, MAX_CHAR_BUFFER);
								text = TextCodec.decode(1, false, textSource.codePage, buffer, 0, sizeRead, false);
							} else {
								// keep the tail of the previous chunk so matches across chunks are found
								point = ReaderScreen.currentFile.available() - (compLen - 1);
								sizeRead = ReaderScreen.currentFile.read(buffer, 0, MAX_CHAR_BUFFER);
								tail = text.substring(text.length() - (compLen - 1), text.length());

								text = tail + TextCodec.decode(1, false, textSource.codePage, buffer, 0, sizeRead, false);
							}

							int convPos;
							if ((convPos = text.indexOf(searchText)) >= 0) {
								found = true;
								matchPos = point + convPos;
								break;
							}

						}

						// -1 also results when the search was cancelled.
						if (!found)
							matchPos = -1;

						searchText = null;
						setState(IDLE);

					}
					break;
				}
				default:
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure still returns to IDLE so cancelAndWait does not wait forever.
				setState(IDLE);
			}
		}
	}
	// Permanently stop and reap the worker thread

	public final void shutdown() {
		cancelAndWait();
		stopped = true;
		try {
			// Wakes the waiting worker so it sees stopped and leaves its loop.
			throttle.signal();
			worker.join();
		} catch (Exception ex) {
		}
	}
	// Find the cache slot (if any) already holding the given top/bottom offsets
	private boolean findSlot(int top, int bottom) {
		for (byte n = 0; n < SLOT_COUNT; n++) {
			// -2 matches no real offset, so callers pass it for the side they do not check; top !=
			// bottom skips empty slots.
			if (slotTop[n] == top || ((slotBottom[n] == bottom) && (slotTop[n] != slotBottom[n]))) {
				currentSlot = n;
				return true;
			}
		}
		return false;
	}
	// Selects the slot before the one holding 'top' (or before the current slot), clears it
	// and returns its index.
	public final int popSlot(int top) {
		cancelAndWait();

		// Moves to the slot holding top, if any, before stepping back one.
		findSlot(top, -2);

		// set aside a page slot, down one
		if (--currentSlot < 0)
			currentSlot = SLOT_COUNT - 1;

		slotTop[currentSlot] = -1;
		slotBottom[currentSlot] = -1;

		return currentSlot;
	}
	// Is the worker finished (IDLE)

	public final boolean isIdle() {
		if (state == IDLE)
			return true;
		return false;
	}
	// Rebuild every cached page buffer at the current screen size and recompute rows

	public final void rebuildBuffers() {
		cancelAndWait();

		for (int n = 0; n < SLOT_COUNT; n++) {
			// Old images are dropped before the new ones are allocated.
			slotImages[n] = null;
			slotGraphics[n] = null;
		}

		for (int n = 0; n < SLOT_COUNT; n++) {
			slotImages[n] = Image.createImage(ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			slotGraphics[n] = slotImages[n].getGraphics();
		}

		layoutPages();

		resetSlots();
	}

}
