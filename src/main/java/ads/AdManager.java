/*
 * Fetches an ad from a server, loads its image or text creative, and draws it either as an
 * embedded box or as a full-screen timed ad with a countdown and two on-screen buttons. startAd
 * resets the per-ad state and reads the element's attributes. It then calls fetchAd, which
 * requests the URL from buildUrl and has parseHeaders store the response as "ad." settings, and
 * loadCreative, which decodes an image or builds a text renderer. The static preload creates a
 * holder instance whose AdLoader thread does the same work ahead of time; fetchAd and loadCreative
 * poll that loader's state and reuse its results. After startup the host drives the ad through
 * tick, paint and the key and touch callbacks, which open the click URL or switch views through
 * AdBase.
 */
package ads;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.runtime.base.DownloadListener;
import app.core.runtime.base.Downloader;
import app.core.runtime.base.RichText;
import app.markup.model.Element;
import framework.engine.core.ads.AdBase;
import framework.engine.core.ads.Widget;
import framework.ui.layout.Container;

/**
 * This class can load and display ads received
 * from the ad server.
 */
public final class AdManager implements DownloadListener, Widget, Runnable {
	
	/**
	 * The number of hits received by the ad server.
	 */
	protected static int hitCount = 1;
	
	/**
	 * Whether currently an ad is visible.
	 */
	protected static boolean adBusy = false;
	
	/**
	 * Whether the last ad was loaded without failure.
	 */
	private static boolean adReady = false;
	
	/**
	 * The fallback menu we should display if ads could not load.
	 */
	private static int fallbackKey = AdBase.NO_VIEW;
	
	/**
	 * Custom parameters sent to the ad server.
	 */
	private static String customParams = "";
	
	/**
	 * When true, startAd takes the loader-screen path: it sets showingLoader and pendingStart and
	 * returns before fetching anything.
	 */
	private boolean preloaded; // whether the ad was loaded in background.
	
	/**
	 * Whether the current display is a loader screen.
	 */
	protected boolean showingLoader;

	/**
	 * Set only on the loader-screen path of startAd; the first paint that sees it clears it and
	 * starts a HitReporter thread.
	 */
	private boolean pendingStart; // whether we need to start loading on next paint.
	
	/**
	 * Indicates whether the ad failed to load.
	 */
	protected boolean loadFailed; 
	
	/**
	 * startAd sets this to true and loadCreative clears it only once it finds an image or text to
	 * show. While it is true, paint and the touch handlers return early, and keyPressed does not
	 * open the click URL.
	 */
	private boolean noContent; // indicates if no ad data was returned by the server.
	
	/**
	 * True for a full-screen ad: it takes the whole screen, tick runs a countdown, and buttons are
	 * drawn and hit-tested below an ad area that is shortened to end above them.
	 */
	private boolean timed;
	
	/**
	 * Whether the ad has been dismissed.
	 */
	private boolean dismissed;
	
	/**
	 * Set when "ad.force-click" contains "on". After the countdown ends, the continue action is
	 * hidden and the right soft key exits the application.
	 */
	private boolean forceClick;
		
	/**
	 * A timer counting down for the duration of the ad.
	 */
	protected int countdown;
	
	/**
	 * Cached wrapped lines of "ad.text" for manual drawing; startAd resets it to null, so each ad
	 * wraps its text once, on its first paint.
	 */
	private String[] textLines;
	
	private int x, y, width, height; // the view area for the ad
		
	Image image; // the ad image
	
	boolean loading; // whether currently the image is loading
	
	int progress; // a value between 0 and 100 while a loader is used
	
	private Thread worker; // the thread for fetching an ad image
	
	private String adType = "";

	/**
	 * Cleared when the draw attribute contains "false". paint then draws nothing, and loadCreative
	 * runs the image download on the calling thread instead of a new one.
	 */
	private boolean drawEnabled;
	
	/**
	 * Renders a styled text ad.
	 */
	private Widget renderer;

	private String fontName;
	
	private String loadingText;
	
	private String textAd, beaconUrl, clickUrl;
	
	private String continueLabel;
	
	/**
	 * Fills the whole area for timed ads. The default of -1 paints white, because setColor(int)
	 * uses only the low 24 bits.
	 */
	int bgColor;
	
	int boxColor;
	
	int fontColor;
	
	private int leftDefault = AdBase.NO_VIEW;
	
	private int frameIndex; // index of the current rendered frame

	/**
	 * tick moves to the next frame once the current time passes frameTime plus that frame's delay,
	 * and wraps to frame 0 after the last one.
	 */
	private long frameTime; // time of the current rendered frame
	
	private boolean animated; // whether we're animating frames
	
	private FrameDecoder frameDecoder;
	
	/**
	 * Set when the force-skip attribute contains "true" in any letter case. It adds noad=true to
	 * the request and makes startAd switch straight to the right key view.
	 */
	private boolean noAd = false;

	private String topText;
	
	/**
	 * bottomText labels the ad button, which is drawn from getButtonBounds(true) above the other
	 * one. topText labels the continue, exit or countdown button drawn from
	 * getButtonBounds(false).
	 */
	private String bottomText;
	
	/**
	 * true focuses the ad button and false focuses the continue button. With false, left soft or
	 * FIRE leaves for the right key view instead of opening the ad.
	 */
	private boolean adSelected;
	
	/**
	 * splitXValue is -1 until getButtonBounds first sets it to half the width; after that it only
	 * decreases, which widens the buttons for long labels. selection records what onPress hit: -1
	 * nothing, 0 the ad button, 1 the continue button, 2 the ad area.
	 */
	private int splitXValue = -1, selection = -1;
	
	/**
	 * Holds the background loader created by preload. loadCreative clears it after using the
	 * preloaded creative, and startAd clears it when the loader state is 4, which lets preload
	 * start another.
	 */
	private static AdManager instance = null;
	
	private AdLoader loader = null;
	
	protected static Image placeholderImage;
	
	protected static Image errorImage;
	
	/**
	 * The countdown limit in milliseconds.
	 */
	private int countdownLimit;
	
	private int leftAction;
	
	/**
	 * Views read from ad.lsk-view and ad.rsk-view, defaulting to the key views captured in
	 * startAd. rightAction is where the ad goes after a click or when it has no content; NO_VIEW
	 * means stay.
	 */
	private int rightAction;
	
	private int rightDefault = AdBase.NO_VIEW;
	
	private String leftLabel;
	
	private String rightLabel;
	
	private String imageUrl;
	
	/**
	 * tick calls this on every countdown step, so the status is cleared again and again while the
	 * countdown runs.
	 */
	private void setTopText(String text) {
		topText = text;
		AdBase.setStatus(""); // prevent any error messages from appearing
	}
	
	/**
	 * Returns {x, y, width, height} for a horizontally centered button near the bottom edge; true
	 * gives the upper button and false the lower one. Example: width 240, y 0, height 320, bold
	 * height 10 give a split of 120, width 120 at x 60 and height 27. false gives y 318-27 = 291;
	 * true gives y 318-29-27 = 262.
	 */
	private int[] getButtonBounds(boolean bottom) {
		int[] result = new int[4];
		Font bold = AdBase.font("$bold");
		if (splitXValue == -1) {
			splitXValue = width >> 1;
		}
		int textX = this.width - splitXValue;
		if (topText != null) {
			// The dashes pad the measured width. A label wider than the current button moves
			// splitXValue left, so the button grows to fit it.
			int topTextWidth = bold.stringWidth("-"+topText+"-");
			if (topTextWidth > textX) {
				textX = topTextWidth;
				splitXValue = this.width - textX;
			}
		}
		if (bottomText != null) {
			int bottomTextWidth = bold.stringWidth("-"+bottomText+"-");
			// This is compared against textX, which may already hold the top label's width, so the
			// button fits whichever label is wider.
			if (bottomTextWidth > textX) {
				splitXValue = this.width - bottomTextWidth;
			}
		}
		int textY = y + height - 2;
		// Each button is 2.7 bold line heights tall, truncated to an int.
		int textHeight = (int) (bold.getHeight() * 2.7);
		if (bottom) {
			textY -= textHeight;
			textY -= 2;
		}
		textY -= textHeight;
		
		result[0] = x + splitXValue / 2;
		result[1] = textY;
		result[2] = this.width - splitXValue;
		result[3] = textHeight;
		
		return result;
	}
	
	/**
	 * Builds the button dialog for timed ads only. The ad button gets the left label, falling back
	 * to sys.str.open-ad and then sys.str.select, and the left soft key points at leftAction with
	 * an empty label. With forceClick the right key view is cleared and the lower button shows the
	 * exit label. Otherwise, when rightAction is a view, the right key points there and the lower
	 * button shows the right label, replacing the countdown text.
	 */
	protected final void prepareDialog() {
		if (!timed) {
			return;
		}

		// Determine the label on the left:
		String leftText = this.leftLabel;
		if (leftText == null || leftText.length() == 0) {
			leftText = AdBase.resolveString("sys.str.open-ad");
		}
		if (leftText == null || leftText.length() == 0) {
			leftText = AdBase.resolveString("sys.str.select");
		}
		AdBase.setKeyView(this.leftAction, false);
		this.bottomText = leftText;
		AdBase.setKeyLabel("", false);
		
		AdBase.setKeyStyle(1);
		
		if (this.forceClick) {
			AdBase.setKeyView(AdBase.NO_VIEW, true);
			String exitLabel = this.rightLabel;
			if (exitLabel == null || exitLabel.length() == 0) {
				exitLabel = AdBase.resolveString("sys.str.exit");
			}
			setTopText(exitLabel);
			return;
		}
		String rightText = this.rightLabel;
		if (this.rightAction != AdBase.NO_VIEW) {
			if (rightText == null || rightText.length() == 0) {
				rightText = AdBase.resolveString("sys.str.continue");
			}
			AdBase.setKeyView(this.rightAction, true);
			setTopText(rightText);
		}
	}
	
	/**
	 * Reflects the last foreground load in startAd: it is true only when fetchAd did not set
	 * loadFailed.
	 */
	public static boolean isReady() {
		if (adReady) {
			return true;
		}
		return false;
	}
	
	/**
	 * Blanks every ad.* setting first, so values from an earlier response do not carry over unless
	 * the new response sets them again. On the loader screen, labels, actions and colors are then
	 * reread with defaults, and the countdown is fixed at 5000 ms.
	 */
	private void loadConfig() {
		// Initialize parameters that we may receive from
		// the ad server:
		AdBase.putString("ad.beacon", "", true);
		AdBase.putString("ad.img", "", true);
		AdBase.putString("ad.text", "", true);
		AdBase.putString("ad.url", "", true);
		AdBase.putString("ad.madi", "", true);
		AdBase.putString("ad.time", "", true);
		AdBase.putString("ad.lsk-label", "", true);
		AdBase.putString("ad.rsk-label", "", true);
		AdBase.putString("ad.lsk-view", "", true);
		AdBase.putString("ad.rsk-view", "", true);
		AdBase.putString("ad.bg-color", "", true);
		AdBase.putString("ad.box-color", "", true);
		AdBase.putString("ad.font-color", "", true);
		AdBase.putString("ad.force-click", "", true);
		if (showingLoader) {
			// Use parameters from the previous ad (i.e. the current one
			// displayed) until those new ones were fetched:
			leftLabel = AdBase.getString("ad.lsk-label", AdBase.keyLabel(false));
			rightLabel = AdBase.getString("ad.rsk-label", AdBase.keyLabel(true));
			leftAction = AdBase.getInt("ad.lsk-view", leftDefault);
			rightAction = AdBase.getInt("ad.rsk-view", rightDefault);
			bgColor = AdBase.getInt("ad.bg-color", -1);
			boxColor = AdBase.getInt("ad.box-color", -1);
			fontColor = AdBase.getInt("ad.font-color", 0x677696);
			countdownLimit = 5000;
			continueLabel = AdBase.keyLabel(true);
			if (continueLabel == null || continueLabel.length() == 0) {
				continueLabel = AdBase.resolveString("sys.str.continue");
			}
		}
	}

	/**
	 * Returns "&name=value" with the resolved string encoded by Downloader.encode; a key that
	 * resolves to null yields an empty value, such as "&l=".
	 */
	private static String buildParam(String name, String key) {
		String param = AdBase.resolveString(key);
		if (param == null) {
			param = "";
		}
		return "&"+name+"="+Downloader.encode(param);
	}
	
	/**
	 * Build the ad URL.
	 */
	protected final String buildUrl() {

		// For timed ads the requested height is buttonBounds[1], the space above the ad button.
		// With the y 0, height 320 example from getButtonBounds, the server is asked for h=262.
		int height = this.height;
		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			height = this.height-(this.height-buttonBounds[1]);
		}

		String url = AdBase.getString("url.ad-server", "http://adserver.example/mobi/ads/");
		// hit carries the running hitCount, and adm is "f" for timed ads and "e" for embedded
		// ones.
		url += "?app=" + AdBase.getString("sys.app", "") + "&hit="+hitCount+"&adm=" + (timed ? "f" : "e");
		url += buildParam("uid", "sys.uid");
		url += buildParam("aid", "sys.aid");
		url += buildParam("mid", "sys.mid");
		url += buildParam("v", "sys.version");
		url += buildParam("bld", "sys.build");
		url += buildParam("l", "sys.lang");
		url += "&adt=" + adType;
		url += "&w=" + this.width;
		url += "&h=" + height;
		url += "&cus=" + Downloader.encode(customParams);
		if (noAd) {
			url += "&noad=true";
		}
		return url;
	}
	
	/**
	 * Start fetching ad configuration from the server.
	 */
	protected final void fetchAd() {
		// If a background loader exists, the caller blocks here, polling every 500 ms until the
		// loader's state passes 1. It then uses the stored settings unless the state is 4.
		// Otherwise it runs loadConfig and requests buildUrl synchronously on this thread.
		boolean backgroundLoading = false;
		AdLoader loader = currentLoader();
		if (loader != null) {
			// The assignment inside the condition leaves backgroundLoading true when the loop
			// exits; the next line narrows it to exclude state 4.
			while (!(backgroundLoading = loader.getState() > 1)) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {}
			}
			backgroundLoading = (loader.getState() != 4); 
		}
		if (backgroundLoading) {
			// The ad was loaded earlier, so read parameters:
			loading = true;
			loadFailed = false;
			// hitCount grows with each ad obtained, on both paths; preload starts only after it
			// reaches 2.
			hitCount++;
			imageUrl = AdBase.resolveString("ad.img");
			beaconUrl = AdBase.resolveString("ad.beacon");
    		textAd = AdBase.resolveString("ad.text");
    		clickUrl = AdBase.resolveString("ad.url");
    		AdBase.getInt("ad.madi", 0);
    		countdownLimit = AdBase.getInt("ad.time", 0);
			continueLabel = AdBase.getString("ad.wait-label", "");
			leftLabel = AdBase.getString("ad.lsk-label", AdBase.keyLabel(false));
			rightLabel = AdBase.getString("ad.rsk-label", AdBase.keyLabel(true));
			leftAction = AdBase.getInt("ad.lsk-view", leftDefault);
			rightAction = AdBase.getInt("ad.rsk-view", rightDefault);
			bgColor = AdBase.getInt("ad.bg-color", -1);
			boxColor = AdBase.getInt("ad.box-color", 0xfecc81);
			fontColor = AdBase.getInt("ad.font-color", 0x677696);
			// The colors are written back as decimal strings with their defaults applied, so later
			// reads of these keys return the values in use.
			AdBase.putString("ad.bg-color", ""+bgColor, false);
			AdBase.putString("ad.box-color", ""+boxColor, false);
			AdBase.putString("ad.font-color", ""+fontColor, false);
			String forceClick = AdBase.getString("ad.force-click", "");
			// This is a substring test. It only ever turns forceClick on; startAd resets it for
			// each ad.
			if (forceClick.indexOf("on") != -1) {
				this.forceClick = true;
			}
			return;
		}
		
		loadFailed = false;
		loadConfig();
		
		// Create the ad request:
		String url = buildUrl();
		if (url != null && url.length() > 0) {
			try {
				String headers = null;
				// A null body counts as a failure. A body without any colon leaves loadFailed
				// false and reads no settings.
				byte[] content = Downloader.fetch(url, null);
				if (content == null) {
					loadFailed = true;
				} else {
					hitCount++;
					// The bytes are decoded with the platform default charset.
					headers = new String(content);
					if (headers.indexOf(":") != -1) {
						// Seems to be an ad.
						parseHeaders(headers);
			    		imageUrl = AdBase.resolveString("ad.img");
			    		beaconUrl = AdBase.resolveString("ad.beacon");
			    		textAd = AdBase.resolveString("ad.text");
			    		clickUrl = AdBase.resolveString("ad.url");
			    		AdBase.getInt("ad.madi", 0); // MADI
			    		countdownLimit = AdBase.getInt("ad.time", 0); 
						continueLabel = AdBase.getString("ad.wait-label", "");
						leftLabel = AdBase.getString("ad.lsk-label", AdBase.keyLabel(false));
						rightLabel = AdBase.getString("ad.rsk-label", AdBase.keyLabel(true));
						leftAction = AdBase.getInt("ad.lsk-view", leftDefault);
						rightAction = AdBase.getInt("ad.rsk-view", rightDefault);
						bgColor = AdBase.getInt("ad.bg-color", -1);
						boxColor = AdBase.getInt("ad.box-color", 0xfecc81);
						fontColor = AdBase.getInt("ad.font-color", 0x677696);
						AdBase.putString("ad.bg-color", ""+bgColor, false);
						AdBase.putString("ad.box-color", ""+boxColor, false);
						AdBase.putString("ad.font-color", ""+fontColor, false);
						String forceClick = AdBase.getString("ad.force-click", "");
						if (forceClick.indexOf("on") != -1) {
							this.forceClick = true;
						}
					}
				}
			} catch (Exception ex) {
				// Any exception during fetching or parsing marks the load as failed instead of
				// propagating.
				loadFailed = true;
			}
		}
	}
	
	/**
	 * Parses "key: value" lines and stores only keys that start with "ad.". It returns the first
	 * key seen, even a non-ad one, or null. Only the first colon splits a line, so values may
	 * contain colons; trimming also removes a trailing \r. Example: "ad.img: a.png\nad.url:
	 * u\n\nx: y" stores ad.img and ad.url, returns "ad.img" and stops at the blank line, so it
	 * never reaches x. A line with no colon, or with the colon first, is skipped.
	 */
	private static String parseHeaders(String headers) {
		String firstKey = null;
		if (headers != null) {
			headers = headers.trim();
			int lineBreak = headers.indexOf("\n");
			if (lineBreak <= -1) {
				lineBreak = headers.length();
			}
			String line = headers.substring(0, lineBreak);
			while (line.length() > 0) {
				int keyIndex = line.indexOf(":");
				if (keyIndex >= 1) {
					String key = line.substring(0, keyIndex).trim();
					String value = line.substring(keyIndex+1, line.length()).trim();
					if (key.startsWith("ad.")) {
						AdBase.putString(key, value, false);
					}
					if (firstKey == null) {
						firstKey = key;
					}
				}
				int nextBreak = headers.indexOf("\n", lineBreak+1);
				if (nextBreak <= -1) {
					nextBreak = headers.length();
				}
				// Two line breaks in a row, or the end of the text, end the loop.
				if (nextBreak <= lineBreak+1) {
					break;
				}
				line = headers.substring(lineBreak+1, nextBreak);
				lineBreak = nextBreak;
			}
		}
		return firstKey;
	}
	
	/**
	 * With a background loader, it waits in 500 ms steps until the state passes 2 and uses the
	 * loader's creative only when the state is 3. It then clears instance so preload can start
	 * another. Without a usable loader, it needs clickUrl plus imageUrl or textAd. Images are
	 * fetched by run() on a worker thread; text becomes a RichText renderer for embedded ads only.
	 */
	protected final void loadCreative() {
		boolean complete = false;
		AdLoader loader = currentLoader();
		if (loader != null) {
			while (!(complete = (loader.getState() > 2))) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {}
			}
			complete = (loader.getState() == 3);
		}
		if (complete) {
			// The ad was loaded earlier completely, so use it:
			this.noContent = true;
			this.progress = 0;
			renderer = null;
			// loader is non-null here, since complete can only become true inside the loader check
			// above.
			String type = loader.contentType;
			if (type != null && type.length() > 0) {
				if (loader.imageName != null && loader.imageName.length() > 0) {
					// An image is supposed to be displayed:
					loading = true;
					this.noContent = false;
					try {
		        		byte[] b = loader.imageData;
		        		if (b != null) {
		        			animated = false;
		        			frameDecoder = new FrameDecoder(AdManager.this);
		        			ByteArrayInputStream stream = new ByteArrayInputStream(b);
		        			// A result of 0 means the data decoded as frames, which tick animates.
		        			// Any other result falls back to Image.createImage.
		        			int result = frameDecoder.load(stream);
							if (result == 0) {
								// Decoded as frames:
								synchronized (this) {
									image = frameDecoder.getFrame(0);
									frameIndex = 0;
									frameTime = System.currentTimeMillis();
									animated = true;
								}
							} else {
								// Otherwise load it as a single image:
								synchronized (this) {
									image = Image.createImage(b, 0, b.length);
									frameDecoder = null;
								}
							}
		        			// If the image is missing, the box switches to a fallback color.
		        			// loading still ends below, so paint stops showing progress.
		        			if (image == null) {
		        				boxColor = 0xfeffb8;
		        			}
		        		}
					} catch (Exception e) {
						boxColor = 0xfeffb8;
					}
					synchronized (this) {
						progress = 100;
						loading = false;
					}
				} else if (loader.textContent != null && loader.textContent.length() > 0) {
					// A styled text is supposed to be displayed: 
					loading = false;
					this.noContent = false;
					// Timed ads get no renderer, so paint wraps and draws the text itself.
					if (!timed) {
						String font = this.fontName;
						if (font == null) {
							font = "";
						}
						renderer = RichText.create(loader.textContent, x, y, 
								width, height, true, 
								false, font,
								fontColor, "center", "center");
					}
				}
			}
			instance = null;
			return;
		}
		noContent = true;
		this.loading = false;
		this.progress = 0;
		renderer = null;
		// Without a click URL nothing is shown and noContent stays true, so startAd leaves at
		// once.
		if (clickUrl != null && clickUrl.length() > 0) {
			if (imageUrl != null && imageUrl.length() > 0) {
				// An image is supposed to be displayed:
				loading = true;
				this.noContent = false;
				worker = new Thread(this);
				// With drawing disabled, run() executes on this thread, so startAd returns only
				// after the download finishes.
				if (!drawEnabled) {
					worker.run();
				} else {
					worker.start();
				}
			} else if (textAd != null && textAd.length() > 0) {
				// A styled text is supposed to be displayed:
				this.noContent = false;
				if (!timed) {
					String font = this.fontName;
					if (font == null) {
						font = "";
					}
					renderer = RichText.create(textAd, x, y, width, height, true, false, font,
							fontColor, "center", "center");
				}
			}
		}
	}

	/**
	 * The timed attribute counts only when it is exactly "true". The bounds passed on are the ones
	 * this instance already holds.
	 */
	public final void start(int left, int top, Container container, boolean reuse) {
		String timedString = container.element.getAttr("timed");
		startAd(width, height, container.element, "true".equals(timedString));
	}

	/**
	 * Resets the per-ad state, reads the force-skip, ad-type, draw and font attributes, and then
	 * takes one of two paths. Either it shows a loader screen and defers the work to paint, or it
	 * fetches and loads on the calling thread and decides at once whether to leave. noAd goes to
	 * the right key view, a failed load to fallbackKey, and an ad without content to rightAction.
	 * Only a displayable ad reaches prepareDialog.
	 */
	public final void startAd(int width, int height,
			Element element, boolean timed) {
		
		if (timed) {
			// Timed ads freeze the host and take the whole screen, replacing any bounds from
			// setBounds.
			AdBase.setFrozen(true);
			// Enable the right button while loading:
			AdBase.rightButton = true;
			this.x = 0;
			this.y = 0;
			this.width = AdBase.SCREEN_WIDTH;
			this.height = AdBase.SCREEN_HEIGHT;
		}
		adSelected = true;
		synchronized (this) {
			adBusy = true;
		}
		
		// A loader in state 4 is dropped here, so fetchAd and loadCreative go straight to a
		// foreground request.
		AdLoader background = currentLoader();
		boolean isAlive = (background != null);
		if (isAlive) {
			isAlive = (background.getState() != 4);
			if (!isAlive) {
				// The previous one terminated, so dispose it:
				instance = null;
			}
		}

		loadingText = AdBase.resolveString("sys.str.loading-ad");
		if (loadingText == null || loadingText.length() == 0) {
			loadingText = AdBase.resolveString("sys.str.loading");
		}

		// Determine the default menus we should land at:
		leftDefault = AdBase.keyView(false);
		rightDefault = AdBase.keyView(true);
		
		this.noAd = false;
		String forceSkip = element.getAttr("force-skip");
		if (forceSkip != null) {
			forceSkip = forceSkip.toLowerCase();
			if (forceSkip.indexOf("true") > -1) {
				this.noAd = true;
			}
		}

		this.pendingStart = false;
		this.showingLoader = false;
		this.preloaded = false;
		if (this.noAd) {
			this.preloaded = false;
		}
		this.image = null;
		this.noContent = true;
		this.timed = timed;
		this.dismissed = false;
		this.forceClick = false;
		this.animated = false;
		this.frameDecoder = null;
		this.textLines = null;
		this.worker = null;
		this.loading = false;
		
		// Determine the ad type:
		this.adType = element.getAttr("ad-type");
		if (adType == null || adType.length() == 0) {
			this.adType = timed ? "a" : "t";
		}
		
		String drawString = element.getAttr("draw");
		drawEnabled = true;
		if (drawString != null) {
			if (drawString.toLowerCase().indexOf("false") >= 0) {
				drawEnabled = false;
			}
		}

		fontName = element.getAttr("font");
		if (fontName != null) {
			if (fontName.length() == 0) {
				fontName = null;
			}
		}

		if (this.preloaded) {
			// A loader is used:
			this.showingLoader = true;
			if (isAlive) {
				// A loader that has not passed state 1 has no colors yet, so fixed defaults are
				// used for the loader screen.
				if (background.getState() <= 1) {
					// Force the default look:
					this.bgColor = -1;
					this.boxColor = 0xfcff00;
					this.fontColor = 0x677696;
				}
				// Use parameters from the last ad until the new ones 
				// were fetched:
				leftLabel = AdBase.getString("ad.lsk-label", AdBase.keyLabel(false));
				rightLabel = AdBase.getString("ad.rsk-label", AdBase.keyLabel(true));
				leftAction = AdBase.getInt("ad.lsk-view", leftDefault);
				rightAction = AdBase.getInt("ad.rsk-view", rightDefault);
				countdownLimit = 5000;
				continueLabel = AdBase.keyLabel(true);
				if (continueLabel == null || continueLabel.length() == 0) {
					continueLabel = AdBase.resolveString("sys.str.continue");
				}
			} else {
				// No loader continues from the last ad, so load
				// entirely new parameters:
				loadConfig();
			}
			this.noContent = false;
			// The loading cannot start here already, for the loader
			// must be displayed first. We enable the loader now and 
			// start fetching in the first paint() method call:
			this.pendingStart = true;
			return;
		}
		
		// No loader, so load now in the "foreground":
		fetchAd();
		loadCreative();
		// adReady is set only on this path; the loader-screen path returns earlier and leaves it
		// unchanged.
		adReady = !loadFailed;
		if (this.noAd) {
			AdBase.switchView(AdBase.keyView(true));
			this.dismissed = true;
		} else {
			if (loadFailed) {
				// Exit right away now:
				if (!this.dismissed) {
					if (fallbackKey != AdBase.NO_VIEW) {
						AdBase.switchView(fallbackKey);
					}
					this.dismissed = true;
				}
				return;
			}
			if (this.noContent) {
				// Exit right away now:
				if (!this.dismissed) {
					if (this.rightAction != AdBase.NO_VIEW) {
						AdBase.switchView(this.rightAction);
					}
					this.dismissed = true;
				}
				return;
			}
		}
		prepareDialog();
		// 0 starts the timer that tick advances; -1 marks it as finished.
		this.countdown = 0;
		// The paint method takes over from here.
	}
	
	public final void onTouch(int x, int y) {}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The renderer keeps its own position, so it must move along with the bounds.
	 */
	public final void moveBy(int dx, int dy) {
		this.x += dx;
		this.y += dy;
		if (renderer != null) {
			renderer.moveBy(dx, dy);
		}
	}
	
	public final void stop() {
		// Nothing to do.
	}

	/**
	 * true unfreezes the host, undoing the freeze that startAd applies to timed ads; adBusy is
	 * cleared in both cases.
	 */
	public final void close(boolean hideOnNextPaint) {
		if (hideOnNextPaint) {
			AdBase.setFrozen(false);
		}
		synchronized (this) {
			adBusy = false;
		}
	}

	/**
	 * The countdown counts up in TICK_MILLIS steps and shows the whole seconds left plus one. For
	 * example, a limit of 5000 and a countdown of 2500 give (2500/1000)+1 = 3. When the limit is
	 * reached, prepareDialog replaces the label and the countdown becomes -1, which stops this
	 * branch.
	 */
	public final void tick() {
		if (dismissed) {
			return;
		}
		if (timed && countdown != -1) {
			// Animate the countdown:
			if (countdown >= countdownLimit) {
				// Countdown finished, switch to "continue" menu option:
				prepareDialog();
				countdown = -1;
				// Focus moves to the continue button when there is no ad button to act on: on the
				// loader screen, without content, or with an empty ad label.
				boolean adActionAvailable = !showingLoader;
				adActionAvailable = adActionAvailable && !this.noContent;
				adActionAvailable = 
					adActionAvailable && bottomText != null && bottomText.length() > 0;
				if (!adActionAvailable) {
					this.adSelected = false;
				}
			} else {
				long seconds = ((countdownLimit - countdown) / 1000) + 1;
				setTopText(continueLabel + " [ " + seconds + " ]");
				// Clearing the right key view keeps it from leaving the ad during the countdown,
				// and paint greys the countdown label while the view is cleared.
				AdBase.setKeyView(AdBase.NO_VIEW, true);
				countdown += AdBase.TICK_MILLIS;
			}
		}
		if (renderer != null) {
			renderer.tick();
		}
		if (animated && frameDecoder != null) {
			// Determine if we should show the next frame:
			int delay = frameDecoder.getDelay(frameIndex);
			long time = System.currentTimeMillis();
			// At most one frame advances per tick.
			if (time > frameTime + delay) {
				frameIndex++;
				if (frameIndex >= frameDecoder.getFrameCount()) {
					frameIndex = 0;
				}
				frameTime = System.currentTimeMillis();
				image = frameDecoder.getFrame(frameIndex);
			}
		}
	}

	public final void onDrag(int x, int y) {
	}

	/**
	 * Keys are checked in order. After a forced-click countdown, right soft exits the application.
	 * On timed ads with the continue button focused, left soft or FIRE goes to the right key view.
	 * Otherwise, when content is shown, left soft or FIRE opens ad.url and leaves for rightAction.
	 * UP and DOWN move focus between the buttons.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		if (dismissed) {
			return;
		}

		if (this.timed && this.forceClick && this.countdown == -1) {
			if (keyCode == AdBase.RIGHT_SOFT) {
				AdBase.exit();
			}
		}

		if (timed) {
			if (keyCode == AdBase.LEFT_SOFT || gameAction == Canvas.FIRE) {
				if (!adSelected) {
					int nextView = AdBase.keyView(true);
					if (nextView != AdBase.NO_VIEW) {
						AdBase.switchView(nextView);
					}
					return;
				}
			}
		}

		if (loadFailed || this.noContent) {
			return;
		}

		if (keyCode == AdBase.LEFT_SOFT || gameAction == Canvas.FIRE) {
			String url = AdBase.resolveString("ad.url");
			// Without a URL the press does nothing and the ad stays up.
			if (url != null && url.length() > 0) {
				AdBase.openUrl(url);
				// Return to the next menu:
				if (this.rightAction != AdBase.NO_VIEW) {
					AdBase.switchView(this.rightAction);
				}
				this.dismissed = true;
			}
		}
		
		if (gameAction == Canvas.UP) {
			this.adSelected = true;
		}
		
		if (gameAction == Canvas.DOWN) {
			this.adSelected = false;
		}
	}

	public final void hideNotify() {
	}

	/**
	 * Draws in layers: the background, the two buttons, and then one body, which is the loader
	 * text, the text ad, the progress text or the centered image. For timed ads the height field
	 * is cut to the top of the ad button while the body is drawn, so it centers above the buttons,
	 * and is restored at the end.
	 */
	public final void paint(Graphics g) {
		if (dismissed) {
			return;
		}
		
		if (loadFailed || this.noContent) {
			return;
		}
		
		if (!drawEnabled) {
			return;
		}
		if (timed) {
			g.setColor(this.bgColor);
		} else {
			g.setColor(this.boxColor);
		}
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(this.fontColor);
		
		Font font = null;
		if (this.fontName == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
					Font.SIZE_MEDIUM);
		} else {
			font = AdBase.font(this.fontName);
		}
		g.setFont(font);
		// Example: a width of 128 gives 96, which is raised to 120.
		int textWidth = this.width - (this.width / 4);
		if (textWidth < 120 && this.width > 120) {
			textWidth = 120;
		}
		
		// Paint the two buttons:
		int oldColor = g.getColor();
		Font bold = AdBase.font("$bold");
		g.setFont(bold);
		String top = this.topText;
		String bottom = this.bottomText;
		int centerX = this.x + this.width / 2;
		if (top != null && top.length() > 0) {
			boolean rightEnabled = AdBase.keyView(true) != AdBase.NO_VIEW;
			g.setColor(216, 216, 216);
			int[] buttonBounds = getButtonBounds(false);
			g.fillRoundRect(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3], 10, 10);
			if (rightEnabled) {
				g.setColor(16, 16, 16);
			} else {
				g.setColor(128, 128, 128);
			}
			g.drawString(top, centerX, 
					buttonBounds[1] + buttonBounds[3] / 2 - bold.getHeight() / 2, 
					Graphics.HCENTER | Graphics.TOP);
			// Only one button gets the double outline: this one when adSelected is false, the ad
			// button when it is true.
			if (!this.adSelected) {
				g.drawRoundRect(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3], 10, 10);
				g.drawRoundRect(buttonBounds[0] + 1, buttonBounds[1] + 1, 
						buttonBounds[2] - 2, buttonBounds[3] - 2, 10, 10);
			}
			if (rightEnabled && (AdBase.keyLabel(false) == null || AdBase.keyLabel(false).length() == 0)) {
				AdBase.setKeyLabel(" ", false);
			}
		}
		// The ad button appears only after the loader screen is gone and content exists.
		if (!showingLoader && !noContent && bottom != null && bottom.length() > 0) {
			g.setColor(216, 216, 216);
			int[] buttonBounds = getButtonBounds(true);
			g.fillRoundRect(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3], 10, 10);
			g.setColor(16, 16, 16);
			g.drawString(bottom, centerX, 
					buttonBounds[1] + buttonBounds[3] / 2 - bold.getHeight() / 2, 
					Graphics.HCENTER | Graphics.TOP);
			if (this.adSelected) {
				g.drawRoundRect(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3], 10, 10);
				g.drawRoundRect(buttonBounds[0] + 1, buttonBounds[1] + 1, 
						buttonBounds[2] - 2, buttonBounds[3] - 2, 10, 10);
			}
			if (AdBase.keyLabel(false) == null || AdBase.keyLabel(false).length() == 0) {
				AdBase.setKeyLabel(" ", false);
			}
		}
		g.setColor(oldColor);
		
		int oldHeight = height;
		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			height -= (height-buttonBounds[1]);
		}
		
		if (this.showingLoader) {
			// Show only a text (perhaps including the progress):
			g.drawString(loadingText, 
					this.x + (this.width >> 1), 
					this.y + (this.height >> 1) - 
					(g.getFont().getHeight() >> 1), 
					Graphics.HCENTER | Graphics.TOP);
			// The fetch starts from the first paint, so the loader text is already on screen. A
			// HitReporter thread at minimum priority does the work; for timed ads without a
			// background loader, this paint call also sleeps two seconds.
			if (this.pendingStart) {
				// Start loading now:
				this.pendingStart = false;
				HitReporter reporter = new HitReporter(this);
				reporter.hitCount = AdManager.hitCount;
				Thread reporterThread = new Thread(reporter);
				reporterThread.setPriority(Thread.MIN_PRIORITY);
				reporterThread.start();
				if (timed) {
					AdLoader loader = currentLoader();
					if (loader == null) {
						try {
							Thread.sleep(2000);
						} catch (Exception exc) {}
					}
				}
			}
		} else if (!this.loading && image == null) {
			if (this.textAd != null && this.textAd.length() > 0) {
				// A styled text is supposed to be displayed:
				if (renderer != null) {
					renderer.paint(g);
				} else {
					// We will render the text manually.
					if (this.textLines == null) {
						this.textLines = TextWrapper.wrap(AdBase.resolveString("ad.text"), textWidth, font);
					}
					// Centers the wrapped block vertically. Example: height 262, y 0 and three
					// lines of a 14 px font give 131 - 22 = 109, with the box drawn from 105 and
					// 53 px tall.
					int textHeight = (this.height - this.y) / 2 - 
						(this.textLines.length * (font.getHeight()+1)) / 2;
					g.setColor(this.boxColor);
					
					g.fillRect(
							(this.width - textWidth) / 2 - 2, 
							textHeight - 4, 
							textWidth + 4, 
							this.textLines.length * (font.getHeight()+1) + 8);
					g.setColor(this.fontColor);
					g.drawRect(
							(this.width - textWidth) / 2 - 2, 
							textHeight - 4, 
							textWidth + 4, 
							this.textLines.length * (font.getHeight()+1) + 8);
					for (int i = 0; i < this.textLines.length; i++) {
						if (this.textLines[i] != null) {
							g.setColor(this.fontColor);
							g.drawString(this.textLines[i], 
									this.x + (this.width >> 1), 
									textHeight, Graphics.HCENTER | Graphics.TOP);
						}
						textHeight += font.getHeight() + 1;
					}
				}
			}
		} else if (this.loading) {
			// Show only a text (perhaps including the progress):
			if (progress <= 0) {
				g.drawString(loadingText, 
						this.x + (this.width >> 1), 
						this.y + (this.height >> 1) - 
						(g.getFont().getHeight() >> 1), 
						Graphics.HCENTER | Graphics.TOP);
			} else {
				String progressString = progress + "%";
				g.drawString(progressString, 
						this.x + (this.width >> 1), 
						this.y + (this.height >> 1) - 
						(g.getFont().getHeight() >> 1), 
						Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			// Show the image in its center:
			g.drawImage(image, 
					this.x + (this.width >> 1), this.y + (this.height >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
		}
		
		if (timed) {
			height = oldHeight;
		}
	}

	/**
	 * Records the press target in selection and moves focus when a button is pressed; onRelease
	 * acts only when the release falls on the same target. The bounds checks are strict, so a
	 * press exactly on an edge misses.
	 */
	public final void onPress(int x, int y) {
		if (dismissed) {
			return;
		}

		if (loadFailed || this.noContent) {
			return;
		}
		this.selection = -1;

		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			if (x > buttonBounds[0] && 
					y > buttonBounds[1] &&
					x < buttonBounds[0] + buttonBounds[2] && 
					y < buttonBounds[1] + buttonBounds[3]) {
				// Left button
				this.adSelected = true;
				this.selection = 0;
				return;
			}
			buttonBounds = getButtonBounds(false);
			if (x > buttonBounds[0] && 
					y > buttonBounds[1] &&
					x < buttonBounds[0] + buttonBounds[2] && 
					y < buttonBounds[1] + buttonBounds[3]) {
				// Right button
				this.adSelected = false;
				this.selection = 1;
				return;
			}
		}		
		
		// The ad-area check uses the height cut to the ad button, matching paint.
		int oldHeight = height;
		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			height -= (height-buttonBounds[1]);
		}
		
		if (x > this.x &&
				y > this.y &&
				x < this.x + this.width &&
				y < this.y + this.height) {
			this.selection = 2;
		}
		if (timed) {
			height = oldHeight;
		}
	}

	/**
	 * Both buttons forward to keyPressed with LEFT_SOFT and FIRE. adSelected, set just before,
	 * decides the result: the ad button opens the ad and the continue button goes to the right key
	 * view.
	 */
	public final void onRelease(int x, int y) {
		if (dismissed) {
			return;
		}
		
		if (loadFailed || this.noContent) {
			return;
		}
		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			
			if (x > buttonBounds[0] && 
					y > buttonBounds[1] &&
					x < buttonBounds[0] + buttonBounds[2] && 
					y < buttonBounds[1] + buttonBounds[3]) {

				// Left button
				this.adSelected = true;
				if (selection == 0) {
					keyPressed(AdBase.LEFT_SOFT, Canvas.FIRE);
					return;
				}

			}
			buttonBounds = getButtonBounds(false);
			if (x > buttonBounds[0] && 
					y > buttonBounds[1] &&
					x < buttonBounds[0] + buttonBounds[2] && 
					y < buttonBounds[1] + buttonBounds[3]) {
				
				// Right button
				this.adSelected = false;
				if (selection == 1) {
					keyPressed(AdBase.LEFT_SOFT, Canvas.FIRE);
					return;
				}
				
			}
		}
		
		int oldHeight = height;
		if (timed) {
			int[] buttonBounds = getButtonBounds(true);
			height -= (height-buttonBounds[1]);
		}
		
		// A release on the ad area sends LEFT_SOFT. On a timed ad with the continue button focused
		// this leaves for the right key view; otherwise it opens the click URL.
		if (x > this.x &&
				y > this.y &&
				x < this.x + this.width &&
				y < this.y + this.height &&
				selection == 2) {
			// Treat clicks on the ad as a click on the middle:
			keyPressed(AdBase.LEFT_SOFT, Canvas.KEY_NUM5);
		}
		if (timed) {
			height = oldHeight;
		}
	}
	
	/**
	 * Callback from the download started in run(), which clears loading again when it finishes.
	 */
	public final void finishLoading(int resultCode) {
		loading = false;
	}
	
	public final void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Worker body started by loadCreative. It first requests beaconUrl and ignores any errors,
	 * then downloads imageUrl with this as the progress listener and decodes it like the preloaded
	 * path. progress and loading are set at the end under the lock in every case.
	 */
	public final void run() {
		
		// Report a hit:
		try {
			if (this.beaconUrl != null && this.beaconUrl.length() > 0) {
				Downloader.fetch(this.beaconUrl, null);
			}
		} catch (Exception ex) {}
		
		// Load the image:
		try {
    		byte[] b = Downloader.fetch(this.imageUrl, this);
    		if (b != null) {
    			animated = false;
    			frameDecoder = new FrameDecoder(AdManager.this);
    			ByteArrayInputStream stream = new ByteArrayInputStream(b);
    			int result = frameDecoder.load(stream);
				if (result == 0) {
					// Decoded as frames:
					synchronized (this) {
						image = frameDecoder.getFrame(0);
						frameIndex = 0;
						frameTime = System.currentTimeMillis();
						animated = true;
					}
				} else {
					// Otherwise load it as a single image:
					synchronized (this) {
						image = Image.createImage(b, 0, b.length);
						frameDecoder = null;
					}
				}
    			if (image == null) {
    				boxColor = 0xfeffb8;
    			}
    		}
		} catch (Exception e) {
			boxColor = 0xfeffb8;
		}
		synchronized (this) {
			progress = 100;
			loading = false;
		}
	}
	
	/**
	 * Get the background loader of the current ad manager, if any.
	 * 
	 * @return the background loader, or null.
	 */
	private static AdLoader currentLoader() {
		if (instance == null) {
			return null;
		}
		return instance.loader;
	}
	
	/**
	 * Start loading a timed ad in the background. 
	 */
	public static void preload() {
		preload(true, AdBase.SCREEN_WIDTH, AdBase.SCREEN_HEIGHT, false);
	}
	
	/**
	 * Start loading an ad in the background.
	 * 
	 * @param isTimed whether this should be a timed ad.
	 * @param width the ad bounding width.
	 * @param height the ad bounding height.
	 * @param galleryPreview whether to request the ad type "t" instead of "a".
	 */
	public static void preload(boolean isTimed, int width, int height, boolean galleryPreview) {
		// hitCount starts at 1, so at least one ad must have been obtained before preloading
		// starts, and a second preload waits until the holder is cleared.
		if (hitCount >= 2 && instance == null) { 
			// Start a new ad manager:
			AdManager ad = instance = new AdManager();
			
			ad.timed = isTimed;
			ad.width = width;
			ad.height = height;
			ad.adType = galleryPreview ? "t" : "a";
			
			instance.loader = new AdLoader(instance);
			new Thread(instance.loader).start();
		}
	}
	
	/**
	 * Parses a server response into parameters.
	 */
	static String parseResponse(AdManager manager, String response) {
		// Delegates to parseHeaders, so it also stores the ad.* values and returns the first key.
		return parseHeaders(response);
	}
	
}
