import framework.engine.core.ads.AdBase;
import framework.engine.core.ads.Widget;
import framework.ui.layout.Container;

import javax.microedition.lcdui.Graphics;

/**
* The custom timer of this app.
**/
public final class CountdownTimer implements Widget
{
	/**
	 * Counts down in milliseconds; paint shows it truncated to whole seconds.
	 */
	private long remainingMillis;
	private long lastTick;
	private int posX;
	private int posY;
	private int boxWidth;
	private int boxHeight;
	private boolean expired;
	private boolean alarmSent;
		
	public final void start(int left, int top, Container container, boolean reuse)
	{
		// Cleared so that tick can tell its first pass after expiry, which switches to the main
		// view, from the passes after it.
		AdBase.putString("sb.sys.timerdone", "", true);
		AdBase.resolveString("group.selected");
		// input.timer is in seconds: 30 gives 30000 ms.
		remainingMillis = 1000 * AdBase.getInt("input.timer", 0);
		// Baseline for the first tick, which subtracts only the time since start.
		lastTick = System.currentTimeMillis();
		expired = false;
		alarmSent = false;
	}
	public final void setBounds(int left, int top, int width, int height)
	{
		posX = left;
		posY = top;
		boxWidth = width;
		boxHeight = height;
	}	
	public final void tick()
	{
		if (expired)
		{
			boolean sendOK = (AdBase.getString("sb.sys.timerdone", "").length() == 0);
			// Set before switching: MIDletEntry.showView skips the ad view only while this flag is
			// non-empty, and SoundObject.start reads it to start the sound.
			AdBase.putString("sb.sys.timerdone", "true", true);
			if (sendOK)
			{
				// Switch to the main view:
				AdBase.switchView(AdBase.getInt("view.main", 0));
			}
		}
		else
		{
			// Count down by the elapsed time:
			long dt = System.currentTimeMillis() - lastTick;
			remainingMillis -= dt;
			lastTick = System.currentTimeMillis();
		}
		// Integer division: expiry comes once fewer than 2000 ms remain (1999 / 1000 = 1), and
		// 1000 keeps the display at 1 from then on.
		if (remainingMillis / 1000 <= 1 && !expired)
		{
			remainingMillis = 1000;
			expired = true;
		}
	}
	
	public final void onTouch(int x, int y)
	{
		// Do nothing
	}
	
	public final void keyPressed(int keyCode, int gameAction)
	{
		// do nothing
	}
	
	
	// Moves this control by the integers <tt>udx</tt> and <tt>udy</tt>,
	// and updates components as needed.
	public final void moveBy(int udx, int udy)
	{
		posX += udx;
		posY += udy;
	}
		
	public final void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(posX, posY, boxWidth, boxHeight);
		g.setFont(AdBase.font("$header"));
		g.setColor(96, 96, 96);
		g.drawString("" + (remainingMillis / 1000), posX + boxWidth / 2, posY + boxHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}
	
	public final void stop()		
	{
		
	}
	
	public final void close(boolean hideOnNextPaint)
	{
		
	}	
	
	public final void onDrag(int x, int y)
	{		
	}
	public final void onPress(int x, int y)
	{
		
	}
	public final void onRelease(int x, int y)
	{
		
	}
	
	public final void hideNotify()
	{
		// do nothing, 
		// but we need to implement this method
		// because it's defined for all Widget-type objects.
	}	
}
