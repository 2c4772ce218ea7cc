import framework.engine.core.ads.AdBase;
import framework.engine.core.ads.Widget;
import framework.ui.layout.Container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
* A soundboard control for playing sounds and
* displaying static or animated images onscreen.
**/
public final class SoundObject implements Widget
{
	private int posX;
	private int posY;
	private int width;
	private int height;
	
	// The background colour of the control.
	// When the control is displayed, the insides of the control
	// are first filled with a solid colour that is defined here.
	// This solid colour will be drawn under all other parts of 
	// the control.
	// The default colour is black.
	private int backgroundColor;
	
	// Duration of one frame of the animation.
	private int frameDelay;
	
	// The number of animation frames,
	// -1 while the frames are given as a file list.
	private int frameCount;
	
	// The filenames of the animated frames
	// are separated using semicolons
	// and are stored in one parameter:
	private String frameList;
		
	// Number of sounds in this soundboard:
	private int soundCount;
	
	// Describes how we should choose animation frames
	// when the sound objects is triggered by the user:
	//  1: Loop: Repeat the animation frames.
	//  2: Once: Run through the animation once and then stay on the last frame.
	//  3: Loop and Reverse: Run through the animation back and forth.
	private int animMode;
	
	// Determines if sounds will be chosen
	// randomly or in the sequence that they appear in the list
	// of the available sounds.
	private boolean shuffle;
	
	// Determines if we should go back to frame 0
	// at the end of the animation.
	private boolean stopAtStart;
	
	// Determines if sounds are set to repeat.
	private boolean repeat;
	
	// Variants:
	private int variantCount;		// variant count. One (A) by default.
	/**
	 * One lower-case letter: a is variant 0, b is 1, up to variantCount - 1.
	 */
	private String variant;			// Letter of the current variant
	
	// Variables for controlling animation:
	private long nextFrameTime;		// When the next frame should start
	private int frameIndex;			// Current frame ID
	private Image background;		// The image to place as the background of this object
	private Image currentFrame;		// The image to draw on the canvas - changed on every frame.
	private Image[] frames;			// Contains the frames of the animated background
	private Image idleFrame;		// The Image to show when the object is not playing.	
	private Image startButton;		// The start-sound button.
	private Image stopButton;		// The stop-sound button.
	private boolean playing;		// True if sound is playing.
	private boolean animating;		// True if frame animation is playing.
	private boolean forward;		// True if animation runs forwards.
	private int soundIndex;			// Index of currently-playing sound.
	
	// Variant switching button:
	private Image leftButton;
	private Image rightButton;
	
	// Switching control:
	private boolean switchPending;	// Set to true when we switch definitions
	private int slideState;			// 0: nothing; 1: exiting left; 2: exiting right;
									// 3: entering from right; 4: entering from left 
	private int slideOffset;		// Used for sliding off the current screen.
	private String pendingVariant;	// The variant that is going to be shown.
	
	// Set when a finished timer should start the sound:
	private boolean timerDone;	 
	
	// Set once the control was touched; keys and releases need it:
	private boolean touchActive;
	
	
	// Loads the settings and images of the stored variant.
	public final void start(int left, int top, Container container, boolean reuse)
	{
		loadConfig();		
		
		variantCount = AdBase.getInt("sb.objects", 1);
		
		// Restore the last-used variant from the stored settings.
		variant = "a";
		byte[] stored = AdBase.getBytes("sb2_sett", 1);
		if (stored != null)
		{
			ByteArrayInputStream is = new ByteArrayInputStream(stored);
			DataInputStream dis = new DataInputStream(is);			
			try
			{
				variant = dis.readUTF();
				if (variant == null || variant.length() == 0)
				{
					variant="a";
				}
				else
				{
					// check within the set of all variants:
					int index = variant.charAt(0) - 97;
					// The index comes from the first letter: c gives 2, which is kept only if
					// below variantCount.
					if (index >= variantCount)
					{
						variant = "a";
					}
				}
			}
			catch (Exception e)
			{
				// ignored
			}
		}
		// Read variant-specific properties:
		if (variantCount > 1)
		{
			// The variant's property file is loaded over the defaults only when several variants
			// exist.
			reloadConfig();
		}
		
		// Images load after the config, because frameCount and variant choose the file names.
		loadImages();
		background = AdBase.loadImage("/background.png", false);
		startButton = AdBase.loadImage("/button_start.png", false);
		stopButton = AdBase.loadImage("/button_stop.png", false);
		leftButton = AdBase.loadImage("/button_left.png", false);
		rightButton = AdBase.loadImage("/button_right.png", false);
		
		resetState();
		
		touchActive = false;
		timerDone = false;
		// resetState has just cleared playing, so a non-empty flag always arms timerDone. The flag
		// is cleared, so each finished timer starts the sound only once.
		String td = AdBase.getString("sb.sys.timerdone", "");
		if (td.length() > 0)
		{
			if (!playing)
			{
				timerDone = true;
			}
			AdBase.putString("sb.sys.timerdone", "", true);
		}
	}

	private void loadConfig()
	{
		backgroundColor = AdBase.getInt("sb.bg", 0x000000);
		frameDelay = AdBase.getInt("sb.anim.delay", 200);
		frameList = AdBase.getString("sb.anim.frames", "");
		// A slash means the key holds image paths separated by semicolons; otherwise the same key
		// is read as a frame count, and numbered files are used.
		if (frameList.indexOf("/") >= 0)
		{
			frameCount = -1; 
		}
		else					
		{
			frameCount = AdBase.getInt("sb.anim.frames", 1);
		}
		soundCount = AdBase.getInt("sb.sounds", 1);
		// The default plays once. Reverse is checked after loop, so a mode naming both runs back
		// and forth.
		animMode = 2;
		if (AdBase.getString("sb.anim.mode","").indexOf("loop") > -1)
		{
			animMode = 1;
		}
		if (AdBase.getString("sb.anim.mode","").indexOf("reverse") > -1)
		{
			animMode = 3;
		}
		shuffle = AdBase.getString("sb.order", "").indexOf("random") > -1;
		stopAtStart = AdBase.getString("sb.anim.stop", "").indexOf("start") > -1;
		repeat = AdBase.getString("sb.repeat", "").indexOf("true") > -1;
		
		AdBase.getString("sb.control", "").indexOf("false");
		AdBase.getString("sb.autostart", "").indexOf("true");		
	}
	
	// Loads all variables from the properties file
	// of the current variant.
	private void reloadConfig()
	{
		// Load the properties file:
		AdBase.loadProperties("/sb.object." + variant + ".prop");
		loadConfig();
	}
	
	private void resetState()
	{
		nextFrameTime = System.currentTimeMillis();
		frameIndex = 0;
		playing = false;
		animating = false;
		forward = true;
		soundIndex = -1;		
	}
	
    // Loads/reloads all images from the resources.
	private void loadImages()
	{
		String[] imgs = null;
		// frameCount must be at least 1 by here, or frames[0] fails; -1 is replaced by the number
		// of listed names.
		if (frameCount == -1)
		{
			imgs = AdBase.split(frameList, ';');
			frameCount = imgs.length;
		}
		frames = new Image[frameCount];
		for (int i=0; i<frameCount; i++)
		{
			if (imgs == null)
			{
				// Variant b, frame 2 gives /object_b_2.png; its idle image is /object_b_s.png.
				frames[i] = AdBase.loadImage("/object_" + variant + "_" + i + ".png", false);
			}
			else
			{
				frames[i] = AdBase.loadImage(imgs[i], false);				
			}
		}
		currentFrame = frames[0];
		idleFrame = AdBase.loadImage("/object_" + variant + "_s.png", false);				
	}
	
	public final void setBounds(int left, int top, int width, int height)
	{
		posX = left;
		posY = top;
		this.width = width;
		this.height = height;
	}
	
	public final void close(boolean hideOnNextPaint)
	{
		if (playing)
		{
			toggleSound();
		}
		else
		{
			SoundControl.stop();
		}
		
		// Saves the variant in the format that start reads back from sb2_sett.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		try
		{
			dos.writeUTF(variant == null ? "" : variant);			
			AdBase.putBytes("sb2_sett", os.toByteArray() );
		}
		catch (Exception e)
		{
			
		}
	}	
	
	public final void tick()
	{
		// Runs on the tick after the old content has slid off, so new images load before they
		// slide in.
		if (switchPending)
		{
			if (playing)
			{
				toggleSound();	// stop sound
			}
			else
			{
				SoundControl.stop();
			}
			variant = pendingVariant;
			AdBase.reset();
			reloadConfig();
			loadImages();
			resetState();
			
			switchPending = false;
		}
				
		if (animating && System.currentTimeMillis() >= nextFrameTime)
		{
			// Loop and reverse with three frames shows 0, 1, 2, 2, 1, 0, 0, 1, 2: each end frame
			// is shown twice.
			if (forward)
			{
				frameIndex++;
				if (frameIndex >= frameCount)
				{
					if (animMode == 1)
					{
						frameIndex = 0;
					}
					if (animMode == 3)
					{
						frameIndex = frameCount - 1;
						forward = false;
					}
					// Once mode stops on the last frame, or on frame 0 when stopAtStart is set.
					if (animMode == 2)
					{
						animating = false;
						frameIndex = frameCount - 1;
						if (stopAtStart)
						{
							frameIndex = 0;
						}
					}
					
				}					
			}
			else
			{
				frameIndex--;
				if (frameIndex < 0)
				{
					forward = true;
					frameIndex = 0;
				}					
			}
			currentFrame = frames[frameIndex];
			// Counted from now, so a late tick delays later frames instead of skipping them.
			nextFrameTime = System.currentTimeMillis() + frameDelay;
		}
		
		// Handle screen-switching:
		if (slideState != 0)
		{
			boolean done = false;
			// Entering states are checked before exiting ones, so the entering phase starts on the
			// next tick at the full width.
			if (slideState == 3)
			{
				// ease out into place:
				slideOffset -= (slideOffset / 2 + 2);
				// Easing from 240 gives 118, 57, 27, 12, 4, 0, which takes six ticks; the +2 makes
				// it reach 0.
				if (slideOffset <= 0)
				{
					slideState = 0;
					slideOffset = 0;					
				}
			}
			if (slideState == 1)
			{
				// Exiting moves a fifth of the width per tick and takes five ticks: 240 px moves
				// in steps of 48.
				slideOffset -= AdBase.SCREEN_WIDTH / 5;
				if (slideOffset <= -AdBase.SCREEN_WIDTH)
				{
					slideState = 3;
					slideOffset = AdBase.SCREEN_WIDTH;
					done = true;
				}
			}
			if (slideState == 4)
			{
				// ease out into place:
				slideOffset -= (slideOffset / 2 + 2);
				if (slideOffset <= 0)
				{
					slideState = 0;
					slideOffset = 0;
				}
			}
			
			if (slideState == 2)
			{
				slideOffset -= AdBase.SCREEN_WIDTH / 5;
				if (slideOffset <= -AdBase.SCREEN_WIDTH)
				{
					slideState = 4;
					slideOffset = AdBase.SCREEN_WIDTH;
					done = true;
				}				
			}
			// The old content is fully off-screen, so the drag offset is dropped and the variant
			// is swapped at the start of the next tick.
			if (done)
			{
				dragOffset = 0;
				switchPending = true;
			}
		}
		
		if (timerDone)
		{
			toggleSound();
			timerDone = false;
		}
	}
	
	public final void onTouch(int x, int y)
	{
		touchActive = true;
		// drag and button presses handled in onPress/onRelease
	}
	
	// Fire toggles the sound, right and left switch the variant.
	public final void keyPressed(int keyCode, int gameAction)
	{
		// Keys act only after the control has been touched or pressed once.
		if (touchActive && gameAction == Canvas.FIRE)
		{
			toggleSound();
		}
		if (touchActive && gameAction == Canvas.RIGHT)
		{
			slideToNext();
		}
		if (touchActive && gameAction == Canvas.LEFT)
		{
			slideToPrevious();
		}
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
		g.setColor(backgroundColor);
		g.fillRect(posX, posY, width, height);

		if (background != null)
		{
			g.drawImage(background, posX, posY, Graphics.LEFT | Graphics.TOP);
		}
		
		// Horizontal offset from sliding and dragging:
		int dragcorrect = 0;
		if (slideOffset != 0)
		{
			// States 2 and 4 negate the offset, so moving to the previous variant exits right and
			// enters from the left.
			if (slideState == 4 || slideState == 2)
			{

				dragcorrect -= slideOffset;
			}
			else
			{
				dragcorrect += slideOffset;
			}
		}
		if (dragOffset != 0)
		{
			dragcorrect += dragOffset;
		}
		
		int xmid = posX + (width - posX) / 2;
		if (currentFrame != null)
		{
			int imgx = xmid + dragcorrect;
			int imgy = posY + (height - posY) / 2;
			// The frame is lifted by half the button height to leave room for the button at the
			// bottom.
			if (startButton != null)
			{
				// Shift image by half of the button height
				// to make space for the button:
				imgy -= startButton.getHeight() >> 1;
			}
			// The idle image shows only when at rest on frame 0.
			if (idleFrame != null && !playing && !animating && frameIndex == 0)
			{
				g.drawImage(idleFrame, imgx, imgy, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				g.drawImage(currentFrame, imgx, imgy, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (playing)
		{
			// Show stop image:
			if (stopButton != null)
			{
				g.drawImage(stopButton, xmid + dragcorrect, posY + height, Graphics.HCENTER | Graphics.BOTTOM);
			}
			else if (startButton != null)
			{
				g.drawImage(startButton, xmid + dragcorrect, posY + height, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		else if (startButton != null)
		{
			g.drawImage(startButton, xmid + dragcorrect, posY + height, Graphics.HCENTER | Graphics.BOTTOM);
		}		

		// If multiple variants are available, draw the change buttons on both sides:
		if (variantCount > 1 && slideState == 0 && !playing && !dragging)
		{
			// The switch buttons are hidden while sliding, playing or dragging.
			int butty = posY + height/2;
			if (leftButton != null)
			{
				g.drawImage(leftButton, 0, butty, Graphics.VCENTER | Graphics.LEFT);
				
				if (AdBase.isPulse())
				{
					g.drawImage(leftButton, 0, butty, Graphics.VCENTER | Graphics.LEFT);
				}
			}
			if (rightButton != null)
			{
				g.drawImage(rightButton, width, butty, Graphics.VCENTER | Graphics.RIGHT);
				if (AdBase.isPulse())
				{
					g.drawImage(rightButton, width, butty, Graphics.VCENTER | Graphics.RIGHT);
				}
			}			
		}
		
		String loadingString = null;
		if (switchPending && (loadingString = AdBase.resolveString("sys.str.loading")) != null & loadingString.length() > 0)
		{
			g.setColor(AdBase.getInt("color.font", 0xFFFFFF));
			g.setFont(AdBase.font("$bold"));
			g.drawString(loadingString, AdBase.SCREEN_WIDTH >> 1, (AdBase.CANVAS_HEIGHT >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
		}		
	}
	
	public final void stop()		
	{
		// App sound stop
		if (playing)
		{
			toggleSound();
		}
		else
		{
			SoundControl.stop();
		}		
	}
	
	// [fields used for drag]
	private boolean dragging = false;		// true if the user is dragging the control accross the screen.
	private int lastX;						// last x position of the pointer.
	private int pressX;						// x position of the first click.
	private int dragOffset;					// current offset occured by dragging the control.
	private int dragTotal;					// sum of the horizontal drag steps.
	private boolean pressed = false;		// true if the object is in the pressed state.
		
	public final void onDrag(int x, int y)
	{
		if (!pressed)
		{
			return;
		}

		// slide if it's not a small drag of the start button:
		if (!dragging && variantCount > 1)
		{
			// A press becomes a drag only with several variants and after more than 22 px
			// horizontally; otherwise the release counts as a tap.
			int distance = x - pressX;
			if (distance < 0) distance = -distance;
			if (distance > 22)
			{
				dragging = true;
			}
		}
		
		if (dragging)
		{		
			int dx = x - lastX;
			// adjust total distance:
			dragOffset += dx;
			dragTotal += dx;
		}			
		
		lastX = x;		
	}
	public final void onPress(int x, int y)
	{
		dragging = false;
		pressed = false;
		touchActive = true;
		// A press at y of height or more leaves pressed false, so its release is ignored.
		if (y >= height)
		{
			return;
		}
		lastX = x;
		pressX = x;
		dragging = false;
		pressed = true;	
	}
	public final void onRelease(int x, int y)
	{
		if (!touchActive || !pressed)
		{
			return;
		}
		if (dragging)
		{
			// Dragging right goes to the previous variant; dragging left, or ending where it
			// started, goes to the next.
			if (x > pressX)
			{
				slideToPrevious();
			}
			else
			{
				slideToNext();
			}
		}
		else
		{
			// No dragging happened,
			// so just respond to button presses.
			boolean defaultClick = true;
			if (variantCount > 1)
			{
				// A tap over a switch button changes the variant instead of toggling the sound.
				if (rightButton != null && x > width - rightButton.getWidth())
				{
					slideToNext();
					defaultClick = false;
				}
				if (leftButton != null && x < leftButton.getWidth())
				{
					slideToPrevious();			
					defaultClick = false;
				}
			}
			if (defaultClick)
			{				
				toggleSound();
			}
		}
		
		dragging = false;
		pressed = false;
	}
	
	public final void hideNotify()
	{
		// do nothing, 
		// but we need to implement this method
		// because it's defined for all Widget-type objects.
	}
	
	// Slides to the next definition
	// with a slide animation.
	private void slideToNext()
	{
		if (variantCount <= 1)
		{
			return;
		}
		// With three variants last is d, so c wraps to a.
		char last = (char)(97 + variantCount); 
		
		if (variant.charAt(0) + 1 >= last)
		{
			pendingVariant = "a";
			slideState = 1;
		}
		else
		{
			char next = (char)(variant.charAt(0) + 1);
			pendingVariant = "" + next;
			slideState = 1;
		}
		
	}
	
	private void slideToPrevious()
	{
		// Nothing to switch with a single variant:
		if (variantCount <= 1)
		{
			return;
		}
		char last = (char)(97 + variantCount);
		char first = (char)(last - 1); 
		
		// a wraps round to the last variant, which is c with three variants.
		if (variant.charAt(0) - 1 == 96)	// round back to top
		{
			pendingVariant = "" + first;
			slideState = 2;
		}
		else
		{
			char prev = (char)(variant.charAt(0) - 1);
			pendingVariant = "" + prev;
			slideState = 2;
		}
		
	}
	
	// Toggles the state of the object (playing/stopped).
	// This is where really the most important code is
	// since playing sounds are managed here.
	private void toggleSound()
	{
		if (playing)
		{
			SoundControl.stop();
			playing = false;
			animating = false;
			// Returns with frame 0 shown; otherwise the current frame stays.
			if (stopAtStart)
			{
				currentFrame = frames[0];
				frameIndex = 0;
				return;
			}
		}
		else
		{
			// Remember the last index played:
			int lastIndex = soundIndex;
			
			playing = true;
			
			// soundIndex starts at -1, so the order begins at 0 and wraps: with three sounds it is
			// 0, 1, 2, 0.
			if (shuffle)
			{
				soundIndex = AdBase.randomIndex(soundCount);
			}
			else
			{
				soundIndex++;
			}
			if (soundIndex < 0 || soundIndex >= soundCount)
			{
				soundIndex = 0;
			}		
			// soundKey = key for getting the sound from settings
			String soundKey = "snd." + variant + "." + soundIndex;
			// with a single variant and no sound bound to this key,
			// use the key without the variant
			if (variantCount <= 1 && AdBase.getString(soundKey, "").length() <= 0)
			{
				// Variant b with index 1 reads snd.b.1; a single variant without that key falls
				// back to snd.1.
				soundKey = "snd." + soundIndex;
			}
			// Frames reload only when the sound index changes; sb.anim.frames.<index> overrides
			// the default list.
			if (lastIndex != soundIndex)
			{
				// New sound, so reload images:
				// Read new frame list:
				frameList = AdBase.getString("sb.anim.frames." + soundIndex, "");
				if (frameList.length() > 0)
				{
					if (frameList.indexOf("/") >= 0)
					{
						frameCount = -1; 
					}
					else					
					{
						frameCount = AdBase.getInt("sb.anim.frames." + soundIndex, 1);
					}					
				}
				else
				{
					// use default:
					frameList = AdBase.getString("sb.anim.frames", "");
					if (frameList.indexOf("/") >= 0)
					{
						frameCount = -1; 
					}
					else					
					{
						frameCount = AdBase.getInt("sb.anim.frames", 1);
					}										
				}
				// load new images
				loadImages();
			}
			
			// Resolve the resource name of the sound and play it.
			if (AdBase.soundsOn())
			{
				// Failures are ignored, so the animation runs even without sound.
				try
				{
					String thesound = AdBase.resolveString(soundKey);
					// The held player is reused only for the same key. SoundControl.stop drops it,
					// so a stopped sound gets a new player.
					if (SoundControl.currentSound.equals(soundKey) && SoundControl.player != null)
					{
						SoundControl.player.start();
					}
					else
					{
						SoundControl.player = Manager.createPlayer(AdBase.owner.getClass().getResourceAsStream(thesound), "audio/x-wav");
						// -1 loops until stopped; 1 plays once.
						SoundControl.player.setLoopCount(repeat ? -1 : 1);
						SoundControl.player.start();
						SoundControl.currentSound = soundKey;
					}					
				}
				catch (Exception e)
				{
					// ignored.					
				}
			}
			
			nextFrameTime = System.currentTimeMillis() + frameDelay;
			
			// Only a repeating sound stays in the playing state:
			playing = repeat;
			
			// A sound that does not repeat leaves playing false, so the next tap starts another
			// sound instead of stopping this one.
			animating = true;
			forward = true;
			if (!stopAtStart)
			{
				// Once mode restarts from frame 0; the looping modes go on from the current frame.
				if (animMode == 2)
				{
					currentFrame = frames[0];
					frameIndex = 0;
				}
			}
		}			
	}
}
