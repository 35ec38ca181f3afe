package telvabex.catdv.restapi.logic;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.restapi.dto.Clip;
import telvabex.catdv.restapi.dto.Timecode;
import telvabex.util.Util;

/**
 * Sorts REST clips by one of their fields, named as in the JSON (any case). Timecodes sort by
 * frame, text in the natural order of SmartComparator.
 */
public class ClipSorter {

	public static void sortClips(List<Clip> clips, String sortField, boolean sortAscending) {
		Field field = null;
		for (Field f : Clip.class.getFields()) {
			if (f.getName().equalsIgnoreCase(sortField))
				field = f;
		}
		if (field == null)
			throw new IllegalArgumentException("Can't sort by '" + sortField + "'");

		final Field sortBy = field;
		Comparator<Clip> comparator = (a, b) -> Util.compare(sortKey(sortBy, a), sortKey(sortBy, b));
		clips.sort(sortAscending ? comparator : comparator.reversed());
	}

	private static Object sortKey(Field field, Clip clip) {
		try {
			Object value = field.get(clip);
			return value instanceof Timecode ? Integer.valueOf(((Timecode) value).frm) : value;
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
