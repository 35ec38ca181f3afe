package telvabex.util;

/** Implemented by objects that can represent themselves as an XML value string. */
public interface XMLSerializable
{
	/**
	 * Returns this object's value as a string to write into XML.
	 */
	public String toXMLValue();
}
