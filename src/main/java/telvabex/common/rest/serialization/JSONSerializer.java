/*
 * Converts an object to JSON text in two steps: JSONObjectSerializer first turns it into a tree of
 * JSONObject, Object[] and plain values, then write walks that tree recursively into one
 * StringBuilder. Dates print as their millisecond count, and NaN or infinite doubles and floats
 * print as null because JSON has no token for them. Other numbers, booleans and null print as Java
 * prints them, and any other value is quoted through writeString.
 */
package telvabex.common.rest.serialization;

import java.util.Date;

/**
 * Writes a Java object as JSON text: the public fields of objects become members (see
 * JSONObjectSerializer), collections and arrays become arrays and dates become milliseconds since
 * the epoch.
 */
public class JSONSerializer
{
	public static String serialise(Object obj) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// write never sees the original object, only the tree, so member names and order come from
		// JSONObjectSerializer.
		write(sb, JSONObjectSerializer.serialise(obj));
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value)
	{
		if (value instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) value;
			sb.append('{');
			String[] names = jsonObject.getMemberNames();
			for (int i = 0; i < names.length; i++)
			{
				// The separator goes before every element but the first, so there is no trailing
				// comma and an empty object comes out as {}.
				if (i > 0)
					sb.append(',');
				writeString(sb, names[i]);
				sb.append(':');
				write(sb, jsonObject.get(names[i]));
			}
			sb.append('}');
		}
		else if (value instanceof Object[])
		{
			Object[] array = (Object[]) value;
			sb.append('[');
			for (int i = 0; i < array.length; i++)
			{
				if (i > 0)
					sb.append(',');
				write(sb, array[i]);
			}
			sb.append(']');
		}
		else if (value instanceof Date)
			sb.append(((Date) value).getTime());
		else if (value instanceof Double && !Double.isFinite((Double) value) || value instanceof Float && !Float.isFinite((Float) value))
			sb.append("null");
		else if (value instanceof Number || value instanceof Boolean || value == null)
			sb.append(value);
		else
			writeString(sb, value.toString());
	}

	private static void writeString(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				// Quote and backslash must be escaped or they would end the string early or start
				// a bogus escape.
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < ' ')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
