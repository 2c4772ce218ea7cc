package framework.engine.core.ads;

import framework.ui.layout.Container;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
* Edits the setting named by the element's key attribute:
* shows its label and value, and opens a TextBox on FIRE or a tap.
**/
public final class TextInput implements Widget, CommandListener
{
	private int posX;
	private int posY;
	private int boxWidth;
	private String key;
	private String label;

	// The screen to go back to once the TextBox is left:
	private Displayable back;
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * A missing label becomes "", because paint draws it and drawString does not take null.
	 */
	public final void start(int left, int top, Container container, boolean reuse)
	{
		key = container.element.getAttr("key");
		label = container.element.getAttr("label");
		if (label == null)
		{
			label = "";
		}
	}
	public final void setBounds(int left, int top, int width, int height)
	{
		posX = left;
		posY = top;
		boxWidth = width;
	}

	// Opens the TextBox with the value.
	private void edit()
	{
		// The current screen is saved before the TextBox replaces it, so commandAction can return
		// to it.
		Display display = Display.getDisplay(AdBase.owner);
		back = display.getCurrent();
		// The TextBox holds at most 64 characters; a stored value longer than that makes this
		// constructor throw.
		TextBox box = new TextBox(label, AdBase.getString(key, ""), 64, TextField.ANY);
		box.addCommand(okCommand);
		box.addCommand(backCommand);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	// OK stores the text, Back keeps the old value; both bring the Canvas back.
	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// Passing true keeps the value for the next start, which StartTest checks.
			AdBase.putString(key, ((TextBox) d).getString(), true);
		}
		// Every command returns to the saved screen, not only OK and Back.
		Display.getDisplay(AdBase.owner).setCurrent(back);
	}

	public final void keyPressed(int keyCode, int gameAction)
	{
		if (gameAction == Canvas.FIRE)
		{
			edit();
		}
	}
	/**
	 * Any release opens the editor; the position is not checked here.
	 */
	public final void onRelease(int x, int y)
	{
		edit();
	}

	public final void paint(Graphics g)
	{
		Font font = AdBase.font("$bold");
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(label, posX, posY, Graphics.LEFT | Graphics.TOP);
		// E.g. a font height of 12 puts the box at posY + 14, 16 pixels tall, with the value inset
		// by 3 and 2.
		int boxY = posY + font.getHeight() + 2;
		// drawRect covers width + 1 pixels, so the box's right edge stays inside boxWidth.
		g.drawRect(posX, boxY, boxWidth - 1, font.getHeight() + 4);
		g.drawString(AdBase.getString(key, ""), posX + 3, boxY + 2, Graphics.LEFT | Graphics.TOP);
	}

	public final void moveBy(int udx, int udy)
	{
		posX += udx;
		posY += udy;
	}

	public final void tick()
	{
	}
	public final void onTouch(int x, int y)
	{
	}
	public final void onDrag(int x, int y)
	{
	}
	public final void onPress(int x, int y)
	{
	}
	public final void stop()
	{
	}
	public final void close(boolean hideOnNextPaint)
	{
	}
	public final void hideNotify()
	{
	}
}
