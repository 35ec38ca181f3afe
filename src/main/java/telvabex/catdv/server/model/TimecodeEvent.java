package telvabex.catdv.server.model;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import telvabex.util.Timecode;

/**
 * A marker on a clip: a timecode, an optional end, a name, a category and a description.
 * <p>
 * A clip keeps its markers packed in SClip.events, one line each: the frame, the end frame (empty
 * when there is no end), the name, the category and the description, separated by tabs. Frames
 * count in the clip's timecode format; the texts are URL-encoded, and an empty one stands for null.
 * </p>
 */
public class TimecodeEvent
{
	public String name;
	public String description;
	public String category;
	public Timecode timecode;
	/** Null when the marker has no end. */
	public Timecode endTC;

	public TimecodeEvent(Timecode timecode, Timecode endTC, String name, String category, String description) {
		this.timecode = timecode;
		this.endTC = endTC;
		this.name = name;
		this.category = category;
		this.description = description;
	}

	/**
	 * Null when there are no markers. The frames take the format of the clip's in point.
	 */
	public static TimecodeEvent[] parsePackedTimecodeEvents(String packed, Timecode in, Timecode out) {
		if (packed == null || packed.isEmpty())
			return null;
		short tcFmt = in.getFormat();
		String[] lines = packed.split("\n");
		TimecodeEvent[] events = new TimecodeEvent[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].split("\t", -1);
			events[i] = new TimecodeEvent(Timecode.newTimecode(Integer.parseInt(f[0]), tcFmt),
				f[1].isEmpty() ? null : Timecode.newTimecode(Integer.parseInt(f[1]), tcFmt),
				decode(f[2]), decode(f[3]), decode(f[4]));
		}
		return events;
	}

	/**
	 * Null when there are no markers.
	 */
	public static String packTimecodeEvents(TimecodeEvent[] events) {
		if (events == null || events.length == 0)
			return null;
		StringBuilder packed = new StringBuilder();
		for (TimecodeEvent e : events) {
			if (packed.length() > 0)
				packed.append('\n');
			packed.append(e.timecode.getFrames()).append('\t').append(e.endTC != null ? Integer.toString(e.endTC.getFrames()) : "")
				.append('\t').append(encode(e.name)).append('\t').append(encode(e.category)).append('\t').append(encode(e.description));
		}
		return packed.toString();
	}

	private static String encode(String text) {
		return text != null ? URLEncoder.encode(text, StandardCharsets.UTF_8) : "";
	}

	private static String decode(String text) {
		return text.isEmpty() ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
