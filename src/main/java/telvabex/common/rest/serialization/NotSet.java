package telvabex.common.rest.serialization;

/**
 * Marker value for a field that has not been set: the serializer leaves such a field out, where a
 * null would be written as null.
 */
public class NotSet
{
	public static boolean isTrue(Object value)
	{
		return value instanceof NotSet;
	}
}
