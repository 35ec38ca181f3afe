package telvabex.util;

/**
 * A position or length in video: a frame count in a timecode format. The format codes are those
 * the database stores (SQLRepository): a code up to 100 is a whole frame rate (25, 30, ...);
 * 3000 and 6000 are 29.97 and 59.94 non-drop; other codes above 100 are the rate in hundredths,
 * and of these 2997 and 5994 count in drop frame (2398 is 23.976 non-drop).
 */
public class Timecode implements Comparable<Timecode>
{
	/** The format an export uses in place of one it can't write. */
	public static short DefaultNonDropFormat = 3000;

	private int frames;
	private short fmt;

	public Timecode(int hours, int minutes, int seconds, int frames, short fmt)
	{
		int base = getTimebase(fmt);
		int minutesTotal = hours * 60 + minutes;
		this.frames = (minutesTotal * 60 + seconds) * base + frames;
		// drop frame skips the first frame numbers of each minute but every tenth
		if (isDropFrame(fmt))
			this.frames -= base / 15 * (minutesTotal - minutesTotal / 10);
		this.fmt = fmt;
	}

	private Timecode(int frames, short fmt)
	{
		this.frames = frames;
		this.fmt = fmt;
	}

	public static Timecode newTimecode(int frames, short fmt)
	{
		return new Timecode(frames, fmt);
	}

	public static Timecode newTimecode(double seconds, short fmt)
	{
		return new Timecode((int) Math.round(seconds * getFrameRate(fmt)), fmt);
	}

	/** As newTimecode, but -1, the database's "no timecode", gives null. */
	public static Timecode fromRemote(int frames, short fmt)
	{
		return frames == -1 ? null : new Timecode(frames, fmt);
	}

	/** The same time in another format, rounded to its nearest frame. */
	public static Timecode convert(Timecode tc, short fmt)
	{
		return new Timecode(tc.getFrames(fmt), fmt);
	}

	/** The sum, in the first one's format. */
	public static Timecode add(Timecode a, Timecode b)
	{
		return new Timecode(a.frames + b.getFrames(a.fmt), a.fmt);
	}

	/** The difference, in the first one's format. */
	public static Timecode subtract(Timecode a, Timecode b)
	{
		return new Timecode(a.frames - b.getFrames(a.fmt), a.fmt);
	}

	private static double getFrameRate(short fmt)
	{
		return fmt == 3000 ? 29.97 : fmt == 6000 ? 59.94 : fmt > 100 ? fmt / 100.0 : fmt;
	}

	/** Frames counted in each timecode second: 30 for 2997, 3000 and 30, 24 for 2398. */
	private static int getTimebase(short fmt)
	{
		return fmt > 100 ? (fmt + 9) / 100 : fmt;
	}

	private static boolean isDropFrame(short fmt)
	{
		return fmt == 2997 || fmt == 5994;
	}

	public int getFrames()
	{
		return frames;
	}

	/** The frame count of this time in the given format. */
	public int getFrames(short fmt)
	{
		return fmt == this.fmt ? frames : (int) Math.round(frames / getFrameRate(this.fmt) * getFrameRate(fmt));
	}

	public double getSeconds()
	{
		return frames / getFrameRate(fmt);
	}

	public short getFormat()
	{
		return fmt;
	}

	public int compareTo(Timecode other)
	{
		return Integer.compare(frames, other.getFrames(fmt));
	}

	public boolean equals(Object other)
	{
		return other instanceof Timecode && ((Timecode) other).frames == frames && ((Timecode) other).fmt == fmt;
	}

	public int hashCode()
	{
		return frames * 31 + fmt;
	}

	/** For example "1:02:03:04", or "1:02:03;04" in drop frame. */
	public String toString()
	{
		return format(false);
	}

	/** For example "01:02:03:04". */
	public String toLeadingZeroStr()
	{
		return format(true);
	}

	private String format(boolean leadingZero)
	{
		int base = getTimebase(fmt);
		int count = Math.abs(frames);
		if (isDropFrame(fmt))
		{
			// put back the frame numbers skipped before this frame
			int drop = base / 15, perTenMinutes = base * 600 - drop * 9, perMinute = base * 60 - drop;
			int rest = count % perTenMinutes;
			count += drop * 9 * (count / perTenMinutes) + (rest > drop ? drop * ((rest - drop) / perMinute) : 0);
		}
		int secs = count / base;
		int h = secs / 3600, m = secs / 60 % 60, s = secs % 60, f = count % base;
		return (frames < 0 ? "-" : "") + (leadingZero && h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m
				+ (s < 10 ? ":0" : ":") + s + (isDropFrame(fmt) ? ";" : ":") + (f < 10 ? "0" : "") + f;
	}
}
