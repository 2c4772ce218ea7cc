package app.markup.model;

import java.util.Hashtable;
import java.util.Vector;

/**
* An element of the markup, with its attributes and children.
**/
public class Element
{
	public String name;
	public Hashtable attributes = new Hashtable();
	public Vector children = new Vector();

	// The value of the attribute, or null when absent.
	public String getAttr(String attr)
	{
		return (String) attributes.get(attr);
	}
}
