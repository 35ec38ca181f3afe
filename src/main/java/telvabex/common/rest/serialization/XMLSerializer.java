package telvabex.common.rest.serialization;

import java.util.Date;

import telvabex.util.Util;

/**
 * Writes a Java object as XML: the root element is "reply", each member of an object becomes an
 * element of its name, each element of an array an "item" element, and null an empty element.
 */
public class XMLSerializer
{
	public static String serialise(Object obj) throws Exception
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(sb, "reply", JSONObjectSerializer.serialise(obj));
		return sb.toString();
	}

	private static void write(StringBuilder sb, String name, Object value)
	{
		if (value == null)
		{
			sb.append('<').append(name).append("/>");
			return;
		}
		sb.append('<').append(name).append('>');
		if (value instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) value;
			for (String memberName : jsonObject.getMemberNames())
				write(sb, memberName, jsonObject.get(memberName));
		}
		else if (value instanceof Object[])
		{
			for (Object item : (Object[]) value)
				write(sb, "item", item);
		}
		else if (value instanceof Date)
			sb.append(((Date) value).getTime());
		else
			sb.append(Util.xmlEncode(value.toString(), true, false));
		sb.append("</").append(name).append('>');
	}
}
