package framework.engine.core.ads;

import framework.ui.layout.Container;

import javax.microedition.lcdui.Graphics;

/**
* A part of a view: the engine starts, ticks, paints and closes it,
* and hands it the keys and the pointer.
**/
public interface Widget
{
	/**
	 * The container's element carries the widget's attributes; TextInput reads its key and label
	 * from it.
	 */
	public void start(int left, int top, Container container, boolean reuse);
	public void setBounds(int left, int top, int width, int height);
	public void tick();
	public void onTouch(int x, int y);
	public void keyPressed(int keyCode, int gameAction);
	/**
	 * moveBy shifts by a delta; setBounds sets the place outright.
	 */
	public void moveBy(int udx, int udy);
	public void paint(Graphics g);
	public void stop();
	public void close(boolean hideOnNextPaint);
	public void onDrag(int x, int y);
	public void onPress(int x, int y);
	public void onRelease(int x, int y);
	public void hideNotify();
}
