/*
 * Shared helpers for a book reader: loading the string table and config-driven flags, rotating
 * images, drawing message boxes and the status and lock screens, running idle timers, and storing
 * options. All drawing goes first into ReaderScreen.backGraphics. It is then pushed to
 * MIDlet1.Canvas through repaintRegion or repaintAll, which map logical coordinates through the
 * current rotation. Nearly all state is static and is filled by the constructor, so methods that
 * read strings or alternativeRotation rely on an instance having been created first. saveOptions
 * and loadOptions share one byte layout of options.dat.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppUtils {

	/**
	 * Message box size used by showMessage. boxWidth is always used; boxHeight only when the
	 * message has at most one field.
	 */
	public static int boxWidth;
	public static int boxHeight;

	/**
	 * Text table of 135 entries from res/rm.dat, addressed by fixed index everywhere; null when
	 * loading failed.
	 */
	public static String[] strings;

	public static boolean colorDisplay;

	/**
	 * Four file suffixes, filled by the constructor.
	 */
	private static String[] extensions = new String[4];

	/**
	 * True only when the IGNORECRASH config value, trimmed, is "1".
	 */
	public static boolean ignoreCrash;

	/**
	 * Monitor held while showMessage and drawImageFullscreen draw into the shared back buffer;
	 * their repaint requests are made after it is released.
	 */
	public static Integer lock = new Integer(0);

	/**
	 * When true, rotateImage skips the whole-image pixel copy and uses the row-by-row path. Once a
	 * failure sets it, it stays true.
	 */
	private static boolean alternativeRotation = false;
	
	/**
	 * Source and destination pixel arrays, kept between rotateImage calls and reallocated only
	 * when the pixel count changes.
	 */
	private static int[] pixelBuffer = null;
	
	private static int[] rotatedBuffer = null;
	
	public static int phase = 0;

	/**
	 * Static state is set by this instance constructor, and creating another instance sets it all
	 * again.
	 */
	AppUtils() {

		extensions[0] = ".txt";
		extensions[1] = ".pdb";
		extensions[2] = ".prc";
		extensions[3] = ".zip";

		colorDisplay = Display.getDisplay(MIDlet1.instance).isColor();

		String s = ResourceUtils.getConfigValue("IGNORECRASH");
		ignoreCrash = s != null && s.trim().equals("1");

		// An explicit ALTERNATIVEROTATION value wins. Without one, the row-by-row rotation is
		// chosen whenever a vendor-specific OS version system property is absent.
		s = ResourceUtils.getConfigValue("ALTERNATIVEROTATION");
		if (s != null)
			alternativeRotation = s.trim().equals("1");
		else
			alternativeRotation = System.getProperty("com.siemens.OSVersion") == null;

		// Any failure while reading the table, including a missing resource, leaves strings null
		// instead of aborting construction.
		try {

			loadStrings();

		} catch (Exception ex) {

			strings = null;

		}

	}

	/**
	 * Returns src turned by rotation quarter turns clockwise: 1 is 90°, 2 is 180° and 3 is 270°,
	 * and quarter turns swap width and height. A rotation of 0 returns the same object.
	 */
	public static Image rotateImage(int rotation, Image src) {

		if(rotation==0)
			return src;
		
		int width = src.getWidth();
		int height = src.getHeight();
		
		try {
			
			long mem;
			// The fast path needs more than 600000 bytes of total heap, and width*height*16 bytes
			// below that total, which is twice the 8 bytes per pixel the two int buffers take. For
			// example, a 176x208 image needs 585728 bytes.
			if((mem=Runtime.getRuntime().totalMemory())>600000 && !alternativeRotation && (width*height<<2<<2)<mem) {
				
				if(pixelBuffer==null || pixelBuffer.length!=width*height) 
				{
					// Old buffers are dropped and collected before allocating, so the old and new
					// sizes are not held at once.
					pixelBuffer = null;
					rotatedBuffer = null;
					
					System.gc();
					
					pixelBuffer = new int[width*height];
					rotatedBuffer = new int[width*height];
				}
				
				src.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
				
				int k = 0;
				if(rotation != 2) {
					for(int y=0;y<height;y++) {
						int idx, stp;
						// Source row y becomes destination column height-1-y, filled top to bottom
						// by stepping one destination row (height pixels). For example, with
						// height 2, source pixel (0,0) lands at index 1, the right end of row 0.
						if(rotation == 1) {
							idx = height - 1 - y;
							stp = height;
						} else {
							// For 270°, source row y becomes column y, filled bottom to top from
							// the last destination row.
							idx = y+(width-1)*height;
							stp = -height;
						}
						for(int x=0;x<width;x++) {
							rotatedBuffer[idx] = pixelBuffer[k++];
							idx += stp;
						}
					}
				} else {
					// A half turn is the pixel array read in reverse order.
					for(int i=width*height-1;i>=0;i--) {
						rotatedBuffer[k] = pixelBuffer[i];
						k++;
					}
				}
				// Quarter turns produce an image that is height wide and width tall.
				if(rotation == 2)
					return Image.createRGBImage(rotatedBuffer, width, height, false);
				else
					return Image.createRGBImage(rotatedBuffer, height, width, false);
			}
		} catch(OutOfMemoryError e) {
			// A failed allocation or pixel copy disables the fast path for all later calls and
			// falls through to the row-by-row method below.
			alternativeRotation = true;
			pixelBuffer = null;
			rotatedBuffer = null;
		} catch(Exception e) {
			alternativeRotation = true;
			pixelBuffer = null;
			rotatedBuffer = null;
		}

		// Fallback: rotate line by line through a mutable image
		int arr[] = new int[width];
		Image dst;
		if(rotation % 2 == 0) {
			dst = Image.createImage(width, height);
		} else {
			dst = Image.createImage(height, width);
		}
		Graphics g = dst.getGraphics();

		for(int j=0; j<height; j++)
		{
			// Rotations 1 and 2 take source rows bottom up, so output row or column j comes from
			// source row height-1-j.
			if(rotation == 1 || rotation == 2) {
				src.getRGB(arr, 0, width, 0, height-1-j, width, 1);
			} else {
				src.getRGB(arr, 0, width, 0, j, width, 1);
			}
			// Reversing the row in place makes the pixel order match the 180° and 270° mappings of
			// the fast path.
			if(rotation == 2 || rotation == 3) {
				int half = width/2;
				for(int ii=0; ii < half; ii++) {
					int tmp = arr[ii];
					arr[ii] = arr[width-1-ii];
					arr[width-1-ii] = tmp;
				}
			}

			// A half turn writes the row back as row j. Quarter turns write it as a one-pixel-wide
			// column at x = j, where scanlength 1 places each element one row lower.
			if(rotation == 2)
				g.drawRGB(arr, 0, width, 0, j, width, 1, false);
			else
				g.drawRGB(arr, 0, 1, j, 0, 1, width, false);
		}
	
		
		return dst;
	}

	/**
	 * Appends strings[9] when on is true, otherwise strings[10]; the string table must be loaded.
	 */
	public static String appendSuffix(String src, boolean on) {

		if (on)
			return src + strings[9];

		return src + strings[10];

	}

	public static void resetState(int mode) {

		applyScreenMode(mode);

	}

	public static void applyScreenMode(int mode) {

		// A positive mode keeps the backlight flashing for Integer.MAX_VALUE milliseconds, in
		// effect on. Zero or a negative mode passes 0, which ends the flashing.
		Display.getDisplay(MIDlet1.instance).flashBacklight(mode > 0 ? Integer.MAX_VALUE : 0);

	}

	/**
	 * Formats local time as hours, strings[11], minutes, strings[11], seconds, zero-padding
	 * minutes and seconds but not hours. For example, 9:05:07 gives 9, 05 and 07 joined by
	 * strings[11]. The four branches cover each padding combination.
	 */
	public static String currentTimeString() {

		Calendar cal = Calendar.getInstance();

		int seconds = cal.get(Calendar.SECOND);
		int minutes = cal.get(Calendar.MINUTE);
		int hours = cal.get(Calendar.HOUR_OF_DAY);

		if ((minutes < 10) && (seconds < 10))
			return (new StringBuffer()).append(hours).append(strings[11]).append("0").append(minutes).append(
					strings[11]).append("0").append(seconds).toString();

		if (minutes < 10) {

			return (new StringBuffer()).append(hours).append(strings[11]).append("0").append(minutes).append(
					strings[11]).append(seconds).toString();

		} else if (seconds < 10) {

			return (new StringBuffer()).append(hours).append(strings[11]).append(minutes).append(strings[11]).append(
					"0").append(seconds).toString();

		} else {

			return (new StringBuffer()).append(hours).append(strings[11]).append(minutes).append(strings[11]).append(
					seconds).toString();

		}

	}
	
	/**
	 * Looks the resource up relative to the MIDlet's class. A missing resource or any error yields
	 * null rather than an exception, so callers must handle null.
	 */
	public final static InputStream openResource(String resName) {
			
		InputStream ret = null;

	    try {
	    	Class prim = MIDlet1.instance.getClass();
	    	
	    	if( (ret = prim.getResourceAsStream(resName)) == null)
	    		throw new Exception();
	    	
		} catch (Exception ex) {
		}

		return ret;

	}

	/**
	 * Reads 135 entries, each a length byte followed by that many bytes decoded by
	 * ResourceUtils.fromBytes. Each length must fit the 100-byte buffer. A short or missing file
	 * throws, and the constructor turns that into strings = null.
	 */
	private static void loadStrings() throws IOException {

		ResourceUtils.collectGarbageIfLowMemory();

		strings = new String[135];

		InputStream stream = openResource("res/rm.dat");

		DataInputStream dataStream = new DataInputStream(stream);

		byte buffer[] = new byte[100];

		for (int i = 0; i < 135; i++) {

			dataStream.readFully(buffer, 0, 1);

			byte num = buffer[0];

			dataStream.readFully(buffer, 0, num);

			strings[i] = ResourceUtils.fromBytes(buffer, 0, num);

		}

		dataStream.close();

	}

	/**
	 * Draws message as a centered white box with a black border, one centered line per field. A
	 * message of more than one field gets height 5 + lineHeight * fields; for example, 3 fields at
	 * lineHeight 12 give 41 pixels. Only the box area is repainted.
	 */
	public final static void showMessage(String message) {

		int height;

		int x;

		int y;

		synchronized( AppUtils.lock ){

			height = AppUtils.boxHeight;

			int fieldCount;

			if ((fieldCount = ResourceUtils.countFields(message)) > 1)
				height = 5 + (MenuScreen.font.lineHeight * fieldCount);

			x = (ReaderScreen.screenWidth - AppUtils.boxWidth) / 2;

			y = (ReaderScreen.screenHeight - height) / 2;

			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

			ReaderScreen.backGraphics.setGrayScale(255);

			ReaderScreen.backGraphics.fillRect(x, y, AppUtils.boxWidth - 1, height - 1);

			ReaderScreen.backGraphics.setGrayScale(0);

			for (int field = 0; field < fieldCount; field++) {

				String s = ResourceUtils.getField(message, field);

				// Each field is centered within the box width, and the first line starts 3 pixels
				// below the box top.
				MenuScreen.font.drawString(ReaderScreen.backGraphics, x + ((AppUtils.boxWidth - MenuScreen.font.measureString(s)) / 2), (y + 3) + (field * MenuScreen.font.lineHeight), s);

			}

			ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

			ReaderScreen.backGraphics.drawRect(x, y, AppUtils.boxWidth - 1, height - 1); }

		// Requested after the lock is released; serviceRepaints in repaintRegion blocks until the
		// paint is done.
		AppUtils.repaintRegion(x, y, AppUtils.boxWidth, height);

	}

	public final static void showIntroMessage() {

		showMessage(strings[30]);

	}

	/**
	 * Returns how many characters of str fit in width pixels and advances the title scroll timer.
	 * str is the title from titleScroll onward and start is the full title length, so end begins
	 * at str.length() and shrinks until the prefix fits. Returns -1 only when everything fits
	 * without scrolling.
	 */
	private static int fitTextIndex(String str, int start, int width) {

		int end = start - MenuScreen.titleScroll;

		boolean complete = true;

		while (MenuScreen.font.measureString(str.substring(0, end)) > width) {

			end--;

			complete = false;

		}

		if (complete && MenuScreen.titleScroll == 0)

			return -1;

		// While the tail is still cut off, the scroll advances one character every 300 ms. Once
		// the rest fits, the next tick jumps back to the start and holds it for 2000 ms.
		long now = System.currentTimeMillis();

		if (MenuScreen.nextTitleScroll < now) {

			if (complete) {

				MenuScreen.titleScroll = 0;

				MenuScreen.nextTitleScroll = now + 2000L;

			} else {

				MenuScreen.titleScroll++;

				MenuScreen.nextTitleScroll = now + 300L;

			}

		}

		return end;

	}

	private final static void drawFrame() {

		ResourceUtils.fillImageBackground(ReaderScreen.backBuffer, ReaderScreen.backGraphics, 0);

		ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		ReaderScreen.backGraphics.setGrayScale(255);

		// Starting x at -10 and running y past the bottom lets the 10-pixel diagonals reach the
		// screen edges.
		for (int y = 0; y < ReaderScreen.screenHeight + 10; y += 10) {

			for (int x = -10; x < ReaderScreen.screenWidth; x += 2) {

				ReaderScreen.backGraphics.drawLine(x, y, x + 10, y + 10);

			}

		}

		ReaderScreen.backGraphics.setGrayScale(255);

		ReaderScreen.backGraphics.fillRect(3, 3, ReaderScreen.screenWidth - 6, ReaderScreen.screenHeight - 6);

		ReaderScreen.backGraphics.setGrayScale(0);

		ReaderScreen.backGraphics.drawRect(3, 3, ReaderScreen.screenWidth - 7, ReaderScreen.screenHeight - 7);

		String time = (new StringBuffer()).append(strings[66]).append(AppUtils.currentTimeString()).toString();

		MenuScreen.font.drawString(ReaderScreen.backGraphics, (ReaderScreen.screenWidth - MenuScreen.font.measureString(time)) / 2, 5, time);
		
		ReaderScreen.backGraphics.setGrayScale(0);
		
		ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

		// The rule sits one line height below the 5-pixel text top.
		ReaderScreen.backGraphics.drawLine(4, 5 + MenuScreen.font.lineHeight, ReaderScreen.screenWidth - 4, 5 + MenuScreen.font.lineHeight);

	}

	/**
	 * Draws the heading, book title and part, page number, percentage read and file size as five
	 * rows over drawFrame, then repaints the whole canvas.
	 */
	public static void drawStatusScreen() {

		drawFrame();

		int lineStep = 14;
		int top;
		
		// The rows span 74 pixels at a 14-pixel step, centered in (screenHeight-4) minus 74, 2 and
		// 11. On screens too short for that, the step halves to 7 and the block to 37. For
		// example, screenHeight 80 gives (76-87)/2 = -5, so the 7-pixel layout with top 13 is
		// used.
		if ((top = ((ReaderScreen.screenHeight - 4) - 74 - 2 - 11) / 2) < 0) {

			lineStep = 7;
			
			top = ((ReaderScreen.screenHeight - 4) - 37 - 2 - 11) / 2;

		}

		int y = (top + 9);

		String heading = strings[67];

		MenuScreen.font.drawString(ReaderScreen.backGraphics, 1 + ((ReaderScreen.screenWidth - MenuScreen.font.measureString(heading)) / 2), y, heading);

		

		y += lineStep;

		// Usable width inside the frame, leaving 6 pixels of border and 5 of padding.
		int maxWidth = ReaderScreen.screenWidth - 6 - 5;

		String title = TextCodec.encode((new StringBuffer()).append(ResourceUtils.getConfigEntry("BookTitle")).append(", ").append(
				ResourceUtils.getConfigEntry("BookPart")).toString());

		int titleWidth;

		if ((titleWidth = MenuScreen.font.measureString(title)) <= maxWidth) {

			MenuScreen.font.drawString(ReaderScreen.backGraphics, 1 + ((ReaderScreen.screenWidth - titleWidth) / 2), y, title);

		} else {

			int titleLength = title.length();

			String shown;

			// A scroll position past the last character wraps back to the start before slicing.
			if (MenuScreen.titleScroll > titleLength - 1)

				MenuScreen.titleScroll = 0;

			int fit;

			// Only the prefix of the scrolled title that fits is drawn, left-aligned at x = 6. A
			// result of -1 draws nothing in this frame.
			if ((fit = fitTextIndex(shown = title.substring(MenuScreen.titleScroll, titleLength), titleLength, maxWidth)) != -1)

				MenuScreen.font.drawString(ReaderScreen.backGraphics, 6, y, shown.substring(0, fit));

		}

		y += lineStep;

		y++;

		// Pages are 128 units of scrollPos; for example, scrollPos 300 in a file of length 1000
		// shows 3/8.
		String page = (new StringBuffer()).append(strings[68]).append((ReaderScreen.scrollPos / 128) + 1).append("/").append(
				(ReaderScreen.currentFile.length / 128) + 1).toString();

		MenuScreen.font.drawString(ReaderScreen.backGraphics, (ReaderScreen.screenWidth - MenuScreen.font.measureString(page)) / 2, y, page);

		y += lineStep;
		
		long readPart;
		// readPart is in hundredths of a percent, counts the current 128-unit page as read and is
		// capped at 10000, so an empty file shows 100%. For example, scrollPos 300 and length 1000
		// give 4280, printed as 42, strings[91], 8, 0, %.
		if (ReaderScreen.currentFile.length <= 0 || (readPart=(ReaderScreen.scrollPos+128)*10000L/ReaderScreen.currentFile.length)>10000L)
			readPart = 10000L;

		String read = (new StringBuffer()).append(strings[90]).append(readPart/100).append(strings[91]).append((readPart%100)/10).append(readPart%10).append("%").toString();

		MenuScreen.font.drawString(ReaderScreen.backGraphics, (ReaderScreen.screenWidth - MenuScreen.font.measureString(read)) / 2, y, read);

		y += lineStep;
		
		y++;

		// Size is rounded up to whole kilobytes: 1000 gives 1Kb and 0 gives 0Kb.
		String size =(new StringBuffer()).append(strings[69]).append((ReaderScreen.currentFile.length + 1023)/1024).append("Kb").toString();

		MenuScreen.font.drawString(ReaderScreen.backGraphics, (ReaderScreen.screenWidth - MenuScreen.font.measureString(size)) / 2, y, size);

		
		AppUtils.repaintAll();

	}
	
	/**
	 * Draws two fixed lines near the vertical center of the framed screen and repaints the canvas.
	 */
	public static void drawLockScreen() 
	{
		
		drawFrame();

		int y = ((ReaderScreen.screenHeight - 4) - 11) / 2 + 11 - 6 - MenuScreen.font.lineHeight;
		
		String s1 = "KEYBOARD LOCKED";

		MenuScreen.font.drawString(ReaderScreen.backGraphics, 1 + ((ReaderScreen.screenWidth - MenuScreen.font.measureString(s1)) / 2), y, s1);
		
		y += MenuScreen.font.lineHeight+3;
		
		String s2 = "PRESS #, THAN *";

		MenuScreen.font.drawString(ReaderScreen.backGraphics, 1 + ((ReaderScreen.screenWidth - MenuScreen.font.measureString(s2)) / 2), y, s2);
		
		AppUtils.repaintAll();

		
	}

	/**
	 * Gray level 255 when ReaderScreen.inverse is set, otherwise 0; inverseBlack returns the
	 * opposite.
	 */
	public final static int inverseWhite() {

		return ReaderScreen.inverse ? 255 : 0;

	}

	public final static int inverseBlack() {

		return ReaderScreen.inverse ? 0 : 255;

	}

	/**
	 * Checks auto-off, the break reminder and the backlight timeout against the current time, with
	 * idle time measured from ReaderScreen.lastDrawTime.
	 */
	public final static void checkTimers() {

		long now = System.currentTimeMillis();

		// While the MIDlet is marked paused, idle time restarts at now, so paused periods never
		// trigger auto-off.
		if (MIDlet1.instance.HasBeenPaused)
			ReaderScreen.lastDrawTime = now;

		long autoOffTime = ReaderScreen.lastDrawTime + (ReaderScreen.autoOffMinutes * 1000 * 60);

		if (ReaderScreen.autoOffMinutes > 0) {

			// After the auto-off delay, the warning strings[62] is shown on every check. Ten
			// seconds later the MIDlet is asked to quit and the idle clock restarts.
			if (autoOffTime < now)

				showMessage(strings[62]);

			if (autoOffTime + 10000L < now) {

				MIDlet1.QuitMidletSerially();

				ReaderScreen.lastDrawTime = System.currentTimeMillis();

			}

		}

		long breakInterval = ReaderScreen.breakReminderMinutes * 60 * 1000;

		// A reminder interval of 0 disables this check. breakReminderStart moves forward by whole
		// intervals rather than to now, which keeps reminders on a fixed schedule. For example,
		// with 30 minutes, a start of 0 and now at 31 minutes, the start becomes 30 and the next
		// reminder falls at 60.
		if (ReaderScreen.breakReminderStart + breakInterval < now && ReaderScreen.breakReminderMinutes != 0) {

			ReaderScreen.breakReminderStart += breakInterval;

			AppUtils.showMessage(strings[63]);

		}

		// With no slideshow running, three minutes since the last draw switches the backlight
		// flashing off through applyScreenMode(0).
		if (ReaderScreen.slideshowSpeed == 0
				&& now - ReaderScreen.lastDrawTime > 60000L * 3L) {

			applyScreenMode(0);

		}

	}

	/**
	 * Maps a rectangle in logical screen coordinates to canvas coordinates for the current
	 * rotation, swapping width and height on quarter turns, then blocks until the repaint is
	 * serviced. For example, rotation 1 with screenHeight 176 turns (10, 20, 30, 40) into (116,
	 * 10, 40, 30).
	 */
	public static final void repaintRegion(int x, int y, int w, int h) {

		switch ( ReaderScreen.rotation ) 
		{
		case 0:
			MIDlet1.Canvas.repaint(x, y, w, h);
			break;
		case 1:// Повернуть на 90
			MIDlet1.Canvas.repaint(ReaderScreen.screenHeight - y - h, x, h, w);
			break;
		case 2:// Повернуть на 180
			MIDlet1.Canvas.repaint(ReaderScreen.screenWidth - x - w, ReaderScreen.screenHeight - y - h, w, h);
			break;
		case 3:// Повернуть на 270 
			MIDlet1.Canvas.repaint(y, ReaderScreen.screenWidth - x - w, h, w);
			break;
		}
		MIDlet1.Canvas.serviceRepaints();
	}

	public final static void repaintAll(){

		MIDlet1.Canvas.repaint();

		MIDlet1.Canvas.serviceRepaints();

	}


		/**
		 * Returns strings[128] followed by the name for scrollingMode: strings[129] for mode 0,
		 * strings[130] for mode 1 and strings[131] for any other value.
		 */
		public static String getScrollingLabel() {

		switch (ReaderScreen.scrollingMode) {

		case 0:

			return (new StringBuffer()).append(strings[128]).append(strings[129]).toString();

		case 1:

			return (new StringBuffer()).append(strings[128]).append(strings[130]).toString();

		}

		return (new StringBuffer()).append(strings[128]).append(strings[131]).toString();

	}

	/**
	 * Writes options.dat as the marker byte 68 followed by the options in a fixed order, ending
	 * with the loading flag. loadOptions reads in the same order, so a field added or moved here
	 * must be changed there too. Any write error is swallowed.
	 */
	public static void saveOptions(boolean loading){

		try {

			ResourceStream stream;

			(stream=FileResource.open("options.dat")).writeByte((byte) 68);

			stream.writeByte(ReaderScreen.autoOffMinutes);

			stream.writeByte(ReaderScreen.breakReminderMinutes);

			stream.writeByte(ReaderScreen.lineSpacing);

			stream.writeByte(ReaderScreen.codePage);

			stream.writeByte(ReaderScreen.capitalsOnly);

			stream.writeInt(ReaderScreen.fontId);

			stream.writeByte(ReaderScreen.textColorIndex);

			stream.writeByte(ReaderScreen.lineColorIndex);

			stream.writeByte(ReaderScreen.backgroundColorIndex);

			stream.writeByte(ReaderScreen.stripeColorIndex);

			stream.writeByte(ReaderScreen.backlight);

			stream.writeBoolean(ReaderScreen.joinLines);

			stream.writeBoolean(ReaderScreen.squeezeSpaces);

			stream.writeBoolean(ReaderScreen.joinHyphens);

			stream.writeBoolean(ReaderScreen.hyphenation);

			stream.writeBoolean(ReaderScreen.scrollbarOn);

			stream.writeByte(ReaderScreen.statusBarPosition);

			// The path is stored as an int length followed by that many bytes from
			// ResourceUtils.toBytes.
			int i1 = ReaderScreen.filePath.length();

			stream.writeInt(i1);

			stream.write(ResourceUtils.toBytes(ReaderScreen.filePath), 0, i1);

			stream.writeBoolean(ReaderScreen.inverse);

			stream.writeBoolean(ReaderScreen.accentsOff);

			stream.writeBoolean(ReaderScreen.leftMargin);

			stream.writeBoolean(ReaderScreen.topMargin);

			stream.writeBoolean(ReaderScreen.justify);

			stream.writeBoolean(ReaderScreen.sentenceBreaks);

			for (int j1 = 0; j1 < 3; j1++)

				stream.writeInt(ReaderScreen.slideDurations[j1]);

			stream.writeByte(ReaderScreen.scrollingMode);

			stream.writeBoolean(ReaderScreen.rightToLeft);

			stream.writeByte(ReaderScreen.orientation);

			stream.writeBoolean(ReaderScreen.rotationEnabled);

			stream.writeBoolean(loading);
			
			stream.close();

		} catch (Exception ex) 
		{

		}

	}

	/**
	 * Sets defaults, then overrides them from options.dat and returns the stored loading flag. It
	 * returns false when the file is missing, has the wrong marker or ends early. Fields read
	 * before such a failure keep the file's values, and the rest keep their defaults.
	 */
	public static boolean loadOptions(){

		// PredefFlags and YSpacing are parsed outside the try, so a missing or non-numeric value
		// throws out of this method. Flag bits: 1 joinLines, 2 squeezeSpaces, 4 joinHyphens, 8
		// hyphenation, 0x10 justify, 0x20 sentenceBreaks, 0x40 rightToLeft. For example, 5 enables
		// joinLines and joinHyphens.
		int flags = Integer.parseInt(ResourceUtils.getConfigValue("PredefFlags").trim());

		ReaderScreen.autoOffMinutes = 10;

		ReaderScreen.breakReminderMinutes = 30;

		ReaderScreen.justify = (flags & 0x10) != 0;

		ReaderScreen.fontId = FontRegistry.defaultFontId;

		ReaderScreen.textColorIndex = 0;

		ReaderScreen.lineColorIndex = 0;

		ReaderScreen.backgroundColorIndex = 1;

		ReaderScreen.stripeColorIndex = 1;

		// Heaps under 300000 bytes default to font id 5.
		if ( Runtime.getRuntime().totalMemory() < 300000 ) {

			ReaderScreen.fontId = 5;
		}

		ReaderScreen.lineSpacing = Byte.parseByte(ResourceUtils.getConfigValue("YSpacing").trim());

		ReaderScreen.codePage = 0;

		ReaderScreen.capitalsOnly = 0;

		ReaderScreen.backlight = 10;

		ReaderScreen.joinLines = (flags & 1) != 0;

		ReaderScreen.squeezeSpaces = (flags & 2) != 0;

		ReaderScreen.joinHyphens = (flags & 4) != 0;

		ReaderScreen.hyphenation = (flags & 8) != 0;

		ReaderScreen.scrollbarOn = true;

		ReaderScreen.statusBarPosition = 2;

		ReaderScreen.inverse = false;

		ReaderScreen.accentsOff = false;

		ReaderScreen.leftMargin = true;

		ReaderScreen.topMargin = false;

		ReaderScreen.sentenceBreaks = (flags & 0x20) != 0;

		ReaderScreen.rightToLeft = (flags & 0x40) != 0;

		ReaderScreen.slideDurations[0] = 1200;

		ReaderScreen.slideDurations[1] = 900;

		ReaderScreen.slideDurations[2] = 600;

		ReaderScreen.orientation = 0;

		ReaderScreen.rotationEnabled = true;

		ReaderScreen.filePath = "resource2:res/book";

		boolean loading = false;

		try {

			ResourceStream stream = FileResource.open("options.dat");

			// Any marker other than 68 abandons the file and keeps the defaults.
			if (stream.readByte() != 68) {

				stream.close();

				throw new Exception();

			}

			// Out-of-range bytes fall back to defaults: auto-off must be 0 to 20 minutes, break
			// reminder 0 to 60, line spacing -2 to 3, code page 0 to 3 and capitals 0 or 1.
			if ((ReaderScreen.autoOffMinutes = stream.readByte()) < 0 || ReaderScreen.autoOffMinutes > 20)

				ReaderScreen.autoOffMinutes = 10;

			if ((ReaderScreen.breakReminderMinutes = stream.readByte()) < 0 || ReaderScreen.breakReminderMinutes > 60)

				ReaderScreen.breakReminderMinutes = 30;

			if ((ReaderScreen.lineSpacing = stream.readByte()) < -2 || ReaderScreen.lineSpacing > 3)

				ReaderScreen.lineSpacing = 0;

			if ((ReaderScreen.codePage = stream.readByte()) < 0 || ReaderScreen.codePage > 3)

				ReaderScreen.codePage = 0;

			if ((ReaderScreen.capitalsOnly = stream.readByte()) < 0 || ReaderScreen.capitalsOnly > 1)

				ReaderScreen.capitalsOnly = 0;

			// A stored font id that FontRegistry does not know reverts to the default font.
			if (FontRegistry.findFontIndex(ReaderScreen.fontId = stream.readInt()) == -1) {

				ReaderScreen.fontId = FontRegistry.defaultFontId;

				ReaderScreen.inverse = false;

			}

			ReaderScreen.textColorIndex = stream.readByte();

			ReaderScreen.lineColorIndex = stream.readByte();

			ReaderScreen.backgroundColorIndex = stream.readByte();

			ReaderScreen.stripeColorIndex = stream.readByte();

			ReaderScreen.backlight = stream.readByte();

			ReaderScreen.joinLines = stream.readBoolean();

			ReaderScreen.squeezeSpaces = stream.readBoolean();

			ReaderScreen.joinHyphens = stream.readBoolean();

			ReaderScreen.hyphenation = stream.readBoolean();

			ReaderScreen.scrollbarOn = stream.readBoolean();

			ReaderScreen.statusBarPosition = stream.readByte();

			int i1;

			// The stored file path is read but not applied
			if ((i1 = stream.readInt()) > 0 && i1 < 255) {

				byte buffer[] = new byte[i1];

				stream.read(buffer, 0, i1);

			}

			ReaderScreen.inverse = stream.readBoolean();

			ReaderScreen.accentsOff = stream.readBoolean();

			ReaderScreen.leftMargin = stream.readBoolean();

			ReaderScreen.topMargin = stream.readBoolean();

			ReaderScreen.justify = stream.readBoolean();

			ReaderScreen.sentenceBreaks = stream.readBoolean();

			for (int j1 = 0; j1 < 3; j1++) {

				ReaderScreen.slideDurations[j1] = stream.readInt();

				// Slide durations are raised to at least 100.
				if (ReaderScreen.slideDurations[j1] < 100)
					ReaderScreen.slideDurations[j1] = 100;
			}

			ReaderScreen.scrollingMode = stream.readByte();

			ReaderScreen.rightToLeft = stream.readBoolean();

			ReaderScreen.orientation = stream.readByte();

			ReaderScreen.rotationEnabled = stream.readBoolean();

			loading = stream.readBoolean();
			
			stream.close();

		} catch (Exception ex) {
		}

			// Whatever the file held, reading restarts at position 0 and the backlight value is
			// applied.
			ReaderScreen.scrollPos = 0;

			ReaderScreen.furthestScrollPos = ReaderScreen.scrollPos;

				applyScreenMode(ReaderScreen.backlight);
			
		return loading;

	}

	/**
	 * Draws image at the back buffer's top-left under the lock and repaints only the area it
	 * covers.
	 */
	public final static void drawImageFullscreen(int x, int y, Image image) {

		synchronized( AppUtils.lock ){
		ReaderScreen.backGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

		ReaderScreen.backGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT); }

		AppUtils.repaintRegion(0, 0, image.getWidth(), image.getHeight());

	}

}
