package telvabex.util;

/**
 * Looks up the text shown to the user. No translation tables are shipped, so every lookup answers
 * the English text it is given.
 */
public class I18N
{
	public static String get(String group, String key, String english)
	{
		return english;
	}
}
