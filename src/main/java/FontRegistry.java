import javax.microedition.lcdui.Font;

/**
 * Manages font selection and creation for the reader.
 * Supports both built-in system fonts and external bitmap fonts
 * from resources.
 *
 * Font IDs:
 * - ID 0-4: BitmapFont from res/NAME.fnt (system font if loading fails)
 * - ID 5: FontRenderer (Small)
 * - ID 6: FontRenderer (Small bold)
 * - ID 7: FontRenderer (Medium)
 * - ID 8: FontRenderer (Large)
 * - Other IDs: BitmapFont opened with the font name as path
 */
public final class FontRegistry {

   // Font collection
   public static int fontCount;
   /**
    * initFonts fills at most 9 of the 20 slots: 0-3 for built-in fonts and 4-8 for configured
    * ones.
    */
   public static String[] fontNames = new String[20];
   public static int[] fontIds = new int[20];
   public static boolean[] fontAvailable = new boolean[20];
   public static int defaultFontId;
   public static boolean usingFallback;

   private static TextRenderer fallbackFont;

   /**
    * Initializes the font collection and populates fontNames array.
    * Must be called before createFont().
    *
    * External bitmap fonts are named by "fontN" config entries where N=1..5.
    * Each font is checked against the resource file res/NAME.fnt.
    *
    * @param fallback fallback font if font creation fails
    */
   public static void initFonts(TextRenderer fallback){

      // Store fallback for later use
      FontRegistry.fallbackFont = fallback;

      // Collect metrics for built-in system fonts (determined at runtime)
      int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
      int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();

      ResourceUtils.collectGarbageIfLowMemory();

      // Built-in fonts (IDs 5, 6, 7, 8)
      fontNames[0] = "Std " + (smallHeight - 2);  // Small
      fontIds[0] = 5;
      fontAvailable[0] = true;

      fontNames[1] = "Std " + (smallHeight  -2) + "(Bold)";  // Small bold
      fontIds[1] = 6;
      fontAvailable[1] = true;

      fontNames[2] = "Std " + (mediumHeight - 2);  // Medium
      fontIds[2] = 7;
      fontAvailable[2] = true;

      fontNames[3] = "Std " + (largeHeight - 2);  // Large
      fontIds[3] = 8;
      fontAvailable[3] = true;

      // We start with the 4 built-in fonts
      fontCount = 4;
      defaultFontId = 5;  // Start with font ID 5

      // Load external bitmap fonts dynamically from config
      for (int ii = 0; ii <= 4; ii++){
         String name = ResourceUtils.getConfigValue("font" + (ii + 1));
         if (name == null)
            break;

         // The config value is the font name
         fontNames[ii + 4] = name;
         fontIds[ii + 4] = ii;
         defaultFontId = ii;  // External fonts are default
         fontAvailable[ii + 4] = BitmapFont.isValidFont("resource:res/" + fontNames[ii + 4] + ".fnt");
         fontCount++;
      }
   }

   /**
    * Creates a font based on the font index and settings.
    *
    * @param index Font index
    * @param charset Character table, 1 for capitals only
    * @param codePage Code page table (0 for none)
    * @return Appropriate font
    */
   public static TextRenderer createFont(int index, byte charset, byte codePage){

      TextRenderer newFont = null;
      // The flag is reset on every call so it describes only the font returned last.
      FontRegistry.usingFallback = false; // Reset fallback status
      // Identify type and create.
      try{
         // An index outside the arrays throws, and the catch below returns fallbackFont.
         switch(FontRegistry.fontIds[index]){
            // External bitmap fonts
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               try{
                  BitmapFont font = new BitmapFont("resource:res/" + fontNames[index] + ".fnt", charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse);
                  // The constructor derives an id of at least 1010 from the name. Replacing it
                  // with the registry id lets findFontIndex locate this font.
                  font.fontId = fontIds[index];
                  return font;
               }
               catch (Exception e){
                  // Bitmap font failed, use a system font instead
                  FontRegistry.usingFallback = true;
                  // The replacement font uses id 5 and fixed colour indices 0 and 1 instead of the
                  // reader's colours.
                  newFont = new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, 0, 1);
               }
               break;

            // Small
            case 5:
               newFont = new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, ReaderScreen.textColorIndex, ReaderScreen.backgroundColorIndex);
               break;
            case 6:
               newFont = new FontRenderer(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, ReaderScreen.textColorIndex, ReaderScreen.backgroundColorIndex);
               break;

            // Medium
            case 7:
               newFont = new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, ReaderScreen.textColorIndex, ReaderScreen.backgroundColorIndex);
               break;

            // Large
            case 8:
               newFont = new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, ReaderScreen.textColorIndex, ReaderScreen.backgroundColorIndex);
               break;

            // initFonts never assigns ids outside 0-8. For any other id, the name is used as the
            // whole path.
            default:
               // External font opened by its name
               try{
                  // Try to create BitmapFont for external fonts
                  newFont = new BitmapFont(fontNames[index], charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse);
               }
               catch (Exception e){
                  // If BitmapFont fails, fall back to a system font
                  FontRegistry.usingFallback = true;
                  newFont = new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, charset, ReaderScreen.accentsOff, codePage, ReaderScreen.inverse, 0, 1);
               }
               break;
         }

         return newFont;
      }
      catch (Exception e){
         // fallbackFont is null until initFonts has run.
         return fallbackFont;
      }
   }

   /**
    * Finds the index of a font by its ID.
    *
    * @param id Font ID to find
    * @return Font index, or -1 if not found
    */
   public static int findFontIndex(int id){
      // Only the first fontCount slots are searched, and the first match wins.
      for (int ii = 0; ii < FontRegistry.fontCount; ii++){
         if (FontRegistry.fontIds[ii] == id)
            return ii;
      }
      return -1;
   }

}
