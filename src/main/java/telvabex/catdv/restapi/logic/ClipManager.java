package telvabex.catdv.restapi.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telvabex.catdv.restapi.dto.Catalog;
import telvabex.catdv.restapi.dto.Clip;
import telvabex.catdv.restapi.dto.ImportSource;
import telvabex.catdv.restapi.dto.MetadataField;
import telvabex.catdv.restapi.dto.SequenceItem;
import telvabex.catdv.restapi.dto.SourceMedia;
import telvabex.catdv.restapi.dto.TapeInfo;
import telvabex.catdv.restapi.dto.Timecode;
import telvabex.catdv.server.logic.FieldSetManager;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.model.FieldSet;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.AccessDeniedException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;
import telvabex.util.Util;

public class ClipManager {

	/**
	 * Each flag is a single bit and they are combined with |. For example, Include_UserFields |
	 * Include_Thumbnails is 0x0108.
	 */
	public static final int Include_ImportSource 	= 0x0001;
	public static final int Include_History 		= 0x0002;
	public static final int Include_EventMarkers 	= 0x0004;
	public static final int Include_UserFields 		= 0x0008;
	public static final int Include_Metadata 		= 0x0010;
	public static final int Include_TapeInfo 		= 0x0020;
	public static final int Include_AltMediaPaths 	= 0x0040;
	public static final int Include_ProxyPath 		= 0x0080;
	public static final int Include_Thumbnails 		= 0x0100;


	// 
	// Get clip
	// --------

	/**
	 * Get single REST Clip, with user field names and basic checking.
	 */
	public static Clip getClip(CatDVRequestContext context, int clipID, int flags) throws Exception
	{
		return getClip(context, clipID, flags, true);
	}


	/**
	 * Get single REST Clip, with user field names when required.
	 */
	public static Clip getClip(CatDVRequestContext context, int clipID, int flags, boolean checkAccess) throws Exception
	{
		SQLRepository repository = context.getRepository();
		int apiVersion = context.getApiVersion();
		
		// Get clip
		SClip sClip = repository.getClip(clipID);
		if (sClip == null) throw new NotFoundException(context);
		
		// Get owner
		String userName = sClip.userID != -1 ? repository.getUserName(sClip.userID) : "Public";

		// Get catalog
		Catalog catalog = null;
		if (sClip.catalogID > 0) {
			SCatalog sCatalog = repository.getCatalog(sClip.catalogID, false);
			if (sCatalog != null) catalog = new Catalog(sCatalog);
		}
		
		// Get media
		SourceMedia sourceMedia = null;
		if (sClip.sourceMediaID > 0) {
			// checkAccess only affects the source media lookup. The clip and catalog are read
			// regardless.
			SSourceMedia sSourceMedia = repository.getSourceMedia(sClip.sourceMediaID, checkAccess);
			if (sSourceMedia != null)
			{
				sourceMedia = new SourceMedia(sSourceMedia, true, context.getApiVersion());
				
				if (sourceMedia.filePath != null)
				{
					MediaLocator mediaLocator = GlobalContext.getMediaLocator();
					sourceMedia.isMediaAvailable = new File(sourceMedia.filePath).exists();
					System.out.println("isMediaAvailable [orig:"+sourceMedia.filePath+"] - "+sourceMedia.isMediaAvailable);
					
					if (!sourceMedia.isMediaAvailable && sourceMedia.filePath != null)
					{
						// If the recorded path is missing on this server, each candidate from the
						// media locator is tried. The first existing one marks the media
						// available.
						String[] candidatePaths = mediaLocator.getCandidatePaths(sourceMedia.filePath);
						
						for (String path : candidatePaths)
						{
							if (new File(path).exists())
							{
								sourceMedia.isMediaAvailable = true;
								System.out.println("isMediaAvailable[alt:"+path+"] - true");
								break;
							}
							else System.out.println("isMediaAvailable[alt:"+path+"] - false");
						}
					}
					
					if (includeFlagsContain(flags, Include_ProxyPath))
					{
						File proxyFile = mediaLocator.locateProxyMedia(sourceMedia.filePath);
						sourceMedia.proxyPath = (proxyFile != null) ? proxyFile.getAbsolutePath() : null;
					}
					
					if (includeFlagsContain(flags, Include_AltMediaPaths))
					{
						sourceMedia.altPaths = mediaLocator.getCandidatePaths(sourceMedia.filePath);
					}
				}
				else
				{
					sourceMedia.isMediaAvailable = false;
				}
			}
		}

		// Convert classes
		Clip clip = new Clip(sClip, catalog, sourceMedia, userName, true, true, apiVersion);		// Always include history and markers
		clip.isEditable = isEditable(context, catalog);
		
		// Get thumbnail IDs if the clip has media
		if (sourceMedia != null)
		{
			List<SThumbnail> thumbnails = repository.getAllThumbnails(null, sClip.sourceMediaID, sClip.inFrame, sClip.outFrame, sClip.posterID);
			
			if (thumbnails != null)
			{
				clip.thumbnailIDs = new int[thumbnails.size()];
				
				for (int i=0; i<thumbnails.size(); i++)
				{
					SThumbnail thumbnail = thumbnails.get(i);
					clip.thumbnailIDs[i] = thumbnail.ID;
				}
			}
		}
		
		// Get import source if required
		if (sClip.importSourceID > 0)
		{
			SImportSource sImportSource = repository.getImportSource(sClip.importSourceID);
			if (sImportSource != null) clip.importSource = new ImportSource(sImportSource);
		}
	
		// For API V1 we have a single 'metadata' object; for later API versions we have individual 'user fields'
		if (catalog != null)
			convertUserFields(context, clip, sClip, catalog.groupID, null, apiVersion);
	
		// Get sequence info if this is a sequence
		if (clip.type.equals("seq"))
		{
			List<SSourceMedia> sequenceSSourceMedia = repository.getSourceMediaForSequence(clip.ID);
			Map<Integer,SSourceMedia> sourceMediaLookup = new HashMap<Integer,SSourceMedia>();
			for (SSourceMedia srcMedia : sequenceSSourceMedia) sourceMediaLookup.put(srcMedia.ID, srcMedia);
			
			List<SClipUsage> clipUsages = repository.getClipUsagesForSequence(clip.ID);
			SequenceItem[] sequenceItems = new SequenceItem[clipUsages.size()];
			
			for (int i=0; i<clipUsages.size(); i++)
			{
				SClipUsage clipUsage = clipUsages.get(i);
				// The lookup yields null when the usage's media was not returned for this
				// sequence.
				sequenceItems[i] = new SequenceItem(sClip, clipUsage, sourceMediaLookup.get(clipUsage.srcMediaID));
			}
			
			clip.seqItems = sequenceItems;
		}
			
		// Get metaclip info if this is a meta-clip
		if (clip.type.equals("metaclip"))
		{
			List<SMetaclipMember> sMetaclipMembers = repository.getMetaclipMembers(clip.ID);

			int numMembers = sMetaclipMembers.size();
			clip.members = new Clip[numMembers];
			
			for (int i=0; i<numMembers; i++) {
				// Members are loaded recursively with flags 0 and access checks on. They carry no
				// proxy or alternate paths but still get their own thumbnails and poster.
				clip.members[i] = getClip(context, sMetaclipMembers.get(i).subclipID, 0);
			}
		}
		
		// If we have no explicit poster frame ID for this clip then pick one from the clip's thumbnails,
		// its sequence components or its metaclip members.
		if (clip.posterID == -1)
		{
			// Pick the first thumbnail ID if we have a thumbnail array
			if (clip.thumbnailIDs != null && clip.thumbnailIDs.length > 0)
			{
				clip.posterID = clip.thumbnailIDs[0];
			}
			
			// Pick the first thumbnail ID from the first sequence component
			else if (clip.seqItems != null && clip.seqItems.length > 0)
			{
				// Because findThumbnailId falls back to any thumbnail, this stops at the first
				// sequence item whose media has thumbnails at all.
				for (SequenceItem seqItem : clip.seqItems)
				{
					if (seqItem.mediaStart != null && seqItem.mediaEnd != null) {
						List<SThumbnail> seqItemThumbnails = repository.getAllThumbnails(null, seqItem.clipMediaID, seqItem.mediaStart.frm, seqItem.mediaEnd.frm, -1);
						clip.posterID = findThumbnailId(seqItem.mediaStart, seqItem.mediaEnd, seqItemThumbnails);
						if (clip.posterID != -1) break;
					}
				}
			}
			
			// Pick the first thumbnail ID from the first metaclip component
			else if (clip.members != null)
			{
				for (Clip member : clip.members)
				{
					if (member.posterID != -1) { 
						clip.posterID = member.posterID;
						break;
					}
				}
			}
		}
	
		return clip;
	}
	

	
	// 
	// Do query
	// --------

	/**
	 * Perform CatDV query
	 */
	public static synchronized List<Clip> doClipQuery(CatDVRequestContext context, QueryDefinition query, String sortField, boolean sortAscending, int includeFlags, boolean masterClipsOnly) throws Exception
	{
		SQLRepository repository = context.getRepository();
		int apiVersion = context.getApiVersion();
		
		// Prepare the search, essentially making a lookup for each specifier
		repository.prepareSearch(query);
		
		// Query for each of the hashtables we need
		List<SClip> sClips = repository.getQueryClips(0);
		
		// Results
		Map<Integer, SSourceMedia> sSourceMediaLookup = new Hashtable<Integer, SSourceMedia>();
		List<SSourceMedia> sSourceMediaList = repository.getQuerySourceMedias(0);
		for (SSourceMedia sSourceMedia : sSourceMediaList) {
			sSourceMediaLookup.put(sSourceMedia.ID, sSourceMedia);
		}	
		
		Map<Integer, SImportSource> sImportSourceLookup = null;
		if (includeFlagsContain(includeFlags, Include_ImportSource)) {
			sImportSourceLookup = new Hashtable<Integer, SImportSource>();
			List<SImportSource> sImportSourceList = repository.getQueryImportSources(0);
			for (SImportSource sImportSource : sImportSourceList) {
				sImportSourceLookup.put(sImportSource.ID, sImportSource);
			}	
		}
		
		List<SCatalog> sCatalogList = repository.getQueryCatalogs(0);
		Map<Integer, SCatalog> sCatalogLookup = new Hashtable<Integer, SCatalog>();
		for (SCatalog sCatalog : sCatalogList) {
			sCatalogLookup.put(sCatalog.ID, sCatalog);
		}	

		
		Map<Integer, List<SThumbnail>> thumbnailMap = null;
		
		if (includeFlagsContain(includeFlags, Include_Thumbnails))
		{
			List<SThumbnail> sThumbnails = repository.getQueryThumbnails(true, false, 0);
			thumbnailMap = buildThumbnailMap(sThumbnails);
		}
		
		Map<Integer, Integer> metaclipMap = new Hashtable<Integer, Integer>();
		List<SMetaclipMember> sMetaclipMemberList = repository.getQueryMetaclipMembers(0);
		for (SMetaclipMember sMetaclipMember : sMetaclipMemberList) {
			// A subclip maps to a single metaclip. If it appears in several, the last row read
			// wins.
			metaclipMap.put(sMetaclipMember.subclipID, sMetaclipMember.metaclipID);
		}
		
		Map<Integer, List<SClipUsage>> clipUsageMap = new Hashtable<Integer, List<SClipUsage>>();
		List<SClipUsage> sClipUsageList = repository.getQueryClipUsages(0);
		for (SClipUsage sClipUsage : sClipUsageList)
		{
			List<SClipUsage> sClipUsages = clipUsageMap.get(sClipUsage.seqID);
			if (sClipUsages == null) clipUsageMap.put(sClipUsage.seqID, sClipUsages = new ArrayList<SClipUsage>());
			sClipUsages.add(sClipUsage);
		}
		
		// Build results
		Map<Integer, String[]> userFieldNamesCache = new HashMap<Integer, String[]>();		// For user field names
		Map<Integer, Clip> clipLookup = new HashMap<Integer, Clip>();
		Map<Integer, List<Clip>> metaclipMemberMap = new HashMap<Integer, List<Clip>>();
		Map<Integer, String> userNameCache = new HashMap<Integer, String>();	// User-name caching, to speed up large queries
		int metaclipMemberCount = 0;
		
		List<Clip> clips = new ArrayList<Clip>();
		
		for (SClip sClip : sClips)
		{
			// User name for this clip's owner; cache user names because most subsequent clips will have the same owner
			String userName = userNameCache.get(sClip.userID);
			// Only one repository lookup is made per distinct owner during the query.
			if (userName == null && userNameCache.get(sClip.userID) == null) userNameCache.put(sClip.userID, userName = sClip.userID != -1 ? repository.getUserName(sClip.userID) : "Public");
			
			// Catalog
			Catalog catalog = null;
			if (sClip.catalogID > 0)
			{
				SCatalog sCatalog = sCatalogLookup.get(sClip.catalogID);
				if (sCatalog != null) catalog = new Catalog(sCatalog);
			}
			
			// Media
			SSourceMedia sSourceMedia = null;
			SourceMedia sourceMedia = null;
			if (sClip.sourceMediaID > 0) {
				sSourceMedia = sSourceMediaLookup.get(sClip.sourceMediaID);
				if (sSourceMedia != null) sourceMedia = new SourceMedia(sSourceMedia, includeFlagsContain(includeFlags, Include_Metadata), apiVersion);
			}
			
			// Create
			Clip clip = new Clip(sClip, catalog, sourceMedia, userName, includeFlagsContain(includeFlags, Include_History), includeFlagsContain(includeFlags, Include_EventMarkers), apiVersion);	
	
			// With masterClipsOnly, other types are skipped entirely. They are not returned and
			// not added to clipLookup, so a skipped metaclip never receives its members.
			if (!masterClipsOnly || clip.type.equals("clip") || clip.type.equals("still"))
			{
				// Add thumbnailIDs.
				// This takes a while, so we should only do this if the user explicitly asks for it.
				if (includeFlagsContain(includeFlags, Include_Thumbnails) && clip.sourceMediaID != null) {
					List<SThumbnail> sThumbnails = thumbnailMap.get(clip.sourceMediaID);
					
					if (sThumbnails != null) {
						List<Integer> thumbnailIDs = new ArrayList<Integer>();
						
						for (SThumbnail sThumbnail : sThumbnails) {
							// The in point is inclusive and the out point exclusive. For in 100
							// and out 200, thumbnails at frames 100 to 199 are kept.
							if (sThumbnail.tcFrame >= clip.in.frm && sThumbnail.tcFrame < clip.out.frm)
								thumbnailIDs.add(sThumbnail.ID);
						}
						
						clip.thumbnailIDs = ArrayUtils.toIntArray(thumbnailIDs);
					}
				}
				
				// Add paths if requested
				if (sourceMedia != null && sourceMedia.filePath != null)
				{
					MediaLocator mediaLocator = GlobalContext.getMediaLocator();
					
					if (includeFlagsContain(includeFlags, Include_ProxyPath))
					{
						File proxyFile = mediaLocator.locateProxyMedia(sourceMedia.filePath);
						sourceMedia.proxyPath = (proxyFile != null) ? proxyFile.getAbsolutePath() : null;
					}
					
					if (includeFlagsContain(includeFlags, Include_AltMediaPaths))
					{
						sourceMedia.altPaths = mediaLocator.getCandidatePaths(sourceMedia.filePath);
					}
				}
				
				// Import sources if requested
				if (includeFlagsContain(includeFlags, Include_ImportSource) && sClip.importSourceID > 0)
				{
					SImportSource sImportSource = sImportSourceLookup.get(sClip.importSourceID);
					if (sImportSource != null) clip.importSource = new ImportSource(sImportSource);
				}
				
				// For API V1 we have a single 'metadata' object; for later API versions we have individual 'user fields'
				if (catalog != null && (apiVersion == 1 && includeFlagsContain(includeFlags, Include_Metadata)
					|| includeFlagsContain(includeFlags, Include_UserFields)))
						convertUserFields(context, clip, sClip, catalog.groupID, userFieldNamesCache, apiVersion);
		
				// Build seq items if this is a sequence
				List<SClipUsage> sClipUsages = clipUsageMap.get(clip.ID);
				
				if (sClipUsages != null)
				{
					List<SequenceItem> sequenceItems = new ArrayList<SequenceItem>();
					for (SClipUsage sClipUsage : sClipUsages)
						sequenceItems.add(new SequenceItem(sClip, sClipUsage, sSourceMediaLookup.get(sClipUsage.srcMediaID)));
					clip.seqItems = sequenceItems.toArray(new SequenceItem[sequenceItems.size()]);
				}
				
				// See if this clip is part of a metaclip
				if (metaclipMap.containsKey(clip.ID))
				{
					Integer metaclipID = metaclipMap.get(clip.ID);
					List<Clip> metaclipMembers = metaclipMemberMap.get(metaclipID);
					if (metaclipMembers == null) metaclipMemberMap.put(metaclipID, metaclipMembers = new ArrayList<Clip>());
					metaclipMembers.add(clip);
					metaclipMemberCount++;
				}
				else
				{
					clips.add(clip);
				}
				
				// Add to clip lookup
				clipLookup.put(clip.ID, clip);
			}
		}
	
		System.out.println("Constructed "+clips.size()+" clips and "+metaclipMemberCount+" metaclip members from "+sClips.size()+" raw clips");
		
		
		// For API version > 1, the caller wants a reliable poster frame ID where possible
		for (Clip clip : clips)
		{
			if (clip.posterID == -1 && apiVersion > 1)
			{
				List<Clip> memberClips = metaclipMemberMap.get(clip.ID);
				if (memberClips != null && memberClips.get(0).posterID > 0)
				{
					clip.posterID = memberClips.get(0).posterID;
				}
				else
				{
					// Initialise thumbnail map
					if (thumbnailMap == null) {
						// The thumbnail map is built lazily here when Include_Thumbnails was not
						// requested. It is then reused for the remaining clips.
						List<SThumbnail> sThumbnails = repository.getQueryThumbnails(true, false, 0);
						thumbnailMap = buildThumbnailMap(sThumbnails);
					}
					
					// Find a suitable thumbnail ID for this clip
					clip.posterID = findThumbnailId(clip.sourceMediaID, clip.in, clip.out, thumbnailMap);
					
					// Try metaclip members
					if (clip.posterID == -1 && memberClips != null)
					{
						for (Clip memberClip : memberClips)
						{
							clip.posterID = findThumbnailId(memberClip.sourceMediaID, memberClip.in, memberClip.out, thumbnailMap);
							if (clip.posterID != -1) break;
						}
					}
					
					// Try sequence items
					if (clip.posterID == -1 && clip.seqItems != null && clip.seqItems.length > 0)
					{
						SequenceItem firstClip = clip.seqItems[0];
						clip.posterID = findThumbnailId(firstClip.clipMediaID, firstClip.clipIn, firstClip.clipOut, thumbnailMap);
					}
			
				}
			}
			
			// Create a thumbnailIDs array for the poster frame ID if necessary
			if ((clip.thumbnailIDs == null || clip.thumbnailIDs.length == 0) && clip.posterID != -1) {
				clip.thumbnailIDs = new int[1];
				clip.thumbnailIDs[0] = clip.posterID;
			}
		}

		
		// Add metaclip members to metaclips
		if (metaclipMemberMap.size() > 0)
		{
			for (Integer metaclipID : metaclipMemberMap.keySet())
			{
				Clip metaclip = clipLookup.get(metaclipID);
				if (metaclip != null)
				{
					List<Clip> metaclipMembers = metaclipMemberMap.get(metaclipID);
					// Members keep the order in which their clips were returned by the query.
					metaclip.members = metaclipMembers.toArray(new Clip[metaclipMembers.size()]);
				}
			}
		}
		
		// TapeInfo
		if (includeFlagsContain(includeFlags, Include_TapeInfo))
		{
			List<STapeInfo> sTapeInfoList = repository.getQueryTapeInfos(0);
			Map<String, STapeInfo> sTapeInfoLookup = new Hashtable<String, STapeInfo>();
			
			for (STapeInfo sTapeInfo : sTapeInfoList) {
				// Tape names are the lookup key. If two entries share a name, the last one wins.
				sTapeInfoLookup.put(sTapeInfo.tapeName, sTapeInfo);
			}
			
			// Only top-level clips are given tape info; metaclip members are not.
			for (Clip clip : clips)
			{
				if (clip.tapeInfoRef != null && clip.tapeInfoRef.length() > 0)
				{
					STapeInfo sTapeInfo = sTapeInfoLookup.get(clip.tapeInfoRef);
					if (sTapeInfo != null) clip.tapeInfo = new TapeInfo(sTapeInfo);
				}
			}
		}
		
		// Sorting runs last, after all enrichment, and applies only to top-level clips.
		if (sortField != null)
        {
			ClipSorter.sortClips(clips, sortField, sortAscending);
        }
        
		return clips;
	}
	


	
	/**
	 * Execute a query that returns only a list of clip IDs
	 */
	public static int[] doClipIDQuery(CatDVRequestContext context, QueryDefinition query) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		// Prepare the search, essentially making a lookup for each specifier
		repository.prepareSearch(query);
		return repository.getQueryClipIDs();
	}
	
	
	
	// 
	// Thumbnails
	// ----------


	private static Map<Integer, List<SThumbnail>> buildThumbnailMap(List<SThumbnail> sThumbnails)
	{
		HashMap<Integer, List<SThumbnail>> sThumbnailLookup = new HashMap<Integer, List<SThumbnail>>();
		
		// First sort thumbnail list
		// This sorts the caller's list in place. Each per-media list is therefore ordered by
		// mediaFrame, which makes the first-thumbnail fallback pick the earliest frame.
		Collections.sort(sThumbnails, new Comparator<SThumbnail>() {
			public int compare(SThumbnail o1, SThumbnail o2)
			{
				return o1.mediaFrame - o2.mediaFrame;
			}
		});
		
		// Build lookup
		for (SThumbnail sThumbnail : sThumbnails)
		{
			List<SThumbnail> mediaThumbnails = sThumbnailLookup.get(sThumbnail.mediaID);
			if (mediaThumbnails == null) sThumbnailLookup.put(sThumbnail.mediaID, mediaThumbnails = new ArrayList<SThumbnail>());
			mediaThumbnails.add(sThumbnail);
		}
		
		return sThumbnailLookup;
	}

	
	
	// 
	// Insert, update, delete
	// ----------------------

	public static Clip insertClip(CatDVRequestContext context, SClip sClip, SequenceItem[] sequenceItems, boolean returnUpdatedClip) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		// Update history
		appendHistoryItem(context, sClip, sequenceItems != null ? "Created sequence" : "Created clip");
		
		// Permissions
		checkCanAddClips(context, sClip.catalogID);
		
		// Insert
		repository.insertClip(sClip, -1);
		
		// Insert or update sequence items
		if (sequenceItems != null) insertOrUpdateSequenceItems(context, sClip, sequenceItems);
		
		// Return updated clip
		return returnUpdatedClip ? getClip(context, sClip.ID, Include_ProxyPath) : null;
	}


	public static Clip updateClip(CatDVRequestContext context, SClip sClip, SequenceItem[] sequenceItems, String description, boolean returnUpdatedClip) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		// Check permissions
		checkCanModifyCatalog(context, sClip.catalogID);
		
		// Update history
		appendHistoryItem(context, sClip, description);
		
		// Replace
		SClip lockedClip = repository.replaceClip(sClip);
		// A non-null result is the clip as currently stored. The update is rejected and its seqNo
		// is sent back to the caller.
		if (lockedClip != null) throw new ServiceException("MODIFIED", "Clip has been modified since data was loaded", lockedClip.seqNo);
		
		// Insert or update sequence items
		if (sequenceItems != null) insertOrUpdateSequenceItems(context, sClip, sequenceItems);
		
		// Return updated clip
		return returnUpdatedClip ? getClip(context, sClip.ID, Include_ProxyPath) : null;
	}
	
	
	public static void deleteClip(CatDVRequestContext context, SClip sClip) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		// Permissions
		checkCanDeleteClips(context, sClip.catalogID);
				
		repository.deleteClips(new int[]{ sClip.ID }, true);
	}
	
	
	
	
	// 
	// Permissions
	// -----------
	
	public static void checkCanModifyCatalog(CatDVRequestContext context, int catalogID) throws Exception
	{
		SQLRepository repository = context.getRepository();

		SCatalog catalog = repository.getCatalog(catalogID, false);
		// A missing catalog raises a plain Exception rather than NotFoundException.
		if (catalog == null) throw new Exception("Invalid catalogID:"+catalogID);
		
		boolean noaccess = false;
		// The catalog owner is checked against permission 4, everyone else against 8. isEditable
		// applies the same rule.
		if (catalog.userID == context.getLoggedInUserId())
			noaccess = !repository.hasPermission(4, catalog.groupID);
		else
			noaccess = !repository.hasPermission(8, catalog.groupID);
	
		if (noaccess)
			throw new AccessDeniedException("You don't have permission to edit catalog '" + catalog.name + "'");
	}


	public static void checkCanAddClips(CatDVRequestContext context, int catalogID) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		SCatalog catalog = repository.getCatalog(catalogID, false);
		if (catalog == null) throw new Exception("Invalid catalogID:"+catalogID);
		
		if (!repository.hasPermission(64, catalog.groupID))
			throw new AccessDeniedException("You don't have permission to create new clips in catalog '" + catalog.name + "'");
	}
	
	
	public static void checkCanDeleteClips(CatDVRequestContext context, int catalogID) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		SCatalog catalog = repository.getCatalog(catalogID, false);
		if (catalog == null) throw new Exception("Invalid catalogID:"+catalogID);
		
		boolean noaccess = false;
		// The catalog owner is checked against permission 32, everyone else against 2048.
		if (catalog.userID == context.getLoggedInUserId())
			noaccess = !repository.hasPermission(32, catalog.groupID);
		else
			noaccess = !repository.hasPermission(2048, catalog.groupID);
	
		if (noaccess)
			throw new AccessDeniedException("You don't have permission to delete clips in catalog '" + catalog.name + "'");
	}
	
	

	// 
	// Manage sequences
	// ----------------
	
	private static void insertOrUpdateSequenceItems(CatDVRequestContext context, SClip sClip, SequenceItem[] sequenceItems) throws Exception
	{
		SQLRepository repository = context.getRepository();
		
		// Existing usages are always deleted first, so an empty array clears the sequence. Null
		// entries are skipped.
		repository.deleteClipUsages(sClip.ID);
		
		for (int i=0; i<sequenceItems.length; i++)
		{
			SequenceItem sequenceItem = sequenceItems[i];
			if (sequenceItem != null)
			{
				// Every item gets a fresh ID and this sequence's catalog and clip IDs, overwriting
				// whatever the caller set on the passed objects.
				sequenceItem.ID = repository.getNextID();
				sequenceItem.catalogID = sClip.catalogID;
				sequenceItem.seqID = sClip.ID;
				repository.insertClipUsage(sequenceItem.convertToClipUsage());
			}
		}
	}
	
	
	
	// 
	// Utils
	// -----
	
	private static int findThumbnailId(Integer sourceMediaID, Timecode clipIn, Timecode clipOut, Map<Integer, List<SThumbnail>> thumbnailMap)
	{
		return sourceMediaID != null ? findThumbnailId(clipIn, clipOut, thumbnailMap.get(sourceMediaID)) : -1;
	}
	
	private static int findThumbnailId(Timecode clipIn, Timecode clipOut, List<SThumbnail> thumbnails)
	{
		// Find a suitable thumbnail ID for this clip
		if (thumbnails != null && thumbnails.size() > 0)
		{
			for (SThumbnail thumbnail : thumbnails)
			{
				if (thumbnail.tcFrame >= clipIn.frm && thumbnail.tcFrame < clipOut.frm) {
					return thumbnail.ID;
				}
			}
			// If no thumbnail lies within in to out, the first thumbnail of the media is used. The
			// result is -1 only for a null or empty list.
			return thumbnails.get(0).ID;	// Just return first thumbnail
		}

		return -1;
	}
	
	
	
	/**
	 * Convert user fields to REST format.
	 * For API version 1 this means metadata, and we need the user field names
	 * For later API versions, this means userFields, and names are not used.
	 * 
	 * @throws Exception
	 */
	private static void convertUserFields(CatDVRequestContext context, Clip clip, SClip sClip, int groupID, Map<Integer, String[]> userFieldNamesCache, int apiVersion) throws Exception
	{
		// Has user fields?
		if (sClip.userFields != null && sClip.userFields.length > 0)
		{
			if (apiVersion == 1)
			{
				// Get user field names
				String[] userFieldNames = userFieldNamesCache != null ? userFieldNamesCache.get(groupID) : null;
				if (userFieldNames == null)
				{
					userFieldNames = getUserFieldNames(context, groupID);
					if (userFieldNamesCache != null) userFieldNamesCache.put(groupID, userFieldNames);
				}
				
				// Create metadata array
				MetadataField[] clipMetadata = new MetadataField[sClip.userFields.length];
				for (int i=0; i<sClip.userFields.length; i++) {
					// Names come from the group's default field set by position. Beyond that list,
					// index i falls back to "U"+(i+1), for example userFields[0] becomes "U1".
					String userFieldName = (userFieldNames != null && i<userFieldNames.length) ? userFieldNames[i] : "U"+(i+1);
					clipMetadata[i] = new MetadataField(userFieldName, sClip.userFields[i]);
				}
				
				clip.metadata = clipMetadata;
			}
			else
			{
				JSONObject userFields = new JSONObject();
				
				for (int i=0; i<sClip.userFields.length; i++) {
					// Null values are left out, so a missing key means an empty field. The key
					// numbering still follows array position.
					if (sClip.userFields[i] != null) {
						userFields.put("U"+(i+1), sClip.userFields[i]);
					}
				}
				
				clip.userFields = userFields;
			}
		}
	}
	
	
	/**
	 * Get user field name list
	 * @throws Exception
	 */
	private static String[] getUserFieldNames(CatDVRequestContext context, int groupID) throws Exception
	{
		// Get user field name list from default field-set for group
		FieldSet fieldSet = FieldSetManager.getFieldSet(context, true, groupID);
		UserFieldDefinition[] userFieldDefs = FieldSetManager.extractUserFieldDefinitions(fieldSet);
		
		// A null definition list yields null names, and every field then uses the U-number
		// fallback.
		if (userFieldDefs != null)
		{
			String[] userFieldNames = new String[userFieldDefs.length];
			for (int i=0; i<userFieldDefs.length; i++) 
				if (userFieldDefs[i] != null) userFieldNames[i] = userFieldDefs[i].name; 
			return userFieldNames;
		}
		
		return null;
	}
	
	
	/**
	 * Return TRUE if the clip is editable by the specified user, based on the clip's catalog.
	 * 
	 * @throws Exception 
	 */
	private static boolean isEditable(CatDVRequestContext context, Catalog catalog) throws Exception
	{
		if (catalog == null) return false;
		SQLRepository repository = context.getRepository();
		
		if (catalog.userID.intValue() == context.getLoggedInUserId())
		{
			return repository.hasPermission(4, catalog.groupID);
		}
		else
		{
			return repository.hasPermission(8, catalog.groupID);
		}
	}

	
	private static boolean includeFlagsContain(int value, int bitMask) {
		// This is true if any bit of bitMask is set in value.
		return (value & bitMask) != 0;
	}
	
	
	
	// 
	// History
	// -------
	
	public static void appendHistoryItem(CatDVRequestContext context, SClip sClip, String msg)
	{
		String history = sClip.history;
		
		// Ensure history ends with a newline
		if (history == null || history.length() == 0)
		{
			history = "";
		}
		else
		{
			if (!history.endsWith("\n"))
			{
				history += "\n";
			}
		}
		
		// Truncate long messages and replace tabs by spaces in message
		if (msg.length() > 96) msg = msg.substring(0, 90) + "...";
		msg = msg.replace('\t', ' ').replace('\n', ' ');

		// Get user name
		String user = context.getLoggedInUserName();
		user = user == null ? "Web Interface" : "Web Interface ["+user+"]";
		user = user.replace('\t', ' ').replace('\n', ' ');
		
		// Construct history
		history += (System.currentTimeMillis()/1000)+"\t" + user + "\t"+msg+"\n";
		
		// Check history doesn't get too big
		sClip.history = condenseHistory(context, history);
	}
	
	
	
	private static String condenseHistory(CatDVRequestContext context, String history)
	{
		if (history == null) return null;
		
		// First split input into array of lines
		String[] lines = Util.split(history, '\n');
		StringBuilder buff = new StringBuilder();
		
		// Now compare lines, checking for repeated history items
		String prev = "";
		int same = 0;
		boolean anyChange = false;
		
		// Check all lines plus one more
		for (int i=0; i<=lines.length; i++) {
			
			String details = null;
			
			// Parse line into details we will compare
			if (i < lines.length)
			{
				String line = lines[i];
				// Empty lines leave details null and are never written to buff. Dropping them
				// alone does not set anyChange.
				if (line.length() > 0)
				{
					details = line.substring(line.indexOf('\t')+1);
				}
			}
			
			// Same?
			if (details != null && details.equals(prev))
			{
				same++;
			}
			else
			{
				// Output repeated message?
				if (same > 1)
				{
					// Three or more identical entries collapse to the first entry plus one line
					// carrying the time and user of the last repeat. For example, entries D, D, D,
					// E become D, "(Message repeated 2 times)", E.
					String timeAndUser = lines[i-1].substring(0, lines[i-1].lastIndexOf('\t')+1);
					buff.append(timeAndUser + "(Message repeated "+same+" times)\n");
					anyChange = true;
				}
				else if (same == 1)
				{
					buff.append(lines[i-1]).append("\n");
				}
				
				// Repeated messages among the last ten lines are never condensed.
				prev = i >= lines.length-10 ? "" : details;

				same = 0;
				if (details != null) buff.append(lines[i]).append("\n");
			}
		}
		
		// If we did truncate then return new history
		if ((anyChange && buff.length() < history.length()) || buff.length() > 64000)
		{
			// Don't allow the history to get too long: truncate the middle of the history,
			// preserving roughly 16k at the start and 32k at the end.
			
			if (buff.length() > 64000)
			{
				// p and q fall just after a newline, so whole lines are cut. For a 70000-char
				// buff, roughly chars 16000 to 38000 become a single placeholder line.
				int p = buff.indexOf("\n", 16000)+1;					// First 16 kb
				int q = buff.indexOf("\n", buff.length()-32000)+1;	// Last 32 kb
									
				// User ID
				String user = context.getLoggedInUserName();
				if (user == null) user = "Web Interface";
				user = user.replace('\t', ' ').replace('\n', ' ');
				
				// Create placeholder history entry
				String msg = (System.currentTimeMillis()/1000)+"\t" + user + "\t--- Truncated history ---\n";
				
				// Insert placeholder history entry
				buff.replace(p, q, msg);
			}
			
			System.out.println("*** Condensed history from "+history.length()+" to "+buff.length()+" chars ***");
			return buff.toString();
		}
		else
		{
			return history;
		}
	}
}
