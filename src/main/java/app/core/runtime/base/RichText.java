/*
 * Draws a text box widget that only paints: each paint wraps the text to the box width with
 * TextWrapper, shifts the block of lines by the vertical alignment and anchors each line by the
 * horizontal alignment. create takes its font from AdBase.font and its bounds through setBounds,
 * and moveBy shifts only the position. The input, tick and lifecycle methods do nothing.
 */
package app.core.runtime.base;

import ads.TextWrapper;
import framework.engine.core.ads.AdBase;
import framework.engine.core.ads.Widget;
import framework.ui.layout.Container;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* Draws a text wrapped to its box, in a font, colour and alignment.
**/
public final class RichText implements Widget
{
	private String text;
	private int posX;
	private int posY;
	private int width;
	private int height;
	private Font font;
	private int color;
	/**
	 * halign takes "center" or "right" and valign takes "center" or "bottom"; any other value
	 * keeps the text at the left or the top.
	 */
	private String halign;
	private String valign;

	// The text is always wrapped; the two flags are the markup's own.
	public static RichText create(String text, int x, int y, int w, int h, boolean wrap, boolean scroll,
			String fontName, int color, String halign, String valign)
	{
		RichText rt = new RichText();
		rt.text = text;
		rt.setBounds(x, y, w, h);
		rt.font = AdBase.font(fontName);
		rt.color = color;
		rt.halign = halign;
		rt.valign = valign;
		return rt;
	}

	public final void paint(Graphics g)
	{
		// Wrapping on every paint means new bounds take effect at the next paint; a line is wider
		// than the box only when one word alone is.
		String[] lines = TextWrapper.wrap(text, width, font);
		int lineHeight = font.getHeight();
		int top = posY;
		if (valign.equals("center"))
		{
			// With a box 40 high and 2 lines of 15 pixels, top moves down (40 - 30) / 2 = 5; when
			// the lines are taller than the box the offset is negative and they start above posY.
			top += (height - lines.length * lineHeight) / 2;
		}
		else if (valign.equals("bottom"))
		{
			top += height - lines.length * lineHeight;
		}
		int left = posX;
		int anchor = Graphics.LEFT;
		if (halign.equals("center"))
		{
			left += width / 2;
			anchor = Graphics.HCENTER;
		}
		else if (halign.equals("right"))
		{
			left += width;
			anchor = Graphics.RIGHT;
		}
		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++)
		{
			// TOP makes y the top edge of each line, so line i sits i font heights below the
			// first.
			g.drawString(lines[i], left, top + i * lineHeight, anchor | Graphics.TOP);
		}
	}

	public final void setBounds(int left, int top, int width, int height)
	{
		posX = left;
		posY = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Only the position moves; width and height stay, so the wrapping does not change.
	 */
	public final void moveBy(int udx, int udy)
	{
		posX += udx;
		posY += udy;
	}

	public final void start(int left, int top, Container container, boolean reuse)
	{
	}
	public final void tick()
	{
	}
	public final void onTouch(int x, int y)
	{
	}
	public final void keyPressed(int keyCode, int gameAction)
	{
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
	}
}
