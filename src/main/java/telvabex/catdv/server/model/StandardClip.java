package telvabex.catdv.server.model;

import telvabex.util.ClockAdjustment;
import telvabex.util.Timecode;

/**
 * A clip built from its fields rather than read from the database, such as the source clip that
 * FCP7XMLExporter makes for a clip usage without one.
 */
public class StandardClip extends Clip
{
	/**
	 * start and end are the clip's in and out, in2 and out2 its selection (null for none).
	 * importNotes is kept as the clip's import error text.
	 */
	public StandardClip(String importNotes, String name, Tape tape, String bin,
			Timecode start, Timecode end, Timecode in2, Timecode out2,
			String clipRef, Type type, String[] userFields, String format, String notes,
			ClockAdjustment clockAdjust, boolean mark, Character good, short orientation,
			String transition, String seqNum, SourceMedia sourceMedia, ImportSource importSource,
			DVInfo dvInfo) {
		super(type, name, bin, notes, start, end, in2, out2, mark, good, orientation, transition, seqNum,
			clockAdjust, userFields, sourceMedia, importSource, tape, dvInfo);
		sClip.error = importNotes;
		sClip.clipref = clipRef;
		sClip.format = format;
	}
}
