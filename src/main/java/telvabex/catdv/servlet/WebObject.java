/*
 * Flattens a clip (with its source media, catalog and thumbnails) or a catalog into a map of
 * string tags to values that page templates read as text. The package-private constructors do all
 * the filling through the put overloads, which drop a tag instead of storing an empty marker, so
 * absent data later reads back as the caller's default. Clip pages also get ready-made HTML
 * fragments for preview links, an embedded player and thumbnail strips. The static sort orders a
 * Vector of these objects by one tag, through static fields shared by every call.
 */
package telvabex.catdv.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.util.OrderedString;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * Holds one object's tags in a Hashtable; type and id only feed toString, getID and the tie-break
 * in sort.
 */
public class WebObject
{
//=============================================================================

	private Hashtable values;
	private int id;
	private String type;

//-----------------------------------------------------------------------------

	public WebObject(String type, int id)
	{
		this.type = type;
		this.id = id;
		values = new Hashtable();
	}

//-----------------------------------------------------------------------------

	public int getID()
	{
		return id;
	}

//-----------------------------------------------------------------------------

	public String getClipLink()
	{
		// Holds the "id=N&ref=..." query text built by the clip constructor, or null for catalog
		// objects.
		return (String)values.get("ClipLink");
	}

//-----------------------------------------------------------------------------

	public void put(String tag, Object value)
	{
		// Storing null would throw in a Hashtable, so null removes the tag and get then returns
		// the default.
		if (value!=null) values.put(tag, value);
		else values.remove(tag);
	}

//-----------------------------------------------------------------------------

	public void put(String tag, int value)
	{
		// -1 marks "no value" for integer fields, so a -1 removes the tag instead of showing it.
		if (value!=-1) values.put(tag, new Integer(value));
		else values.remove(tag);
	}

//-----------------------------------------------------------------------------

	public void put(String tag, boolean value)
	{
		// Only true is stored, so a false flag reads back as the default, the same as a missing
		// one.
		if (value) values.put(tag, Boolean.TRUE);
		else values.remove(tag);
	}

//-----------------------------------------------------------------------------

	public void clear()
	{
		values.clear();
	}

//-----------------------------------------------------------------------------

	public String get(String tag)
	{
		return get(tag, "");
	}

//-----------------------------------------------------------------------------

	public String get_t(String tag)
	{
		// Falls back to a non-breaking space, so an empty table cell still renders.
		return get(tag, "&nbsp;");
	}

//-----------------------------------------------------------------------------

	public String get_limit(String tag, int max)
	{
		return get_limit(tag, "&nbsp;", max);
	}

//-----------------------------------------------------------------------------

	public String get_limit(String tag, String default_s, int max)
	{
		String s = get(tag, default_s);

		// Example with max 20 and a 30-char value: a space at index 15 gives p 16, so 16 chars
		// plus "..." are returned. With no space p is 0, below 6, so p becomes 17 and the result
		// is exactly 20 chars.
		if (s!=null && s.length()>max)
		{
			// split after the last space before max, or at max-3 characters
			int p = s.lastIndexOf(' ', max-1)+1;
			// A break that falls too early (before position 6 or more than 10 chars short of max)
			// is dropped for a hard cut that leaves room for the ellipsis.
			if (p<6 || p<max-10) p = max-3;
			return s.substring(0, p) + "...";
		}
		return s;
	}

//-----------------------------------------------------------------------------

	public String get(String tag, String default_s)
	{
		Object value = values.get(tag);
		if (value==null) return default_s;

		return value.toString();
	}

//-----------------------------------------------------------------------------

	public String toString()
	{
		return "WebObject[type="+type+",ID="+id+"]";
	}

//-----------------------------------------------------------------------------

	public Enumeration keys()
	{
		// Tag names come back through SortedEnumeration rather than in hash order.
		return new SortedEnumeration(values.keys());
	}

//-----------------------------------------------------------------------------

	WebObject(ServletContext context, SClip clip, SSourceMedia sourceMedia, SCatalog catalog,
				  List<SThumbnail> thumbnails)
	{
		this("clip", clip.ID);

		put("ID", clip.ID);

		put("ClipRef", clip.clipref);

		String url = "id="+clip.ID;
		// The reference is URL-encoded so that it cannot break the query string.
		if (clip.clipref!=null && clip.clipref.length()>0) url += "&ref="+Util.urlEncode(clip.clipref);

		put("ClipLink", url);
		put("CatalogID", clip.catalogID);
		if (catalog!=null)
		{
			put("CatalogName", catalog.name);
			put("CatalogNotes", catalog.comment);
		}

		put("Name", clip.name);
		put("Tape", clip.tape);
		put("In", Timecode.fromRemote(clip.inFrame, clip.tcFmt));
		put("Out", Timecode.fromRemote(clip.outFrame, clip.tcFmt));
		put("In2", Timecode.fromRemote(clip.in2Frame, clip.tcFmt));
		put("Out2", Timecode.fromRemote(clip.out2Frame, clip.tcFmt));
		// Duration is left unset when the in point is -1, since the subtraction would be
		// meaningless.
		put("Duration", clip.inFrame==-1 ? null : Timecode.newTimecode(clip.outFrame-clip.inFrame, clip.tcFmt));
		put("Bin", clip.bin);
		put("Timecode", new Short(clip.tcFmt));
		// Clip notes may carry a block of events after the TCM_DELIM marker; the text after it
		// becomes Events and the text before it stays as Notes.
		int p = clip.notes==null ? -1 : clip.notes.indexOf(TCM_DELIM);
		if (p>=0)
		{
			put("Events", clip.notes.substring(p+TCM_DELIM.length()));
			put("Notes", clip.notes.substring(0, p));
		}
		else put("Notes", clip.notes);

		put("Type", clip.type);
		put("SeqNum", clip.seqNum);
		put("Transition", clip.transition);
		put("Modified", Timestamp.fromRemote(clip.modifyDate));
		put("ImportNotes", clip.error);
		put("DVTC", Timecode.fromRemote(clip.dvtc, clip.tcFmt));
		put("Marked", clip.mark);
		put("Hidden", clip.hidden);

		if (sourceMedia!=null)
		{
			put("SourceMedia", sourceMedia.file);
			put("Audio", sourceMedia.audio);
			put("Video", sourceMedia.video);
			put("Importer", sourceMedia.importer);
			put("QTTracks", sourceMedia.tracks);
			put("QTTC", Timecode.fromRemote(sourceMedia.qttc, sourceMedia.tcFmt));
			put("Metadata", sourceMedia.userData);
			
			if (sourceMedia.dataRate>0)
			{
				int bytesPerSec = sourceMedia.dataRate;
				String dataRate;
				// Example: 500000 bytes/s gives 488 KB/s; 2000000 bytes/s gives 19.07+0.5,
				// truncated to 19, then divided by 10 for 1.9 MB/s (one decimal).
				if (bytesPerSec<1024*1024) dataRate = "" + (int)(bytesPerSec/1024.0+0.5) + " KB/s";
				else dataRate = "" + (int)(bytesPerSec/104857.6+0.5)/10.0 + " MB/s";
				put("DataRate", dataRate);
			}

			put("MediaID", sourceMedia.ID);
			put("DataRate.RAW", sourceMedia.dataRate);
			// Sizes of zero or below leave MediaSize unset, while the RAW tag always holds the
			// plain number.
			put("MediaSize", sourceMedia.size<=0 ? null : formatSize(sourceMedia.size));
			put("MediaSize.RAW", Long.toString(sourceMedia.size));
			put("MediaDate", Timestamp.fromRemote(sourceMedia.mtime));
			put("IsStill", sourceMedia.still);
			if (sourceMedia.aspectRatio>0) put("MediaAspectRatio", Float.toString(sourceMedia.aspectRatio));
			put("MediaStart", Timecode.fromRemote(sourceMedia.startFrame, sourceMedia.tcFmt));
			put("MediaDuration", Timecode.fromRemote(sourceMedia.movieFrames, sourceMedia.tcFmt));

			if (sourceMedia.userData!=null)
			{
				StringTokenizer st = new StringTokenizer(sourceMedia.userData, "\n");
				while (st.hasMoreTokens())
				{
					String line = st.nextToken();
					// Each "key = value" line of user data becomes a Meta.key tag; lines without "
					// = " are skipped, and a later duplicate key overwrites an earlier one.
					p = line.indexOf(" = ");
					if (p<0) continue;
					String key = line.substring(0, p);
					String value = line.substring(p+3);

					put("Meta."+key, value);
				}
			}
		}

		put("Format", clip.format);
		// Falls back to the DV recording date when the clip has no recording date of its own.
		put("RecDate", clip.recDate>0 ? Timestamp.fromRemote(clip.recDate) : Timestamp.fromRemote(clip.dvRecdate));
		// GMTDate is only shown when a clock adjustment exists or it differs from the DV date.
		if (clip.clockAdjust!=null || clip.gmtDate!=clip.dvRecdate) put("GMTDate", Timestamp.fromRemote(clip.gmtDate));
		put("ClockAdjust", clip.clockAdjust);
		put("DVInfo", clip.dvInfo);
		put("PosterID", clip.posterID);

		if (thumbnails!=null && thumbnails.size()>0)
		{
			StringBuffer allThumbnails = new StringBuffer();

			int numThumbs = thumbnails.size();
			// The strip is capped at MAXTHUMBS images; the loop below still scans every thumbnail
			// for the poster, keeping the last match.
			if (numThumbs>ServletUtils.MAXTHUMBS) numThumbs = ServletUtils.MAXTHUMBS;
			SThumbnail poster = null;

			for (int i=0; i<thumbnails.size(); i++)
			{
				SThumbnail thumb = thumbnails.get(i);
				if (thumb.ID==clip.posterID)
				{
					poster = thumb;
				}
			}

			SThumbnail[] thumbs = new SThumbnail[numThumbs];
			for (int i=0; i<numThumbs; i++)
			{
				// Spreads the picks evenly: 10 thumbnails sampled to 4 use indexes 0, 2, 5 and 7.
				int index = (i*thumbnails.size())/numThumbs;
				SThumbnail thumb = thumbnails.get(index);
				thumbs[i] = thumb;
				// A poster already among the picks needs no insertion.
				if (poster==thumb) poster = null;
			}

			for (int i=0; i<numThumbs; i++)
			{
				// An unpicked poster replaces the first slot whose frame is not later than the
				// poster's, or the last slot if none is, so the count stays numThumbs.
				if (poster!=null && (poster.tcFrame>=thumbs[i].tcFrame || i==numThumbs-1))
				{
					thumbs[i] = poster;
					poster = null;
				}

				String alt = "id="+thumbs[i].ID+" tc="+Timecode.fromRemote(thumbs[i].tcFrame, clip.tcFmt);
				allThumbnails.append("<img src='getThumbnail?id="+thumbs[i].ID+"' border=0 alt='"+alt+"'/>\n");
			}

			put("AllThumbnails.IMG", allThumbnails.toString());
		}

		String previewURL = null;
		boolean isStill = sourceMedia!=null && sourceMedia.still;
		int vw = 0;
		int vh = 0;
		float aspectRatio = sourceMedia!=null ? sourceMedia.aspectRatio : 0;
		String video = sourceMedia!=null ? sourceMedia.video : null;

		if (video!=null && video.indexOf('(')>=0)
		{
			try
			{
				// Reads the frame size from the last bracket in the video text: "DV (720x576 PAL)"
				// gives 720 and 576 and, with no stored ratio, an aspect of 1.25. When no space
				// follows, the final character (the closing bracket) is cut.
				int n = video.lastIndexOf('(');
				p = video.indexOf(' ', n);
				if (p<0) p = video.length()-1;
				video = video.substring(n+1, p);
				p = video.indexOf('x');

				vw = Integer.parseInt(video.substring(0, p));
				vh = Integer.parseInt(video.substring(p+1));

				if (aspectRatio==0) aspectRatio = (float)vw/(float)vh;
			}
			catch (Exception e)
			{
			}
		}

		String tapeOrMedia = ServletUtils.getTapeOrMedia(clip.tape, sourceMedia);

		if (context!=null) previewURL = ServletUtils.getPreviewURL(context, tapeOrMedia,
																	clip.inFrame, clip.outFrame, clip.tcFmt);
		// A media file URL stands in when no preview URL was found, even if context is null.
		if (sourceMedia!=null && previewURL==null) previewURL = ServletUtils.getMediaURL(context, sourceMedia.file);

		put("Preview.URL", previewURL);
		if (previewURL!=null) put("Preview.DownloadURL", previewURL+"?download=true");

		// The URL is escaped once here and reused in every href and src below.
		String previewAttr = previewURL==null ? null : htmlAttr(previewURL);

		if (isStill)
		{
			put("Preview.LINK", previewURL==null
				? "<img src='nostill.gif' width=17 height=12 border=0>"
				: "<a href='"+previewAttr+"'><img src='still.gif' width=17 height=12 border=0></a>"
				);
		}
		else
		{
			put("Preview.LINK", previewURL==null
				? "<img src='nomovie.gif' width=17 height=12 border=0>"
				: "<a href='"+previewAttr+"'><img src='movie.gif' width=17 height=12 border=0></a>"
				);
		}

		if (previewURL!=null && !isStill && ServletUtils.EMBEDWIDTH>0 && ServletUtils.EMBEDHEIGHT>0)
		{
			int w = ServletUtils.EMBEDWIDTH;
			// Example: with vh 240 and EMBEDHEIGHT 300 the height is 256; a larger or unknown
			// video height uses EMBEDHEIGHT.
			int h = vh>0 && vh+16<ServletUtils.EMBEDHEIGHT ? vh+16 : ServletUtils.EMBEDHEIGHT;	// work out a good height

			String size = " width="+w+" height="+h;

			String embed = "<object classid='clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B' "+
				"codebase='http://www.apple.com/qtactivex/qtplugin.cab'"+size+">\n";
			embed += " <param name='src' value='"+previewAttr+"'> <param name='autoplay' value='true'>\n";
			embed += " <embed src='"+previewAttr+"' "+size+" autoplay='true' "+
				"type='video/quicktime' pluginspage='http://www.apple.com/quicktime/download/' />\n";
			embed += "</object>\n";

			put("Preview.EMBED", embed);
		}

		// set up poster thumbnail now

		if (clip.posterID>0)
		{
			put("Poster.IMG", "<img src='getThumbnail?id="+clip.posterID+"' border=0 />");

			// Poster fits a 48x36 box: aspect 1.778 gives 48x27; aspect 1.25 gives 38, over 36, so
			// it becomes 45x36; no aspect gives 48x36.
			int tw = 48;
			int th;
			if (aspectRatio>0) th = (int)(tw/aspectRatio + 0.5f);
			else th = 36;

			if (th>36)
			{
				th = 36;
				tw = (int)(th*aspectRatio + 0.5f);
			}

			String size = "width="+tw+" height="+th;
			put("Poster.SIZE", size);
			put("Poster.SMALLIMG", "<img src='getThumbnail?id="+clip.posterID+"' " + size + " border=0 />");
		}

		if (clip.userFields!=null)
		{
			for (int i=0; i<clip.userFields.length; i++)
			{
				// User fields are numbered from 1, so index 0 becomes tag User1; null entries are
				// dropped.
				put("User" + (i+1), clip.userFields[i]);
			}
		}
	}

//-----------------------------------------------------------------------------

	public static String htmlAttr(String s)
	{
		// Escapes the characters that could end or break a quoted HTML attribute, so URLs can sit
		// inside the single-quoted href and src values; stored and request text in the pages is
		// escaped with it too.
		StringBuffer sb = new StringBuffer(s.length()+16);
		for (int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

//-----------------------------------------------------------------------------

	public static String formatSize(long size)
	{
		// Zero returns an empty string; any other value under 1024 (negatives included) returns
		// "<1K".
		if (size==0) return "";
		if (size<1024) return "<1K";
		if (size<1024*1024) return "" + (int)(size/1024.0+0.5) + " K";
		// Example: 5000000 bytes is 4882 KB after integer division, /102.4 gives 47.68, rounded to
		// 48, shown as 4.8 MB.
		return "" + (int)(size/1024/102.4+0.5)/10.0 + " MB";
	}

//-----------------------------------------------------------------------------

	WebObject(SCatalog catalog)
	{
		this("catalog", catalog.ID);
		put("ID", catalog.ID);

		// A zero count is only shown when clipTypes is present; -1 is still dropped by put.
		if (catalog.numClips>0 || catalog.clipTypes!=null) put("NumClips", catalog.numClips);

		put("Name", catalog.name);
		put("WhoCreated", catalog.whoCreated);
		put("WhoSaved", catalog.whoSaved);
		put("WhoPublished", catalog.owner);
		put("Comment", catalog.comment);
		put("Version", catalog.version);
		put("Tapes", catalog.tapes);
		put("ClipTypes", catalog.clipTypes);
		put("Info", catalog.info);
		put("Created", Timestamp.fromRemote(catalog.whenCreated));
		put("Modified", Timestamp.fromRemote(catalog.whenSaved));
		put("Published", Timestamp.fromRemote(catalog.whenPublished));
		Timestamp minGMT = Timestamp.fromRemote(catalog.minGMTDate);
		Timestamp maxGMT = Timestamp.fromRemote(catalog.maxGMTDate);
		put("MinGMTDate", minGMT);
		put("MaxGMTDate", maxGMT);

		if (minGMT!=null && maxGMT!=null)
		{
			String range = minGMT.toShortString() + " - " + maxGMT.toShortString();
			// The range text is paired with the earliest time, so it can be ordered by time rather
			// than by its text.
			put("GMTRange", new OrderedString(range, minGMT.getTime()));
		}

		put("MinFileDate", Timestamp.fromRemote(catalog.minFileDate));
		put("MaxFileDate", Timestamp.fromRemote(catalog.maxFileDate));
		put("UserName", catalog.userName);
		put("GroupName", catalog.groupName);
	}

//-----------------------------------------------------------------------------

	private static final String TCM_DELIM = "\nT\u010AM:\n";

//-----------------------------------------------------------------------------

	public static synchronized Vector sort(Vector input, String order)
	{
		// A leading "-" selects descending order on the tag named after it.
		if (order.startsWith("-"))
		{
			sortOrder = order.substring(1);
			sortReverse = true;
		}
		else
		{
			sortOrder = order;
			sortReverse = false;
		}

		class Sorter extends SortedEnumeration
		{
			public Sorter(Enumeration e) { super(e); }

			 public int compare(Object l, Object r)
			 {
				WebObject left = (WebObject)l;
				WebObject right = (WebObject)r;

				// Compares the raw stored objects rather than their strings; a tag missing from
				// one object reads as null.
				Object lval = left.values.get(sortOrder);
				Object rval = right.values.get(sortOrder);

				int cmp = Util.compare(lval, rval);
				// Equal values fall back to descending ID, so the ordering does not depend on the
				// input order.
				if (cmp==0) cmp = right.getID() - left.getID();
				return sortReverse? -cmp : cmp;
			}
		}

		Sorter sorter = new Sorter(input.elements());
		return sorter.getVector();
	}

	/**
	 * Shared by every call and read from inside Sorter, which is why sort is synchronized:
	 * concurrent calls would otherwise overwrite each other's order.
	 */
	private static String sortOrder;
	private static boolean sortReverse;

//=============================================================================
}
