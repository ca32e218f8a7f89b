/*
 * Full-screen e-book reader canvas. The constructor builds an off-screen back buffer and starts a
 * worker thread, and that thread drives the whole reader through the screenState/stepState state
 * machine in run(). Key and command handlers mostly record a pendingAction or a new screenState
 * and then wake the worker through frameClock. The worker reads screenState under stateLock and
 * dispatches to title setup, book loading, the idle page, page rendering, search, statistics,
 * menus and timed message states. Pages are laid out asynchronously by pageRenderer into slot
 * images, which the worker copies or animates into backBuffer; paint() then shows backBuffer
 * rotated. The reading position, the furthest position, the code page and ten bookmarks are kept
 * per book in saveStorage, behind a header byte of 52.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so menus, dialogs and helpers read and change it directly, and the
 * canvas is used as a single instance.
 */
public final class ReaderScreen extends Canvas implements Runnable, CommandListener {
   /**
    * The open book stream. Its length is the upper bound for every scroll position.
    */
   public static ResourceStream currentFile = null;
   /**
    * Per-book state file. It holds byte 52 at offset 0, scrollPos at offset 1, furthestScrollPos
    * at offset 5 and the code page byte, followed by ten bookmark entries of int position, length
    * byte and name bytes.
    */
   private static ResourceStream saveStorage = null;
   
   public static String filePath = "";
   /**
    * Byte offset of the top of the shown page. Scroll jumps move it in 128-byte blocks.
    */
   public static int scrollPos = 0;
   /**
    * Byte offset just past the shown page, taken from the renderer slot's bottom once a page
    * finishes. Forward paging starts from here.
    */
   public static int targetScrollPos = 0;
   public static int furthestScrollPos = 0;
   /**
    * Both bookmark arrays hold exactly ten entries, matching the fixed loops in saveState and
    * loadState.
    */
   public static int bookmarkPositions[] = new int[10];
   public static String bookmarkTexts[] = new String[10];
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static Image backBuffer = null;
   public static Graphics backGraphics = null;
   
   public static WorkBuffer pageRenderer = null;
   /**
    * Action codes read by the worker: 1 and 3 page backward and forward, 2 opens the main menu, 4
    * opens bookmarks, 5 opens statistics, 7 opens the goto dialog and 8 is the menu-only special
    * action.
    */
   public static byte pendingAction = 0;
   /**
    * Grows while scroll keys keep arriving inside the repeat window, so that held keys make larger
    * jumps.
    */
   private int repeatCount = 0;
   /**
    * lastKeyTime is the end of the key repeat window, set 500 ms past the last scroll key, not the
    * time of the key itself.
    */
   private long lastKeyTime = System.currentTimeMillis(), titleStartTime;
   private boolean pageDirty, redrawNeeded = true;
   private static boolean stopped = false;
   /**
    * Guards the handoff of screenState between the key thread and the worker around search and
    * book switching.
    */
   private static Integer stateLock = new Integer(0);
   /**
    * screenState selects the worker's current task. stepState is the sub-step within that task and
    * is reset to 0 whenever a task starts.
    */
   public static int screenState = 0, stepState = 0;
   public static boolean layoutChanged, fromMainMenu;
   public static String searchText;
   public static int searchResult;
   private static long lastInputTime = System.currentTimeMillis();
   public static long lastDrawTime = System.currentTimeMillis();
   private long frameStartTime;
   public static long breakReminderStart = System.currentTimeMillis();
   /**
    * When nonzero, the time at which a temporary message expires. The idle state re-renders the
    * page once this time passes.
    */
   public static long deadline = 0;
   /**
    * Time at which the next slideshow page is due. During an animation it is the animation's start
    * time.
    */
   public static long scheduledTime = 0;
   /**
    * 0 means the slideshow is off. Values 1 to 3 index slideDurations.
    */
   public static int slideshowSpeed = 0;
   public static byte autoOffMinutes, breakReminderMinutes, lineSpacing;
   public static boolean justify;
   public static byte capitalsOnly, codePage;
   public static int fontId;
   public static byte backlight;
   public static boolean joinLines, squeezeSpaces, joinHyphens, hyphenation, scrollbarOn;
   public static byte statusBarPosition;
   public static boolean inverse, leftMargin, topMargin, sentenceBreaks, accentsOff;
   /**
    * Milliseconds per text line for each slideshow speed. A page lasts this value times
    * WorkBuffer.linesPerPage.
    */
   public static int slideDurations[] = new int[3];
   public static byte textColorIndex, backgroundColorIndex;
   public static byte stripeColorIndex;
   public static byte lineColorIndex;
   /**
    * 0 flips whole pages, 1 scrolls the new page up from the bottom, and 2 reveals the new page
    * line by line.
    */
   public static byte scrollingMode = 0;
   public static boolean rightToLeft;
   /**
    * orientation is the rotation the user chose. rotation is the one currently applied to the
    * buffers.
    */
   public static byte orientation = 0, rotation = 0;
   public static boolean rotationEnabled;
   private Thread worker = null;
   private boolean loadingDone = false;
   /**
    * Pixels the scroll animation has already moved, so that each frame shifts the image only by
    * the new difference.
    */
   private static int drawnPixels;
   /**
    * Every state change signals this clock so that the worker wakes at once instead of waiting out
    * its timeout.
    */
   public static WaitSignal frameClock = new WaitSignal();
   /**
    * 0 for narrow screens, 1 for normal and 3 when the LARGEFONT config value exists. It selects
    * the menu font and the menu and status bar sizes.
    */
   public static byte fontSizeTier = 0;
   public static boolean debugMode = false;
   
   private boolean fileSupport;
   private boolean firstFrame = true;
   
   public ReaderScreen() {
      try {
         // With no string table the exception goes straight to the catch below, which shows the
         // fatal error alert.
         if (AppUtils.strings == null) throw new Exception("Unable to load resources");
         AppUtils.phase = 1;
         this.fileSupport = FileResource.hasFileSupport();
         ResourceUtils.collectGarbageIfLowMemory();
         setFullScreenMode(true);
         screenWidth = getWidth();
         screenHeight = getHeight();
         // Screens under 128 pixels wide always get tier 0, whatever LARGEFONT says.
         if (screenWidth >= 128) {
            if (ResourceUtils.getConfigValue("LARGEFONT") != null) fontSizeTier = 3; else fontSizeTier = 1;
         } else fontSizeTier = 0;
         backBuffer = Image.createImage(screenWidth, screenHeight);
         backGraphics = backBuffer.getGraphics();
         // State 4 makes the worker's first pass draw the title screen and initialise fonts and
         // options.
         screenState = 4;
         frameClock.signal();
         // The calling thread is raised to maximum priority, and the worker is lowered to normal
         // priority once started.
         Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
         worker = new Thread(this);
         worker.start();
         worker.setPriority(Thread.NORM_PRIORITY);
         Display.getDisplay(MIDlet1.instance).setCurrent(this);
         return;
      } catch (Exception e) {
         showFatalError(e.toString() + e.getMessage());
         return;
      }
   }
   
   /**
    * Marks the page for interruption and updates the repeat count. Counts go 0, 1, 2, 3, 4, 5, 7,
    * 9, 11 while keys arrive within 500 ms of each other; a later key resets the count to 0.
    */
   private void markScrollKey() {
      this.pageDirty = true;
      if (System.currentTimeMillis() > this.lastKeyTime) this.repeatCount = 0;
      else this.repeatCount += 1 + (this.repeatCount / 5);
      this.lastKeyTime = System.currentTimeMillis() + 500;
   }

   // Maps a direction key to the current screen rotation
   private static final byte rotateDirection(byte direction) {
      // Keeps the result in 1 to 4 while turning it with the screen. For example, with rotation 1,
      // DOWN (3) becomes (1+3-1)%4+1 = 4, and with rotation 2 it becomes 1.
      if (!rotationEnabled) return direction;
      else return (byte) ((rotation + direction - 1) % 4 + 1);
   }
   
   private static boolean isExitAction() {
      // Select, cancel and statistics count as requests to leave a running search or render.
      if (pendingAction == 2 || pendingAction == 4 || pendingAction == 5) return true;
      else return false;
   }
   
   /**
    * Rewrites the whole state file from offset 0. Write errors are swallowed, and a book with no
    * state file is skipped.
    */
   public static final void saveState() {
      if (saveStorage == null) return;
      // Locking on saveStorage keeps this write from interleaving with savePosition on the worker
      // thread.
      synchronized (saveStorage) {
         try {
            saveStorage.seek(0);
            saveStorage.writeByte((byte) 52);
            saveStorage.writeInt(scrollPos);
            saveStorage.writeInt(furthestScrollPos);
            saveStorage.writeByte(codePage);
            for (int i = 0; i < 10; i++) {
               saveStorage.writeInt(bookmarkPositions[i]);
               if (bookmarkTexts[i] != null) {
                  byte name[] = ResourceUtils.toBytes(bookmarkTexts[i]);
                  byte len = (byte) name.length;
                  saveStorage.writeByte(len);
                  saveStorage.write(name, 0, len);
               } else saveStorage.writeByte((byte) 0);
            }
         } catch (Exception ex) {}
      }
   }
   
   /**
    * Stores the encoded title and persists it right away, so the bookmark survives an abrupt exit.
    */
   public static final void setBookmark(int index, String title, int offset) {
      bookmarkPositions[index] = offset;
      bookmarkTexts[index] = TextCodec.encode(title);
      saveState();
   }
   
   /**
    * Pressing the key of the running speed stops the slideshow, and any other speed key switches
    * to that speed. With no status bar a message is shown; on stop the deadline redraws the page
    * after 1 s, and on start the first page change is pushed back 1 s so the message stays
    * visible.
    */
   private static void toggleSlideshow(int mode) {
      if (slideshowSpeed == mode) {
         slideshowSpeed = 0;
         scheduledTime = 0;
         if (statusBarPosition == 0) {
            AppUtils.showMessage(AppUtils.strings[28]);
            deadline = System.currentTimeMillis() + 1000;
         }
      } else {
         slideshowSpeed = mode;
         scheduledTime = System.currentTimeMillis();
         if (statusBarPosition == 0) {
            AppUtils.showMessage(AppUtils.strings[29] + mode);
            scheduledTime += 1000;
         }
      }
   }

   /**
    * EXIT quits the application. OK and BACK close the input dialog, accepting or discarding its
    * text.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.EXIT) {
         MIDlet1.quitApp();
         return;
      }
      if (command.getCommandType() == Command.OK) {
         InputDialog.finishInputDialog(true);
         return;
      }
      if (command.getCommandType() == Command.BACK) InputDialog.finishInputDialog(false);
   }
   
   /**
    * Repeats go through keyPressed, so the 50 ms throttle and the acceleration in markScrollKey
    * both apply to them.
    */
   protected final void keyRepeated(int keyCode) {
      keyPressed(keyCode);
   }

   protected final void keyPressed(int keyCode) {
      // Key code -200 gets game action 0, so it can only match bindings by its raw code.
      int key = keyCode != -200 ? MIDlet1.Canvas.getGameAction(keyCode) : 0;
      // Keys arriving within 50 ms of the previous one are dropped.
      if (System.currentTimeMillis() - lastInputTime < 50) return;
      lastInputTime = System.currentTimeMillis();
      AppUtils.applyScreenMode(backlight);
      // While an animated slideshow runs, any key only stops it and is otherwise consumed.
      if (slideshowSpeed != 0 && scrollingMode != 0) {
         slideshowSpeed = 0;
         pendingAction = 0;
         return;
      }
      // Only the four direction bindings depend on whether a menu is open.
      boolean menuMode = ReaderScreen.screenState == 3;
      if (ResourceUtils.isKeyBound("UP", keyCode, key, menuMode)) {
         pendingAction = rotateDirection((byte)1);
         markScrollKey();
      } else if (ResourceUtils.isKeyBound("DOWN", keyCode, key, menuMode)) {
         pendingAction = rotateDirection((byte)3);
         markScrollKey();
      } else if (ResourceUtils.isKeyBound("CANCEL", keyCode, key, menuMode))
         pendingAction = rotateDirection((byte)4);
      else if (ResourceUtils.isKeyBound("SELECT", keyCode, key, menuMode))
         pendingAction = rotateDirection((byte)2);
      else if (ResourceUtils.isKeyBound("STATISTICS", keyCode, key, false))
         pendingAction = 5;
      else if (ResourceUtils.isKeyBound("GOTO", keyCode, key, false))
         pendingAction = 7;
      else if (ResourceUtils.isKeyBound("SPECIALACTION", keyCode, key, false) && screenState == 3) pendingAction = 8;
      else if (ResourceUtils.isKeyBound("SLIDESHOW1", keyCode, key, false))
         toggleSlideshow(1);
      else if (ResourceUtils.isKeyBound("SLIDESHOW2", keyCode, key, false))
         toggleSlideshow(2);
      else if (ResourceUtils.isKeyBound("SLIDESHOW3", keyCode, key, false))
         toggleSlideshow(3);
      else if (ResourceUtils.isKeyBound("SEARCH", keyCode, key, false)) {
         // Pressing search while a search is running cancels it and clears the text, so the code
         // below then opens the search dialog.
         synchronized (stateLock) {
            if (screenState == 13 && stepState == 1) {
               pageRenderer.cancelAndWait();
               screenState = 0;
               searchText = "";
            }
         }
         if (screenState == 0) {
            // An empty search text opens the input dialog. Otherwise the search resumes one byte
            // past the last hit, so the same match is not found again.
            if (searchText.equals("")) {
               layoutChanged = false;
               MenuScreen.openBookmarks(true);
               pendingAction = 0;
               InputDialog.showInputDialog(AppUtils.strings[56], 0, searchText, (byte)4);
            } else {
               if (searchResult > 0) searchResult++;
               pageRenderer.startSearch(searchText, searchResult);
               screenState = 13;
               stepState = 0;
               frameClock.signal();
            }
         }
      } else if (ResourceUtils.isKeyBound("DELAYPAGE", keyCode, key, false)) {
         // Postpones the next slideshow page by 3 s.
         scheduledTime += 3000;
      } else if (screenState == 0 && ResourceUtils.isKeyBound("ROTATE", keyCode, key, false)) {
         // Cycles the orientation 0, 1, 2, 3, 0, rebuilds the buffers and re-renders the page at
         // the current position.
         setRotation((byte)((orientation + 1) % 4), false);
         orientation = rotation;
         screenState = 11;
         stepState = 0;
         frameClock.signal();
      }
      // '#' on the statistics screen locks the keys, '#' then '*' there unlocks them
      if (screenState == 12 && keyCode == KEY_POUND) {
         // Entering the lock arms the unlock sequence with '#' as the expected key.
         pendingAction = 0; screenState = 22; stepState = 0; frameClock.signal(); lastKey = KEY_POUND;
      } else if (screenState == 22) {
         if (lastKey != keyCode) lastKey = KEY_POUND;
         else if (lastKey == KEY_POUND) lastKey = KEY_STAR;
         else {
            screenState = 12;
            frameClock.signal();
         }
         pendingAction = 0;
      }
      frameClock.signal();
   }

   /**
    * The next key expected by the unlock sequence on the lock screen.
    */
   private static int lastKey;
   
   /**
    * Called while a render is still running. A new scroll key cancels it and restarts step 0 in
    * the direction of the key, with a larger repeat count so the jump grows.
    */
   private void checkInterrupt() {
      if (pageDirty) {
         pageRenderer.cancel();
         stepState = 0;
         pageDirty = false;
         if (pendingAction == 3) screenState = 1;
         if (pendingAction == 1) screenState = 10;
         repeatCount++;
      }
      // An exit action abandons the render, shows a message and restarts the page render in state
      // 11 with the positions set below.
      if (isExitAction()) {
         AppUtils.showMessage(AppUtils.strings[115]);
         pendingAction = 0;
         pageRenderer.cancel();
         stepState = 0;
         screenState = 11;
         repeatCount = 0;
         lastKeyTime = System.currentTimeMillis();
         furthestScrollPos = targetScrollPos;
         scrollPos = targetScrollPos = 0;
      }   
   }
   
   public final void run() {
      while (!stopped) {
         // Sleep until woken or the timeout expires
         if (screenState != 12) {
            // Waits 500 ms when idle, 20 ms for smooth scrolling, and 100 ms for line reveal and
            // for the statistics screen so it refreshes often.
            if (scrollingMode == 0 || slideshowSpeed == 0) {
               frameClock.await(500);
            } else if (scrollingMode == 1) {
               frameClock.await(20);
            } else frameClock.await(100);
         } else frameClock.await(100);
         // Key repeat window has expired
         if (System.currentTimeMillis() > lastKeyTime) {
            repeatCount = 0;
         }
         try {
            int state;
            // The switch uses this snapshot, while the branches inside it read and write
            // screenState directly.
            synchronized (stateLock) {
               state = screenState;
            }
            // Any task other than idle or page rendering stops the slideshow.
            if (state != 0 && state != 1 && state != 11 && state != 10) {
               slideshowSpeed = 0;
            }
            switch (state) {
            case 0:                                        // Page shown, waiting for input
               // An expired message deadline forces a fresh render to clear the message.
               if (deadline != 0 && deadline < System.currentTimeMillis()) {
                  screenState = 11;
                  stepState = 0;
                  frameClock.signal();
                  deadline = 0;
                  continue;
               }
               // A slideshow page that is due is turned like a forward key press, and the
               // following page is scheduled.
               if (slideshowSpeed != 0 && scheduledTime != 0 && scheduledTime < System.currentTimeMillis()) {
                  screenState = 1;
                  stepState = 0;
                  frameClock.signal();
                  scheduleNextSlide();
                  AppUtils.applyScreenMode(backlight);
                  continue;
               }
               StatusBar.refreshStatusBar();
               switch (pendingAction) {
               case 1:
                  // Turning the page by hand restarts the slideshow interval. Paging back is
                  // ignored at offset 0.
                  scheduleNextSlide();
                  if (scrollPos > 0) {
                     screenState = 10;
                     stepState = 0;
                     frameClock.signal();
                  }
                  pendingAction = 0;
                  break;
               case 2:
                  layoutChanged = false;
                  MenuScreen.showMainMenu(0);
                  pendingAction = 0;
                  break;
               case 3:
                  scheduleNextSlide();
                  screenState = 1;
                  stepState = 0;
                  frameClock.signal();
                  pendingAction = 0;
                  break;
               case 4:
                  layoutChanged = false;
                  MenuScreen.openBookmarks(true);
                  pendingAction = 0;
                  break;
               case 5:
                  AppUtils.drawStatusScreen();
                  screenState = 12;
                  frameClock.signal();
                  pendingAction = 0;
                  break;
               case 7:
                  MenuScreen.openBookmarks(true);
                  pendingAction = 0;
                  // The goto dialog is prefilled with the current 128-byte block number. For
                  // example, scrollPos 640 gives 6.
                  InputDialog.showInputDialog(AppUtils.strings[55], 2, String.valueOf(scrollPos / 128 + 1), (byte) 0);
                  break;
               }
               // The canvas size may differ from the one seen at startup
               if (firstFrame) {
                  firstFrame = false;
                  boolean sizeChanged = false;
                  // In portrait orientations the stored height must match the canvas height, and
                  // in landscape orientations the stored width must match it. A mismatch forces a
                  // buffer rebuild and a redraw.
                  if ((orientation == 0 || orientation == 2) && screenHeight != getHeight()) sizeChanged = true;
                  if ((orientation == 1 || orientation == 3) && screenWidth != getHeight()) sizeChanged = true;
                  if (sizeChanged) {
                     setRotation(orientation, true);
                     screenState = 11;
                     stepState = 0;
                     frameClock.signal();
                  }
               }
               AppUtils.checkTimers();
               continue;
            // Both page-move states leave the switch for the shared render code below it.
            case 1:
            case 10:
               break;
            case 3:                                        // Menu
               MenuScreen.handleInput();
               continue;
            case 4:                                        // Initializing title
               String time;
               // Optional splash: a titledelay value fills the screen with the titleback colour,
               // centres the title image and sleeps that many ms. A missing or non-numeric
               // titleback makes parseInt throw, which ends in the fatal error alert.
               if ((time = ResourceUtils.getConfigValue("titledelay")) != null) {
                  int delay = Integer.parseInt(time);
                  String clear = ResourceUtils.getConfigValue("titleback");
                  backGraphics.setClip(0, 0, screenWidth, screenHeight);
                  backGraphics.setColor(Integer.parseInt(clear));
                  backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                  Image image = ResourceUtils.loadImage("resource:res/ctitle.png");
                  backGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                  repaint(); serviceRepaints(); ResourceUtils.sleepMillis(delay);
               }
               backGraphics.setClip(0, 0, screenWidth, screenHeight);
               backGraphics.setGrayScale(255);
               backGraphics.fillRect(0, 0, screenWidth, screenHeight);
               Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
               int lineHeight = font.getHeight();
               backGraphics.setFont(font);
               // Centres the two title lines vertically. For example, height 160 and line height
               // 13 give (160-2*15)/2-5 = 60. Screens of 70 pixels or less drop the extra spacing.
               int yy, lineSkip = 2, skip = 5;
               if (screenHeight <= 70) { lineSkip = 0; skip = 0; }
               yy = ((screenHeight - (2 * (lineHeight + lineSkip))) / 2) - skip;
               backGraphics.setGrayScale(0);
               backGraphics.drawString(ResourceUtils.getConfigEntry("Title1"), screenWidth / 2, yy, Graphics.HCENTER | Graphics.BASELINE);
               yy += lineHeight + lineSkip;
               backGraphics.drawString(ResourceUtils.getConfigEntry("Title2"), screenWidth / 2, yy, Graphics.HCENTER | Graphics.BASELINE);
               yy += (lineHeight + skip + lineSkip);
               backGraphics.drawString(ResourceUtils.getConfigEntry("BookTitle"), screenWidth / 2, yy, Graphics.HCENTER | Graphics.BASELINE);
               backGraphics.drawString(ResourceUtils.getConfigEntry("BookPart"), screenWidth / 2, yy + (lineHeight + lineSkip), Graphics.HCENTER | Graphics.BASELINE);
               backGraphics.setStrokeStyle(Graphics.DOTTED);
               backGraphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
               backGraphics.setStrokeStyle(Graphics.SOLID);
               backGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
               repaint(); serviceRepaints();
               // Start of the minimum title display time checked after loading.
               titleStartTime = System.currentTimeMillis();
               ResourceUtils.collectGarbageIfLowMemory();
               MIDlet1.CPMan = new TextCodec();
               ResourceUtils.collectGarbageIfLowMemory();
               try {
                  int resid;
                  // The tier picks the menu font's string index and the panel, button, box and
                  // status bar sizes that match that font.
                  switch (fontSizeTier) {
                  case 1:
                     resid = 86;
                     MenuScreen.panelWidth = screenWidth - 38 - 7;
                     MenuScreen.buttonWidth = 39;
                     AppUtils.boxWidth = 96; AppUtils.boxHeight = 12; StatusBar.barHeight = 8;
                     break;
                  case 3:
                     resid = 88;
                     MenuScreen.panelWidth = screenWidth - 55;
                     MenuScreen.buttonWidth = 49;
                     AppUtils.boxWidth = 136; AppUtils.boxHeight = 18; StatusBar.barHeight = 12;
                     break;
                  default:
                     resid = 84;
                     MenuScreen.panelWidth = screenWidth - 38;
                     MenuScreen.buttonWidth = 32;
                     AppUtils.boxWidth = 80; AppUtils.boxHeight = 11; StatusBar.barHeight = 7;
                     break;
                  }
                  MenuScreen.font = new BitmapFont("resource:res/" + AppUtils.strings[resid] + ".fnt", (byte) 0, false, (byte) 0, false);
               } catch (Exception ex2) { throw new Exception("Unable to create menu font. Not enought heap memory ?"); }
               // Number of menu rows that fit. For example, height 160 and line height 10 give
               // (160-11-10)/11 = 12.
               MenuScreen.visibleCount = (screenHeight - 11 - MenuScreen.font.lineHeight) / (MenuScreen.font.lineHeight + 1);
               ResourceUtils.collectGarbageIfLowMemory();
               FontRegistry.initFonts(MenuScreen.font);
               AppUtils.loadOptions();
               if (fileSupport) {
                  // Replaces the font id read by loadOptions whenever file access is available.
                  fontId = 5;
               }
               ResourceUtils.collectGarbageIfLowMemory();               
               // The renderer needs the final screen size, the fonts and the options, so it is
               // created last.
               pageRenderer = new WorkBuffer(screenWidth, screenHeight);
               screenState = 6;
               stepState = 0;
               frameClock.signal();
               // falls through into loading the book
            case 6:                                        // Loading book
               // Step 0 opens the book and starts layout, step 1 polls the renderer, and later
               // steps are ignored.
               switch (stepState) {
               case 0:
                  // A zero title time means no title screen is up, as when a book is opened from
                  // the menu, so a loading message is shown instead.
                  if (titleStartTime == 0) {
                     AppUtils.showMessage(AppUtils.strings[51]);
                  }
                  ResourceUtils.collectGarbageIfLowMemory();
                  searchText = "";
                  AppUtils.saveOptions(true);
                  currentFile = null;
                  saveStorage = null;
                  ResourceUtils.collectGarbageIfLowMemory();
                  try {
                     // If the book cannot be opened, the bundled fallback text is used and
                     // filePath follows it, so the state file name is derived from the file
                     // actually shown.
                     currentFile = ResourceStream.open(filePath);
                  } catch (Exception ex2) {
                        rightToLeft = false;
                        filePath = "resource:res/nofile.txt";
                        currentFile = ResourceStream.open("resource:res/nofile.txt");
                  }
                  saveStorage = FileResource.open(ResourceStream.cacheFileName(filePath));
                  // The state must be loaded before the font is built, because the font uses the
                  // stored code page.
                  loadState();
                  ResourceUtils.collectGarbageIfLowMemory();
                  pageRenderer.setSource(FontRegistry.createFont(FontRegistry.findFontIndex(fontId), capitalsOnly, codePage));
                  stepState = 1;
                  break;
               case 1:
                  break;
               default:
                  continue;
               }
               // The renderer going idle means the book is ready: options are saved, loadingDone
               // allows saving on shutdown, and the page is rendered.
               if (pageRenderer.isIdle()) {
                  AppUtils.saveOptions(false); loadingDone = true;
                  screenState = 11;
                  stepState = 0;
                  frameClock.signal();
                  // Keep the title screen visible for at least two seconds
                  if (titleStartTime != 0) {
                        while (System.currentTimeMillis() - titleStartTime < 2000);
                        titleStartTime = 0;
                  }
                  // The saved orientation is applied only after loading, when the renderer buffers
                  // exist.
                  setRotation(orientation, false);
               }
               continue;
            case 11:                                       // Render page at current position
               // A font fallback shows a warning for 2 s in state 19 before the page is drawn.
               if (FontRegistry.usingFallback) {
                  FontRegistry.usingFallback = false;
                  AppUtils.showMessage(AppUtils.strings[119]);
                  deadline = System.currentTimeMillis() + 2000;
                  screenState = 19;
                  continue;
               }
               break;
            case 12:                                       // Statistics screen
               // Any key leaves the statistics screen and redraws the page.
               if (pendingAction != 0) {
                     pendingAction = 0;
                     screenState = 11;
                     stepState = 0;
                     frameClock.signal();
                     continue;
               }
               AppUtils.drawStatusScreen();
               AppUtils.checkTimers();
               continue;
            case 13:                                       // Searching
               lastDrawTime = System.currentTimeMillis();
               // Step 0 shows the searching message and moves to polling, step 1 polls, and step 2
               // comes after the result.
               switch (stepState) {
               case 0:
                  AppUtils.showMessage(AppUtils.strings[59]);
                  stepState = 1;
                  break;
               case 1:
                  break;
               default:
                  continue;
               }
               if (pageRenderer.isIdle()) {
                  stepState = 2;
                  // A negative match means no hit. searchResult is reset so the next search starts
                  // from the beginning, and the message stays up for 1 s before the page is
                  // redrawn.
                  if (pageRenderer.matchPos < 0) {
                     searchResult = 0;
                     AppUtils.showMessage(AppUtils.strings[60]);
                     ResourceUtils.sleepMillis(1000);
                     screenState = 11;
                     stepState = 0;
                     frameClock.signal();
                     continue;
                  }
                  // The hit is kept as the start of the next search and becomes the new page top.
                  searchResult = pageRenderer.matchPos;
                  scrollPos = pageRenderer.matchPos;
                  screenState = 11;
                  stepState = 0;
                  frameClock.signal();
                  continue;
               }
               synchronized (stateLock) {
                  // Under the lock, an exit key cancels the search and waits for the renderer
                  // before the page is redrawn, so keyPressed cannot change the state halfway
                  // through.
                  if (screenState == 13 && isExitAction()) {
                     pageRenderer.cancelAndWait();
                     screenState = 11;
                     stepState = 0;
                     frameClock.signal();
                     pendingAction = 0;
                  }
                  continue;
               }
            case 16:
               // Settings are applied again on every pass until applySettings reports completion,
               // and then the page is re-rendered.
               if (MenuScreen.applySettings()) {
                  screenState = 11;
                  stepState = 0;
                  frameClock.signal();
               }
               continue;
            case 17:
               // After the settings are applied, the search is restarted from the last hit with
               // the new layout.
               if (MenuScreen.applySettings()) {
                  screenState = 13;
                  stepState = 0;
                  frameClock.signal();
                  pageRenderer.startSearch(searchText, searchResult);
               }
               continue;
            case 18:
               // Once the message deadline passes, the display settings menu opens at the given
               // entry.
               if (deadline <= System.currentTimeMillis()) {
                  MenuScreen.showDisplaySettings(4);
                  pendingAction = 0;
               }
               continue;
            case 19:
               // Waits out the fallback font warning before drawing the page.
               if (deadline <= System.currentTimeMillis()) {
                  screenState = 11;
               }
               continue;
            case 20:
               if (deadline <= System.currentTimeMillis()) {
                  MenuScreen.showDisplaySettings(7);
                  pendingAction = 0;
               }
               continue;
            case 22:                                       // Keyboard lock screen
               AppUtils.drawLockScreen();
               AppUtils.checkTimers();
               continue;
            default:
               continue;
            }
            // Page rendering for states 1, 10 and 11
            deadline = 0;
            lastDrawTime = System.currentTimeMillis();
            switch (stepState) {
            case 0:
               {
                  pageDirty = false;
                  frameStartTime = System.currentTimeMillis();
                  // Jump size in 128-byte blocks. Repeat count 0 or 1 gives no jump, so the
                  // renderer pages from the current bounds. Count 4 gives (4+2)/3 = 2 blocks,
                  // which is 256 bytes.
                  int multiplier = (repeatCount + 2) / 3;
                  int delta = multiplier << 7;
                  switch (screenState) {
                  // State 10 falls through into case 1 with a negated jump. State 11 matches
                  // neither case and does not move.
                  case 10: delta = -delta;
                  case 1:  scrollPos += delta;
                  if ((targetScrollPos += delta) > currentFile.length) targetScrollPos = currentFile.length;
                  if (scrollPos > currentFile.length) scrollPos = currentFile.length;
                  if (scrollPos < 0) scrollPos = 0;
                  if (targetScrollPos < 0) targetScrollPos = 0;
                  // Jumped positions are rounded to the nearest block. For example, 300 becomes
                  // (364/128)<<7 = 256.
                  if (delta != 0) {
                     scrollPos = ((scrollPos + 64) / 128) << 7;
                     targetScrollPos = ((targetScrollPos + 64) / 128) << 7;
                  }
                  // While a key is held, only the target block number is shown, and the later
                  // rendering message is suppressed.
                  if (repeatCount != 0) {
                     AppUtils.showMessage(AppUtils.strings[57] + (scrollPos / 128 + 1));
                     redrawNeeded = false;
                  }
                  break;
                  }
                  // Any render still in flight is cancelled, so the request made below is not
                  // refused.
                  stepState = 1;
                  if (!pageRenderer.isIdle()) {
                     pageRenderer.cancel();
                  }
                  break;
               }
            case 1:
               break;
            case 2:
               // The finished slot gives the page's exact byte bounds, and the status bar is
               // painted into the slot image before it is shown.
               if (pageRenderer.isIdle()) {
                  scrollPos = pageRenderer.slotTop[pageRenderer.currentSlot];
                  targetScrollPos = pageRenderer.slotBottom[pageRenderer.currentSlot];
                  StatusBar.paintStatusBar(pageRenderer.slotGraphics[pageRenderer.currentSlot], pageRenderer.slotImages[pageRenderer.currentSlot]);
                  // An animated slideshow hands the finished page to step 3, which reveals it over
                  // time.
                  if (slideshowSpeed > 0 && scrollingMode >= 1) {
                     stepState = 3;
                     scheduledTime = System.currentTimeMillis();
                     drawnPixels = 0;
                     AppUtils.applyScreenMode(backlight);
                     continue;
                  }
                  AppUtils.drawImageFullscreen(0, 0, pageRenderer.slotImages[pageRenderer.currentSlot]);                     
                  savePosition();
                  // Prepare the neighbouring page in advance
                  switch (screenState) {
                  case 1:
                  case 11: pageRenderer.showNextPage(targetScrollPos); break;
                  case 10: pageRenderer.showPrevPage(scrollPos); break;
                  }
                  screenState = 0;
                  pendingAction = 0;
                  frameClock.signal();
                  redrawNeeded = true;
                  // Render time is added to the slideshow schedule, so page display time does not
                  // include layout time.
                  scheduledTime += System.currentTimeMillis() - frameStartTime;
                  continue;
               }
               // The render is still running, so keys that arrived meanwhile are checked.
               checkInterrupt();
               continue;
            case 3:
               {
                  // If the slideshow stopped during the animation, the whole new page is shown at
                  // once and the reader returns to idle.
                  if (slideshowSpeed == 0) {
                     synchronized (AppUtils.lock) {
                        backGraphics.setClip(0, 0, screenWidth, screenHeight);
                        backGraphics.drawImage(pageRenderer.slotImages[pageRenderer.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                     }
                     AppUtils.repaintAll();
                     screenState = 0;
                     stepState = 0;
                     frameClock.signal();
                     continue;
                  }
                  boolean finished = false;
                  if (scrollingMode == 1) {
                     // Move page upwards, revealing new page
                     int top = 0, fHeight = screenHeight, visibleWidth = screenWidth;
                     // The text area excludes the top margin row, the status bar and the two
                     // scrollbar columns.
                     if (topMargin) { fHeight--; top++; }
                     if (statusBarPosition != 0) fHeight -= StatusBar.barHeight;
                     if (statusBarPosition == 1) top += StatusBar.barHeight;
                     if (scrollbarOn) visibleWidth -= 2;
                     int elapsed = (int) (System.currentTimeMillis() - scheduledTime);
                     int speed;
                     if ((speed = slideshowSpeed) == 0) continue;
                     // The whole text height scrolls over one page's display time. For example,
                     // height 150, 500 ms per line and 10 lines give 5000 ms, so after 1000 ms the
                     // offset is 30 px.
                     int offset = fHeight * elapsed / (slideDurations[speed - 1] * WorkBuffer.linesPerPage);
                     if (offset < 0) offset = 0;
                     if (offset > fHeight) offset = fHeight;
                     // The old content is shifted up by only the pixels added since the last
                     // frame, by drawing the back buffer onto itself within the text area clip.
                     int delta = offset - ReaderScreen.drawnPixels;
                     ReaderScreen.drawnPixels = offset;
                     if (offset <= 0) continue;
                     synchronized (AppUtils.lock) {
                        backGraphics.setClip(0, top, visibleWidth, fHeight);
                        backGraphics.drawImage(backBuffer, 0, -delta, Graphics.TOP | Graphics.LEFT);
                        int statusBarTop = 0;
                        if (statusBarPosition == 1) statusBarTop = StatusBar.barHeight;
                        int newPageTop = top + fHeight - (offset);
                        backGraphics.setClip(0, newPageTop, visibleWidth, (top + fHeight) - newPageTop);
                        // When the bar is on top, the image is moved up by the bar height, so the
                        // slot's rows below its top bar begin at newPageTop.
                        backGraphics.drawImage(pageRenderer.slotImages[pageRenderer.currentSlot], 0, top + fHeight - (offset) - statusBarTop, Graphics.TOP | Graphics.LEFT);
                     }
                     AppUtils.repaintRegion(0, 0, screenWidth, screenHeight);
                     finished = offset == fHeight;
                  }
                  if (scrollingMode == 2) {
                     // Reveal the new page line by line
                     int speed;
                     if ((speed = slideshowSpeed) == 0) continue;
                     int elapsed = (int) (System.currentTimeMillis() - scheduledTime);
                     // Reveals one more line per line duration. For example, 1200 ms at 500 ms per
                     // line gives 3 rows; with line height 12 and spacing 2 the clip is 43 px
                     // high, and a separator line is drawn at its bottom edge.
                     int rows = 1 + (elapsed / slideDurations[speed - 1]);
                     int height = rows * (pageRenderer.textSource.lineHeight + lineSpacing);
                     height += 1;
                     if (topMargin) height++;
                     if (statusBarPosition == 1) height += StatusBar.barHeight;
                     synchronized (AppUtils.lock) {
                        backGraphics.setClip(0, 0, screenWidth, height);
                        backGraphics.drawImage(pageRenderer.slotImages[pageRenderer.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                        backGraphics.setColor(ResourceUtils.palette[lineColorIndex]);            
                        backGraphics.drawLine(0, height - 1, screenWidth, height - 1);
                     }
                     AppUtils.repaintAll();
                     finished = rows >= WorkBuffer.linesPerPage;
                  }
                  // Once fully revealed, the final page is drawn, the slideshow interval restarts
                  // and the position is saved.
                  if (finished) {
                     synchronized (AppUtils.lock) {
                        backGraphics.setClip(0, 0, screenWidth, screenHeight);
                        backGraphics.drawImage(pageRenderer.slotImages[pageRenderer.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                     }
                     screenState = 0;
                     stepState = 0;
                     frameClock.signal();
                     scheduledTime = System.currentTimeMillis();                     
                     savePosition();
                     redrawNeeded = false;
                  }
                  continue;
               }
            default:
               continue;
            }
            // The rendering message is only wanted for pages changed by hand.
            boolean redraw = redrawNeeded && slideshowSpeed == 0;
            // An idle renderer takes the page request and step 2 then waits for the result. State
            // 11 renders from scrollPos, while the move states page from the current bounds.
            if (pageRenderer.isIdle()) {
               stepState = 2;
               frameClock.signal();
               boolean pushed = false;
               switch (screenState) {
               case 1: pushed = pageRenderer.showNextPage(targetScrollPos); break;
               case 10: pushed = pageRenderer.showPrevPage(scrollPos); break;
               case 11:
                  targetScrollPos = scrollPos;
                  pushed = pageRenderer.showNextPage(scrollPos);
                  break;
               }
               // A refused request shows no rendering message.
               if (!pushed) redraw = false;
            } else checkInterrupt();
            if (redraw) {
               AppUtils.showMessage(AppUtils.strings[57]);
            }
            redrawNeeded = false;
         } catch (Exception e) {
            showFatalError(e.toString() + "\n" + e.getMessage());
         }
      }
   }
   
   /**
    * State is saved only if a book finished loading. The worker is stopped and joined before the
    * renderer is released, so it never sees a null renderer.
    */
   public final void shutdown() {
      if (loadingDone) {
         saveState();
         AppUtils.saveOptions(false);
      }
      if (worker != null) {
         stopped = true;
         try {
            frameClock.signal();
            worker.join();
         } catch (Exception ex2) {}
      }
      if (pageRenderer != null) {
         pageRenderer.cancelAndWait();
         pageRenderer.shutdown();
         pageRenderer = null;
      }
      if (currentFile != null) currentFile.close();
      if (saveStorage != null) saveStorage.close();
   }
   
   /**
    * Sets the next page change one page-time ahead. For example, speed 2 with 400 ms per line and
    * 12 lines is due 4800 ms from now.
    */
   private static void scheduleNextSlide() {
      if (slideshowSpeed != 0) {
         scheduledTime = System.currentTimeMillis() + slideDurations[slideshowSpeed - 1] * WorkBuffer.linesPerPage;
      }
   }

   public static void stopSlideshow() {
      slideshowSpeed = 0;
      scheduledTime = 0;
   }

   /**
    * Draws the back buffer rotated, under the lock that setRotation holds while it replaces the
    * buffer. If rotating runs out of memory, the reader falls back to no rotation.
    */
   protected final void paint(Graphics g2) {
      try {
         synchronized (AppUtils.lock) {
            g2.drawImage(AppUtils.rotateImage(rotation, backBuffer), 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      } catch (OutOfMemoryError e) {
         if (rotation != 0) {
            setRotation((byte)0, false);
            orientation = 0;
         }
      }
   }

   /**
    * Adds the phase and the current state and step to the message. loadingDone is cleared so
    * shutdown does not save, and state 14 leaves the worker idle.
    */
   private void showFatalError(String message) {
      try {
         String str = "";
         str += message + ",phase:" + AppUtils.phase;
         str += ",task:" + screenState + "/" + stepState;
         Alert alert = new Alert("Fatal error", str, null, AlertType.ERROR);
         alert.setTimeout(Alert.FOREVER);
         Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
         loadingDone = false;
      } catch (Exception e) { e.printStackTrace(); }
      screenState = 14;
      frameClock.signal();
   }

   /**
    * Rewrites only the position fields from offset 1. The furthest position is written only when
    * it grows, and it directly follows scrollPos in the file.
    */
   private static void savePosition() {
      if (saveStorage == null) return;
      synchronized (saveStorage) {
         try {
            saveStorage.seek(1);
            saveStorage.writeInt(scrollPos);
            if (scrollPos > furthestScrollPos) {
               furthestScrollPos = scrollPos;
               saveStorage.writeInt(furthestScrollPos);
            }
         } catch (Exception e) {}
      }
   }
   
   /**
    * Bookmarks start from the config entries and are overridden by the state file when its header
    * byte is 52. A read error keeps whatever was read before it.
    */
   private static void loadState() {
      for (int i = 0; i < 10; i++) {
         bookmarkPositions[i] = 0;
         bookmarkTexts[i] = ResourceUtils.getConfigEntry("Bookmark" + i);
         if (bookmarkTexts[i] != null) {
            bookmarkPositions[i] = Integer.parseInt(ResourceUtils.getConfigValue("BookmarkPos" + i));
         }
      }
      scrollPos = 0;
      furthestScrollPos = 0;
      
      // Bundled resource books use code page 0 unless the state file stores a different one.
      if (filePath.startsWith("resource:")) codePage = 0;

      if (saveStorage == null) return;
      synchronized (saveStorage) {
         try {
            saveStorage.seek(0);
            if (saveStorage.readByte() != 52) throw new Exception();
            if ((scrollPos = saveStorage.readInt()) < 0) scrollPos = 0;
            furthestScrollPos = saveStorage.readInt();
            // Stored code pages outside 0 to 3 are reset to 0.
            if ((codePage = saveStorage.readByte()) < 0 || codePage > 3) codePage = 0;
            for (int i = 0; i < 10; i++) {
               bookmarkPositions[i] = saveStorage.readInt();
               byte len;
               if ((len = saveStorage.readByte()) > 0) {
                  byte ba[] = new byte[len];
                  saveStorage.read(ba, 0, len);
                  bookmarkTexts[i] = ResourceUtils.fromBytes(ba, 0, len);
               }
            }
         } catch (Exception ex) {}
      }
      // Rewrites the file in the current layout, so a new or unreadable file gets a valid header.
      saveState();
   }
   
   public static final void gotoFurthestPosition() {
      try {
         scrollPos = furthestScrollPos;
         screenState = 11;
         stepState = 0;
         frameClock.signal();
      } catch (Exception ex) {}
   }
   
   /**
    * Returns up to 50 bytes from the page top, decoded with the renderer's charset and trimmed. It
    * returns an empty string when no book is open or on any error.
    */
   public static final String getSnippet() {
      try {
         if (currentFile == null) return "";
         byte snippet[] = new byte[50];
         currentFile.seek(scrollPos);
         currentFile.read(snippet, 0, 50);
         return TextCodec.decode(pageRenderer.textSource.charset, false, (byte) 0, snippet, 0, 50, false).trim();
      } catch (Exception ex) {}
      return "";
   }
   
   public static final void gotoBookmark(int index) {
      scrollPos = bookmarkPositions[index];
      screenState = 11;
      stepState = 0;
      frameClock.signal();
   }   
   
   /**
    * Any running render is stopped and both files are closed before the worker, in state 6, opens
    * the new book.
    */
   public static final void openBook(String name) {
      AppUtils.showIntroMessage();
      if (currentFile != null) {
         pageRenderer.cancelAndWait();
         currentFile.close();
         saveStorage.close();
         currentFile = null;
         saveStorage = null;
      }
      filePath = name;
      synchronized (stateLock) {
         screenState = 6;
         stepState = 0;
         frameClock.signal();
      }
   }
   
   public static void requestUpdate() {
      frameClock.signal();
   }
   
   /**
    * Odd rotations swap width and height. The back buffer, the menu row count and the renderer
    * buffers are rebuilt under the paint lock. force rebuilds them even when the rotation is
    * unchanged, which is needed when the canvas size changed.
    */
   public static final void setRotation(byte newRotation, boolean force) {
      if (rotation == newRotation && !force) return;
      synchronized (AppUtils.lock) {
          rotation = newRotation;
          if (newRotation % 2 == 0) {
              screenHeight = MIDlet1.Canvas.getHeight();
              screenWidth = MIDlet1.Canvas.getWidth();
          } else {
              screenHeight = MIDlet1.Canvas.getWidth();
              screenWidth = MIDlet1.Canvas.getHeight();
          }
          backBuffer = null;
          backGraphics = null;
          backBuffer = Image.createImage(screenWidth, screenHeight);
          backGraphics = backBuffer.getGraphics();
          MenuScreen.visibleCount = (screenHeight - 11 - MenuScreen.font.lineHeight) / (MenuScreen.font.lineHeight + 1);
          pageRenderer.rebuildBuffers();
      }
   }

}
