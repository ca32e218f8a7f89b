import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * <p>
 * The MIDlet's main class.
 * </p>
 *
 * @see javax.microedition.midlet.MIDlet
 */
public class MIDlet1 extends MIDlet implements Runnable
{
	// use a single static instance to facilitate closing and restoring the
	// application
	public static MIDlet1 instance;
	public static ReaderScreen Canvas;
	public static TextCodec CPMan;
	public static AppUtils common;

	public boolean HasBeenPaused = false;

	public MIDlet1()
	{
		System.gc();
		instance = this;
	}


	public void startApp()
	{
		// resuming after a pause: everything is already set up
		if (HasBeenPaused) {
			HasBeenPaused = false;

			return;
		}

		ResourceUtils.collectGarbageIfLowMemory();
		AppUtils.resetState(10);
		common = new AppUtils();

		ResourceUtils.collectGarbageIfLowMemory();
		Canvas = new ReaderScreen();
	}


	public void pauseApp()
	{
		HasBeenPaused = true;
		// The slideshow is stopped so its timer does not advance pages while paused.
		ReaderScreen.stopSlideshow();	
	}


	/**
	 * Called by the Application Management Software (AMS) to shut down the
	 * application.
	 *
	 * @param unconditional
	 *            Ignoring the unconditional flag.
	 */
	public void destroyApp(boolean unconditional)
	{
		Canvas.shutdown();
		Display.getDisplay(this).setCurrent(null);
		Canvas = null;
	}


	/**
	 * Terminates this MIDlet.
	 */
	public static void quitApp()
	{
		// destroyApp must run before notifyDestroyed. instance is null afterwards.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}


	/**
	 * Quits the MIDlet serially, i.e. from the display's event thread via
	 * <code>callSerially</code>.
	 */
	public static void QuitMidletSerially()
	{
		// callSerially runs run() on the event thread, which then quits.
		Display.getDisplay( instance ).callSerially( instance );
	}


	public void run()
	{
		quitApp();
	}
}
