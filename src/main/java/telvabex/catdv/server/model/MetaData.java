package telvabex.catdv.server.model;

import java.util.Arrays;

import telvabex.catdv.shared.SSourceMedia;

/**
 * The metadata of a source media file: the "key = value" lines of SSourceMedia.userData. It reads
 * and writes those lines directly, so a change shows in the row that is saved.
 */
public class MetaData
{
	private final SSourceMedia sMedia;

	public MetaData(SSourceMedia sMedia) {
		this.sMedia = sMedia;
	}

	private String[] lines() {
		return sMedia.userData == null || sMedia.userData.isEmpty() ? new String[0] : sMedia.userData.split("\n");
	}

	private static int indexOf(String[] lines, String key) {
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith(key+" = "))
				return i;
		return -1;
	}

	/**
	 * The value of the first line with this key, or null when there is none.
	 */
	public String get(String key) {
		String[] lines = lines();
		int i = indexOf(lines, key);
		return i >= 0 ? lines[i].substring(key.length()+3) : null;
	}

	/**
	 * Replaces the value of the key's line; a new key gets a line at the end.
	 */
	public void put(String key, String value) {
		String[] lines = lines();
		int i = indexOf(lines, key);
		if (i < 0) {
			lines = Arrays.copyOf(lines, lines.length+1);
			i = lines.length-1;
		}
		lines[i] = key+" = "+value;
		sMedia.userData = String.join("\n", lines);
	}
}
