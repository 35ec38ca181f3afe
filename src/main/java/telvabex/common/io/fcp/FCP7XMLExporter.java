package telvabex.common.io.fcp;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.DVInfo;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.MetaData;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.StandardClip;
import telvabex.catdv.server.model.TimecodeEvent;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;
import telvabex.util.XMLString;

public class FCP7XMLExporter
{
	private ExportOptions options;
	private ProxyLocator proxyLocator;

	private List<String> allUUIDs;
	private Set<String> fileIDs;
	private Set<Clip> exportedClips;
	private Map<SourceMedia,Clip> synthesizedClips;
	private Map<String,String> fakeClipIdMap;

	/** only used internally as a key name */
	private static final String FAKE_BORIS = "fakeBoris"; // used internally

	/**
	 * Interface to retrieve the location and duration of a proxy file.
	 */
	public interface ProxyLocator
	{
		ProxyFile getProxyFile(Clip pClip);
	}

//----------------------------

	/**
	 * Options for exporting to FCP XML
	 */
	public static class ExportOptions
	{
		/** export using FCP XML format 5 */
		public boolean useVersion5;

		/** export for Premiere */
		public boolean sendToPremiere;

		/** export using the Boris AAF format */
		public boolean sendToAAF;

		/** export using a bin hierarchy rather than a flat list */
		public boolean useBinHierarchy;

		/** export using a replaceoradd update behaviour */
		public boolean replaceClips;

		/** use a preview proxy when the source media file is not available */
		public boolean allowPreview;

		/** link to preview proxies instead of the source media (except for metaclips) */
		public boolean linkToPreview;

		/** provide clipinfo */
		public boolean clipInfo;

		/** provide sequenceinfo */
		public boolean sequenceInfo;

		/** duration for freeze frames (stills), in seconds */
		public int stillDuration = 5;

		/** name of program exporting this file */
		public String createdBy;

		/** for generating system-dependent uuid's */
		public int systemIdHash; // for generating UUIDs
	}

	/**
	 * A proxy media file, optionally with known start and end timecode.
	 */
	public static class ProxyFile extends File
	{
		private Timecode start, end;

		public ProxyFile(String pFilePath)
		{
			super(pFilePath);
		}

		public ProxyFile(File pFile)
		{
			super(pFile.getPath());
		}

		/**
		 * Construct a ProxyFile where the start and end timecode are known client-side.
		 */
		public ProxyFile(File pFile, Timecode pStart, Timecode pEnd)
		{
			super(pFile.getPath());
			start = pStart;
			end = pEnd;
		}

		public Timecode getStart()
		{
			return start;
		}

		public Timecode getEnd()
		{
			return end;
		}

		public boolean knowTimecode()
		{
			return start != null && end != null;
		}
	}

//---------------------------------

	public FCP7XMLExporter(ExportOptions pOptions, ProxyLocator pProxyLocator)
	{
		options = pOptions;
		proxyLocator = pProxyLocator;
	}

	/**
	 * Create an XML string from the Clips.
	 * @param clips list of Clips or sequences
	 * @return the entire FCP XML file
	 */
	public String createFCPXML(List<Clip> clips, String overrideBin) throws IOException
	{
		if (clips == null) return null;
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		exportFCPXML(clips, overrideBin, writer, null);
		return sw.toString();
	}

	/**
	 * Write FCP XML to a supplied PrintWriter
	 * @param clips list of Clips or sequences
	 * @param writer the PrintWriter
	 * @param encoding null for default UTF-8
	 */
	public void exportFCPXML(List<Clip> clips, String overrideBin, PrintWriter writer,
							 String encoding) throws IOException
	{
		// All per-export state is reset here, so getLastUUIDs reports only the UUIDs of the most
		// recent export.
		allUUIDs = new ArrayList<String>();
		fileIDs = new HashSet<String>();
		exportedClips = new HashSet<Clip>();
		synthesizedClips = new HashMap<SourceMedia,Clip>();
		fakeClipIdMap = new HashMap<String,String>();

    	// For Premiere or AAF, the source clips behind each sequence's usages are appended to the
    	// caller's list, which must therefore be modifiable. The loop below then writes them as
    	// clips too.
    	if (options.sendToPremiere || options.sendToAAF)
    	{
    		for (int i = 0; i < clips.size(); i++)
    		{
    			// include the source clips used in any sequence
    			if (clips.get(i) instanceof Sequence)
    			{
    				Sequence seq = (Sequence)clips.get(i);
    				for (int t = 0; t < seq.getNumTracks(); t++)
    				{
    					for (int j = 0; j < seq.getNumClips(t); j++)
    					{
    						ClipUsage u = seq.getClipUsage(j, t);
    						Clip sc = getSourceClip(u);
    						if (sc != null && !clips.contains(sc))
    						{
    							System.out.println("Adding " + sc + " to list of clips being exported");
    							clips.add(sc); // add it to the list
    						}
    					}
    				}
    			}
    		}
    	}

		// Write out the headers.
		if (encoding == null || encoding.equals("UTF8")) encoding = "UTF-8";
		writer.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"yes\"?>");
		writer.println("<!DOCTYPE xmeml>");
		writer.println("<!-- Created by " + options.createdBy + " on " + Timestamp.now() + " -->");
		if (options.useVersion5) writer.println("<xmeml version=\"5\">");
		else writer.println("<xmeml version=\"3\">");
		writer.println("<importoptions>");
		writer.println("<createnewproject>FALSE</createnewproject>");
		writer.println("<defsequencepresetname>useFirstClipSettings</defsequencepresetname></importoptions>");

		BinGenerator binGenerator = new BinGenerator(writer);

		// output clips
		ArrayList<Sequence> sequences = new ArrayList<Sequence>();
		for (int i = 0; i < clips.size(); i++)
		{
			Clip clip = clips.get(i);

			exportedClips.add(clip);

			// skip clips that aren't videos or audio and clips that aren't analysed
			if (clip.isNonMediaOrPartAnalysed())
			{
				System.out.println("Not exporting " + clip + " to FCP");
				continue;
			}

			// sequences are output after the clips
			if (clip instanceof Sequence)
			{
				sequences.add((Sequence)clip);
			}
			else
			{
				String bin = overrideBin != null ? overrideBin : FCP7Fields.getValue(clip, 1);
				binGenerator.setBin(bin);

				if (clip instanceof MetaClip && !options.linkToPreview)
				{
					MetaClip metaclip = (MetaClip)clip;
					if (options.sendToPremiere && metaclip.isP2Clip())
					{
						// For Premiere, a P2 metaclip is exported as its video clip only.
						clip = metaclip.getFakeVideoClip(); // special Premiere P2 handling
						outputClip(writer, clip); // output the video only
					}
					// AAF spanned clip detected
					else if (metaclip.isSpannedClip())
					{
						Sequence sequence = metaclip.asSequence();
						if (options.sendToAAF)
						{
							// carry the metaclip's selection over to the sequence
							if (metaclip.getIn2() != null)  sequence.setIn2(metaclip.getIn2());
    						if (metaclip.getOut2() != null) sequence.setOut2(metaclip.getOut2());
						}
						outputSequence(writer, sequence, options.sendToAAF); // use fake boris handling
					}
					// video & audio separate
					else if (metaclip.isSeparateVideoAndAudioClip())
					{
						outputMergedClip(writer, metaclip);
					}
					// just a single stream - video or audio (or some other stream type)
					else
					{
						clip = metaclip.getFakeVideoClip();
						// map the metaclip's id to the fake clip's id, in case any tracks refer to the metaclip ...
						fakeClipIdMap.put(getClipId(metaclip), getClipId(clip));
						System.out.println("Not separate video & audio " + metaclip + "; outputting " + clip);
						// Export as a single clip
						if (clip != null) outputClip(writer, clip);
					}
				}
				else
				{
					outputClip(writer, clip);
				}
			}
		}
		// With an override bin, that bin stays open and the sequences are written inside it.
		// Otherwise they go to the top level.
		if (overrideBin == null)
		{
			binGenerator.setBin(null); // clear bins to top level
		}

		// Output sequences after clips
		for (int i = 0; i < sequences.size(); i++)
		{
			outputSequence(writer, sequences.get(i), false);
		}

		// get back to top level
		binGenerator.setBin(null);
		writer.println("</xmeml>");
		writer.close();
	}

	public String[] getLastUUIDs()
	{
		String[] uuids = new String[allUUIDs.size()];
		allUUIDs.toArray(uuids);
		return uuids;
	}


	/**
	 * Convert a file path to a URL
	 * @param mediaPath path to convert
	 * @return the corresponding URL
	 */
	public static String pathToUrl(String mediaPath)
	{
		// PC paths are C:\dir\file
		// Mac paths are /dir/file

		// use the Java definition of what a file URI looks like
		String uri = new File(mediaPath).toURI().toString();
		if (uri.startsWith("file:/") && !uri.startsWith("file://"))
		{
			// put back the "localhost" we need
			uri = "file://localhost" + uri.substring(5);
		}

		// we may have a UNC path, so take care to replace
		// the separators in the whole file path
		char separator = Util.guessSeparatorChar(mediaPath);
		String path = mediaPath;
		if (separator != '/')
		{
			path = path.replace(separator, '/');
		}

		if (!path.startsWith("/")) path = "/" + path;

		String uri2;
		if (path.startsWith("//"))
			uri2 = "file:" + Util.utf8Encode(path); // UNC paths
		else uri2 = "file://localhost" + Util.utf8Encode(path);

		if (!uri.equals(uri2)) System.out.println("Warning: " + uri + " or " + uri2);

		return uri2;
	}



	/**
	 * Make a UUID.
	 *
	 * Can really be anything as long as it is unique.
	 *
	 * @param s anything really, usually a clipref or a bin name
	 * @return the UUID, or null if s is null or empty
	 */
	public static String makeUUID(String s, int systemIdHash)
	{
		if (s == null || s.length() == 0) return null;

		s = s.toUpperCase();

		// Test for 32 hex digits with dashes in UUID positions
		boolean allHex = true;
		// A value counts as a UUID only if it is 36 characters long with dashes at 8, 13, 18 and
		// 23 and hex everywhere else. Such a value is returned as is, in upper case.
		boolean isUUID = (s.length() == 36);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			boolean isHex = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
			allHex = allHex && isHex;
			isUUID = isUUID && ((i == 8 || i == 13 || i == 18 || i == 23)? (c == '-') : isHex);
		}

		// already in XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX form.
		if (isUUID) return s;

		// Value with non-hex characters: use the hex string of its hashCode instead.
		if (!allHex) s = Integer.toHexString(s.hashCode()).toUpperCase();

		// Pad on left to 8 hex digits; any excess is hashed into the second segment
		for (; s.length() < 8; s = "0" + s);
		// Hex input longer than 8 digits keeps its first 8. The rest is hashed into the second
		// segment, e.g. "0123456789AB" keeps "01234567" and hashes "89AB". Input of exactly 8
		// digits gets a zero hash.
		int hash;
		if (s.length() == 8) hash = 0;
		else
		{
			hash = s.substring(8).hashCode();
			s = s.substring(0, 8);
		}

		String verId = "0000";
		String systemId = Util.toHexString8(systemIdHash); // last 8 is systemId
		// the third segment indicates UUID version 4
		s = s + "-" + Util.toHexString8(hash).substring(4) + "-4000-8000-" + verId + systemId;

		return s;
	}

	public static String formatUMID(String umid)
	{
		// A 64-character UMID becomes eight 8-character groups joined by dots. Null input, input
		// that already contains a dot, or input of any other length comes back unchanged.
		if (umid == null || umid.indexOf('.') >= 0 || umid.length() != 64) return umid;

		return umid.substring( 0,  8) + "." + umid.substring( 8, 16) + "."
			 + umid.substring(16, 24) + "." + umid.substring(24, 32) + "."

			 + umid.substring(32, 40) + "." + umid.substring(40, 48) + "."
			 + umid.substring(48, 56) + "." + umid.substring(56);
	}

	private class BinGenerator
	{
        private PrintWriter writer;
        private String currentBin;

        BinGenerator(PrintWriter writer)
        {
            this.writer = writer;
        }
        void setBin(String bin)
        {
            // An empty bin name means the top level. Nothing is written if the bin has not
            // changed.
            if (bin != null && bin.length() == 0)
                bin = null;
            if (Util.equals(bin, currentBin))
                return;

            if (options.useBinHierarchy)
                setBinHierarchy(bin);
            else
                setBinFlat(bin);

            currentBin = bin;
        }

        /**
         * Create a single bin, not a hierarchy.
         */
        private void setBinFlat(String bin)
        {
            // close the current bin and open the new one
            if (currentBin != null)
                writer.println("</children></bin>");
            if (bin != null)
                writeBin(bin);
        }
        /** write the opening bin tag, leaving its children open */
        private void writeBin(String bin)
        {
            writer.println("<bin>\n <name>" + XMLString.xmlEncode(bin, true) + "</name>\n");
            if (options.useVersion5)
                writer.println(" <uuid>" + makeUUID(bin, options.systemIdHash) + "</uuid>\n <updatebehavior>addifnotfound</updatebehavior>\n");
            writer.println("<children>\n");
        }

        /**
         * Create nested bins using "/" as the nesting character in bin name.
         */
        private void setBinHierarchy(String bin)
        {
            String[] currentStack = currentBin == null? new String[0] : Util.split(currentBin, '/');
            String[] newStack = bin == null? new String[0] : Util.split(bin, '/');

            // Only the bins below the common prefix are closed and opened. Going from "A/B/C" to
            // "A/D" closes 2 bins and opens "D".
            int common = 0;
            while (common < currentStack.length && common < newStack.length
                && currentStack[common].equals(newStack[common]))
            {
                common++;
            }
            // end current bins up to the common
            for (int i = common; i < currentStack.length; i++)
            {
                writer.println("</children></bin>");
            }
            // begin to the bin
            for (int i = common; i < newStack.length; i++)
            {
                // The split on '/' happens first, so a name like "a\b" stays one bin named "a/b".
                writeBin(newStack[i].replace('\\', '/')); // convert backslashes in the bin name to slashes
            }
        }
	}

	/**
	 * Write out a clip tag that refers to one or more media file streams.
	 */
	private void outputClip(PrintWriter writer, Clip clip)
	{
		XMLString xml = new XMLString(XMLString.USE_ATTRIBUTES, "clip", getClipId(clip));
		if (options.sendToPremiere) xml.addValue("explodedTracks", "true");
		xml.startTags();
		xml.setStrict();

		short tcFmt = addBasicClipDetails(xml, clip);

		Timecode mediaStart = null;
		xml.addValue("masterclipid", getClipId(clip));
		xml.addValue("ismasterclip", "TRUE");
        addInOutSelection(xml, tcFmt, clip);

        SourceMedia media = clip.getSourceMedia();
        // Do we have any audio?
        int numAudioTracks = media == null? 0 : media.getAudioTracks();
        int audioChansPerTrack = media == null? 0 : media.getAudioChannelsPerTrack();
        int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;

        // When linking a metaclip to its preview with more than 2 channels, a single audio track
        // is linked.
        if (options.linkToPreview && clip instanceof MetaClip && numLinkedAudioTracks > 2)
           // link only a single audio track to the preview proxy
        	numLinkedAudioTracks = 1;

        boolean hasVideo = media != null && media.getVideo() != null;
        // With no media, or media with neither video nor audio, the file is added directly with no
        // media tag.
        if (media == null || (!hasVideo && numLinkedAudioTracks == 0))
        {
        	// A clip with no video or audio: add the file reference directly
            mediaStart = addMediaReference(xml, media, clip, null, tcFmt);
        }
        else
        {
        	XMLString mtag = xml.newTag("media");
        	if (hasVideo)
        	{
        		XMLString video = mtag.newTag("video");
        		mediaStart = addClipItem(tcFmt, clip, null, video.newTag("track"), "video", 1, numAudioTracks, audioChansPerTrack, 1);
        	}

        	XMLString audio = mtag.newTag("audio");
        	for (int i = 0; i < numLinkedAudioTracks; i++)
        	{
        		Timecode ms = addClipItem(tcFmt, clip, null, audio.newTag("track"), "audio", i+1, numAudioTracks, audioChansPerTrack, 1);
        		if (mediaStart == null) mediaStart = ms;
        	}
        	// With neither video nor audio items, markers count from the clip's in point.
        	if (mediaStart == null) mediaStart = clip.getIn();
        }
        addMarkers(xml, clip.getTimecodeEvents(), mediaStart, tcFmt);
		writer.println(xml.toString());
		writer.println(""); // output an empty line after the clip entry
	}

	private String getClipId(Object clip)
	{
		if (clip == null) return null;
		String prefix = clip instanceof Sequence? "seq-" : clip instanceof MetaClip? "metaclip-"
				: clip instanceof SourceMedia? "media-" : "clip-";
		return prefix + Integer.toHexString(clip.hashCode());
	}

	private String getAvidCodec(SourceMedia media)
	{
		// no codec name is provided
		return null;
	}

	/**
	 * Write a clip tag that combines separate video and audio clips.
	 */
	private void outputMergedClip(PrintWriter writer, MetaClip metaclip)
	{
		XMLString xml = new XMLString(XMLString.USE_TAGS, "clip", getClipId(metaclip));
		xml.setStrict();

		short tcFmt = addBasicClipDetails(xml, metaclip);
        addInOutSelection(xml, tcFmt, metaclip);

		int numAudioTracks = 0;
		for (int i = 0; i < metaclip.getNumClips(); i++)
		{
			Clip clip = metaclip.getClip(i);
			if (clip.isAudioOnly())
				++numAudioTracks;
		}

		XMLString mediaTag = xml.newTag("media");
		// Deferred tags keep video before audio whatever order the members come in. Each is added
		// only if it has a track.
		XMLString video = xml.newDeferredTag("video");
		int videoNum = 0;
		XMLString audio = xml.newDeferredTag("audio");
		int audioNum = 0;
		Timecode mediaStart = null;

		List<Clip> sortedMetaclipMembers = new ArrayList<Clip>(metaclip.asList());
		// Members are ordered by MXF FileTrackNum, where a missing value counts as 0, and then by
		// name. If a value is not a number, members are ordered by name alone.
		Collections.sort(sortedMetaclipMembers, new Comparator<Clip>() {
			public int compare(Clip c1, Clip c2) {
				try {
					String tmp = c1.getMetaData("MXF FileTrackNum");
					int tk1 = tmp == null ? 0 : Integer.parseInt(tmp);
					tmp = c2.getMetaData("MXF FileTrackNum");
					int tk2 = tmp == null ? 0 : Integer.parseInt(tmp);
					if (tk1 != tk2)
						return (tk1 < tk2 ? -1 : 1);
				}
				catch (NumberFormatException e) { }
				return Util.toString(c1.getName()).compareTo(Util.toString(c2.getName()));
			}
		});
		for (Clip metaclipMember : sortedMetaclipMembers)
		{
			// Stills get no track.
			if (metaclipMember.isEvent()) continue; // do not create tracks for stills

			if (metaclipMember.isAudioOnly())
			{
				audioNum++;
				addClipItem(tcFmt, metaclipMember, null, audio.newTag("track"), "audio", 1, numAudioTracks, 1, 1);
			}
			else
			{
				videoNum++;
				// Only the first video member gets a track. Every audio member is written as audio
				// track 1 of its own.
				if (videoNum == 1) mediaStart = addClipItem(tcFmt, metaclipMember, null, video.newTag("track"), "video", 1, numAudioTracks, 1, 1);
			}
		}

		if (videoNum > 0)
			mediaTag.addTag(video);
		if (audioNum > 0)
			mediaTag.addTag(audio);

		if (mediaStart == null)
			mediaStart = metaclip.getIn();

		addMarkers(xml, metaclip.getTimecodeEvents(), mediaStart, tcFmt);

		writer.println(xml.toString());
		writer.println("");
	}

	/**
	 * @return clip name for FCP export
	 */
	private String getName(Clip clip)
	{
		String name = FCP7Fields.getValue(clip, 0);
		if (name == null || name.length() == 0) name = clip.getName();
		if (name == null || name.length() == 0) name = "Untitled";
		SourceMedia sourceMedia = clip.getSourceMedia();
		// For AAF, a name equal to the media name loses a 4-character extension, e.g. "take1.mov"
		// becomes "take1". A bare ".mov" keeps its name.
		if (options.sendToAAF
			&& sourceMedia != null
			&& name.equals(sourceMedia.toString())
			&& name.lastIndexOf('.') == name.length() - 4
			&& name.length() > 4) name = name.substring(0, name.length() - 4);

		return name;
	}

	/**
	 * Add some basic Clip properties
	 * @return the timecode format used
	 */
	private short addBasicClipDetails(XMLString xml, Clip clip)
	{
		String uuid = makeUUID(clip.getClipRef(), options.systemIdHash);
		if (uuid != null)
		{
			xml.addValue("uuid", uuid);
			if (options.replaceClips) xml.addValue("updatebehavior", "replaceoradd");
			allUUIDs.add(uuid);
		}

		String name = getName(clip);
		xml.addValue("name", name);

		short tcFmt = clip.getTcFormat();

		// The format returned by addRateTag is used for all frame counts after this point.
		tcFmt = addRateTag(xml, tcFmt);

		Timecode duration = clip.getDuration();

		// For example, a still at 25 fps with the default of 5 seconds has a duration of 125
		// frames.
		if (clip.isEvent())					// output a still with customized duration
			duration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);

		xml.addValue("duration", duration.getFrames(tcFmt));

		DVInfo info = clip.getDVInfo();
		boolean widescreen = info != null && info.isWidescreen() || clip.getSourceMedia() != null && clip.getSourceMedia().isAnamorphic();
		xml.addValue("anamorphic",  widescreen ? "TRUE" : null);

		// <timecode> Information which allows a conforming application to associate the timing of
		// this clip item with the timeline that it occupies in the sequence.
		XMLString timecode = xml.newTag("timecode");
		timecode.addValue("string", Timecode.convert(clip.getIn(), tcFmt).toLeadingZeroStr());
		timecode.addValue("frame", clip.getIn().getFrames(tcFmt));
		// Only 2997 and 5994 are drop frame.
		timecode.addValue("displayformat", tcFmt == 2997 || tcFmt == 5994 ? "DF" : "NDF");

		// <logginginfo>	Information about a clip item
		XMLString log = xml.newTag("logginginfo");
		log.setStrict();
		log.addValue("good", Util.equals(clip.getGood(), 'G') ? "TRUE" : null);
		log.addValue("description", FCP7Fields.getValue(clip, 4));
		log.addValue("scene", FCP7Fields.getValue(clip, 5));
		log.addValue("shottake", FCP7Fields.getValue(clip, 6));
		log.addValue("lognote", FCP7Fields.getValue(clip, 3));

		// <comments> Comments for a sequence or clip item
		XMLString comments = xml.newTag("comments");
		comments.addValue("mastercomment1", FCP7Fields.getValue(clip, 12));
		comments.addValue("mastercomment2", FCP7Fields.getValue(clip, 13));
		comments.addValue("mastercomment3", FCP7Fields.getValue(clip, 14));
		comments.addValue("mastercomment4", FCP7Fields.getValue(clip, 15));
		comments.addValue("clipcommenta", FCP7Fields.getValue(clip, 7));
		comments.addValue("clipcommentb", FCP7Fields.getValue(clip, 8));

		// <labels> Color labels for a clip item
		XMLString labels = xml.newTag("labels");
		labels.addValue("label", FCP7Fields.getValue(clip, 9));
		labels.addValue("label2", FCP7Fields.getValue(clip, 10));

		// <defaultangle> What multicam angle of a clip item is the default.
		xml.addValue("defaultangle", FCP7Fields.getValue(clip, 16));

		return tcFmt;
	}

	private void addUserComment(XMLString xmlUserComments, String commentName,
			String commentValue)
	{
		XMLString xmlUserComment = xmlUserComments.newTag("usercomment");
		xmlUserComment.addValue("name", commentName);
		xmlUserComment.addValue("value", commentValue);
	}

    /**
     * Add the top-level in and out points of the clip, in frames from the start of the clip.
     */

    private void addInOutSelection(XMLString xml, short tcFmt, Clip clip)
    {

        Timecode start = clip.getStart();
        Timecode end = clip.getEnd();
        Timecode in = clip.getIn2();
        if (in == null) in = clip.getIn();  										// the in point of the selection

        Timecode out = clip.getOut2();
        if (out == null) out = clip.getOut();  										// the out point of the selection
        // With neither a selection out nor a clip out, the out point equals the in point.
        if (out == null) out = clip.getIn();

        // In and out are frames from the clip start. At 25 fps, start 10:00:00:00 and in
        // 10:00:02:00 give 50.
        xml.addValue("in", in.getFrames(tcFmt) - start.getFrames(tcFmt));
        xml.addValue("out", out.getFrames(tcFmt) - start.getFrames(tcFmt));

	}

	/**
	 * Add the <file> tag with metadata given a source clip or source media.
	 * For stills used in a clip usage, the media duration is stretched to the usage duration.
	 * @return the media start timecode
	 */
	private Timecode addMediaReference(XMLString xml, SourceMedia media, Clip src, ClipUsage usg, short tcFmt)
	{
		// Check whether there is no usable information about the media file;
		// then the media is exported as an offline reference
		if (media != null && media.getDuration() == null && media.getQTFile() == null)
			media = null;

		// Try to locate a proxy file for the clip.
	   ProxyFile proxyFile = null;

	   boolean allowPreview = options.allowPreview;
	   boolean linkToPreview = this.options.linkToPreview && !(src instanceof MetaClip);

	   File mediaFile;

	   // A proxy is used when linking to previews (never for metaclips), or when previews are
	   // allowed and there is no local media file.
	   if (src != null && proxyLocator != null && (linkToPreview || allowPreview && (media == null || media.getQTFile() == null)))
	   {
		   proxyFile = proxyLocator.getProxyFile(src); // null if no proxy is available
		   mediaFile = proxyFile;
	   }
	   else if (media != null && !linkToPreview)
	   {
		   mediaFile = media.getQTFile(); // use media path from the CatDV server
		   if (mediaFile == null) mediaFile = media.createMovieFile();
	   }
	   else
	   {
		   mediaFile = null;
	   }

		Timecode mediaStart, mediaEnd, mediaDuration;
		String mediaPath, mediaName, mediaTape;

		// A proxy with unknown timecode still supplies the path. Timing then comes from the media
		// or the clip.
		if (proxyFile != null && proxyFile.knowTimecode())
		{
			mediaStart = proxyFile.getStart();
			mediaEnd = proxyFile.getEnd();
			mediaDuration = Timecode.subtract(mediaEnd, mediaStart);
			mediaPath = proxyFile.getPath();
			mediaName = proxyFile.getName();
			mediaTape = FCP7Fields.getValue(src, 2);
		}
		else if (media != null)
		{
		   mediaStart = media.getStart();
		   mediaDuration = media.getDuration();
		   mediaEnd = Timecode.add(mediaStart, mediaDuration);
		   mediaName = media.toString();
		   mediaTape = src != null ? FCP7Fields.getValue(src, 2) 		: Util.toString(media.getTape());
		   mediaPath = mediaFile != null? mediaFile.getPath(): linkToPreview? null : media.getMediaPath();
		}
		else if (src != null)
		{
		   mediaStart = src.getIn();
		   mediaEnd = src.getOut();
		   mediaDuration = src.getDuration();
		   mediaName = src.getName();
		   mediaTape = FCP7Fields.getValue(src, 2);
		   mediaPath = null;
		}
		else
		{
		   // neither media nor source clip: use the clip usage
		   mediaStart = usg.getSourceIn();
		   mediaEnd = usg.getSourceOut();
		   mediaDuration = usg.getDuration(); // src is null in this case
		   mediaName = usg.getName();
		   mediaTape = FCP7Fields.getValue(usg, 2);
		   mediaPath = null;
		}

		// Override duration (ie end) for stills (but only if in and out are the same)
		if (media != null && media.isStill() && mediaDuration.getFrames() == 0)
		{
			mediaDuration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);
			mediaEnd = Timecode.add(mediaStart, mediaDuration);
		}

		// Media and clip must share a timecode format, or frame offsets would be mixed.
		if (src != null && mediaStart.getFormat() != src.getTcFormat())
			throw new RuntimeException("Can't add " + src + " as tcfmt differs from media");

		if (mediaDuration == null)
			throw new RuntimeException("Can't add " + src);

		Timecode start = usg != null? usg.getSourceIn()  : src.getStart();
		Timecode end = usg != null? usg.getSourceOut() : src.getEnd();

		// stretch the source media duration to the usage length for stills
		if (usg != null && media != null && media.isStill())
		{
			mediaDuration = usg.getDuration();
			System.out.println("Stretching duration of still " + media + " to " + mediaDuration);
			mediaEnd = Timecode.add(mediaStart, mediaDuration);
		}

		// the media doesn't cover the required range
		if (mediaStart.compareTo(start) > 0 || mediaEnd.compareTo(end) < 0)
		{
			System.out.println("insufficient media for " + (usg != null? usg : src) + " in " + media); // check
			mediaStart = start;
			mediaEnd = end;
			mediaDuration = Timecode.subtract(end, start);

			// use what we know about the clip that we would like to export, not the media.
			mediaName = (src != null? src : usg).getName();
			mediaTape = FCP7Fields.getValue(src != null? src : usg, 2);
			mediaPath = mediaFile != null? mediaFile.getPath(): null;
		}

		// If clip is actually a subclip, add subclipinfo
		if (src != null && !src.isPrimary())
		{
			start = src.getIn();
			end = src.getOut();

			XMLString subclip = xml.newTag("subclipinfo");
			// The offsets count frames from the media start to the subclip in, and from the
			// subclip out to the media end. At 25 fps, media from 10:00:00:00 with in 10:00:04:00
			// gives a startoffset of 100.
			subclip.addValue("startoffset", start.getFrames(tcFmt) - mediaStart.getFrames(tcFmt));
			int hack = usg == null ? 1 : 0; // Export of subclip rather than usage tends to be out+1
			subclip.addValue("endoffset", mediaEnd.getFrames(tcFmt) - end.getFrames(tcFmt) - hack);
		}

		// add the file ref.
		boolean isSpannedClip = (src instanceof MetaClip) ? ((MetaClip)src).isSpannedClip() : false;
		addFileTag(xml, mediaName, mediaPath, mediaStart, mediaDuration, mediaTape, media, isSpannedClip);

		return mediaStart;
	}

	private void addFileTag(XMLString xml, String mediaName, String mediaPath, Timecode mediaStart, Timecode mediaDuration, String mediaTape, SourceMedia media, boolean isSpannedClip)
	{
		// a file is written once; later uses refer to it by id
		String fileId = mediaName + "-" + Integer.toHexString((mediaPath + mediaStart + mediaDuration).hashCode());
		if (fileIDs.contains(fileId))
		{
			System.out.println("Reusing existing file id " + fileId + " for " + mediaPath);
			xml.addTag("<file id=\"" + Util.xmlEncode(fileId, false) + "\" />");
			return;
		}
		fileIDs.add(fileId);
		System.out.println("New file id " + fileId + " for " + mediaPath);

		short tcFmt = mediaStart.getFormat();

		XMLString file = xml.newTag("file", fileId);

		file.addValue("name", mediaName);

		tcFmt = addRateTag(file, tcFmt);

		file.addValue("duration", mediaDuration.getFrames(tcFmt));

		if (options.sendToAAF && media != null)
		{
			MetaData data = media.getMetaData();
			if (data != null)
			{
				// use the first UMID property found
				String[] umidProperties = new String[] {"MXF File UMID", "MXF UMID", "org.smpte.mxf.package.material.packageid", "UMID"};
				for (String umidProperty : umidProperties)
				{
					String umid = data.get(umidProperty);
					if (umid != null)
					{
						file.addValue("umid", formatUMID(umid));
						break;
					}
				}
			}
		}

		XMLString timecode = file.newTag("timecode");
		timecode.addValue("string", Timecode.convert(mediaStart, tcFmt).toLeadingZeroStr());
		timecode.addValue("frame", mediaStart.getFrames(tcFmt));
		XMLString reel = timecode.newTag("reel");
		reel.addValue("name", mediaTape);

		timecode.addValue("displayformat", tcFmt == 2997 || tcFmt == 5994 ? "DF" : "NDF");

		if (mediaPath != null)
		{
			String url = pathToUrl(mediaPath);
			file.addValue("pathurl", url);
		}

		// clipinfo giving audio channel configuration
		if (options.clipInfo || options.sendToPremiere)
		{
			XMLString mtag = file.newAttributeTag("media");

			if (options.sendToPremiere && isSpannedClip)
			{
				mtag.addValue("hasDiscreteStreams", true);
			}
			// A video description is written unless the media is known to be audio only, including
			// when media is null.
			boolean audioOnly = media != null && media.getAudio() != null && media.getVideo() == null;
			if (!audioOnly)
			{
				XMLString vtag = mtag.newTag("video");
				addVideoFormat(vtag, media, false);
			}

			int numAudioChans = media == null? 0 : media.getAudioTracks();
			for (int i = 0; i < numAudioChans; i++)
			{
				XMLString atag = mtag.newTag("audio");
				addAudioFormat(atag, media, false);
			}
		}
	}

	private void addVideoFormat(XMLString vtag, SourceMedia media, boolean isFormatTag)
	{
		if (media == null) return;

		String videofmt = media.getVideo();
		// 16:9 (1.78) counts as widescreen and 4:3 (1.33) does not.
		boolean widescreen = media.getAspectRatio() > 1.6f;

		// Detect anamorphic ...
		if (videofmt == null) videofmt = "";
		String framesize = media.getMetaData() == null? null : media.getMetaData().get("EncodedDimension");
		// An encoded dimension in the metadata is taken to mean non-square pixels.
		boolean nonSquare = framesize != null;

		if (framesize == null) framesize = media.getFrameSize();
		if (framesize == null) return; // no frame size known

		XMLString stag = vtag.newTag("samplecharacteristics");

		// FCP has the following:
		// 		 <samplecharacteristics><width>720</width><height>576</height></samplecharacteristics>
		// or if it has non-square pixels
		//		  <samplecharacteristics><width>720</width><height>576</height><pixelaspectratio>HD-(1280x1080)</pixelaspectratio></samplecharacteristics>
		int p = framesize.indexOf('x');
		if (p > 0)
		{
			stag.addValue("width", framesize.substring(0, p));
			stag.addValue("height", framesize.substring(p+1));
		}

		// pixel aspect ratio values: square|NTSC|NTSC-DV|NTSC-601|NTSC-Wide|PAL|PAL-DV|PAL-601|PAL-Wide|Anamorphic 2:1|HD|HD-(1440x1080)|HD-(1280x1080)|Custom
		String aspect;
		if (framesize.equals("1440x1080") && widescreen) aspect = "HD-(1440x1080)"; // AVCHD
		else if (framesize.equals("1280x1080") && widescreen) aspect = "HD-(1280x1080)";
		else if (framesize.equals("960x720") && widescreen) aspect = "HD-(960x720)"; // EX
		else if (framesize.equals("720x576") && nonSquare) aspect = "PAL-601";
		else if (framesize.equals("720x480") && nonSquare) aspect = "NTSC-601";
		else aspect = "square";

		// Only 601 pixel aspects can be anamorphic, and only when the picture is widescreen.
		boolean anamorphic = aspect.endsWith("-601") && widescreen;
		stag.addValue("pixelaspectratio", aspect);
		stag.addValue("anamorphic", anamorphic ? "TRUE" : "FALSE");

		if (options.sendToAAF)
		{
			stag.addValue("avidcodec", getAvidCodec(media));
			if (media != null && media.getMetaData() != null)
			{
				String avidSampleSize = media.getMetaData().get("AvidFrameSampleSize");
				if (avidSampleSize != null)
				{
					stag.addValue("avidsamplesize", avidSampleSize);
				}
				String frameLayout = media.getMetaData().get("MXF FrameLayout");
				if (frameLayout == null)
					frameLayout = media.getMetaData().get("AvidFrameLayout");
				if (frameLayout != null) stag.addValue("framelayout", frameLayout);
			}
		}

		addRateTag(stag, media.getTcFormat());

		// The codec name is written only for sequence format tags.
		if (!isFormatTag)
			return;

		String video = media.getVideo();
		// The codec name is the video description before its last " (", e.g. "H.264 (1920x1080)"
		// gives "H.264".
		p = video.lastIndexOf(" (");
		if (p > 0)
		{
			XMLString ctag = stag.newTag("codec");
			ctag.addValue("name", video.substring(0, p));
		}
	}

	private void addAudioFormat(XMLString xml, SourceMedia media, boolean isFormatTag)
	{
//	<audio><channelcount>1</channelcount><samplecharacteristics><depth>16</depth><samplerate>44100</samplerate></samplecharacteristics></audio>
		if (media == null) return;

		int audioBits = media.getAudioBitDepth();
		int audioChans = media.getAudioChannelsPerTrack();
		String rate = media.getAudioRate();
		// "48kHz" gives 48000 and "44.1kHz" gives 44100. A plain number such as "48000" is parsed
		// directly, and any other text throws NumberFormatException.
		float audioRate = rate == null? 0f : rate.indexOf("kHz") > 0? Float.parseFloat(rate.substring(0, rate.indexOf("kHz"))) * 1000: Float.parseFloat(rate);

		XMLString stag = xml.newTag("samplecharacteristics");
		if (audioRate > 0) stag.addValue("samplerate", (int)(audioRate + 0.5f));
		if (audioBits > 0) stag.addValue("depth", audioBits);

		// Sequence format tags carry no channel count; file audio tags do.
		if (isFormatTag)
			return;

		// add the channel count to the file's audio tags.
		xml.addValue("channelcount", audioChans);
   }

	/** add timecode event to an FCP XML tag */
	private void addMarkers(XMLString xml, TimecodeEvent[] events, Timecode base, short tcFmt)
	{
		if (events == null) return;

		for (int i = 0; i < events.length; i++)
		{
			XMLString marker = xml.newTag("marker");
			String name = events[i].name;
			String comment = events[i].description;
			// A marker with a category but no description starts from an empty comment so the
			// category can be appended.
			if (comment == null && events[i].category != null) comment = "";

			if (!options.sendToAAF
					&& events[i].category != null) // append the category to the comment
			{
				comment += "<" + events[i].category + ">";
			}

			// markers with no end time get an out of -1
			int in = events[i].timecode.getFrames(tcFmt) - base.getFrames(tcFmt);
			int out = (events[i].endTC == null)? -1 : events[i].endTC.getFrames(tcFmt) - base.getFrames(tcFmt);
			marker.addValue("name", name);
			marker.addValue("comment", comment);
			marker.addValue("in", in);
			marker.addValue("out", out);

			if (options.useVersion5)
			{
				MarkerCategory category = MarkerCategory.forName(events[i].category);
				// White and uncoloured categories get no color tag.
				if (category != null && category.getColor() != null && category.getColor() != MarkerCategory.WHITE)
				{
					Color color = category.getColor().getColor();
					XMLString colortag = marker.newTag("color");
					// The alpha is inverted, so an opaque Java Color (alpha 255) is written as 0.
					colortag.addValue("alpha", 255 - color.getAlpha());
					colortag.addValue("red", color.getRed());
					colortag.addValue("green", color.getGreen());
					colortag.addValue("blue", color.getBlue());
				}
			}
		}
	}

    /**
     * Add a <rate> tag using the timecode format, return possibly translated format.
     */
	private short addRateTag(XMLString xml, short tcFmt)
    {
        XMLString rate = xml.newTag("rate");
        // Handle non-standard/ambiguous timecode formats.
        if (tcFmt == 1 || tcFmt == 10
         || tcFmt == 15 || tcFmt == 100)
        {
            short oldFmt = tcFmt;
            tcFmt = Timecode.DefaultNonDropFormat;
            if (tcFmt == 3000)
                tcFmt = 30;
            System.out.println("Unsupported tcFmt " + oldFmt + ", forcing to " + tcFmt);
        }

        // 3000 and 6000 are flagged ntsc here as well. Only 2997 and 5994 are treated as drop
        // frame elsewhere.
        rate.addValue("ntsc", (tcFmt == 2997
                            || tcFmt == 3000
                            || tcFmt == 2398
                            || tcFmt == 5994 || tcFmt == 6000)? "TRUE" : "FALSE");
        // FCP timebase is an integer
        rate.addValue("timebase", (tcFmt > 1000)? (tcFmt + 9) / 100 : tcFmt);

        return tcFmt;
    }

    private Clip getClipIndirect(MetaClip metaclip, String type, int index)
    {
        // Find the clip that matching this audio track
		int audioNum = 0; // audio
		int videoNum = 0; // video number
		for (int i = 0; i < metaclip.getNumClips(); i++)
		{
			Clip clip = metaclip.getClip(i);

			// Skip events (stills) and clips without source media
			if (clip.isEvent()
				|| clip.getSourceMedia() == null)
			{
				continue;
			}

			// Link to preview files: use the first clip whose media is in a PROXY folder
			if (options.linkToPreview)
		   {
				File f = clip.getMediaFile();
				if (f != null && f.getParentFile().getName().equalsIgnoreCase("PROXY"))
				{
				    return clip;
				}
				continue;
		   }

			// Keep track of the video & audio track number
			// for each clip, add all the audio tracks' chans.
            int audioChans = clip.getSourceMedia().getAudioChannelsPerTrack();
            if (audioChans > 0)
            {
                // Audio indexes are 1-based across the channels of all members in order. With
                // members of 2 and 2 channels, index 3 falls in the range (2,4] and picks the
                // second member.
                if (type.equals("audio") && index > audioNum && index <= audioNum + audioChans)
                    return clip;
                audioNum += audioChans;
            }
            // assume 1 video track per stream, and 1 stream per clip
            if (clip.getSourceMedia().getVideo() != null)
            {
                videoNum++;
                // Video indexes count members that have video, on the assumption of one video
                // stream per member.
                if (type.equals("video") && index == videoNum)
                    return clip;
            }
        }
        return null;
    }

    /**
     * Add a clip item to a track tag. Where a clip usage is supplied as "clip",
     * the in and out points and master clip id of the usage are added too.
     *
     * <p>Start and end are timeline positions; in and out are times in the source.</p>
     * @param clipIndex the integer index in the tracks. used to identify linked clips.
     */
	private Timecode addClipItem(short tcFmt, Clip clip, Timecode sequenceStart, XMLString track,
								 String type, int sourceTrackIndex, int numAudioTracks, int audioChansPerTrack,
								 int clipIndex)
	{
		ClipUsage usg = clip instanceof ClipUsage? (ClipUsage)clip : null;
		Clip src = usg != null? getSourceClip(usg) : clip;

        // The id pairs the clip's hash with the type and track, e.g. "item-1f3a-audio3". This
        // keeps the items made from one clip distinct.
        XMLString clipitem = track.newTag("clipitem", "item-" + Integer.toHexString(clip.hashCode()) + "-" + type + sourceTrackIndex);
        clipitem.addValue("name", getName(clip));

        // <start>0</start>
		if (sequenceStart != null)
			clipitem.addValue("start", clip.getIn().getFrames(tcFmt) - sequenceStart.getFrames(tcFmt)); // start is in frames
		{
			if (sequenceStart != null)
				clipitem.addValue("end", clip.getOut().getFrames(tcFmt) - sequenceStart.getFrames(tcFmt));

			Timecode duration = (src != null? src : clip).getDuration();
			if (clip.isEvent())					// output a still with customized duration
				duration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);
			clipitem.addValue("duration", duration.getFrames(tcFmt));
		}

		short tcFmt2 = addRateTag(clipitem, tcFmt);

		SourceMedia media;
		if (src instanceof MetaClip)
		{
			Clip c = getClipIndirect((MetaClip)src, type, sourceTrackIndex);
			// The resolved member has its own media, so the track inside that media is always 1.
			sourceTrackIndex = 1;
			media = c == null? null : c.getSourceMedia();
		}
		else if (src != null) media = src.getSourceMedia();
		else media = clip.getSourceMedia();

		Timecode mediaStart = addMediaReference(clipitem, media, src, usg, tcFmt);

		if (usg != null)
		{
            // Usage in and out are frames from the source clip's in point. When there is no source
            // clip they count from the media start.
            Timecode base = src == null? mediaStart : src.getIn();
			int in = Timecode.subtract(usg.getSourceIn(), base).getFrames(tcFmt);
			int out = Timecode.subtract(usg.getSourceOut(), base).getFrames(tcFmt);
			if (out < 0) new Throwable().printStackTrace();
			clipitem.addValue("in", in);
			clipitem.addValue("out", out);

			// Usages marked by outputSequence as part of a spanned clip get no masterclipid.
			if (src != null && !FAKE_BORIS.equals(usg.getNotes()))
            {
                // refer to the fake clip that was written in place of a metaclip, if any
                String srcClipId = getClipId(src);
                // A metaclip written as a single-stream clip is known by that clip's id, so usages
                // must point there.
                if (fakeClipIdMap.containsKey(srcClipId))
                    srcClipId = fakeClipIdMap.get(srcClipId);
                clipitem.addValue("masterclipid", srcClipId);
            }

            if (tcFmt != tcFmt2
             || usg.getSourceIn().getFormat() != base.getFormat())
			{
				System.out.println("tcFmt=" + tcFmt + " tcFmt2=" + tcFmt2 + " src=" + usg.getSourceIn().getFormat() + " base=" + base.getFormat());
				System.out.println(clipitem.toPartialString());
				System.out.println();
			}
		}

        // <link> tags to link the video to audio e.g.
        // <link><linkclipref>Clip7 Video</linkclipref><mediatype>video</mediatype><trackindex>1</trackindex></link>
        // <link><linkclipref>Clip7 Audio</linkclipref><mediatype>audio</mediatype><trackindex>1</trackindex><clipindex>1</clipindex></link>
        if (numAudioTracks > 0)
        {
            XMLString link = clipitem.newTag("link");
            if (audioChansPerTrack <= 0) audioChansPerTrack = 1;
            int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;

            // Identify the video clip itself
            link.addValue("mediatype", "video");
            link.addValue("trackindex", 1L);
            // The video item and all its audio items share clipIndex. In a sequence this is the
            // usage's position on its track.
            link.addValue("clipindex", clipIndex); // other clips with the same clipIndex will also be linked

            for (int i = 0; i < numLinkedAudioTracks; i++)
            {
               link = clipitem.newTag("link");
               link.addValue("mediatype", "audio");
               link.addValue("trackindex", i + 1); // relates each channel to its <track>
               link.addValue("clipindex", clipIndex);

               // Identify external audio tracks by grouping them.
               link.addValue("groupindex", i / numAudioTracks + 1);
            }
        }

        // <sourcetrack><mediatype>audio</mediatype><trackindex>8</trackindex></sourcetrack>
        XMLString sourceTrack = clipitem.newTag("sourcetrack");
		sourceTrack.addValue("mediatype", type);
        sourceTrack.addValue("trackindex", sourceTrackIndex);
        return mediaStart;
    }

    private Clip getSourceClip(ClipUsage usg)
    {
    	Clip src = usg.getSourceClip();
  		if (src == null) // no source clip recorded for the usage: synthesize one from its source media
  		{
			SourceMedia media = usg.getSourceMedia();
			// Synthesized clips are cached per media, so all usages of the same media share one
			// clip and one clip id.
			src = synthesizedClips.get(media);
  			if (src == null && media != null)
  			{
  				System.out.println("Create fake clip from " + usg);
  	   			src = new StandardClip("Fake clip from usg",
  	   							 usg.getName(),
  	   							 usg.getTape(),
  	   							 usg.getBin(),
  	   							 media.getStart(),
  	   							 media.getEnd(),
  	   							 usg.getSourceIn(),
  	   							 usg.getSourceOut(),
  	   							 null,
  	   							 Clip.QT_MOVIE,
  	   							 null,
  	   							 null,
  	   							 usg.getNotes(),
  	   							 null,
  	   							 false,
  	   							 null,
  	   							 (short)0,
  	   							 null
  	   							 , null
  	   							 , media  // sourceMedia
  	   							 , null
  	   							 , null
  	   							 );
  	   			synthesizedClips.put(media, src);
  			}
  		}
  		return src;
    }

	/** write sequence tag which also looks a lot like a clip tag */
	private void outputSequence(PrintWriter writer, Sequence sequence, boolean borisSpanClip)
	{
		XMLString xml = new XMLString(XMLString.USE_TAGS, borisSpanClip ? "clip" : "sequence", getClipId(sequence));
		xml.setStrict();

		short tcFmt = addBasicClipDetails(xml, sequence);
        // Usages of a spanned clip are marked permanently through their notes, so their clip items
        // get no masterclipid.
        if (borisSpanClip)
        {
        	addInOutSelection(xml, tcFmt, sequence);

        	// mark all clip usages as being part of the fake boris sequence, so their sources aren't referenced
        	for (int t = 0; t < sequence.getNumTracks(); t++)
        	{
        		for (int i = 0; i < sequence.getNumClips(t); i++)
        		{
        			ClipUsage u = sequence.getClipUsage(i, t);
        			u.setNotes(FAKE_BORIS);
        		}
        	}
        }

        XMLString mediaTag = xml.newTag("media");
		XMLString video = xml.newDeferredTag("video"); // add the tags in the right order
		int videoNum = 0;
		XMLString audio = xml.newDeferredTag("audio");
		int audioNum = 0;
		// This default of 2 is used when the first clip has no media or no format info is
		// requested.
		int numAudioTracks = 2; // default when there is no media info

		SourceMedia media = sequence.getNumClips() == 0? null : sequence.getClip(0).getSourceMedia();
		if (media != null && (options.sequenceInfo || options.sendToPremiere || options.sendToAAF))
		{
			XMLString vf = video.newTag("format");
			addVideoFormat(vf, media, true);
			XMLString af = audio.newTag("format");
			addAudioFormat(af, media, true);
			// A single-track sequence uses the total channel count of its first clip's media, e.g.
			// 2 tracks of 2 channels give 4.
			if (sequence.getNumTracks() == 1 && media.getAudioTracks() > 0)
			{
				numAudioTracks = media.getAudioTracks();
				int audioChansPerTrack = media.getAudioChannelsPerTrack();
				int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;
				numAudioTracks = numLinkedAudioTracks;
			}
		}

		for (int t = 0; t < sequence.getNumTracks(); t++)
		{
			// other track types are skipped
			int trackType = sequence.getTrackType(t);
			// explode tracks
			if (trackType == 3 && t == 0)
			{
				videoNum++;
				writeTrack(tcFmt, sequence, t, video.newTag("track"), numAudioTracks, true, false, "video", 1);
				audioNum += numAudioTracks;
				for (int i = 0; i < numAudioTracks; i++)
				{
   					writeTrack(tcFmt, sequence, t, audio.newTag("track"), numAudioTracks, false, true, "audio", i + 1);
				}
			}
			else if (trackType == 3 || trackType == 1)
			{
				videoNum++;
				writeTrack(tcFmt, sequence, t, video.newTag("track"), numAudioTracks, false, false, "video", 1);
			}
			else if (trackType == 2 || trackType == 4)
			{
				audioNum++;
				writeTrack(tcFmt, sequence, t, audio.newTag("track"), numAudioTracks, false, false, "audio", 1);
			}
		}

		if (videoNum > 0)
			mediaTag.addTag(video);
		if (audioNum > 0)
			mediaTag.addTag(audio);

		addMarkers(xml, sequence.getTimecodeEvents(), sequence.getIn(), tcFmt);

		writer.println(xml.toString());
		writer.println("");
	}

	private void writeTrack(short tcFmt, Sequence sequence, int t, XMLString xmlTrack, int numAudioTracks, boolean linkToAudio, boolean skipUnlessAudio, String type, int index)
	{
		System.out.println("writeTrack " + type + index + " from track " + t);
		xmlTrack.addValue("enabled", "true");
		for (int i = 0; i < sequence.getNumClips(t); i++)
		{
			ClipUsage usg = sequence.getClipUsage(i, t);
			Clip src = usg.getSourceClip();

			// Clip usage may be inconsistent with source clip
			boolean hasAudio = src != null && src.getAudioRate() != null || src instanceof MetaClip || usg.getAudioRate() != null;
			SourceMedia media = src == null? null : src.getSourceMedia();
			// Without media, a usage that has audio is assumed to carry numAudioTracks channels.
			int numAudio = media != null? media.getAudioTracks()* media.getAudioChannelsPerTrack() : hasAudio? numAudioTracks : 0;
			// On a split audio track, a usage is written only if it has at least index channels.
			if (!skipUnlessAudio || index <= numAudio)
			{
				// The audio link count is capped at numAudioTracks.
				int numLinkedAudioTracks = linkToAudio? (numAudio < numAudioTracks? numAudio : numAudioTracks) : 0;

				// addClipItem uses getSourceClip so it can recreate a source clip
				// where there is none attributed to the usage
				addClipItem(tcFmt, usg, sequence.getIn(), xmlTrack, type, index, numLinkedAudioTracks, 1, i + 1);
			}
		}
	}
}
