package telvabex.catdv.shared;

/** Who a desktop client connection is: user, host address and client software version. */
public class SConnection
{
	public String user, host, appVer;

	public boolean sameHost(SConnection other)
	{
		return host != null && host.equals(other.host);
	}

	@Override
	public String toString()
	{
		return user + "@" + host + " (" + appVer + ")";
	}
}
