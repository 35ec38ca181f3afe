package telvabex.util;

/**
 * A correction to a clip's recorded clock: the milliseconds that take the recorded time to GMT,
 * and those that take GMT to the local time where the clip was shot (see Timestamp.asGMT and
 * asLocationTime). Its XML value is the two numbers, "gmt,local".
 */
public class ClockAdjustment implements XMLSerializable
{
	private long gmtAdjust, localAdjust;

	public ClockAdjustment(String xmlValue)
	{
		String[] parts = Util.split(xmlValue);
		gmtAdjust = Long.parseLong(parts[0].trim());
		localAdjust = Long.parseLong(parts[1].trim());
	}

	public long getGMTAdjust()
	{
		return gmtAdjust;
	}

	public long getLocalAdjust()
	{
		return localAdjust;
	}

	public String toXMLValue()
	{
		return gmtAdjust + "," + localAdjust;
	}
}
