package emulator;

import framework.engine.core.ads.AdBase;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
* Starts the program in MicroEmulator's phone, in this JVM, and works its
* keys and screen as the phone does. The record stores are files under
* target/, so that a second start reads what the first one saved.
**/
public final class Phone
{
	/**
	 * soundMark and soundSince watch this file's length and modification time.
	 */
	public static final File SOUND = new File("/tmp/program-sound.raw");

	private static Process adServer;

	/**
	 * While set, start() returns at once; quit() clears it.
	 */
	private static boolean started;

	// The URLs the program asked the phone to open with platformRequest:
	public static final Vector urls = new Vector();

	/**
	 * MicroEmulator reports a platformRequest as a message with this text, and the URL is the rest
	 * of it.
	 */
	static
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable thrown)
			{
				String asked = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(asked))
				{
					urls.addElement(text.substring(asked.length()));
				}
			}
		});
	}

	// Starts the MIDlet (again, after quit()) and waits for the splash to end.
	public static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		started = true;
		if (adServer == null)
		{
			startAdServer();
		}
		// This must be set before Headless.main, so that the record stores go under target/phone
		// and survive a restart.
		System.setProperty("user.home", new File("target/phone").getAbsolutePath());
		// With the system class loader, the program and these tests share AdBase's statics.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "MIDletEntry"});
		waitFor("the first view", new Condition()
		{
			public boolean holds()
			{
				return AdBase.currentView != AdBase.NO_VIEW;
			}
		});
	}

	// Quits the program as the phone does when it is closed.
	public static void quit() throws Exception
	{
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// Clearing this flag lets the next start() launch the MIDlet again.
		started = false;
		Thread.sleep(300);
	}

	public static void startAdServer() throws Exception
	{
		String java = System.getProperty("java.home") + "/bin/java";
		// redirectOutput empties the log file at every server start, so log() holds only the
		// latest server's lines.
		adServer = new ProcessBuilder(java, "stubs/AdServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/adserver.log")).start();
		final Process server = adServer;
		// Each started server gets its own hook, so it ends with the JVM.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				server.destroy();
			}
		});
		// This waits up to 100 × 100 ms = 10 s for the startup line.
		for (int i = 0; i < 100 && !log().contains("ad server on port"); i++)
		{
			Thread.sleep(100);
		}
		if (!log().contains("ad server on port"))
		{
			throw new IllegalStateException("the ad server stand-in did not start: " + log());
		}
	}

	public static void stopAdServer() throws Exception
	{
		adServer.destroy();
		// The test waits for the process to end so the port is free; null makes start() launch the
		// server again.
		adServer.waitFor();
		adServer = null;
	}

	// What the ad server printed.
	public static String log() throws Exception
	{
		File f = new File("target/adserver.log");
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void key(int keyCode)
	{
		// The key is pressed and released, as one keystroke.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	public static void fire()
	{
		key(keyFor(Canvas.FIRE));
	}

	// A key of the phone for a game action (Canvas.RIGHT, ...).
	public static int keyFor(int gameAction)
	{
		// A Canvas must be showing; while a TextBox is current, the cast throws.
		return ((Canvas) display().getCurrent()).getKeyCode(gameAction);
	}

	// The screen's pixels, as the phone paints them.
	public static int[] screen()
	{
		int w = AdBase.SCREEN_WIDTH;
		Image screen = Image.createImage(w, AdBase.SCREEN_HEIGHT);
		// The current screen is painted into an image of the screen's size.
		display().paint(screen.getGraphics());
		int[] rgb = new int[w * AdBase.SCREEN_HEIGHT];
		screen.getRGB(rgb, 0, w, 0, 0, w, AdBase.SCREEN_HEIGHT);
		return rgb;
	}

	public static int pixel(int x, int y)
	{
		// Rows are SCREEN_WIDTH long: with width 240, (88, 10) is index 2488.
		return screen()[y * AdBase.SCREEN_WIDTH + x] & 0xFFFFFF;
	}

	public static boolean screenHas(int color)
	{
		int[] rgb = screen();
		for (int i = 0; i < rgb.length; i++)
		{
			if ((rgb[i] & 0xFFFFFF) == color)
			{
				return true;
			}
		}
		return false;
	}

	// Waits until the sound stand-in has written out what it had (it takes
	// about real time), then tells when its file was last written.
	public static long soundMark() throws Exception
	{
		long length;
		do
		{
			// A missing file has length 0 and time 0, so the loop settles at once.
			length = SOUND.length();
			Thread.sleep(1500);
		}
		while (SOUND.length() != length);
		return SOUND.lastModified();
	}

	// Waits until sound is written to the stand-in's file after the mark.
	public static void soundSince(final long mark) throws Exception
	{
		waitFor("sound in " + SOUND, new Condition()
		{
			public boolean holds()
			{
				// Both must hold: a new time alone could come from an empty write.
				return SOUND.lastModified() != mark && SOUND.length() > 0;
			}
		});
	}

	public static void tap(int x, int y)
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	// Gets from wherever the program is to the main view, through the ad.
	public static void toMainView() throws Exception
	{
		if (AdBase.currentView != 0)
		{
			AdBase.switchView(0);
		}
		waitFor("the main view", new Condition()
		{
			public boolean holds()
			{
				if (AdBase.currentView == 1)
				{
					// The key is pressed on every poll while the ad shows, because it leads
					// nowhere until the ad's countdown ends.
					key(AdBase.RIGHT_SOFT);
				}
				return AdBase.currentView == 0;
			}
		});
	}

	// Waits until the view with this id is on screen.
	public static void view(final int id) throws Exception
	{
		waitFor("view " + id, new Condition()
		{
			public boolean holds()
			{
				return AdBase.currentView == id;
			}
		});
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) throws Exception
	{
		// The condition is polled every 100 ms for up to 20 s; an exception from it ends the wait.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
