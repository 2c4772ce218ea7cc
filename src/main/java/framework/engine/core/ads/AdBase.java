package framework.engine.core.ads;

import app.markup.model.Element;
import framework.ui.layout.Container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
* The engine: the MIDlet that holds the settings, shows the views
* of /app.xml and hands their widgets the ticks, keys and pointer.
**/
public abstract class AdBase extends MIDlet
{
	public static final int NO_VIEW = -1;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int TICK_MILLIS = 100;

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	// The screen less the soft key bar:
	public static int CANVAS_HEIGHT;

	// The running MIDlet and the id of the view on screen:
	public static AdBase owner;
	public static int currentView = NO_VIEW;

	// Whether the right soft key works while the keys are frozen:
	public static boolean rightButton;

	// Record store of the settings saved with putString(.., true):
	private static final String STORE = "sys_sett";

	// Marks a key that had no value before loadProperties set it:
	private static final Object UNSET = new Object();

	private static Hashtable settings;
	private static Hashtable persisted;
	private static Hashtable original;
	private static Hashtable images;
	private static Random random = new Random();

	// The view elements of /app.xml and the widgets of the view on screen:
	private static Vector views;
	private static Container[] widgets;
	// Counts the views shown, so that work on an old view stops:
	private static int serial;
	private static final Object lock = new Object();

	private static Screen screen;
	private static Image splash;
	private static Container touched;
	private static boolean running;

	// Soft keys, left [0] and right [1]:
	private static String[] keyLabels;
	private static int[] keyViews;
	private static int keyStyle;
	private static boolean frozen;
	private static String status;

	protected void startApp()
	{
		if (owner == this)
		{
			return;
		}
		owner = this;
		settings = new Hashtable();
		persisted = new Hashtable();
		original = new Hashtable();
		images = new Hashtable();
		widgets = new Container[0];
		keyLabels = new String[] {"", ""};
		keyViews = new int[] {NO_VIEW, NO_VIEW};
		status = "";
		currentView = NO_VIEW;

		loadProperties("/app.prop");
		original.clear();
		byte[] saved = getBytes(STORE, 1);
		if (saved != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				for (int i = in.readInt(); i > 0; i--)
				{
					String key = in.readUTF();
					String value = in.readUTF();
					settings.put(key, value);
					persisted.put(key, value);
				}
			}
			catch (Exception e)
			{
				// a damaged record: start with what was read
			}
		}

		screen = new Screen();
		screen.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(screen);
		SCREEN_WIDTH = screen.getWidth();
		SCREEN_HEIGHT = screen.getHeight();
		CANVAS_HEIGHT = SCREEN_HEIGHT - barHeight();
		init();
		splash = loadImage(getString("img.splash", ""), false);

		views = new Vector();
		try
		{
			KXmlParser parser = new KXmlParser();
			parser.setInput(getClass().getResourceAsStream("/app.xml"), "UTF-8");
			parser.nextTag();
			views = readElement(parser).children;
		}
		catch (Exception e)
		{
			setStatus("/app.xml: " + e.getMessage());
		}
		running = true;
		new Thread(screen).start();
	}

	protected void pauseApp()
	{
		Container[] list = widgets;
		for (int i = 0; i < list.length; i++)
		{
			list[i].widget.stop();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		Container[] list = widgets;
		for (int i = 0; i < list.length; i++)
		{
			list[i].widget.close(false);
		}
		destroy();
	}

	// Makes the widget of an element type; null: the element is skipped.
	public Widget createWidget(String type)
	{
		return null;
	}

	// Called once the screen size is known, before the first view.
	public void init()
	{
	}

	// Drawn over the view and the soft keys.
	protected void paintOverlay(Graphics g)
	{
	}

	protected void destroy()
	{
		running = false;
	}

	public static void exit()
	{
		owner.destroy();
		owner.notifyDestroyed();
	}

	public static void openUrl(String url)
	{
		try
		{
			owner.platformRequest(url);
		}
		catch (Exception e)
		{
			// the phone cannot open it
		}
	}

	// Shows the view at once; the work on the old view stops.
	public static void switchView(int id)
	{
		owner.showView(id, 0);
	}

	// Shows a view; transition 0 is a cut, the only kind.
	protected void showView(int id, int transition)
	{
		synchronized (lock)
		{
			int mine = ++serial;
			Container[] old = widgets;
			widgets = new Container[0];
			touched = null;
			for (int i = 0; i < old.length; i++)
			{
				old[i].widget.close(true);
			}
			Element view = null;
			for (int i = 0; i < views.size(); i++)
			{
				Element e = (Element) views.elementAt(i);
				if (number(e.getAttr("id"), NO_VIEW) == id)
				{
					view = e;
				}
			}
			currentView = id;
			if (view == null || serial != mine)
			{
				return;
			}
			keyLabels[0] = label(view.getAttr("lsk"));
			keyLabels[1] = label(view.getAttr("rsk"));
			keyViews[0] = number(view.getAttr("lsk-view"), NO_VIEW);
			keyViews[1] = number(view.getAttr("rsk-view"), NO_VIEW);
			keyStyle = 0;
			status = "";

			Vector made = new Vector();
			for (int i = 0; i < view.children.size(); i++)
			{
				Container c = new Container();
				c.element = (Element) view.children.elementAt(i);
				c.widget = owner.createWidget(c.element.getAttr("type"));
				if (c.widget == null)
				{
					continue;
				}
				c.x = number(c.element.getAttr("x"), 0);
				c.y = number(c.element.getAttr("y"), 0);
				c.width = number(c.element.getAttr("w"), SCREEN_WIDTH);
				c.height = number(c.element.getAttr("h"), CANVAS_HEIGHT);
				c.widget.setBounds(c.x, c.y, c.width, c.height);
				made.addElement(c);
				widgets = new Container[made.size()];
				made.copyInto(widgets);
				c.widget.start(c.x, c.y, c, false);
				if (serial != mine)
				{
					return;
				}
			}
		}
		screen.repaint();
	}

	// A bound or id: a number, or the name of a setting holding one.
	private static int number(String value, int def)
	{
		if (value == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return getInt(value, def);
		}
	}

	private static String label(String value)
	{
		return value == null ? "" : value;
	}

	private static Element readElement(XmlPullParser parser) throws Exception
	{
		Element e = new Element();
		e.name = parser.getName();
		for (int i = 0; i < parser.getAttributeCount(); i++)
		{
			e.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				e.children.addElement(readElement(parser));
			}
		}
		return e;
	}

	// ---- Settings ----

	public static String getString(String key, String def)
	{
		String value = (String) settings.get(key);
		return value == null ? def : value;
	}

	public static String resolveString(String key)
	{
		return (String) settings.get(key);
	}

	public static int getInt(String key, int def)
	{
		String value = (String) settings.get(key);
		if (value == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	// Sets a setting (null removes it); persist also saves it for the next start.
	public static synchronized void putString(String key, String value, boolean persist)
	{
		if (value == null)
		{
			settings.remove(key);
		}
		else
		{
			settings.put(key, value);
		}
		if (!persist)
		{
			return;
		}
		if (value == null)
		{
			persisted.remove(key);
		}
		else
		{
			persisted.put(key, value);
		}
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			out.writeInt(persisted.size());
			for (Enumeration e = persisted.keys(); e.hasMoreElements();)
			{
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) persisted.get(k));
			}
			putBytes(STORE, os.toByteArray());
		}
		catch (Exception e)
		{
			// not saved
		}
	}

	// Reads the key=value lines of a resource into the settings,
	// remembering what each key held before, for reset().
	public static void loadProperties(String path)
	{
		String text;
		try
		{
			InputStream in = owner.getClass().getResourceAsStream(path);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				os.write(buf, 0, n);
			}
			in.close();
			text = new String(os.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			return;
		}
		String[] lines = split(text, '\n');
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || eq < 1)
			{
				continue;
			}
			String key = line.substring(0, eq).trim();
			if (!original.containsKey(key))
			{
				Object before = settings.get(key);
				original.put(key, before == null ? UNSET : before);
			}
			settings.put(key, line.substring(eq + 1).trim());
		}
	}

	// Gives the keys loadProperties changed their values back.
	public static void reset()
	{
		for (Enumeration e = original.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object value = original.get(key);
			if (value == UNSET)
			{
				settings.remove(key);
			}
			else
			{
				settings.put(key, value);
			}
		}
		original.clear();
	}

	// Record 1 of a record store, or null when there is none.
	public static synchronized byte[] getBytes(String store, int recordId)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try
			{
				return rs.getRecord(recordId);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Writes record 1 of a record store.
	public static synchronized void putBytes(String store, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// not saved
		}
	}

	// ---- Helpers ----

	public static String[] split(String s, char c)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(c, start)) >= 0)
		{
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int randomIndex(int n)
	{
		return random.nextInt(n);
	}

	// True in the first half of every second.
	public static boolean isPulse()
	{
		return System.currentTimeMillis() % 1000 < 500;
	}

	public static boolean soundsOn()
	{
		return !getString("sound", "").equals("off");
	}

	public static Font font(String name)
	{
		if (name.equals("$header"))
		{
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
		if (name.equals("$bold"))
		{
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		return Font.getDefaultFont();
	}

	// The image of a resource, or null when it is missing.
	public static Image loadImage(String path, boolean cache)
	{
		Image img = (Image) images.get(path);
		if (img != null)
		{
			return img;
		}
		try
		{
			img = Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
		if (cache)
		{
			images.put(path, img);
		}
		return img;
	}

	// Pixels between the header and the menu.
	public static int menuGap()
	{
		return 2;
	}

	private static int barHeight()
	{
		return font("").getHeight() + 4;
	}

	// ---- Soft keys ----

	public static String keyLabel(boolean right)
	{
		return keyLabels[right ? 1 : 0];
	}

	public static int keyView(boolean right)
	{
		return keyViews[right ? 1 : 0];
	}

	public static void setKeyLabel(String label, boolean right)
	{
		keyLabels[right ? 1 : 0] = label(label);
	}

	public static void setKeyView(int view, boolean right)
	{
		keyViews[right ? 1 : 0] = view;
	}

	// 0: the bar and the labels, 1: the labels only.
	public static void setKeyStyle(int style)
	{
		keyStyle = style;
	}

	public static void setFrozen(boolean freeze)
	{
		frozen = freeze;
	}

	// A line drawn above the soft key bar; "" for none.
	public static void setStatus(String text)
	{
		status = label(text);
	}

	// The one full-screen Canvas; its thread runs the splash and the ticks.
	private static final class Screen extends Canvas implements Runnable
	{
		public void run()
		{
			repaint();
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				// go on
			}
			splash = null;
			if (views.size() > 0)
			{
				switchView(number(((Element) views.elementAt(0)).getAttr("id"), 0));
			}
			while (running)
			{
				synchronized (lock)
				{
					int mine = serial;
					Container[] list = widgets;
					for (int i = 0; i < list.length && serial == mine; i++)
					{
						list[i].widget.tick();
					}
				}
				repaint();
				try
				{
					Thread.sleep(TICK_MILLIS);
				}
				catch (InterruptedException e)
				{
					// go on
				}
			}
		}

		protected void paint(Graphics g)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			if (splash != null)
			{
				g.drawImage(splash, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			Container[] list = widgets;
			for (int i = 0; i < list.length; i++)
			{
				list[i].widget.paint(g);
			}
			g.setFont(font(""));
			g.setColor(0xFFFFFF);
			if (status.length() > 0)
			{
				g.drawString(status, SCREEN_WIDTH / 2, CANVAS_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (!frozen)
			{
				if (keyStyle == 0)
				{
					g.setColor(0x303030);
					g.fillRect(0, CANVAS_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - CANVAS_HEIGHT);
					g.setColor(0xFFFFFF);
				}
				g.drawString(keyLabels[0], 2, SCREEN_HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(keyLabels[1], SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
			}
			owner.paintOverlay(g);
		}

		protected void keyPressed(int keyCode)
		{
			synchronized (lock)
			{
				int side = keyCode == LEFT_SOFT ? 0 : (keyCode == RIGHT_SOFT ? 1 : -1);
				if (side >= 0 && keyViews[side] != NO_VIEW && keyLabels[side].length() > 0
						&& (!frozen || (side == 1 && rightButton)))
				{
					switchView(keyViews[side]);
					return;
				}
				int action = 0;
				try
				{
					action = getGameAction(keyCode);
				}
				catch (Exception e)
				{
					// no game action
				}
				int mine = serial;
				Container[] list = widgets;
				for (int i = 0; i < list.length && serial == mine; i++)
				{
					list[i].widget.keyPressed(keyCode, action);
				}
			}
			repaint();
		}

		protected void pointerPressed(int x, int y)
		{
			synchronized (lock)
			{
				touched = null;
				Container[] list = widgets;
				for (int i = list.length - 1; i >= 0 && touched == null; i--)
				{
					Container c = list[i];
					if (x >= c.x && y >= c.y && x < c.x + c.width && y < c.y + c.height)
					{
						touched = c;
					}
				}
				if (touched != null)
				{
					Container c = touched;
					c.widget.onTouch(x, y);
					if (touched == c)
					{
						c.widget.onPress(x, y);
					}
				}
			}
			repaint();
		}

		protected void pointerDragged(int x, int y)
		{
			synchronized (lock)
			{
				if (touched != null)
				{
					touched.widget.onDrag(x, y);
				}
			}
		}

		protected void pointerReleased(int x, int y)
		{
			synchronized (lock)
			{
				Container c = touched;
				touched = null;
				if (c != null)
				{
					c.widget.onRelease(x, y);
				}
			}
			repaint();
		}

		protected void hideNotify()
		{
			Container[] list = widgets;
			for (int i = 0; i < list.length; i++)
			{
				list[i].widget.hideNotify();
			}
		}
	}
}
