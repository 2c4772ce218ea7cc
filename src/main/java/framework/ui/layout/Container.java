package framework.ui.layout;

import app.markup.model.Element;
import framework.engine.core.ads.Widget;

/**
* The place of one widget in its view.
**/
public class Container
{
	// The widget's markup element.
	public Element element;

	// The widget's bounds on the screen.
	public int x;
	public int y;
	public int width;
	public int height;

	// The widget itself.
	public Widget widget;
}
