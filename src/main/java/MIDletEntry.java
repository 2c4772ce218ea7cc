import framework.engine.core.ads.AdBase;
import ads.AdManager;
import framework.engine.core.ads.TextInput;
import framework.engine.core.ads.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends AdBase
{
	// View that waits to be shown after the ad view,
	// or AdBase.NO_VIEW if none is waiting.
	private int pendingView = AdBase.NO_VIEW;

	// Message drawn at the bottom of the screen.
	private static String message = "";

	// The time until which the message is shown.
	private static long messageTime = 0;
	
	// Settings key that is cleared on every view change.
	private static final String STG_SAVE = "save";	

	
	/**
	 * Every view change clears the save key. The main view can be held back behind the ad view and
	 * shown on the change after it.
	 */
	protected final void showView(int nextID, int transition)
	{
		boolean changed = AdBase.getString(STG_SAVE, "").length() > 0;
		if (changed) 
		{
			AdBase.resolveString("group.selected");
			AdBase.resolveString("label.selected");
		}

		AdBase.putString(STG_SAVE, "", true);
		
		int nextscreen = nextID;
		// A view is waiting, so this call follows the ad view, and the waiting view replaces
		// nextID.
		if (pendingView != AdBase.NO_VIEW)
		{			
			// Show the view that waited for the ad view:
			nextscreen = pendingView;
			
			pendingView = AdBase.NO_VIEW;							
			
			if (!AdManager.isReady())
			{
				AdBase.switchView(currentView);
			}
		}
		else	// no pending view
		{			
			pendingView = AdBase.NO_VIEW;
			// CountdownTimer sets sb.sys.timerdone before switching here, so the switch after a
			// finished timer does not go through the ad view.
			if (nextID == AdBase.getInt("view.main", 0) && AdBase.getString("sb.sys.timerdone", "").length() == 0)
			{
				// Entering the main view while no timer has finished:
				// show the ad view first and keep the main view waiting.
				pendingView = nextID;
			}
			
			if (pendingView != AdBase.NO_VIEW)
			{
				nextscreen = getInt("view.ad", 0);
			}

		}
		
		super.showView(nextscreen, transition);		
		
		String url = resolveString("bravo.promo.url");		
		putString("promo.url", url, true);
	}
	
	// Draws the message at the bottom of the current screen.
	protected final void paintOverlay(Graphics g)
	{
		super.paintOverlay(g);
		long now = System.currentTimeMillis();
		// Both message and messageTime are static; an empty message or a past time draws nothing.
		if (now < messageTime && message.length() > 0)
		{
			g.setFont(AdBase.font(""));
			g.setColor(0x000000);
			// Four copies offset diagonally by one pixel form a black outline under the coloured
			// text drawn last.
			g.drawString(message, SCREEN_WIDTH/2-1, SCREEN_HEIGHT-1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(message, SCREEN_WIDTH/2+1, SCREEN_HEIGHT+1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(message, SCREEN_WIDTH/2-1, SCREEN_HEIGHT+1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(message, SCREEN_WIDTH/2+1, SCREEN_HEIGHT-1, Graphics.HCENTER | Graphics.BOTTOM);
			if (AdBase.isPulse())
			{
				g.setColor(196,196, 196);		
			}
			else
			{ 
				g.setColor(0xFFFFFF);
			}
			g.drawString(message, SCREEN_WIDTH/2, SCREEN_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}	
	
	// Creates the app's own widgets; all others come from the base class.
	public final Widget createWidget(String type)
	{
		Widget wid = null;
		// Type names must match exactly; unknown types go to the base class.
		if (type.compareTo("pharo.ex.textinput") == 0)
		{
			wid = new TextInput();
		}
		else if (type.compareTo("app.sound") == 0)
		{
			wid = new SoundObject();
		}
		else if (type.compareTo("app.timer") == 0)
		{
			wid = new CountdownTimer();
		}
		else if (type.compareTo("pharo.ex.ad") == 0)
		{
			wid = new AdManager();
		}
		else
		{
			wid = super.createWidget(type);
		}
		return wid;
	}
	
	public final void init()
	{
		super.init();
		AdManager.preload();
		
		// Screen size calculations:
		// Calculate percentiles
		int szw = AdBase.SCREEN_WIDTH;
		int szh = AdBase.SCREEN_HEIGHT;
		// Stores steps of 10% to 100% of the screen size, truncated: a 240 px width gives szw-30 =
		// 72.
		for (int i=10; i<=100; i+=10)
		{
			AdBase.putString("szw-" + i, "" + (szw*i/100), false);
		}
		for (int i=10; i<=100; i+=10)
		{
			AdBase.putString("szh-" + i, "" + (szh*i/100), false);
		}
		Image defaultmenu = AdBase.loadImage("/menu_bg.png", true);

		// Header size:
		AdBase.putString("sz-header-w", "" + defaultmenu.getWidth(), false);
		AdBase.putString("sz-header-h", "" + defaultmenu.getHeight(), false);
		
		// Body:
		AdBase.putString("sz-body-x", "4", false);
		// sz-body-x must already be stored, since it is read back here. A 4 px margin on each side
		// turns 240 px into 232.
		AdBase.putString("sz-body-w", "" + (AdBase.SCREEN_WIDTH - (getInt("sz-body-x", 0))*2), false);		
		AdBase.putString("sz-body-y", "" + (defaultmenu.getHeight()+1), false);
		// With a 320 px screen and a 40 px header image, the body starts at 41 and is 278 high.
		AdBase.putString("sz-body-h", "" + (AdBase.SCREEN_HEIGHT - getInt("sz-body-y", 0) - 1), false);
		
		// Sizes and positions of the menu:
		AdBase.putString("sz-menu-y", "" + (defaultmenu.getHeight()+menuGap()), false);
		Image menuimg = AdBase.loadImage("/menu_bg.png", true);
		// Centres the menu: a 240 px screen and a 200 px image give x = 20.
		AdBase.putString("sz-menu-x", "" + (SCREEN_WIDTH/2 - menuimg.getWidth()/2), false);
		AdBase.putString("sz-menu-w", "" + menuimg.getWidth(), false);
		AdBase.putString("sz-menu-h", "" + menuimg.getHeight(), false);
		// height of menu bottom part:
		AdBase.putString("sz-menubottom", "" + (getInt("sz-menu-h", 0) - 2), false);
		// Height of the menu below its top position
		AdBase.putString("sz-menufull-h", "" + (SCREEN_HEIGHT - getInt("sz-menu-y", 0) - menuGap()), false);
										
		// Switches ads on.
		putString("adson", "true", true);
		
		// Splash screen image:
		putString("img.splash", "/splash_free.png", true);
	}
		
	protected final void destroy()
	{
		super.destroy();
		// Stops the shared player so no sound keeps playing after the app ends.
		SoundControl.stop();		
	}
}
