package telvabex.catdv.server;

/** The version of this build of the server. */
public class BuildVersion
{
	public static String getVersion()
	{
		return "1.0";
	}
}
