/*
 * Maps the clip endpoint's HTTP methods onto ClipManager. GET turns the include names into a bit
 * mask and then either fetches one clip or runs a filtered query, whose full list is cached. POST
 * and PUT turn the JSON body into an SClip through update() and sequenceItems() before inserting
 * or updating it. PUT and DELETE first load the stored clip through stored().
 */
package telvabex.catdv.restapi;

import java.util.Arrays;
import java.util.List;

import telvabex.catdv.restapi.dto.Clip;
import telvabex.catdv.restapi.dto.SequenceItem;
import telvabex.catdv.restapi.dto.Timecode;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.ClipManager;
import telvabex.catdv.restapi.logic.FilterParser;
import telvabex.catdv.shared.SClip;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectDeserializer;
import telvabex.util.Timestamp;

/**
 * clips: GET clips/&lt;id&gt;?include=... gets one clip; GET clips?filter=...&amp;skip=&amp;take=&amp;sortBy=&amp;sortDir=
 * queries them a page at a time (the whole result is kept for the following pages); POST inserts
 * a clip, PUT clips/&lt;id&gt; updates one (a stale seqNo answers MODIFIED) and DELETE clips/&lt;id&gt;
 * deletes one. A clip is sent as JSON with the members of the dto Clip that may be written.
 */
class ClipsHandler extends SerializedRequestHandler<CatDVRequestContext> {

	/** The include names, in the order of the ClipManager Include_ flags (0x1, 0x2, 0x4...). */
	private static final String[] INCLUDES = { "importSource", "history", "eventMarkers", "userFields", "metadata", "tapeInfo",
			"altMediaPaths", "proxyPath", "thumbnails" };

	/**
	 * Static, so it is shared by every session; the key mixes in the user id and API version to
	 * keep each user's and each version's lists apart.
	 */
	private static final ResultCache<Clip> results = new ResultCache<Clip>();

	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception {
		StdQueryParams params = new StdQueryParams(context);
		int flags = 0;
		// Bit i stands for INCLUDES[i]; e.g. include=history,thumbnails gives 0x2 | 0x100 = 0x102.
		for (int i = 0; i < INCLUDES.length; i++) {
			if (params.includes(INCLUDES[i]))
				flags |= 1 << i;
		}
		// With a selector such as clips/42, one clip is fetched and the cache is not used.
		if (context.getFirstSelector() != null)
			return ClipManager.getClip(context, context.getFirstSelectorAsInteger(), flags);

		String key = ResultCache.createKey(params, new Object[] { context.getLoggedInUserId(), context.getApiVersion() });
		// A forced refresh skips the cached list, and the fresh result then replaces it under the
		// same key.
		List<Clip> clips = params.forceRefesh() ? null : results.fetch(key);
		if (clips == null) {
			clips = ClipManager.doClipQuery(context, FilterParser.parse(context.getMandatoryParameter("filter"), null, null), params.sortBy,
					params.sortAscending, flags, false);
			results.store(key, clips);
		}
		// The whole list is passed along with the query params, which carry skip and take, so
		// later pages come from the cache and not from a new query.
		return new PartialResultSet<Clip>(params, clips);
	}

	@Override
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception {
		JSONObject json = (JSONObject) postObject;
		if (json.getTimecode("in") == null && json.getTimecode("out") == null)
			throw new IllegalArgumentException("Missing timecode: a new clip needs 'in' or 'out'");
		// The new ID is drawn from the session's repository; the owner is the logged-on user's id,
		// which is -1 when nobody is logged on.
		SClip clip = new SClip(context.getRepository().getNextID());
		clip.userID = context.getLoggedInUserId();
		// These start at -1; update() keeps them unless the body sends sourceMediaID or posterID.
		clip.importSourceID = clip.posterID = clip.eventID = clip.sourceMediaID = clip.in2Frame = clip.out2Frame = -1;
		clip.typeID = Clip.typeID("clip");
		return ClipManager.insertClip(context, update(clip, json), sequenceItems(json), true);
	}

	@Override
	protected Object processPut(CatDVRequestContext context, Object postObject) throws Exception {
		JSONObject json = (JSONObject) postObject;
		// The history note lists the body's member names, e.g. {seqNo, name} gives "Changed seqNo,
		// name"; the body's seqNo is copied onto the loaded clip before updateClip sees it.
		return ClipManager.updateClip(context, update(stored(context), json), sequenceItems(json), "Changed " + String.join(", ", json.getMemberNames()), true);
	}

	@Override
	protected Object processDelete(CatDVRequestContext context) throws Exception {
		ClipManager.deleteClip(context, stored(context));
		return null;
	}

	/**
	 * Loads the clip named by the first selector; an unknown id throws NotFoundException, so PUT
	 * and DELETE never work on a missing clip.
	 */
	private static SClip stored(CatDVRequestContext context) throws Exception {
		SClip clip = context.getRepository().getClip(context.getFirstSelectorAsInteger());
		if (clip == null)
			throw new NotFoundException(context);
		return clip;
	}

	/**
	 * Sets the clip's values from the members present in the JSON.
	 */
	private static SClip update(SClip clip, JSONObject json) {
		clip.catalogID = json.getInt("catalogID", clip.catalogID);
		clip.seqNo = json.getInt("seqNo", clip.seqNo);
		clip.name = json.getString("name", clip.name);
		clip.clipref = json.getString("clipref", clip.clipref);
		// Changed only when sent, since typeID() maps any name other than seq, metaclip or still
		// to the plain clip type.
		if (json.getString("type") != null)
			clip.typeID = Clip.typeID(json.getString("type"));
		clip.tape = json.getString("tape", clip.tape);
		clip.bin = json.getString("bin", clip.bin);
		clip.notes = json.getString("notes", clip.notes);
		clip.format = json.getString("format", clip.format);
		clip.status = json.getString("status", clip.status);
		clip.sourceMediaID = json.getInt("sourceMediaID", clip.sourceMediaID);
		clip.posterID = json.getInt("posterID", clip.posterID);
		clip.mark = json.getBoolean("marked", clip.mark);
		clip.hidden = json.getBoolean("hidden", clip.hidden);
		// Stamped on every call, even when the body changes no value.
		clip.modifyDate = Timestamp.now().getTime();
		Timecode in = json.getTimecode("in"), out = json.getTimecode("out");
		if (in != null) {
			clip.inFrame = in.frm;
			clip.tcFmt = in.fmt;
		}
		// When both are sent, out's format overwrites in's.
		if (out != null) {
			clip.outFrame = out.frm;
			clip.tcFmt = out.fmt;
		}
		JSONObject userFields = json.getJSONObject("userFields");
		if (userFields != null) {
			for (String name : userFields.getMemberNames()) {
				// Member names are U1, U2...; "U3" gives index 2.
				int index = Integer.parseInt(name.substring(1)) - 1;
				// Grows a null or short array and pads it with nulls; e.g. two fields and U5 give
				// length 5, with slots 2 and 3 null.
				if (clip.userFields == null || clip.userFields.length <= index)
					clip.userFields = Arrays.copyOf(clip.userFields != null ? clip.userFields : new String[0], index + 1);
				clip.userFields[index] = userFields.getString(name);
			}
		}
		return clip;
	}

	private static SequenceItem[] sequenceItems(JSONObject json) throws Exception {
		JSONArray items = json.getJSONArray("seqItems");
		// An absent member gives null, while an empty JSON array gives an empty array.
		if (items == null)
			return null;
		SequenceItem[] sequenceItems = new SequenceItem[items.size()];
		for (int i = 0; i < sequenceItems.length; i++)
			sequenceItems[i] = JSONObjectDeserializer.deserialize((JSONObject) items.get(i), new SequenceItem());
		return sequenceItems;
	}
}
