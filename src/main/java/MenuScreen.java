import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	private static byte displayBackIndex;
	private static byte screenModeIndex;
	private static byte animationIndex;
	private static byte intervalIndex;
	private static byte settingsBackIndex;
	private static byte settingsEndIndex;
	private static byte[] lines = { -122 };
	private static byte[] unchecked = { -121 };
	private static final byte[] checked = { -120 };
	public static TextRenderer font;
	private static Image thumb;
	private static Graphics menuGraphics;
	private static long redrawAt;
	public static int panelWidth;
	public static int menuWidth;
	public static int selectedIndex;
	public static int scrollOffset;
	private static String[] items;
	public static int visibleCount;
	private static int fontBackIndex;
	public static int menuType;
	public static long lastPageFlip;

	static
	{
		(new byte[1])[0] = -119;
		redrawAt = 0L;
		menuType = 0;
		lastPageFlip = 0L;
	}

	private static final void drawFrame()
	{
		ResourceUtils.applyOrientation((byte)0, false);
		ResourceUtils.messageTimeout = 0L;
		final int m = ResourceUtils.renderer.findSlot(ResourceUtils.scrollPos);
		thumb = ResourceUtils.renderer.thumbSlots[m];
		(MenuScreen.menuGraphics = ResourceUtils.renderer.menuSlots[m]).setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
		CommonUtils.drawBackground(thumb, MenuScreen.menuGraphics, 0);
		MenuScreen.menuGraphics.setGrayScale(255);
		for (int j = 0; j < ResourceUtils.screenHeight + 10; j += 10)
		{
			for (int k = -10; k < ResourceUtils.screenWidth; k += 2)
			{
				MenuScreen.menuGraphics.setColor(8700453);
				MenuScreen.menuGraphics.drawLine(k, j, k + 10, j + 10);
			}
		}
		MenuScreen.menuGraphics.setGrayScale(255);
		MenuScreen.menuGraphics.fillRect(2, 4, MenuScreen.panelWidth - 2, ResourceUtils.screenHeight - 6);
		MenuScreen.menuGraphics.fillRect(2, 2, MenuScreen.panelWidth - 3, 2);
		MenuScreen.menuGraphics.setGrayScale(0);
		MenuScreen.menuGraphics.drawLine(2, 2, MenuScreen.panelWidth - 2, 2);
		MenuScreen.menuGraphics.drawLine(2, 2, 2, ResourceUtils.screenHeight - 3);
		MenuScreen.menuGraphics.drawLine(2, ResourceUtils.screenHeight - 3, MenuScreen.panelWidth - 5, ResourceUtils.screenHeight - 3);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 2, 2, MenuScreen.panelWidth - 2, ResourceUtils.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(3, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth - 2, ResourceUtils.screenHeight - 2);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 6, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth - 2, ResourceUtils.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 7, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth - 3, ResourceUtils.screenHeight - 6);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 1, 4, MenuScreen.panelWidth + 1, 4);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 1, 5, MenuScreen.panelWidth + 1, 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth, 4, MenuScreen.panelWidth, ResourceUtils.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth + 1, 4, MenuScreen.panelWidth + 1, ResourceUtils.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 2, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth + 1, ResourceUtils.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 3, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth, ResourceUtils.screenHeight - 5);
		MenuScreen.menuGraphics.drawLine(MenuScreen.panelWidth - 4, ResourceUtils.screenHeight - 2, MenuScreen.panelWidth - 1, ResourceUtils.screenHeight - 5);
		drawButton(MenuScreen.menuGraphics, ResourceUtils.screenHeight - 15 - (MenuScreen.font.lineHeight << 1));
		drawButton(MenuScreen.menuGraphics, ResourceUtils.screenHeight - 9 - MenuScreen.font.lineHeight);
	}

	private static final void drawHeader(final String s, final String s2, final String s3)
	{
		synchronized (AppUtils.lock)
		{
			ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
			ResourceUtils.backGraphics.drawImage(MenuScreen.thumb, 0, 0, 20);
			final int n = ResourceUtils.screenHeight - 15 - (MenuScreen.font.lineHeight << 1);
			final int n2 = ResourceUtils.screenHeight - 9 - MenuScreen.font.lineHeight;
			MenuScreen.font.drawString(ResourceUtils.backGraphics, ResourceUtils.screenWidth - 2 - MenuScreen.menuWidth / 2 - MenuScreen.font.measureString(s2) / 2, n + 2, s2);
			MenuScreen.font.drawString(ResourceUtils.backGraphics, ResourceUtils.screenWidth - 2 - MenuScreen.menuWidth / 2 - MenuScreen.font.measureString(s3) / 2, n2 + 2, s3);
			MenuScreen.font.drawString(ResourceUtils.backGraphics, 4, 4, s);
			ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
			ResourceUtils.backGraphics.setGrayScale(0);
			ResourceUtils.backGraphics.drawLine(3, MenuScreen.font.lineHeight + 4, MenuScreen.panelWidth - 2, MenuScreen.font.lineHeight + 4);
		}
	}

	private static void redraw()
	{
		synchronized (AppUtils.lock)
		{
			int n = 0;
			ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
			ResourceUtils.backGraphics.setGrayScale(255);
			ResourceUtils.backGraphics.fillRect(4, MenuScreen.font.lineHeight + 6, MenuScreen.panelWidth - 7, ResourceUtils.screenHeight - 11 - MenuScreen.font.lineHeight);
			ResourceUtils.backGraphics.fillRect(4, ResourceUtils.screenHeight - 5, MenuScreen.panelWidth - 8, 1);
			ResourceUtils.backGraphics.fillRect(4, ResourceUtils.screenHeight - 4, MenuScreen.panelWidth - 9, 1);
			while (n < MenuScreen.visibleCount && n + MenuScreen.scrollOffset < MenuScreen.items.length)
			{
				MenuScreen.font.drawString(ResourceUtils.backGraphics, 6, 8 + MenuScreen.font.lineHeight + n * (MenuScreen.font.lineHeight + 1), MenuScreen.items[n + MenuScreen.scrollOffset]);
				++n;
			}
			if (MenuScreen.scrollOffset > 0)
			{
				MenuScreen.font.drawBytes(ResourceUtils.backGraphics, MenuScreen.panelWidth - 10, 8 + MenuScreen.font.lineHeight, MenuScreen.lines, 0, 1, false, false);
			}
			if (MenuScreen.scrollOffset + MenuScreen.visibleCount < MenuScreen.items.length)
			{
				MenuScreen.font.drawBytes(ResourceUtils.backGraphics, MenuScreen.panelWidth - 10, 8 + MenuScreen.font.lineHeight + (MenuScreen.font.lineHeight + 1) * (MenuScreen.visibleCount - 1), MenuScreen.unchecked, 0, 1, false, false);
			}
		}
		drawSelection(0);
		AppUtils.repaintAll();
	}

	private static final void setItems(final int menuId, final String[] items, final int selectedIndex)
	{
		ResourceUtils.renderer.cancelAndWait();
		ResourceUtils.screenState = 3;
		ResourceUtils.menuId = menuId;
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

	private static void setItem(final int n, final String s)
	{
		MenuScreen.items[n] = s;
		redraw();
		drawSelection(0);
	}

	// Flips the value when the option pattern has 'n' at the given position
	private static final boolean displayFlag(final boolean b, final int index)
	{
		return b ^ AppUtils.strings[118].charAt(index) == 'n';
	}

	public static final void showMainMenu(final int selectedIndex)
	{
		ResourceUtils.renderer.cancelAndWait();
		ResourceUtils.screenState = 3;
		ResourceUtils.frameClock.restart();
		AppUtils.prepareMenu();
		final String[] items = new String[7];
		items[0] = AppUtils.strings[124];
		items[1] = AppUtils.strings[1];
		items[2] = AppUtils.strings[2];
		items[3] = AppUtils.strings[3];
		items[4] = AppUtils.strings[4];
		items[5] = AppUtils.strings[5];
		items[6] = AppUtils.strings[0];
		setItems(0, items, selectedIndex);
		drawFrame();
		drawHeader(AppUtils.strings[6], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	private static void showSettings(final int n)
	{
		AppUtils.prepareMenu();
		ScreenModes.update();
		MenuScreen.screenModeIndex = 127;
		MenuScreen.animationIndex = 5;
		MenuScreen.intervalIndex = 6;
		MenuScreen.settingsBackIndex = 7;
		MenuScreen.settingsEndIndex = 8;
		final String[] items = new String[8];
		items[0] = AppUtils.strings[12];
		items[1] = AppUtils.strings[13];
		items[2] = AppUtils.strings[15];
		items[3] = AppUtils.strings[14];
		items[4] = AppUtils.strings[83];
		ScreenModes.update();
		if (ResourceUtils.animationMode != 0)
		{
			items[MenuScreen.animationIndex] = new StringBuffer().append(AppUtils.strings[17]).append(ResourceUtils.animationMode).toString();
		}
		else
		{
			items[MenuScreen.animationIndex] = new StringBuffer().append(AppUtils.strings[17]).append(AppUtils.strings[89]).toString();
		}
		if (ResourceUtils.slideInterval != 0)
		{
			items[MenuScreen.intervalIndex] = new StringBuffer().append(AppUtils.strings[18]).append(ResourceUtils.slideInterval).toString();
		}
		else
		{
			items[MenuScreen.intervalIndex] = new StringBuffer().append(AppUtils.strings[18]).append(AppUtils.strings[89]).toString();
		}
		items[MenuScreen.settingsBackIndex] = AppUtils.strings[4];
		setItems(2, items, n);
		drawHeader(AppUtils.strings[26], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	private static void showSlideSettings(final int n)
	{
		AppUtils.prepareMenu();
		final String[] items = new String[5];
		for (int i = 0; i < 3; ++i)
		{
			items[i] = new StringBuffer().append(AppUtils.strings[80]).append(i + 1).append(AppUtils.strings[81]).append(ResourceUtils.slideDurations[i]).toString();
		}
		items[3] = AppUtils.motionLabel();
		items[4] = AppUtils.strings[4];
		setItems(8, items, 0);
		drawHeader(AppUtils.strings[82], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	public static final void showBookmarks(final int n)
	{
		final String[] items = new String[16];
		items[0] = AppUtils.strings[19];
		items[1] = AppUtils.strings[20];
		items[2] = "-----------";
		for (int i = 0; i < 10; ++i)
		{
			if (ResourceUtils.bookmarkTexts[i] != null)
			{
				String substring = new StringBuffer().append("[").append(ResourceUtils.bookmarkPositions[i] / 128 + 1).append("] ").append(ResourceUtils.bookmarkTexts[i]).toString();
				final int n2 = MenuScreen.panelWidth - 10;
				int length = substring.length();
				if (MenuScreen.font.measureString(substring) > n2)
				{
					while (MenuScreen.font.measureString(substring.substring(0, length)) > n2)
					{
						--length;
					}
					substring = substring.substring(0, length);
				}
				items[i + 3] = substring;
			}
			else
			{
				items[i + 3] = new StringBuffer().append(AppUtils.strings[21]).append(i + 1).toString();
			}
		}
		items[13] = "-----------";
		items[14] = AppUtils.strings[22];
		items[15] = AppUtils.strings[4];
		setItems(3, items, n);
		drawHeader(AppUtils.strings[23], AppUtils.strings[24], AppUtils.strings[25]);
		redraw();
	}

	public static final void openBookmarks(final boolean b)
	{
		if (b)
		{
			ResourceUtils.renderer.cancelAndWait();
			ResourceUtils.screenState = 3;
			ResourceUtils.frameClock.restart();
			drawFrame();
		}
		AppUtils.prepareMenu();
		ResourceUtils.readyFlag = !b;
		showBookmarks(0);
	}

	public static final void showDisplaySettings(final int n)
	{
		AppUtils.prepareMenu();
		int n2;
		if (AppUtils.colorDisplay)
		{
			MenuScreen.displayBackIndex = 11;
			n2 = 11 + 1;
		}
		else
		{
			MenuScreen.displayBackIndex = 7;
			n2 = 7 + 1;
		}
		final String[] items = new String[n2];
		items[0] = AppUtils.withFlag(AppUtils.strings[44], displayFlag(ResourceUtils.firstDisplayOption, 8));
		items[1] = PageTurnText.label();
		items[2] = AppUtils.withFlag(new StringBuffer().append(AppUtils.strings[46]).append(CommonUtils.fromBytes(MenuScreen.checked, 0, 1)).toString(), ResourceUtils.checkedMarkOn);
		items[3] = AppUtils.withFlag(new StringBuffer().append(AppUtils.strings[46]).append(CommonUtils.fromBytes(MenuScreen.unchecked, 0, 1)).toString(), ResourceUtils.uncheckedMarkOn);
		items[4] = AppUtils.withFlag(AppUtils.strings[47], displayFlag(ResourceUtils.shadowOn, 9));
		items[5] = new StringBuffer().append(AppUtils.strings[125]).append(ResourceUtils.orientation * 90).toString();
		items[6] = AppUtils.withFlag(AppUtils.strings[134], ResourceUtils.rotationEnabled);
		if (AppUtils.colorDisplay)
		{
			items[7] = AppUtils.strings[121];
			items[8] = AppUtils.strings[122];
			items[9] = AppUtils.strings[126];
			items[10] = AppUtils.strings[132];
		}
		items[MenuScreen.displayBackIndex] = AppUtils.strings[4];
		setItems(6, items, n);
		drawHeader(AppUtils.strings[48], AppUtils.strings[7], AppUtils.strings[8]);
		redraw();
	}

	public static final boolean applySettings()
	{
		ResourceUtils.applyOrientation(ResourceUtils.orientation, false);
		AppUtils.prepareMenu();
		TextRenderer menuFont = null;
		MenuScreen.thumb = null;
		MenuScreen.menuGraphics = null;
		int paletteColor;
		int paletteColor2;
		if (ResourceUtils.shadowOn)
		{
			paletteColor = CommonUtils.palette[ResourceUtils.accentIndex];
			paletteColor2 = CommonUtils.palette[ResourceUtils.borderIndex];
		}
		else
		{
			paletteColor2 = CommonUtils.palette[ResourceUtils.accentIndex];
			paletteColor = CommonUtils.palette[ResourceUtils.borderIndex];
		}
		if (ResourceUtils.menuLayout != ResourceUtils.renderer.textSource.spacing || ResourceUtils.renderer.textSource.encoding != ResourceUtils.fontStyle || ResourceUtils.renderer.textSource.charset != ResourceUtils.textAlign || ResourceUtils.renderer.textSource.inverted != ResourceUtils.shadowOn || ResourceUtils.renderer.textSource.mirrored != ResourceUtils.autoScroll || (ResourceUtils.renderer.textSource.offsetX == 0 && (ResourceUtils.renderer.textSource.fgColor != paletteColor2 || ResourceUtils.renderer.textSource.bgColor != paletteColor)))
		{
			AppUtils.showMessage(AppUtils.strings[50]);
			final PageRenderer pageRenderer;
			(pageRenderer = ResourceUtils.renderer).textSource = null;
			CommonUtils.collectGarbageIfLowMemory();
			menuFont = FontRegistry.createFont(FontRegistry.findFontIndex(ResourceUtils.menuLayout), ResourceUtils.textAlign, ResourceUtils.fontStyle);
			ResourceUtils.resumeAllowed = true;
		}
		if (ResourceUtils.resumeAllowed)
		{
			try
			{
				ResourceUtils.renderer.applyFont(menuFont);
			}
			catch (Exception ex)
			{
			}
			ResourceUtils.reloadPage();
		}
		AppUtils.saveOptions(false);
		if (ResourceUtils.hdrPosition == null)
		{
			ResourceUtils.openFile("");
			return false;
		}
		return true;
	}

	public static final void leaveBookmarks()
	{
		if (ResourceUtils.readyFlag)
		{
			showMainMenu(2);
			return;
		}
		if (applySettings())
		{
			ResourceUtils.applyOrientation(ResourceUtils.orientation, false);
			ResourceUtils.screenState = 11;
			ResourceUtils.menuId = 0;
			ResourceUtils.frameClock.restart();
		}
	}

	public static final void resumeMenu()
	{
		if (ResourceUtils.readyFlag)
		{
			ResourceUtils.screenState = 3;
			MIDlet1.Canvas.repaint();
			return;
		}
		if (applySettings())
		{
			ResourceUtils.screenState = 11;
			ResourceUtils.menuId = 0;
			ResourceUtils.frameClock.restart();
		}
	}

	private static void drawButton(final Graphics graphics, final int n)
	{
		graphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(ResourceUtils.screenWidth - 1 - MenuScreen.menuWidth, n + 1, MenuScreen.menuWidth - 3, MenuScreen.font.lineHeight + 1);
		graphics.setGrayScale(0);
		graphics.drawRect(ResourceUtils.screenWidth - 2 - MenuScreen.menuWidth, n, MenuScreen.menuWidth - 2, MenuScreen.font.lineHeight + 2);
		graphics.drawLine(ResourceUtils.screenWidth - 1 - MenuScreen.menuWidth, n + 3 + MenuScreen.font.lineHeight, ResourceUtils.screenWidth - 6, n + 3 + MenuScreen.font.lineHeight);
		graphics.drawLine(ResourceUtils.screenWidth - 3, n, ResourceUtils.screenWidth - 3, n + MenuScreen.font.lineHeight);
		graphics.drawLine(ResourceUtils.screenWidth - 5, n + 1 + MenuScreen.font.lineHeight, ResourceUtils.screenWidth - 5, n + 1 + MenuScreen.font.lineHeight);
	}

	private static void drawSelection(final int unused)
	{
		synchronized (AppUtils.lock)
		{
			ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
			ResourceUtils.backGraphics.setGrayScale(0);
			ResourceUtils.backGraphics.drawRect(4, 7 + MenuScreen.font.lineHeight + (MenuScreen.font.lineHeight + 1) * MenuScreen.selectedIndex - 1, MenuScreen.panelWidth - 7 - 1, MenuScreen.font.lineHeight + 1 + 1);
			if (MenuScreen.selectedIndex == MenuScreen.visibleCount - 1)
			{
				ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
				ResourceUtils.backGraphics.setGrayScale(0);
				ResourceUtils.backGraphics.drawLine(MenuScreen.panelWidth - 4, ResourceUtils.screenHeight - 5, MenuScreen.panelWidth - 4, ResourceUtils.screenHeight - 5);
			}
		}
		// Color swatches next to the color items of the display menu
		if (AppUtils.colorDisplay && ResourceUtils.menuId == 6)
		{
			for (int i = 0; i < MenuScreen.visibleCount; ++i)
			{
				if (i + MenuScreen.scrollOffset < MenuScreen.items.length)
				{
					boolean b = false;
					if (i + MenuScreen.scrollOffset == 7)
					{
						ResourceUtils.backGraphics.setColor(CommonUtils.palette[ResourceUtils.accentIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 8)
					{
						ResourceUtils.backGraphics.setColor(CommonUtils.palette[ResourceUtils.borderIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 9)
					{
						ResourceUtils.backGraphics.setColor(CommonUtils.palette[ResourceUtils.textIndex]);
						b = true;
					}
					if (i + MenuScreen.scrollOffset == 10)
					{
						ResourceUtils.backGraphics.setColor(CommonUtils.palette[ResourceUtils.fourthColorIndex]);
						b = true;
					}
					if (b)
					{
						ResourceUtils.backGraphics.setClip(0, 0, ResourceUtils.screenWidth, ResourceUtils.screenHeight);
						final int n = MenuScreen.panelWidth - MenuScreen.font.lineHeight - 6;
						final int n2 = 8 + MenuScreen.font.lineHeight + i * (MenuScreen.font.lineHeight + 1) - 1;
						ResourceUtils.backGraphics.fillRect(n, n2, MenuScreen.font.lineHeight + 1, MenuScreen.font.lineHeight + 1);
						ResourceUtils.backGraphics.setGrayScale(0);
						ResourceUtils.backGraphics.drawRect(n - 1, n2 - 1, MenuScreen.font.lineHeight + 2, MenuScreen.font.lineHeight + 2);
					}
				}
			}
		}
	}

	private static final boolean colorsAvailable()
	{
		if (ResourceUtils.menuLayout >= 5 && ResourceUtils.menuLayout <= 8)
		{
			return true;
		}
		AppUtils.showMessage(AppUtils.strings[123]);
		ResourceUtils.messageTimeout = System.currentTimeMillis() + 2000L;
		ResourceUtils.screenState = 20;
		return false;
	}

	public static final void handleInput()
	{
		if (MenuScreen.redrawAt != 0L && MenuScreen.redrawAt < System.currentTimeMillis())
		{
			MenuScreen.redrawAt = 0L;
			redraw();
		}
		switch (ResourceUtils.isClosed)
		{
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
				ResourceUtils.isClosed = 0;
				break;
			}
			case 3:
			{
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
				ResourceUtils.isClosed = 0;
				break;
			}
			case 2:
			case 5:
			{
				switch (ResourceUtils.menuId)
				{
					case 0:
					{
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								ResourceUtils.openFile("resource2:res/book");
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
								ResourceUtils.openFile("resource:res/rmhelp.txt");
								break;
							}
							case 4:
							{
								if (applySettings())
								{
									ResourceUtils.screenState = 11;
									ResourceUtils.menuId = 0;
									ResourceUtils.frameClock.restart();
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
						final byte b = (byte)(MenuScreen.scrollOffset + MenuScreen.selectedIndex);
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								AppUtils.prepareMenu();
								final String[] items = new String[FontRegistry.fontCount + 1 + 3];
								items[0] = AppUtils.withFlag(AppUtils.strings[99], displayFlag(ResourceUtils.textAlign != 0, 0));
								items[1] = AppUtils.withFlag(AppUtils.strings[108], displayFlag(!ResourceUtils.autoScroll, 1));
								items[2] = "-----------";
								int n3 = 0;
								for (int i = 0; i < FontRegistry.fontCount; ++i)
								{
									int index;
									if ((index = FontRegistry.fontNames[i].indexOf(".", 0)) < 0)
									{
										index = FontRegistry.fontNames[i].length();
									}
									int n4;
									if ((n4 = FontRegistry.fontNames[i].lastIndexOf('\\')) < 0)
									{
										n4 = 0;
									}
									else
									{
										++n4;
									}
									items[i + 3] = FontRegistry.fontNames[i].substring(n4, index);
									if (FontRegistry.fontIds[i] == ResourceUtils.menuLayout)
									{
										n3 = i + 3;
									}
								}
								items[FontRegistry.fontCount + 3] = AppUtils.strings[4];
								MenuScreen.fontBackIndex = FontRegistry.fontCount + 3;
								setItems(4, items, n3);
								drawHeader(AppUtils.strings[49], AppUtils.strings[7], AppUtils.strings[8]);
								redraw();
								break;
							}
							case 1:
							{
								AppUtils.prepareMenu();
								final String[] items2 = new String[9];
								items2[0] = AppUtils.withFlag(AppUtils.strings[36], displayFlag(ResourceUtils.firstTextOption, 2));
								items2[1] = AppUtils.withFlag(AppUtils.strings[37], displayFlag(ResourceUtils.secondTextOption, 3));
								items2[2] = AppUtils.withFlag(AppUtils.strings[38], displayFlag(ResourceUtils.darkVibrate, 4));
								items2[3] = AppUtils.withFlag(AppUtils.strings[39], displayFlag(ResourceUtils.fourthTextOption, 5));
								items2[4] = AppUtils.withFlag(AppUtils.strings[40], displayFlag(ResourceUtils.fifthTextOption, 6));
								items2[5] = new StringBuffer().append(AppUtils.strings[41]).append(ResourceUtils.gradientIntensity).toString();
								items2[6] = AppUtils.withFlag(AppUtils.strings[42], displayFlag(ResourceUtils.seventhTextOption, 7));
								items2[7] = AppUtils.withFlag(AppUtils.strings[133], ResourceUtils.eighthTextOption);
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
								AppUtils.prepareMenu();
								final String[] items3 = new String[5];
								items3[0] = AppUtils.strings[94];
								items3[1] = AppUtils.strings[95];
								items3[2] = AppUtils.strings[96];
								items3[3] = AppUtils.strings[97];
								items3[4] = AppUtils.strings[4];
								setItems(7, items3, ResourceUtils.fontStyle);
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
								if (b == MenuScreen.screenModeIndex)
								{
									if (++ResourceUtils.screenMode > 10)
									{
										ResourceUtils.screenMode = 0;
									}
									ScreenModes.update();
									if (ResourceUtils.screenMode > 1)
									{
										ResourceUtils.screenMode = 0;
									}
									final byte b2 = MenuScreen.screenModeIndex;
									ScreenModes.update();
									setItem(b2, (ResourceUtils.screenMode > 0) ? new StringBuffer().append(AppUtils.strings[16]).append(AppUtils.strings[9].substring(1)).toString() : new StringBuffer().append(AppUtils.strings[16]).append(AppUtils.strings[10].substring(1)).toString());
									AppUtils.applyScreenMode(ResourceUtils.screenMode);
									break;
								}
								if (b == MenuScreen.animationIndex)
								{
									if ((ResourceUtils.animationMode += 5) > 20)
									{
										ResourceUtils.animationMode = 0;
									}
									if (ResourceUtils.animationMode != 0)
									{
										setItem(MenuScreen.animationIndex, new StringBuffer().append(AppUtils.strings[17]).append(ResourceUtils.animationMode).toString());
										break;
									}
									setItem(MenuScreen.animationIndex, new StringBuffer().append(AppUtils.strings[17]).append(AppUtils.strings[89]).toString());
									break;
								}
								else if (b == MenuScreen.intervalIndex)
								{
									ResourceUtils.fileSize = System.currentTimeMillis();
									if ((ResourceUtils.slideInterval += 10) > 60)
									{
										ResourceUtils.slideInterval = 0;
									}
									if (ResourceUtils.slideInterval != 0)
									{
										setItem(MenuScreen.intervalIndex, new StringBuffer().append(AppUtils.strings[18]).append(ResourceUtils.slideInterval).toString());
										break;
									}
									setItem(MenuScreen.intervalIndex, new StringBuffer().append(AppUtils.strings[18]).append(AppUtils.strings[89]).toString());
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
						final int n5 = MenuScreen.scrollOffset + MenuScreen.selectedIndex;
						if (n5 == 0)
						{
							InputDialog.show(AppUtils.strings[55], 2, String.valueOf(ResourceUtils.endPosition / 128 + 1), (byte)0);
						}
						else if (n5 == 1)
						{
							InputDialog.show(AppUtils.strings[56], 0, ResourceUtils.searchText, (byte)4);
						}
						else if (n5 >= 3 && n5 < 13)
						{
							InputDialog.show("BOOKMARK:", 0, ResourceUtils.bookmarkText(), (byte)8);
						}
						else if (n5 == 14)
						{
							ResourceUtils.addBookmark();
						}
						if (n5 == 15)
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
								if (ResourceUtils.textAlign != 0)
								{
									ResourceUtils.textAlign = 0;
								}
								else
								{
									ResourceUtils.textAlign = 1;
								}
								setItem(0, AppUtils.withFlag(AppUtils.strings[99], displayFlag(ResourceUtils.textAlign != 0, 0)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 1:
							{
								ResourceUtils.autoScroll = !ResourceUtils.autoScroll;
								setItem(1, AppUtils.withFlag(AppUtils.strings[108], displayFlag(!ResourceUtils.autoScroll, 1)));
								ResourceUtils.resumeAllowed = true;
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
								ResourceUtils.menuLayout = FontRegistry.fontIds[MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3];
								ResourceUtils.shadowOn &= FontRegistry.fontAvailable[MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3];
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
								ResourceUtils.firstTextOption = !ResourceUtils.firstTextOption;
								setItem(0, AppUtils.withFlag(AppUtils.strings[36], displayFlag(ResourceUtils.firstTextOption, 2)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 1:
							{
								ResourceUtils.secondTextOption = !ResourceUtils.secondTextOption;
								setItem(1, AppUtils.withFlag(AppUtils.strings[37], displayFlag(ResourceUtils.secondTextOption, 3)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 2:
							{
								ResourceUtils.darkVibrate = !ResourceUtils.darkVibrate;
								setItem(2, AppUtils.withFlag(AppUtils.strings[38], displayFlag(ResourceUtils.darkVibrate, 4)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 3:
							{
								ResourceUtils.fourthTextOption = !ResourceUtils.fourthTextOption;
								setItem(3, AppUtils.withFlag(AppUtils.strings[39], displayFlag(ResourceUtils.fourthTextOption, 5)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 4:
							{
								ResourceUtils.fifthTextOption = !ResourceUtils.fifthTextOption;
								setItem(4, AppUtils.withFlag(AppUtils.strings[40], displayFlag(ResourceUtils.fifthTextOption, 6)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 5:
							{
								if (++ResourceUtils.gradientIntensity > 3)
								{
									ResourceUtils.gradientIntensity = -2;
								}
								setItem(5, new StringBuffer().append(AppUtils.strings[41]).append(ResourceUtils.gradientIntensity).toString());
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 6:
							{
								ResourceUtils.seventhTextOption = !ResourceUtils.seventhTextOption;
								setItem(6, AppUtils.withFlag(AppUtils.strings[42], displayFlag(ResourceUtils.seventhTextOption, 7)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 7:
							{
								ResourceUtils.eighthTextOption = !ResourceUtils.eighthTextOption;
								setItem(7, AppUtils.withFlag(AppUtils.strings[133], ResourceUtils.eighthTextOption));
								ResourceUtils.resumeAllowed = true;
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
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex == MenuScreen.displayBackIndex)
						{
							showSettings(2);
							break;
						}
						switch (MenuScreen.scrollOffset + MenuScreen.selectedIndex)
						{
							case 0:
							{
								ResourceUtils.firstDisplayOption = !ResourceUtils.firstDisplayOption;
								setItem(0, AppUtils.withFlag(AppUtils.strings[44], displayFlag(ResourceUtils.firstDisplayOption, 8)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 1:
							{
								if (++ResourceUtils.pageTurnMode > 2)
								{
									ResourceUtils.pageTurnMode = 0;
								}
								setItem(1, PageTurnText.label());
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 2:
							{
								ResourceUtils.checkedMarkOn = !ResourceUtils.checkedMarkOn;
								setItem(2, AppUtils.withFlag(new StringBuffer().append(AppUtils.strings[46]).append(CommonUtils.fromBytes(MenuScreen.checked, 0, 1)).toString(), ResourceUtils.checkedMarkOn));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 3:
							{
								ResourceUtils.uncheckedMarkOn = !ResourceUtils.uncheckedMarkOn;
								setItem(3, AppUtils.withFlag(new StringBuffer().append(AppUtils.strings[46]).append(CommonUtils.fromBytes(MenuScreen.unchecked, 0, 1)).toString(), ResourceUtils.uncheckedMarkOn));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 4:
							{
								if (!FontRegistry.fontAvailable[FontRegistry.findFontIndex(ResourceUtils.menuLayout)])
								{
									AppUtils.showMessage(AppUtils.strings[120]);
									ResourceUtils.messageTimeout = System.currentTimeMillis() + 2000L;
									ResourceUtils.screenState = 18;
									break;
								}
								ResourceUtils.shadowOn = !ResourceUtils.shadowOn;
								setItem(4, AppUtils.withFlag(AppUtils.strings[47], displayFlag(ResourceUtils.shadowOn, 9)));
								ResourceUtils.resumeAllowed = true;
								break;
							}
							case 5:
							{
								ResourceUtils.orientation = (byte)((ResourceUtils.orientation + 1) % 4);
								setItem(5, new StringBuffer().append(AppUtils.strings[125]).append(ResourceUtils.orientation * 90).toString());
								break;
							}
							case 6:
							{
								ResourceUtils.rotationEnabled = !ResourceUtils.rotationEnabled;
								setItem(6, AppUtils.withFlag(AppUtils.strings[134], ResourceUtils.rotationEnabled));
								break;
							}
							case 7:
							{
								if (MenuScreen.displayBackIndex == 7 || !colorsAvailable())
								{
									break;
								}
								if (++ResourceUtils.accentIndex >= 16)
								{
									ResourceUtils.accentIndex = 0;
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
								if (++ResourceUtils.borderIndex >= 16)
								{
									ResourceUtils.borderIndex = 0;
								}
								ResourceUtils.textIndex = ResourceUtils.borderIndex;
								redraw();
								break;
							}
							case 9:
							{
								if (!colorsAvailable())
								{
									break;
								}
								if (!ResourceUtils.shadowOn)
								{
									if (++ResourceUtils.textIndex >= 16)
									{
										ResourceUtils.textIndex = 0;
									}
									redraw();
									ResourceUtils.renderer.resetSlots();
									break;
								}
								AppUtils.showMessage(AppUtils.strings[127]);
								ResourceUtils.messageTimeout = System.currentTimeMillis() + 2000L;
								ResourceUtils.screenState = 20;
								break;
							}
							case 10:
							{
								if (++ResourceUtils.fourthColorIndex >= 16)
								{
									ResourceUtils.fourthColorIndex = 0;
								}
								redraw();
								break;
							}
						}
						break;
					}
					case 7:
					{
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex < 4)
						{
							ResourceUtils.fontStyle = (byte)(MenuScreen.scrollOffset + MenuScreen.selectedIndex);
							ResourceUtils.resumeAllowed = true;
						}
						showSettings(3);
						break;
					}
					case 8:
					{
						final int n6 = MenuScreen.scrollOffset + MenuScreen.selectedIndex;
						if (n6 < 3)
						{
							ResourceUtils.slideDurations[n6] += 100;
							if (ResourceUtils.slideDurations[n6] > 3000)
							{
								ResourceUtils.slideDurations[n6] = 100;
							}
							setItem(n6, new StringBuffer().append(AppUtils.strings[80]).append(n6 + 1).append(AppUtils.strings[81]).append(ResourceUtils.slideDurations[n6]).toString());
							break;
						}
						if (n6 == 3)
						{
							if (++ResourceUtils.motionMode > 2)
							{
								ResourceUtils.motionMode = 0;
							}
							setItem(3, AppUtils.motionLabel());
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
				switch (ResourceUtils.menuId)
				{
					case 0:
					{
						if (applySettings())
						{
							ResourceUtils.screenState = 11;
							ResourceUtils.menuId = 0;
							ResourceUtils.frameClock.restart();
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
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex >= 3 && MenuScreen.scrollOffset + MenuScreen.selectedIndex < 13)
						{
							if (applySettings())
							{
								ResourceUtils.openBookmark(MenuScreen.scrollOffset + MenuScreen.selectedIndex - 3);
							}
							break;
						}
						if (MenuScreen.scrollOffset + MenuScreen.selectedIndex == 14)
						{
							if (applySettings())
							{
								ResourceUtils.addBookmark();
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
		ResourceUtils.isClosed = 0;
		AppUtils.checkTimers();
	}
}
