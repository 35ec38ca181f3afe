/*
 * Wraps an SClip record that holds the clip's stored fields: name, bin, notes, in and out frame
 * numbers, timecode format, user fields and packed events. Alongside it the class holds the
 * catalog record, source media, import source, tape and DV details. Most accessors read or write
 * the SClip directly, converting frame counts to and from Timecode using the single stored format.
 * The nested Type class and its static instances form a registry: each Type constructor adds
 * itself to a name map and, for non-negative ids, to an ordered list, which the static lookups
 * search. getType resolves the clip's type lazily from the SClip and caches it, and most
 * classification methods start from it.
 */
package telvabex.catdv.server.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.util.ClockAdjustment;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 *  CatDV clip.  This holds both the core metadata fields for the clip, plus custom (user)
 *  metadata, references to associated media files, and creation (origin) metadata.
 */
public class Clip
{
	/**
	 * Ids are not unique. The two Program types share -1, and the two Summary types share 0.
	 */
	public static class Type {
		private final short id;
		private final String type;
		private final boolean isDV;
		
		private Type(int id,String t){this(id,t,false);}
		@Override
		public String toString(){return type;}
		public boolean isDV(){return isDV;}
		public short getID(){return id;}
		
		/**
		 * Compares by identity, which works because Types exist only as the static constants built
		 * through the private constructors.
		 */
		public boolean isMetaclip() { 
			return this == METACLIP || this == MXF_METACLIP || this == STILL_METACLIP
				|| this == RED_METACLIP || this == P2_METACLIP || this == AVID_METACLIP
				|| this == XDCAM_METACLIP;
		}
		
		/**
		 * Registration happens during Clip's static initialisation. A second Type with the same
		 * name would replace the first in the name map but stay in the list.
		 */
		private Type(int id,String t,boolean dv){
			this.id = (short)id;
			this.type = t;
			this.isDV = dv;
			typesByName.put(t,this);
			if(id>=0)
				typesInOrder.add(this);
		}
	}
	
	/**
	 * Static fields initialise in text order, so both collections must be declared above the Type
	 * constants. Otherwise the Type constructor would find them null and throw while the class
	 * loads.
	 */
	private static Map<String,Type> typesByName = new HashMap<String,Type>();
	private static List<Type> typesInOrder = new ArrayList<Type>();
	
	@Override
	protected Object clone() {
		// The copy gets a fresh modifyDate and its own userFields array; catalog, source media,
		// import source, tape, type and DV details are shared with this clip.
		SClip sClipCopy = sClip.copy();
		sClipCopy.modifyDate = Timestamp.now().getTime();
		//	Clone the user fields too.
		if(sClipCopy.userFields != null)
			sClipCopy.userFields = sClipCopy.userFields.clone();
		// The five-argument constructor shares the wrapped objects with the copy instead of
		// duplicating them.
		Clip copy = new Clip(sClipCopy,sCatalog,sourceMedia,importSource,tape);
		// Carries over a type that may have been set only on this wrapper, as the Clip(Type)
		// constructors do, rather than in the SClip.
		copy.clipType = clipType;
		copy.dvInfo = dvInfo;
		return copy;
	}
	
	/**
	 * The lookup is exact and case-sensitive, plus one alias. An unknown name throws
	 * NoSuchElementException. A null name misses the map and then throws NullPointerException at
	 * the alias check.
	 */
	public static Type typeForName(String s) {
		Type t = typesByName.get(s);
		if(t!=null)
			return t;
		//	Alternative name that also maps to SOURCE_OMF.
		if(s.equals("Source (OMF)"))
			return SOURCE_OMF;
		throw new NoSuchElementException("Unknown type '"+s+"'");
	}
	
	/**
	 * Scans the list in declaration order, so typeForID(0) returns SUMMARY rather than SUMMARY_1.
	 * Program types are never in the list, so typeForID(-1) throws.
	 */
	public static Type typeForID(int id) {
		for(int i=0;i<typesInOrder.size();i++) {
			Type t = typesInOrder.get(i);
			if(t.id == id)
				return t;
		}
		throw new NoSuchElementException("Unknown type "+id);
	}
	
	/**
	 * PART_ANALYSED is in the list (id 49), so the array is one shorter. With 40 non-negative
	 * types registered, the result holds 39, including both Summary types.
	 */
	public static Type[] getAvailableTypes() {
		Type[] types = new Type[typesInOrder.size()-1];
		int idx = 0;
		for(Iterator<Type> iter = typesInOrder.iterator(); iter.hasNext(); ) {
			Type t = iter.next();
			if(t == Clip.PART_ANALYSED)
				continue;
			types[idx++] = t;
		}
		return types;
	}
	

	/**
	 * Declaration order sets the list order, which getAvailableTypes returns and typeForID uses to
	 * break ties.
	 */
	public static final Type DV_MOVIE = new Type(1,"DV Movie",true);
	public static final Type DV_CLIP = new Type(2,"DV Clip",true);
	public static final Type DV_CLIP_FIRST = new Type(3,"DV Clip (first)",true);
	public static final Type DV_CLIP_LAST = new Type(4,"DV Clip (last)",true);
	public static final Type DV_MOVIE_CLIP = new Type(5,"DV Movie/Clip",true);
	public static final Type DV_SECONDARY = new Type(6,"DV Secondary",true);
	public static final Type DV_CLIP_BROKEN = new Type(7,"DV Movie/Clip (errors)",true);
	public static final Type QT_MOVIE = new Type(10,"Movie");
	public static final Type STILL_IMAGE = new Type(11,"Still Image");
	public static final Type AUDIO_ONLY = new Type(12,"Audio Only");
	public static final Type INTERACTIVE_MOVIE = new Type(13,"Movie (interactive)");
	public static final Type QT_CLIP_BROKEN = new Type(14,"Movie (with errors)");
	public static final Type QT_SECONDARY = new Type(15,"Secondary");
	public static final Type SEQUENCE = new Type(20,"Sequence");
	public static final Type CLIP_USAGE = new Type(21,"Clip Usage");
	public static final Type SOURCE_OTHER = new Type(22,"Source Clip");
	public static final Type SOURCE_EDITDV = new Type(23,"Source (EditDV)");
	public static final Type SOURCE_OMF = new Type(24,"OMF Movie");
	public static final Type ASF_MOVIE = new Type(25,"ASF Movie");
	public static final Type MPEG_MOVIE = new Type(26,"MPEG Movie");
	public static final Type MXF_MOVIE = new Type(27,"MXF Movie");
	public static final Type RED_MOVIE = new Type(28,"RED Movie");
	public static final Type METACLIP = new Type(30,"Metaclip");
	public static final Type IMAGE_SEQUENCE = new Type(31,"Image Sequence");
	public static final Type MXF_METACLIP = new Type(32,"MXF Metaclip");
	/**
	 * Registered by name only, so typeForName finds them, but typeForID and getAvailableTypes do
	 * not.
	 */
	public static final Type PROGRAM_OTHER = new Type(-1,"Program");
	public static final Type PROGRAM_EDITDV = new Type(-1,"Program (EditDV)");
	public static final Type SUMMARY = new Type(0,"Summary");
	public static final Type SUMMARY_1 = new Type(0,"Summary (1 clip)");
	public static final Type NON_MEDIA = new Type(50,"Other (non-media file)");
	public static final Type PART_ANALYSED = new Type(49,"Part analysed");	//	Excluded from getAvailableTypes
	
	/**
	 * From here on, ids are no longer in numeric order, so list order is not id order.
	 */
	public static final Type RAW_IMAGE = new Type(51,"RAW Image");
	public static final Type STILL_METACLIP = new Type(52,"Still Metaclip");
	public static final Type RED_METACLIP = new Type(33,"RED Metaclip");
	public static final Type P2_METACLIP = new Type(34,"P2 Metaclip");
	public static final Type AVID_METACLIP = new Type(35,"AVID Metaclip");
	public static final Type XDCAM_METACLIP = new Type(36,"XDCAM Metaclip");
	
	public static final Type P2_MERGED_CLIP = new Type(37,"P2 Merged Clip");
	public static final Type MERGED_CLIP = new Type(38,"Merged Clip");
	public static final Type URL_CLIP = new Type(39,"URL");
	public static final Type FOLDER_CLIP = new Type(40,"Folder");
	public static final Type TEXT_CLIP = new Type(41,"Text File");
	
	// Offline/validation status values for clip properties.
	public static final String ONLINE_ONLINE_IMAGE = ModelMessages.NAM_OL_ONLINE_IMAGE;
	public static final String ONLINE_OFFLINE_IMAGE = ModelMessages.NAM_OL_OFFLINE_IMAGE;
	public static final String ONLINE_ONLINE_MOVIE = ModelMessages.NAM_OL_ONLINE_MOVIE;
	public static final String ONLINE_PREVIEW = ModelMessages.NAM_OL_PREVIEW;
	public static final String ONLINE_OFFLINE_MOVIE = ModelMessages.NAM_OL_OFFLINE_MOVIE;
	public static final String ONLINE_NONE = ModelMessages.NAM_OL_NONE;

	// Derived type values for clip properties.
	public static final String DERIVED_SUBCLIP = ModelMessages.NAM_DT_SUBCLIP;
	public static final String DERIVED_MASTER_CLIP = ModelMessages.NAM_DT_MASTER_CLIP;
	public static final String DERIVED_NONMEDIA = ModelMessages.NAM_DT_NONMEDIA;
	public static final String DERIVED_SUBCLIP_METACLIP = ModelMessages.NAM_DT_SUBCLIP_METACLIP;
	public static final String DERIVED_OFFLINE_MOVIE = ModelMessages.NAM_DT_OFFLINE_MOVIE;
	public static final String DERIVED_OFFLINE_AUDIO = ModelMessages.NAM_DT_OFFLINE_AUDIO;
	public static final String DERIVED_OFFLINE_STILL = ModelMessages.NAM_DT_OFFLINE_STILL;
	public static final String DERIVED_OFFLINE_NONMEDIA = ModelMessages.NAM_DT_OFFLINE_NONMEDIA;
	public static final String DERIVED_OFFLINE_METACLIP = ModelMessages.NAM_DT_OFFLINE_METACLIP;
	public static final String DERIVED_OFFLINE_SUBCLIP = ModelMessages.NAM_DT_OFFLINE_SUBCLIP;
	public static final String DERIVED_UNKNOWN = ModelMessages.NAM_DT_UNKNOWN ;
	public static final String DERIVED_ARCHIVED_MOVIE = ModelMessages.NAM_DT_ARCHIVED_MOVIE;
	public static final String DERIVED_ARCHIVED_AUDIO = ModelMessages.NAM_DT_ARCHIVED_AUDIO;
	public static final String DERIVED_ARCHIVED_STILL = ModelMessages.NAM_DT_ARCHIVED_STILL;
	public static final String DERIVED_ARCHIVED_NONMEDIA = ModelMessages.NAM_DT_ARCHIVED_NONMEDIA;
	public static final String DERIVED_ARCHIVED_METACLIP = ModelMessages.NAM_DT_ARCHIVED_METACLIP;
	public static final String DERIVED_ARCHIVED_SUBCLIP = ModelMessages.NAM_DT_ARCHIVED_SUBCLIP;
	
	/**
	 * The backing record. Setters write into it directly, so changes are visible to anyone holding
	 * getSClip().
	 */
	protected SClip sClip;
	/**
	 * Cache for getType; it stays null until the first call unless a constructor sets it.
	 */
	protected Type clipType = null; 

	protected SCatalog sCatalog;
	/**
	 * May be null while sClip.dvInfo holds data; getDVInfo then builds a fresh DVInfo from that
	 * data.
	 */
	protected DVInfo dvInfo;
	protected SourceMedia sourceMedia = null;
	protected ImportSource importSource;
	protected Tape tape;
	
	/**
	 * Leaves dvInfo and clipType null; the type is resolved later from the SClip.
	 */
	public Clip(SClip sClip,SCatalog sCatalog,SourceMedia sourceMedia,ImportSource importSource,Tape tape)
	{
		this.sClip = sClip;
		this.sCatalog = sCatalog;
		this.sourceMedia = sourceMedia;
		this.importSource = importSource;
		this.tape = tape;
	}
	
	/**
	 * Leaves source media, import source, tape and DV details null.
	 */
	public Clip(SClip sClip,SCatalog sCatalog)
	{
		this.sClip = sClip;
		this.sCatalog = sCatalog;
	}
	
	// Creates a completely empty clip of the given type.
	public Clip(Type type) {
		// sCatalog stays null here, so getCatalogName on such a clip throws NullPointerException.
		sClip = new SClip(-1);
		clipType = type;
	}

	/**
	 * start and end must be non-null. Only start's format is stored, so end's frame count is read
	 * in start's format.
	 */
	public Clip(Type type, String name,String bin,String notes,
			Timecode start,Timecode end,
			Timecode qt_start,Timecode qt_end,
			boolean mark,Character good,
			short orientation,
			String transition,String seqNum,ClockAdjustment clockAdjust,
			String[] userFields,
			SourceMedia sourceMedia,ImportSource importSource,
			Tape tape,
			DVInfo dvInfo) {
		this.clipType = type;
		this.sClip = new SClip(-1);
		this.sClip.name = name;
		this.sClip.bin = bin;
		this.sClip.notes = notes;
		this.sClip.tcFmt = start.getFormat();
		this.sClip.inFrame = start.getFrames();
		this.sClip.outFrame = end.getFrames();
		// -1 marks an absent secondary range; getIn2 and getOut2 turn it back into null.
		this.sClip.in2Frame = qt_start != null ? qt_start.getFrames() : -1;
		this.sClip.out2Frame = qt_end != null ? qt_end.getFrames() : -1;
		this.sClip.mark = mark;
		// A null good flag is stored as character 0.
		this.sClip.good = good != null ? good : 0;
		this.sClip.orientation = orientation;
		this.sClip.transition = transition;
		this.sClip.seqNum = seqNum;
		// Kept as its XML string form; getClockAdjustment parses a new object from it on each
		// call.
		this.sClip.clockAdjust = clockAdjust != null ? clockAdjust.toXMLValue() : null;
		// The caller's array itself is stored, so later changes to it show through getUserFields.
		this.sClip.userFields = userFields;
		this.sourceMedia = sourceMedia;
		this.importSource = importSource;
		this.tape = tape;
		this.dvInfo = dvInfo;
	}

	public Type getType() {
		if(clipType==null) {
			// A positive numeric id wins; otherwise the name is used. For example, typeID 24 gives
			// SOURCE_OMF, while typeID 0 with the name "Summary (1 clip)" gives SUMMARY_1. An
			// unknown value throws NoSuchElementException, and nothing is cached.
			clipType = sClip.typeID > 0
				? typeForID(sClip.typeID)
				: typeForName(sClip.type);
		}
		return clipType;
	}
	
	public SClip getSClip() {
		return sClip;
	}

	
	public Integer getId() {
		return sClip.ID;
	}
	
	public String getSequenceNumber() {
		return sClip.seqNum;
	}
	
	public String getName() {
		return sClip.name;
	}
	
	public void setName(String name) {
		sClip.name = name;
	}
	
	public String getNotes() {
		return sClip.notes;
	}
	
	public void setNotes(String notes) {
		sClip.notes = notes;
	}
	
	public String getBin() {
		return sClip.bin;
	}
	
	public void setBin(String bin) {
		sClip.bin = bin;
	}
	
	public String getClipRef() {
		return sClip.clipref;
	}
	
	public short getTcFormat() {
		return sClip.tcFmt;
	}
	
	public boolean getMark() {
		return sClip.mark;
	}
	
	public Character getGood() {
		return sClip.good;
	}
	
	public ClockAdjustment getClockAdjustment() {
		return sClip.clockAdjust != null ? new ClockAdjustment(sClip.clockAdjust) : null;
	}
	
	public short getOrientation() {
		return sClip.orientation;
	}
	
	public String getCatalogName() {
		return sCatalog.name;
	}
	
	public String getTransition() {
		return sClip.transition;
	}
	
	public String getAudioRate()
    {
        DVInfo dv = getDVInfo();
        if (dv != null)
        {
            // The rate is divided by 1000 as a float, so 48000 gives "48.0 kHz" and 44100 gives
            // "44.1 kHz". A negative rate, or no DV info, falls back to the source media's rate,
            // or null if there is none.
            int sampleRate = dv.getSampleRate();
            if (sampleRate >= 0)
            {
                float val = sampleRate / ((float) 1000);
                return val + " kHz";
            }
        }
        return (getSourceMedia() == null)? null : getSourceMedia().getAudioRate();
    }
	
	public Timecode getIn() {
		return Timecode.newTimecode(sClip.inFrame,sClip.tcFmt);
	}
	
	public void setIn(Timecode in) {
		// Every frame field is interpreted with the one shared tcFmt. Setting in with a different
		// format than out changes what the stored out frame count means.
		sClip.inFrame = in.getFrames();
		sClip.tcFmt = in.getFormat();
	}
	
	public Timecode getStart() {
		return getIn();
	}
	
	public Timecode getOut() {
		return Timecode.newTimecode(sClip.outFrame,sClip.tcFmt);
	}
	
	public void setOut(Timecode out) {
		sClip.outFrame = out.getFrames();
		sClip.tcFmt = out.getFormat();
	}
	
	public Timecode getEnd() {
		return getOut();
	}
	
	public Timecode getDuration() {
		// The frame difference is taken in the shared format: in 100 and out 350 give 250 frames.
		// An out before in gives a negative count.
		return Timecode.newTimecode(sClip.outFrame-sClip.inFrame,sClip.tcFmt);
	}
	
	public Timecode getIn2() {
		return sClip.in2Frame != -1  ? Timecode.newTimecode(sClip.in2Frame,sClip.tcFmt) : null;
	}
	
	public void setIn2(Timecode in2) {
		sClip.in2Frame = in2 != null ? in2.getFrames() : -1;
	}
	
	public Timecode getOut2() {
		return sClip.out2Frame != -1 ? Timecode.newTimecode(sClip.out2Frame,sClip.tcFmt) : null;
	}
	
	public void setOut2(Timecode out2) {
		sClip.out2Frame = out2 != null ? out2.getFrames() : -1;
	}
	
	public TimecodeEvent[] getTimecodeEvents() {
		// The packed events string is decoded against the clip's current in and out.
		return TimecodeEvent.parsePackedTimecodeEvents(sClip.events,getIn(),getOut());
	}
	
	public void setTimecodeEvents(TimecodeEvent[] timecodeEvents) {
		sClip.events = TimecodeEvent.packTimecodeEvents(timecodeEvents);
	}
	

	public DVInfo getDVInfo() {
		// Returns the cached dvInfo if set, otherwise a new DVInfo built from sClip.dvInfo without
		// caching it, or null when both are null.
		return dvInfo != null || sClip.dvInfo == null ? dvInfo : new DVInfo(sClip.dvInfo);
	}
	
	public Tape getTape() {
		return tape;
	}
	
	public void setTape(Tape tape) {
		this.tape = tape;
	}
	
	public String[] getUserFields() {
		return sClip.userFields;
	}
	
	public SourceMedia getSourceMedia() {
		return sourceMedia;
	}
	
	public void setSourceMedia(SourceMedia sourceMedia) {
		this.sourceMedia = sourceMedia;
	}
	
	public ImportSource getImportSource() {
		return importSource;
	}
	
	/**
	 * Stores the import source and leaves source media unchanged.
	 */
	public void setImportSource(ImportSource importSource) {
		this.importSource = importSource;
	}
	
	public String getMetaData(String key) {
		MetaData meta = this.getMediaMetaData();
		// Null when the clip has no source media or that media has no metadata.
		return meta != null ? meta.get(key) : null;
	}
	
	public void setMetaData(String key,String value) {
		String current = getMetaData(key);
		// An unchanged value returns before the metadata is fetched a second time.
		if(Util.equals(value,current))
			return;
		
		MetaData meta = this.getMediaMetaData();
		if(meta != null) {
			//	Only existing keys are updated; missing keys are not added.
			if(meta.get(key) != null) {
				meta.put(key,value);
			}
		}
	}
	
	public MetaData getMediaMetaData() {
		return this.getSourceMedia() == null ? null : getSourceMedia().getMetaData();
	}
	
	public String getMediaPath() {
		return this.getSourceMedia() == null ? null : getSourceMedia().getMediaPath();
	}
	
	public File getMediaFile() {
		SourceMedia media = getSourceMedia();
		// With source media present, its file is returned even if that is null. The import-source
		// fallback applies only to clips without media.
		if(media != null)
			return media.getQTFile();
		if(this.isNonMedia()) {
			ImportSource importSource = getImportSource();
			File importSourceFile = importSource != null ? importSource.getFile() : null;
			if(importSourceFile != null)
				return importSourceFile;
		}
		return null;
	}
	
	public boolean isAudioOnly() {
		if (getType() == Clip.AUDIO_ONLY) {
			return true;
		}
		
		SourceMedia media = getSourceMedia();
		if(media == null)
			return false;
		// A clip of another type still counts as audio-only when its media has audio but no video.
		if(media.getAudio() != null && media.getVideo() == null)
			return true;
			
		return false;
	}
	
	public boolean isNonMedia() {
		// Tests the same two types as isNonMediaOrPartAnalysed, but calls getType twice.
		return getType() == Clip.NON_MEDIA || getType() == Clip.PART_ANALYSED;
	}
	
	public boolean isStill() {
		Type type = getType();
		// PART_ANALYSED is treated as a still as well as non-media.
		return type == STILL_IMAGE || type == PART_ANALYSED || type == RAW_IMAGE || type == STILL_METACLIP ;
	}
	
	public boolean isNonMediaOrPartAnalysed() {
		Type type = getType();
		return type == Clip.NON_MEDIA || type == Clip.PART_ANALYSED;
	}
	
	public boolean isEvent() {
		// A zero-length clip, with equal in and out timecodes, counts as an event.
		return getOut() == null || getIn().equals(getOut());
	}
	
	public boolean isPrimary() {
		Type type = this.getType();

		//	These types always count as primary.
		if(type == STILL_IMAGE || type == RAW_IMAGE || type == DV_CLIP_BROKEN 
			|| type == INTERACTIVE_MOVIE || type == QT_CLIP_BROKEN || type == SOURCE_OMF
			|| type == NON_MEDIA || type == Clip.PART_ANALYSED)
			return true;
		
		//	Expect a clip to have source media.
		SourceMedia media = this.getSourceMedia();
		// Events and secondaries are rejected before the range test. The clip's in must equal the
		// media start, and its out must equal the media end when that is known. With media 0–500,
		// a clip 0–500 is primary, but a clip 100–500 is not.
		if(media == null)
			return false;

		//	Exclude events and secondaries.
		if(this.isEvent() || type == Clip.QT_SECONDARY || type == Clip.DV_SECONDARY)
			return false;

		//	If its clip range isn't the same as the media start and end then it's
		//	secondary
		return Util.equals(this.getIn(),media.getStart()) && (media.getEnd() == null || Util.equals(this.getOut(),media.getEnd()));
	}
}
