package telvabex.catdv.restapi.dto;

import static telvabex.catdv.server.model.Clip.METACLIP;
import static telvabex.catdv.server.model.Clip.QT_MOVIE;
import static telvabex.catdv.server.model.Clip.RAW_IMAGE;
import static telvabex.catdv.server.model.Clip.SEQUENCE;
import static telvabex.catdv.server.model.Clip.STILL_IMAGE;
import static telvabex.catdv.server.model.Clip.typeForID;

import telvabex.catdv.server.model.Clip.Type;
import telvabex.catdv.shared.SClip;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A clip as the REST API sends and receives it. ClipManager fills in the thumbnails, import
 * source, user fields, sequence items, metaclip members and tape info.
 */
public class Clip
{
	public int ID;
	public int seqNo;
	public int catalogID;
	@DoNotSerializeIfNull
	public Catalog catalog;
	public String owner;
	public String name;
	public String clipref;
	/** seq, metaclip, still or clip. */
	public String type;
	public String tape;
	public String tapeInfoRef;
	public String bin;
	public String notes;
	public String format;
	public String status;
	public Timecode in;
	public Timecode out;
	public Integer sourceMediaID;
	@DoNotSerializeIfNull
	public SourceMedia media;
	public int posterID;
	public long modifyDate;
	public long recordedDate;
	public boolean marked;
	public boolean hidden;
	/** Worked out for a single clip only. */
	@DoNotSerializeIfNull
	public Boolean isEditable;
	@DoNotSerializeIfNull
	public String history;
	@DoNotSerializeIfNull
	public String markers;
	@DoNotSerializeIfNull
	public int[] thumbnailIDs;
	@DoNotSerializeIfNull
	public ImportSource importSource;
	@DoNotSerializeIfNull
	public SequenceItem[] seqItems;
	@DoNotSerializeIfNull
	public Clip[] members;
	/** User fields for API version 1, named after the group's field set. */
	@DoNotSerializeIfNull
	public MetadataField[] metadata;
	/** User fields for later API versions: U1, U2... with the empty ones left out. */
	@DoNotSerializeIfNull
	public Object userFields;
	@DoNotSerializeIfNull
	public TapeInfo tapeInfo;

	public Clip(SClip clip, Catalog catalog, SourceMedia media, String userName, boolean includeHistory, boolean includeEventMarkers, int apiVersion)
	{
		ID = clip.ID;
		seqNo = clip.seqNo;
		catalogID = clip.catalogID;
		this.catalog = catalog;
		owner = userName;
		name = clip.name;
		clipref = clip.clipref;
		Type clipType = typeForID(clip.typeID);
		type = clipType == SEQUENCE ? "seq" : clipType.isMetaclip() ? "metaclip" : clipType == STILL_IMAGE || clipType == RAW_IMAGE ? "still" : "clip";
		tape = clip.tape;
		tapeInfoRef = clip.tapeInfo;
		bin = clip.bin;
		notes = clip.notes;
		format = clip.format;
		status = clip.status;
		in = new Timecode(clip.inFrame, clip.tcFmt);
		out = new Timecode(clip.outFrame, clip.tcFmt);
		sourceMediaID = clip.sourceMediaID > 0 ? Integer.valueOf(clip.sourceMediaID) : null;
		this.media = media;
		posterID = clip.posterID;
		modifyDate = clip.modifyDate;
		recordedDate = clip.recDate;
		marked = clip.mark;
		hidden = clip.hidden;
		if (includeHistory)
			history = clip.history;
		if (includeEventMarkers)
			markers = clip.events;
	}

	/**
	 * @return the id of the clip type that a REST type name stands for
	 */
	public static short typeID(String type)
	{
		return (type.equals("seq") ? SEQUENCE : type.equals("metaclip") ? METACLIP : type.equals("still") ? STILL_IMAGE : QT_MOVIE).getID();
	}
}
