/*
 * Holds the user-visible text of the model package as static final String constants. Each one is
 * filled once, during class initialization, by passing a key, the group name "Model" and an
 * English text to I18N.get through the private i18n helper. Java runs these initializers in
 * textual order the first time the class is initialized, and the values are then fixed, so a later
 * change in whatever I18N.get draws on does not reach these fields. Four help suffixes are plain
 * literals that skip the helper. If the lookup throws while the class is initializing,
 * initialization fails and every later use of the class fails as well.
 */
package telvabex.catdv.server.model;

import telvabex.util.I18N;

/**
 * Fields are package-private except three declared public, so code outside
 * telvabex.catdv.server.model can read only those three; the rest serve classes in the same
 * package.
 */
public class ModelMessages {

	// Lexical Strings
	private static final String i18n(String key, String english) {return I18N.get("Model", key, english);};
	
	/**
	 * Options naming the kind of a field. For each one the key passed is the field's own name, so
	 * a translation entry for OPT_TEXT is the entry keyed "OPT_TEXT".
	 */
	static final String OPT_TEXT = i18n("OPT_TEXT","Plain Text");
	static final String OPT_MULTILINE = i18n("OPT_MULTILINE","Multiline Text");
	static final String OPT_GROUPING = i18n("OPT_GROUPING","Grouping");
	static final String OPT_MULTI = i18n("OPT_MULTI","Multi Grouping");
	static final String OPT_DONT_SHOW = i18n("OPT_DONT_SHOW","Don't Show");
	static final String OPT_HIERARCHY = i18n("OPT_HIERARCHY","Hierarchy");
	static final String OPT_MULTI_HIERARCHY = i18n("OPT_MULTI_HIERARCHY","Multi Hierarchy");
	static final String OPT_LINKED_HIERARCHY = i18n("OPT_LINKED_HIERARCHY","Linked Hierarchy");
	static final String OPT_LINKED_MULTI_HIERARCHY = i18n("OPT_LINKED_MULTI_HIERARCHY","Linked Multi Hierarchy");
	static final String OPT_DATE = i18n("OPT_DATE","Date");
	static final String OPT_TIME = i18n("OPT_TIME","Time");
	static final String OPT_NUMBER = i18n("OPT_NUMBER","Number");
	static final String OPT_IDENTIFIER = i18n("OPT_IDENTIFIER","Identifier");
		
	/**
	 * Further field-kind options, covering input controls such as checkboxes, radio buttons and
	 * auto-suggest, plus HTML text.
	 */
	static final String OPT_CHECKBOX = i18n("OPT_CHECKBOX","Checkbox");
	/**
	 * Unlike its neighbours, the key passed here is "OPT_MULTICHECKBOX", with no underscore
	 * between MULTI and CHECKBOX, so a translation entry has to use that spelling rather than the
	 * field name.
	 */
	static final String OPT_MULTI_CHECKBOX = i18n("OPT_MULTICHECKBOX","Multi Checkbox");
	static final String OPT_RADIO = i18n("OPT_RADIO","Radio Button");
	static final String OPT_AUTO_SUGGEST = i18n("OPT_AUTO_SUGGEST","Auto-suggest");
	static final String OPT_AUTO_SUGGEST_MULTI = i18n("OPT_AUTO_SUGGEST_MULTI","Multi Auto-suggest");
	static final String OPT_HTML = i18n("OPT_HTML","HTML Text");
	
	static final String HLP_INDIVIDUAL_MEDIA_METADATA_FIELD_ID3_EXIF_ASF_ETC = i18n("HLP_INDIVIDUAL_MEDIA_METADATA_FIELD_ID3_EXIF_ASF_ETC","Individual media metadata field (ID3, Exif, ASF, etc.)");
	/**
	 * Differs from NAM_USER2 only by the trailing space, which lets text be joined straight after
	 * it: NAM_USER + "3" gives "User 3", while NAM_USER2 reads correctly on its own.
	 */
	static final String NAM_USER = i18n("NAM_USER","User ");
	static final String NAM_USER2 = i18n("NAM_USER2","User");
	/**
	 * Ends in a space for the same reason, so whatever is appended follows with a gap.
	 */
	static final String HLP_USER_DEFINED_FIELD = i18n("HLP_USER_DEFINED_FIELD","User defined field ");
	
	/**
	 * Starts with a space because it follows a field name, so "Status" + FRG_FIELD_IS_LOCKED gives
	 * "Status field is locked".
	 */
	static final String FRG_FIELD_IS_LOCKED = i18n("FRG_FIELD_IS_LOCKED"," field is locked");
	
	/**
	 * These four help suffixes are plain literals rather than i18n lookups, so they read the same
	 * whatever language the rest uses. As static final Strings set from literals they are
	 * compile-time constants that javac copies into each class using them, so those classes must
	 * be recompiled after an edit. Each starts with a space so that it can follow a field name,
	 * and HLP_DATE_EG_$1 keeps a literal $1 where an example date goes.
	 */
	static final String HLP_DATE_EG_$1 = " (date, eg. $1)";
	static final String HLP_TIME_OF_DAY_OR_TIMECODE = " (time of day or timecode, eg. 23:59:30 or 0:01:00;00)";
	static final String HLP_NUMBER = " (number, eg. 123 or -5.5)";
	static final String HLP_UPPER_CASE_ALPHANUMERIC_IDENTIFIER = " (upper-case alphanumeric identifier)";
	/**
	 * The single quotes around $1 belong to the text, so the name put in its place shows up
	 * quoted.
	 */
	static final String MSG_$1_IS_READ_ONLY = i18n("MSG_$1_IS_READ_ONLY","'$1' is read only");
	/**
	 * The three state fragments each begin with a space and are wrapped in parentheses, so they
	 * can be appended directly to a label.
	 */
	static final String FRG_MANDATORY = i18n("FRG_MANDATORY"," (mandatory)");
	static final String FRG_EDITABLE = i18n("FRG_EDITABLE"," (editable)");
	static final String FRG_NOT_EDITABLE = i18n("FRG_NOT_EDITABLE"," (not editable)");
	
	/**
	 * Constant names containing $1 or $2 mirror markers of the same spelling inside the text. A
	 * translation that drops or renames a marker leaves no place for the value, so the markers
	 * must be kept exactly as written.
	 */
	static final String INF_DUPLICATED_FROM_$1 = i18n("INF_DUPLICATED_FROM_$1","Duplicated from: $1");
	/**
	 * Starts with a space so that it can be appended straight after a name; compare NAM_$1_COPY
	 * further down.
	 */
	static final String FRG_COPY = i18n("FRG_COPY"," copy");
	static final String INF_CREATED_BY_USER_ON_$1 = i18n("INF_CREATED_BY_USER_ON_$1","Created by user on $1");
	static final String INF_SPLIT_FROM_$1 = i18n("INF_SPLIT_FROM_$1","Split from $1");
	/**
	 * Raised when neither an in point nor an out point is given.
	 */
	static final String ERR_IN_AND_OUT_BOTH_NULL = i18n("ERR_IN_AND_OUT_BOTH_NULL","In and out both null");
	static final String INF_CREATE_SUBCLIP_FROM_$1 = i18n("INF_CREATE_SUBCLIP_FROM_$1","Create subclip from: $1");
	/**
	 * The clip name sits inside single quotes in the English text.
	 */
	static final String MSG_MERGING_DATA_FROM_NEW_CLIP_INTO_$1 = i18n("MSG_MERGING_DATA_FROM_NEW_CLIP_INTO_$1","Merging data from new clip into '$1'");
	static final String INF_MERGED_DATA_FROM_$1 = i18n("INF_MERGED_DATA_FROM_$1","Merged data from $1");
	/**
	 * The new status is quoted in the text, with the quotes around $1.
	 */
	static final String INF_CHANGED_STATUS_TO_$1 = i18n("INF_CHANGED_STATUS_TO_$1","Changed status to '$1'");
	/**
	 * Both "Can't edit" messages quote the field name at $1, followed by the reason.
	 */
	static final String MSG_CANT_EDIT_$1_ONCE_SAVED_TO_SERVER = i18n("MSG_CANT_EDIT_$1_ONCE_SAVED_TO_SERVER","Can't edit '$1' once saved to server");
	static final String MSG_CANT_EDIT_$1_CLIP_HAS_NO_MEDIA_METADATA = i18n("MSG_CANT_EDIT_$1_CLIP_HAS_NO_MEDIA_METADATA","Can't edit '$1', clip has no media metadata");
	static final String NAM_STILL = i18n("NAM_STILL","Still");
	static final String MSG_YOU_CAN_ONLY_CHANGE_THE_FRAME_RATE_FOR_IMAGE_SEQUENCES = i18n("MSG_YOU_CAN_ONLY_CHANGE_THE_FRAME_RATE_FOR_IMAGE_SEQUENCES","You can only change the frame rate for image sequences");
	static final String INF_MADE_CHANGES = i18n("INF_MADE_CHANGES","Made changes");
	static final String INF_CLONED_FROM = i18n("INF_CLONED_FROM","Cloned from");
	/**
	 * Holds two markers: $1 for the format being replaced and $2 for the new one, in the order the
	 * text reads.
	 */
	static final String INF_CHANGED_TIMECODE_FORMAT_FROM_$1_TO_$2 = i18n("INF_CHANGED_TIMECODE_FORMAT_FROM_$1_TO_$2","Changed timecode format from $1 to $2");
	
	static final String NAM_CHAPTER_0 = i18n("NAM_CHAPTER_0","Chapter 0");


	/**
	 * Six display names sharing the NAM_OL_ prefix, one for each online, offline or preview state
	 * of an image or movie, with NAM_OL_NONE giving "None".
	 */
	static final String NAM_OL_ONLINE_IMAGE = i18n("NAM_OL_ONLINE_IMAGE","Online image");
	static final String NAM_OL_OFFLINE_IMAGE = i18n("NAM_OL_OFFLINE_IMAGE","Offline image");
	static final String NAM_OL_ONLINE_MOVIE = i18n("NAM_OL_ONLINE_MOVIE","Online movie");
	static final String NAM_OL_PREVIEW = i18n("NAM_OL_PREVIEW","Preview");
	static final String NAM_OL_OFFLINE_MOVIE = i18n("NAM_OL_OFFLINE_MOVIE","Offline movie");
	static final String NAM_OL_NONE = i18n("NAM_OL_NONE","None");

	// Media Clip

	static final String NAM_DT_SUBCLIP = i18n("NAM_DT_SUBCLIP","Sub-Clip");
	/**
	 * Display names for clip kinds. The Offline and Archived families below cover the same six
	 * kinds (movie, audio, still, non-media, metaclip, sub-clip), and NAM_DT_UNKNOWN supplies
	 * "Unknown".
	 */
	static final String NAM_DT_MASTER_CLIP = i18n("NAM_DT_MASTER_CLIP","Master Clip");	
	static final String NAM_DT_NONMEDIA = i18n("NAM_DT_NONMEDIA","Non-Media");
	static final String NAM_DT_OFFLINE_MOVIE = i18n("NAM_DT_OFFLINE_MOVIE","Offline Movie");	
	static final String NAM_DT_OFFLINE_AUDIO = i18n("NAM_DT_OFFLINE_AUDIO","Offline Audio");	
	static final String NAM_DT_OFFLINE_STILL = i18n("NAM_DT_OFFLINE_STILL","Offline Still");		
	static final String NAM_DT_OFFLINE_NONMEDIA = i18n("NAM_DT_OFFLINE_NONMEDIA","Offline Non-Media");		
	static final String NAM_DT_OFFLINE_METACLIP = i18n("NAM_DT_OFFLINE_METACLIP","Offline Metaclip");		
	static final String NAM_DT_OFFLINE_SUBCLIP = i18n("NAM_DT_OFFLINE_SUBCLIP","Offline Sub-Clip");		
	static final String NAM_DT_SUBCLIP_METACLIP = i18n("NAM_DT_SUBCLIP_METACLIP","Subclip Metaclip");		
	static final String NAM_DT_UNKNOWN = i18n("NAM_DT_UNKNOWN","Unknown");
	
	/**
	 * Archived counterparts of the NAM_DT_OFFLINE_ names, in the same order.
	 */
	static final String NAM_DT_ARCHIVED_MOVIE = i18n("NAM_DT_ARCHIVED_MOVIE","Archived Movie");	
	static final String NAM_DT_ARCHIVED_AUDIO = i18n("NAM_DT_ARCHIVED_AUDIO","Archived Audio");	
	static final String NAM_DT_ARCHIVED_STILL = i18n("NAM_DT_ARCHIVED_STILL","Archived Still");		
	static final String NAM_DT_ARCHIVED_NONMEDIA = i18n("NAM_DT_ARCHIVED_NONMEDIA","Archived Non-Media");		
	static final String NAM_DT_ARCHIVED_METACLIP = i18n("NAM_DT_ARCHIVED_METACLIP","Archived Metaclip");		
	static final String NAM_DT_ARCHIVED_SUBCLIP = i18n("NAM_DT_ARCHIVED_SUBCLIP","Archived Sub-Clip");		
	
	
	// Media Sequence

	static final String ERR_NOT_A_VALID_MEDIA_CLIP_TO_ADD_TO_A_SEQUENCE = i18n("ERR_NOT_A_VALID_MEDIA_CLIP_TO_ADD_TO_A_SEQUENCE","Not a valid media clip to add to a sequence");
	static final String ERR_NEGATIVE_SOURCE_CLIP = i18n("ERR_NEGATIVE_SOURCE_CLIP","Negative source clip");
	static final String ERR_INCONSISTENT_TIMEBASE_FOR_SOURCE_CLIP = i18n("ERR_INCONSISTENT_TIMEBASE_FOR_SOURCE_CLIP","Inconsistent timebase for source clip");
	static final String ERR_CANT_DUPLICATE_CLIP_USAGES = i18n("ERR_CANT_DUPLICATE_CLIP_USAGES","Can't duplicate clip usages");
	/**
	 * The two markers are separated by " - " in the English text, so $1 and $2 read as the two
	 * ends of a span.
	 */
	static final String INF_EXTRACTED_FROM_SEQUENCE_AT_$1_$2 = i18n("INF_EXTRACTED_FROM_SEQUENCE_AT_$1_$2","Extracted from sequence at $1 - $2");
	static final String INF_RECONSTRUCTED_FROM_SEQUENCE_AT_$1_$2 = i18n("INF_RECONSTRUCTED_FROM_SEQUENCE_AT_$1_$2","Reconstructed from sequence at $1 - $2");
	/**
	 * Same wording as the constant above but without the span, for when no positions are given.
	 */
	static final String INF_RECONSTRUCTED_FROM_SEQUENCE = i18n("INF_RECONSTRUCTED_FROM_SEQUENCE","Reconstructed from sequence");


		/**
		 * Messages about opening and checking a catalog; each $1 count is a literal marker in the
		 * text.
		 */
		static final String MSG_YOU_CANT_EDIT_THAT_CATALOG = i18n("MSG_YOU_CANT_EDIT_THAT_CATALOG","You can't edit that catalog");
		static final String MSG_$1_THUMBNAILS_COULDNT_BE_ATTACHED = i18n("MSG_$1_THUMBNAILS_COULDNT_BE_ATTACHED","$1 thumbnails couldn't be attached.");
		static final String MSG_$1_CLIPS_WERE_RECONFORMED_TO_MATCH_THEIR_MEDIA = i18n("MSG_$1_CLIPS_WERE_RECONFORMED_TO_MATCH_THEIR_MEDIA","$1 clips were reconformed to match their media.");
		/**
		 * The English text ends with a colon, leaving room for detail lines after it, such as the
		 * counts around it.
		 */
		static final String MSG_THE_CATALOG_APPEARS_TO_BE_PARTLY_CORRUPTED = i18n("MSG_THE_CATALOG_APPEARS_TO_BE_PARTLY_CORRUPTED","The catalog appears to be partly corrupted:");
		static final String MSG_$1_OF_$2_CLIPS_HAD_ERRORS = i18n("MSG_$1_OF_$2_CLIPS_HAD_ERRORS","$1 of $2 clips had errors.");
		static final String MSG_$1_THUMBNAILS_WERE_MISSING = i18n("MSG_$1_THUMBNAILS_WERE_MISSING","$1 thumbnails were missing.");
		static final String MSG_$1_MEDIA_DETAILS_HAD_ERRORS = i18n("MSG_$1_MEDIA_DETAILS_HAD_ERRORS","$1 media details had errors.");
		/**
		 * Extends MSG_$1_CLIPS_WERE_RECONFORMED_TO_MATCH_THEIR_MEDIA with a second marker, $2,
		 * which names one example clip in quotes.
		 */
		static final String MSG_$1_CLIPS_WERE_RECONFORMED_TO_MATCH_THEIR_MEDIA_INCLUDING_$2 = i18n("MSG_$1_CLIPS_WERE_RECONFORMED_TO_MATCH_THEIR_MEDIA_INCLUDING_$2","$1 clips were reconformed to match their media, including '$2'.");
		static final String NAM_CONVERT_OLD_PROGRAM_CLIPS = i18n("NAM_CONVERT_OLD_PROGRAM_CLIPS","Convert old program clips");
		/**
		 * The \n characters are line breaks carried inside the string, so the message shows on
		 * three lines as written, and a translation has to supply its own breaks.
		 */
		static final String MSG_SOME_OLD_STYLE_PROGRAM_CLIPS_WERE_CONVERTED_TO_THE_NEW_SEQUENCE_FORMAT = i18n("MSG_SOME_OLD_STYLE_PROGRAM_CLIPS_WERE_CONVERTED_TO_THE_NEW_SEQUENCE_FORMAT","Some old-style 'program' clips were converted to the new\n'sequence' format. When you save this catalog it will no longer\nbe fully compatible with old versions of CatDV.");
		
		/**
		 * The prefixes sort the strings by role: TIT_ for window titles, CMD_ for command names,
		 * MSG_ for messages, FRG_ for fragments joined to other text, and BTN_ for button labels.
		 */
		static final String TIT_OPEN_CATALOG = i18n("TIT_OPEN_CATALOG","Open Catalog");
		static final String MSG_LOADING_$1 = i18n("MSG_LOADING_$1","Loading $1");
		static final String CMD_AUTO_APPEND_CLIPS = i18n("CMD_AUTO_APPEND_CLIPS","Auto-append Clips");
		/**
		 * $1 is the number just added and $2 the new total.
		 */
		static final String MSG_ADDED_$1_CLIPS_TOTAL_$2 = i18n("MSG_ADDED_$1_CLIPS_TOTAL_$2","Added $1 clips, total $2");
		/**
		 * A bracketed fragment that begins with a space, so it can be appended directly after a
		 * message such as the one above.
		 */
		static final String FRG_SOME_MAY_BE_HIDDEN = i18n("FRG_SOME_MAY_BE_HIDDEN"," (some may be hidden)");
		static final String MSG_NO_CLIPS_ADDED = i18n("MSG_NO_CLIPS_ADDED","No clips added");
		static final String CMD_ADD_CLIPS = i18n("CMD_ADD_CLIPS","Add Clips");
		static final String CMD_INSERT_CLIPS = i18n("CMD_INSERT_CLIPS","Insert Clips");
		static final String MSG_ADDED_CLIPS = i18n("MSG_ADDED_CLIPS","Added clips");
		static final String CMD_ADD_CLIP = i18n("CMD_ADD_CLIP","Add Clip");
		static final String MSG_ADDED_CLIP = i18n("MSG_ADDED_CLIP","Added clip");
		static final String MSG_BATCH_COMPLETED = i18n("MSG_BATCH_COMPLETED","Batch completed");

		static final String CMD_MOVE_CLIPS = i18n("CMD_MOVE_CLIPS","Move Clips");
		static final String MSG_MOVED_CLIPS = i18n("MSG_MOVED_CLIPS","Moved clips");
		static final String CMD_DELETE_CLIPS = i18n("CMD_DELETE_CLIPS","Delete Clips");
		/**
		 * "clip(s)" covers one and many in a single string, so a count of 1 and a count of 7 share
		 * the same text.
		 */
		static final String MSG_REMOVED_$1_CLIPS = i18n("MSG_REMOVED_$1_CLIPS","Removed $1 clip(s)");
		static final String CMD_PASTE_CLIPS = i18n("CMD_PASTE_CLIPS","Paste Clips");
		/**
		 * Unlike most FRG_ fragments, this one has no leading space, since the $1 count opens it.
		 */
		static final String FRG_$1_CLIPS_ADDED = i18n("FRG_$1_CLIPS_ADDED","$1 clip(s) added");
		static final String MSG_UPDATE_CLIPS = i18n("MSG_UPDATE_CLIPS","Update Clips");


		static final String NAM_SCENE = i18n("NAM_SCENE","Scene");

		static final String ERR_DUPLICATE_TAPE = i18n("ERR_DUPLICATE_TAPE","Duplicate tape");
		static final String MSG_$1_CLIPS = i18n("MSG_$1_CLIPS","$1 clips");		
		/**
		 * Ends with ": " so that the error detail can be joined straight on after it.
		 */
		static final String ERR_ERROR_LOADING_THUMBNAILS = i18n("ERR_ERROR_LOADING_THUMBNAILS","Error loading thumbnails: ");
		static final String MSG_FINISHING = i18n("MSG_FINISHING","Finishing");		

		static final String MSG_CONVERTING_PROGRAM_CLIPS = i18n("MSG_CONVERTING_PROGRAM_CLIPS","Converting program clips");		
	
		static final String MSG_READING_CATALOG = i18n("MSG_READING_CATALOG","Reading catalog");
		/**
		 * Uses a \n inside the text to break the warning over two lines.
		 */
		static final String MSG_THIS_CATALOG_WAS_SAVED_BY_A_LATER_VERSION_OF_CATDV = i18n("MSG_THIS_CATALOG_WAS_SAVED_BY_A_LATER_VERSION_OF_CATDV","This catalog was saved by a later version\nof CatDV and may not open correctly.");
		/**
		 * $1 is the error count, and $2 stands alone on its own line between a single \n and a
		 * double \n, so the first error shows by itself before the advice paragraph.
		 */
		static final String MSG_$1_ERRORS_WERE_FOUND_WHILE_READING_THE_CATALOG_THE_FIRST_ERROR_IS_$2 = i18n("MSG_$1_ERRORS_WERE_FOUND_WHILE_READING_THE_CATALOG_THE_FIRST_ERROR_IS_$2","$1 error(s) were found while reading the catalog! The first error is:\n$2\n\nAny clips with errors have not been loaded so please check the\ncatalog carefully and go back to the original source if any data\nis missing. Details of the errors are in the error log.");
		static final String MSG_AUTOSAVE_FILE_IS_CORRUPT_TRY_REOPENING_ORIGINAL_CATALOG = i18n("MSG_AUTOSAVE_FILE_IS_CORRUPT_TRY_REOPENING_ORIGINAL_CATALOG","Autosave file is corrupt, try reopening original catalog");
		/**
		 * The count at $1 opens the text, which then breaks onto a second line with \n.
		 */
		static final String MSG_$1_THUMBNAILS_ARE_MISSING_FROM_THE_CATALOG = i18n("MSG_$1_THUMBNAILS_ARE_MISSING_FROM_THE_CATALOG","$1 thumbnail(s) are missing from the catalog\nand need to be rebuilt.");
		static final String MSG_OPENING_FILE = i18n("MSG_OPENING_FILE","Opening file");
		
		static final String MSG_LOADING_THUMBNAILS = i18n("MSG_LOADING_THUMBNAILS","Loading thumbnails");
		
		/**
		 * Trailing space so that a catalog name joins straight on: NAM_BACKUP_OF + "Shoot" gives
		 * "Backup of Shoot".
		 */
		static final String NAM_BACKUP_OF = i18n("NAM_BACKUP_OF","Backup of ");
		static final String ERR_THAT_IS_NOT_A_VALID_CATALOG_NAME = i18n("ERR_THAT_IS_NOT_A_VALID_CATALOG_NAME","That is not a valid catalog name");
		static final String ERR_BACKUP_FILE_EXISTS_AND_IS_A_FOLDER = i18n("ERR_BACKUP_FILE_EXISTS_AND_IS_A_FOLDER","Backup file exists and is a folder");
		/**
		 * $1 is followed directly by " saved." with its own full stop.
		 */
		static final String FRG_$1_SAVED = i18n("FRG_$1_SAVED","$1 saved.");
		/**
		 * Four lines of text separated by \n, with a final \n so that more text can start on a
		 * fresh line.
		 */
		static final String ERR_AN_OUT_OF_MEMORY_ERROR_OCCURRED_WHILE_SAVING_IT_WAS_POSSIBLE_TO_RECOVER = i18n("ERR_AN_OUT_OF_MEMORY_ERROR_OCCURRED_WHILE_SAVING_IT_WAS_POSSIBLE_TO_RECOVER","An OutOfMemoryError occurred while saving!\nIt was possible to recover and save the catalog to disk but it\nwas necessary to close your window(s) and it is recommended\nthat you quit and relaunch the application!\n");
		static final String TIT_ERROR = i18n("TIT_ERROR","Error");		
		
		/**
		 * Help text whose $1 is the frame count of an image sequence.
		 */
		static final String HLP_IMAGE_SEQUENCE_WITH_$1_FRAMES = i18n("HLP_IMAGE_SEQUENCE_WITH_$1_FRAMES","Image sequence with $1 frames");
		static final String MSG_AN_IMAGE_SEQUENCE_CAN_ONLY_CONTAIN_STILL_IMAGES = i18n("MSG_AN_IMAGE_SEQUENCE_CAN_ONLY_CONTAIN_STILL_IMAGES","An image sequence can only contain still images");
	

	/**
	 * Three options for the kind of a marker: a single point, a span or a chapter.
	 */
	static final String OPT_EVENT = i18n("OPT_EVENT","Event");
	static final String OPT_RANGE = i18n("OPT_RANGE","Range");
	static final String OPT_CHAPTER = i18n("OPT_CHAPTER","Chapter");
	
	/**
	 * Offers the copy suffix in a second form. FRG_COPY is appended after a name, whereas here the
	 * name goes in at $1, so a translation can place it before or after the word.
	 */
	static final String NAM_$1_COPY = i18n("NAM_$1_COPY","$1 copy");

	/**
	 * Nine colour option names, white through pink.
	 */
	static final String OPT_WHITE = i18n("OPT_WHITE","White");
	static final String OPT_RED = i18n("OPT_RED","Red");
	static final String OPT_ORANGE = i18n("OPT_ORANGE","Orange");
	static final String OPT_YELLOW = i18n("OPT_YELLOW","Yellow");
	static final String OPT_GREEN = i18n("OPT_GREEN","Green");
	static final String OPT_TURQUOISE = i18n("OPT_TURQUOISE","Turquoise");
	static final String OPT_BLUE = i18n("OPT_BLUE","Blue");
	static final String OPT_PURPLE = i18n("OPT_PURPLE","Purple");
	static final String OPT_PINK = i18n("OPT_PINK","Pink");


	/**
	 * Help text in which $1 is the number of clips in the metaclip.
	 */
	static final String HLP_METACLIP_CONTAINING_$1_CLIPS = i18n("HLP_METACLIP_CONTAINING_$1_CLIPS","Metaclip containing $1 clip(s)");

	/**
	 * Refusals for metaclip edits: unsupported operations, clips already in the metaclip, nested
	 * metaclips, unsuitable clip kinds and clips from another catalog.
	 */
	static final String MSG_OPERATION_NOT_SUPPORTED_FOR_ARBITRARY_METACLIPS = i18n("MSG_OPERATION_NOT_SUPPORTED_FOR_ARBITRARY_METACLIPS","Operation not supported for arbitrary metaclips");
	static final String MSG_CANT_ADD_CLIPS_TO_A_METACLIP_THEYRE_ALREADY_PART_OF = i18n("MSG_CANT_ADD_CLIPS_TO_A_METACLIP_THEYRE_ALREADY_PART_OF","Can't add clips to a metaclip they're already part of!");
	static final String MSG_CANT_ADD_ONE_METACLIP_TO_ANOTHER_ONE = i18n("MSG_CANT_ADD_ONE_METACLIP_TO_ANOTHER_ONE","Can't add one metaclip to another one");
	static final String MSG_CANT_ADD_THAT_KIND_OF_CLIP_TO_A_METACLIP = i18n("MSG_CANT_ADD_THAT_KIND_OF_CLIP_TO_A_METACLIP","Can't add that kind of clip to a metaclip");
	static final String MSG_CANT_ADD_CLIPS_TO_A_METACLIP_OF_A_DIFFERENT_CATALOG = i18n("MSG_CANT_ADD_CLIPS_TO_A_METACLIP_OF_A_DIFFERENT_CATALOG","Can't add clips to a metaclip of a different catalog");	
	/**
	 * The question names both the delete and detach choices, matching BTN_DELETE and BTN_DETACH
	 * below, and a \n splits it over two lines.
	 */
	static final String MSG_DO_YOU_WANT_TO_DELETE_THE_SELECTED_CLIPS_OR_DETACH_THEM_FROM_THIS_METACLIP = i18n("MSG_DO_YOU_WANT_TO_DELETE_THE_SELECTED_CLIPS_OR_DETACH_THEM_FROM_THIS_METACLIP","Do you want to delete the selected clip(s) from the catalog, or just detach\nthem from this metaclip and put them in the catalog instead?");
	/**
	 * Same choice as above, applied to a whole metaclip; the text spans three lines through \n.
	 */
	static final String MSG_DO_YOU_WANT_TO_DELETE_THE_METACLIP_OR_DETACH_ITS_CLIPS = i18n("MSG_DO_YOU_WANT_TO_DELETE_THE_METACLIP_OR_DETACH_ITS_CLIPS","Do you want to delete the metaclip and all the clips it contains from\nthe catalog, or just get rid of the metaclip and Detach its clips\n(so they end up in the catalog instead)?");
	/**
	 * Button labels for the delete-or-detach questions above, plus a cancel label.
	 */
	static final String BTN_DELETE = i18n("BTN_DELETE","Delete");
	static final String BTN_DETACH = i18n("BTN_DETACH","Detach");
	static final String BTN_CANCEL = i18n("BTN_CANCEL","Cancel");
	static final String TIT_REMOVE_CLIPS = i18n("TIT_REMOVE_CLIPS","Remove Clips");
	static final String MSG_CANCELLED = i18n("MSG_CANCELLED","Cancelled");
	static final String CMD_EXPLODE_METACLIP = i18n("CMD_EXPLODE_METACLIP","Explode Metaclip");
	
	static final String NAM_MULTICLIP = i18n("NAM_MULTICLIP","Multiclip");
	
	/**
	 * "multiple" is part of the fixed text, unlike NAM_QUERY_RESULTS further down.
	 */
	static final String NAM_QUERY_RESULTS_MULTIPLE = i18n("NAM_QUERY_RESULTS_MULTIPLE","Query Results: multiple");
	static final String MSG_REFRESHED_DATABASE = i18n("MSG_REFRESHED_DATABASE","Refreshed database");
	/**
	 * Two lines joined by \n: $1 counts clips being loaded and $2 counts thumbnails.
	 */
	static final String MSG_LOADING_$1_CLIPS_LOADING_$2_THUMBNAILS = i18n("MSG_LOADING_$1_CLIPS_LOADING_$2_THUMBNAILS","Loading $1 clips...\nLoading $2 thumbnails...");
	
	static final String MSG_NO_MATCHING_CLIPS_FOUND_FOR_$1 = i18n("MSG_NO_MATCHING_CLIPS_FOUND_FOR_$1","No matching clips found for '$1'");
	static final String MSG_SPECIFIED_CATALOG_NOT_FOUND = i18n("MSG_SPECIFIED_CATALOG_NOT_FOUND","Specified catalog not found");
	
	/**
	 * The key says NOT_UNIQUE, and the text makes clear that it is the catalog name that matches
	 * more than once.
	 */
	static final String MSG_SPECIFIED_CATALOG_NOT_UNIQUE = i18n("MSG_SPECIFIED_CATALOG_NOT_UNIQUE","Specified catalog name is not unique");
	
	
	static final String MSG_OK_TO_DISPLAY_$1_CLIPS = i18n("MSG_OK_TO_DISPLAY_$1_CLIPS","Ok to display $1 clips?");
	
/**
 * Each of the three metaclip-missing messages ends with \n, so any number of them can be stacked
 * one after another in a single report.
 */
static final String MSG_$1_METACLIP_MEMBERS_ARE_MISSING_QUERY_LIMIT_REACHED = i18n("MSG_$1_METACLIP_MEMBERS_ARE_MISSING_QUERY_LIMIT_REACHED","$1 metaclip member(s) are missing (query limit reached).\n");
	static final String MSG_$1_METACLIP_MEMBERS_ARE_MISSING_SEEM_TO_HAVE_BEEN_DELETED_FROM_THE_SERVER = i18n("MSG_$1_METACLIP_MEMBERS_ARE_MISSING_SEEM_TO_HAVE_BEEN_DELETED_FROM_THE_SERVER","$1 metaclip member(s) are missing (seem to have been deleted from the server).\n");
	
	static final String MSG_$1_METACLIP_MEMBERS_ARE_MISSING_USE_THE_OPTION_TO_FETCH_RELATED_CLIPS = i18n("MSG_$1_METACLIP_MEMBERS_ARE_MISSING_USE_THE_OPTION_TO_FETCH_RELATED_CLIPS","$1 metaclip member(s) are missing (use the advanced query option to 'return the contents of metaclips').\n");
	/**
	 * $1 is the query's clip limit.
	 */
	static final String MSG_QUERY_LIMIT_OF_$1_CLIPS_REACHED_SOME_CLIPS_MAY_BE_MISSING = i18n("MSG_QUERY_LIMIT_OF_$1_CLIPS_REACHED_SOME_CLIPS_MAY_BE_MISSING","Query limit of $1 clips reached, some clips may be missing.");
	
	static final String MSG_YOU_CANT_ADD_NEW_CLIPS_DIRECTLY_TO_QUERY_RESULTS = i18n("MSG_YOU_CANT_ADD_NEW_CLIPS_DIRECTLY_TO_QUERY_RESULTS","You can't add new clips directly to query results. Please add them to a specific catalog.");
	
	

	/**
	 * The text stops at $1 with no space or punctuation after "server", so whatever fills it must
	 * bring its own leading space. The fragments below, which start with a space, fit there.
	 */
	static final String MSG_YOU_DONT_HAVE_PERMISSION_TO_DELETE_CLIPS_FROM_THE_SERVER$1 = i18n("MSG_YOU_DONT_HAVE_PERMISSION_TO_DELETE_CLIPS_FROM_THE_SERVER$1","You don't have permission to delete clips from the server$1");
	/**
	 * Begins with a space and a line break, and ends with $2 again directly after the parenthesis,
	 * leaving room for a further fragment such as FRG_IN_DIFFERENT_GROUPS.
	 */
	static final String FRG_THAT_BELONG_TO_OTHER_USERS_$1_ETC_$2 = i18n("FRG_THAT_BELONG_TO_OTHER_USERS_$1_ETC_$2"," that\nbelong to other users ($1 etc.)$2");
	
	
	static final String FRG_IN_DIFFERENT_GROUPS = i18n("FRG_IN_DIFFERENT_GROUPS"," in different groups");
	
	/**
	 * $1 is the number of clips to be deleted from the server.
	 */
	static final String MSG_ARE_YOU_SURE_YOU_WANT_TO_DELETE_$1_CLIPS_FROM_THE_SERVER = i18n("MSG_ARE_YOU_SURE_YOU_WANT_TO_DELETE_$1_CLIPS_FROM_THE_SERVER","Are you sure you want to delete $1 clip(s) from the server?");
	static final String TIT_CONFIRM_DELETION = i18n("TIT_CONFIRM_DELETION","Confirm Deletion");
	
	static final String NAM_QUERY_RESULTS = i18n("NAM_QUERY_RESULTS","Query Results");
	
	/**
	 * Ends with \n so that further status lines can follow.
	 */
	static final String MSG_LAST_REFRESHED_FROM_SERVER_AT_$1 = i18n("MSG_LAST_REFRESHED_FROM_SERVER_AT_$1","Last refreshed from server at $1\n");
	static final String INF_PUBLISH_TO_SERVER = i18n("INF_PUBLISH_TO_SERVER","Publish to server");
	/**
	 * Two lines: the failure count at $1, then the reason in parentheses.
	 */
	static final String MSG_FAILED_TO_PUBLISH_$1_NEW_CLIPS_TO_THE_QUERY_RESULTS = i18n("MSG_FAILED_TO_PUBLISH_$1_NEW_CLIPS_TO_THE_QUERY_RESULTS","Failed to publish $1 new clip(s) to the query results\n(you need to specify a catalog when adding clips).");
	
	static final String NAM_CLIP_LIST_$1 = i18n("NAM_CLIP_LIST_$1","Clip List '$1'");
	/**
	 * The English text speaks of a clip list although the key says folder; users see the text.
	 */
	static final String MSG_CANT_ADD_LOCAL_CLIPS_TO_A_SHARED_FOLDER_PUBLISH_THEM_TO_THE_SERVER_FIRST = i18n("MSG_CANT_ADD_LOCAL_CLIPS_TO_A_SHARED_FOLDER_PUBLISH_THEM_TO_THE_SERVER_FIRST","You can't add local clips to a shared clip list. Please publish them to the server first.");
	/**
	 * Ends with \n so that later lines start below it.
	 */
	static final String INF_SAVED_CLIP_FOLDER = i18n("INF_SAVED_CLIP_FOLDER","Saved clip list.\n");
	static final String TIT_PUBLISH_CHANGES = i18n("TIT_PUBLISH_CHANGES","Publish changes");
	static final String ERR_FAILED_TO_PUBLISH_CHANGES = i18n("ERR_FAILED_TO_PUBLISH_CHANGES","Failed to publish changes");
	
	
	/**
	 * Errors and status text for talking to a server.
	 */
	static final String ERR_OUT_OF_MEMORY = i18n("ERR_OUT_OF_MEMORY","Out of memory!");
	static final String ERR_SERVER_ERROR_MAYBE_INCOMPATIBLE_WITH_THIS_VERSION = i18n("ERR_SERVER_ERROR_MAYBE_INCOMPATIBLE_WITH_THIS_VERSION","Server error, maybe incompatible with this version");
	static final String MSG_SERVER_OPERATION_IN_PROGRESS = i18n("MSG_SERVER_OPERATION_IN_PROGRESS","Server operation in progress...");
	static final String ERR_LOST_CONNECTION_WITH_SERVER = i18n("ERR_LOST_CONNECTION_WITH_SERVER","Lost connection with server");
	static final String MSG_CONNECT = i18n("MSG_CONNECT","Connect");
	/**
	 * The times go at $1 and $2, each on its own line indented by two spaces under the first line.
	 */
	static final String MSG_PLEASE_CHECK_YOUR_CLOCKS_SERVER_TIME_$1_LOCAL_TIME_$2 = i18n("MSG_PLEASE_CHECK_YOUR_CLOCKS_SERVER_TIME_$1_LOCAL_TIME_$2","Please check your clocks! Time on server doesn't match local machine:\n  Server time = $1\n  Local time = $2");
	/**
	 * Names of server operations. Most are spaced words, but "LogOn" and "SetGroup" are run
	 * together in the English text.
	 */
	static final String MSG_LOG_ON = i18n("MSG_LOG_ON","LogOn");
	static final String MSG_SET_GROUP = i18n("MSG_SET_GROUP","SetGroup");
	static final String MSG_SHUTDOWN_SERVER = i18n("MSG_SHUTDOWN_SERVER","Shutdown Server");
	static final String MSG_GET_PROPERTY = i18n("MSG_GET_PROPERTY","Get Property");
	static final String MSG_GET_REGISTRATION = i18n("MSG_GET_REGISTRATION","Get Registration");
	static final String MSG_PUBLISH_CATALOG = i18n("MSG_PUBLISH_CATALOG","Publish Catalog");
	static final String MSG_UPDATE_CATALOG = i18n("MSG_UPDATE_CATALOG","Update Catalog");
	static final String MSG_GET_QUERY_COUNT = i18n("MSG_GET_QUERY_COUNT","Get Query Count");
	static final String MSG_PERFORM_QUERY = i18n("MSG_PERFORM_QUERY","Perform Query");
	static final String MSG_LOADING_$1_THUMBNAILS = i18n("MSG_LOADING_$1_THUMBNAILS","Loading $1 thumbnails...");
	
	static final String MSG_PERFORM_CLIP_QUERY = i18n("MSG_PERFORM_CLIP_QUERY","Perform Clip Query");
	static final String MSG_GET_THUMBNAILS = i18n("MSG_GET_THUMBNAILS","Get Thumbnails");
	static final String MSG_PERFORM_QUERY_WITH_COUNT = i18n("MSG_PERFORM_QUERY_WITH_COUNT","Perform Query With Count");
	static final String MSG_LOADING_$1_CLIPS = i18n("MSG_LOADING_$1_CLIPS","Loading $1 clips...");
	
	static final String MSG_POLL_SERVER = i18n("MSG_POLL_SERVER","Poll Server");
	static final String MSG_BROWSE_DATABASE = i18n("MSG_BROWSE_DATABASE","Browse Database");
	static final String MSG_GET_CATALOG = i18n("MSG_GET_CATALOG","Get Catalog");
	/**
	 * Both "attr=" labels end with the equals sign, so an attribute name is appended straight
	 * after it: "Get Distinct Values, attr=" + "x" gives "Get Distinct Values, attr=x".
	 */
	static final String MSG_GET_DISTINCT_VALUES_ATTR = i18n("MSG_GET_DISTINCT_VALUES_ATTR","Get Distinct Values, attr=");
	static final String MSG_GET_COLUMN_VALUES_ATTR = i18n("MSG_GET_COLUMN_VALUES_ATTR","Get Column Values, attr=");	
	static final String MSG_FIND_CATALOGS = i18n("MSG_FIND_CATALOGS","Find Catalogs");
	static final String MSG_SERVER_STATISTICS = i18n("MSG_SERVER_STATISTICS","Server Statistics");
	static final String MSG_LIST_CONNECTIONS = i18n("MSG_LIST_CONNECTIONS","List Connections");
	static final String MSG_DELETE_CATALOG = i18n("MSG_DELETE_CATALOG","Delete Catalog");
	static final String MSG_PUBLISH_CHANGES = i18n("MSG_PUBLISH_CHANGES","Publish Changes");
	static final String MSG_SAVE_TAPE = i18n("MSG_SAVE_TAPE","Save Tape");
	static final String MSG_SAVE_TAPES = i18n("MSG_SAVE_TAPES","Save Tapes");
	static final String MSG_GET_TAPES = i18n("MSG_GET_TAPES","Get Tapes");
	static final String MSG_GET_TAPE = i18n("MSG_GET_TAPE","Get Tape");
	static final String MSG_FIND_TAPES = i18n("MSG_FIND_TAPES","Find Tapes");
	static final String MSG_DELETE_TAPE = i18n("MSG_DELETE_TAPE","Delete Tape");
	static final String MSG_RENAME_TAPE = i18n("MSG_RENAME_TAPE","Rename Tape");
	static final String MSG_FIND_EVENTS = i18n("MSG_FIND_EVENTS","Find Events");
	static final String MSG_GET_PERMISSIONS = i18n("MSG_GET_PERMISSIONS","Get Permissions");
	static final String MSG_GET_USERS = i18n("MSG_GET_USERS","Get Users");
	static final String MSG_GET_GROUPS = i18n("MSG_GET_GROUPS","Get Groups");
	static final String MSG_GET_USER = i18n("MSG_GET_USER","Get User");
	static final String MSG_GET_GROUP = i18n("MSG_GET_GROUP","Get Group");	
	static final String MSG_SET_PERMISSION = i18n("MSG_SET_PERMISSION","Set Permission");
	static final String MSG_DELETE_PERMISSION = i18n("MSG_DELETE_PERMISSION","Delete Permission");
	static final String MSG_SAVE_USER = i18n("MSG_SAVE_USER","Save User");
	static final String MSG_SAVE_GROUP = i18n("MSG_SAVE_GROUP","Save Group");
	static final String MSG_GET_LOG_ENTRIES = i18n("MSG_GET_LOG_ENTRIES","Get Log Entries");
	static final String MSG_SAVE_SETTINGS = i18n("MSG_SAVE_SETTINGS","Save Settings");
	static final String MSG_GET_DOCUMENTS = i18n("MSG_GET_DOCUMENTS","Get Documents");
	static final String MSG_GET_SETTINGS = i18n("MSG_GET_SETTINGS","Get Settings");
	static final String MSG_FETCH_SETTINGS = i18n("MSG_FETCH_SETTINGS","Fetch Settings");
	static final String MSG_DELETE_SETTINGS = i18n("MSG_DELETE_SETTINGS","Delete Settings");
	static final String MSG_BROADCAST_MESSAGE = i18n("MSG_BROADCAST_MESSAGE","Broadcast Message");
	
	/**
	 * Operation names for plain folders first, then the same four operations for smart folders.
	 */
	static final String MSG_GET_FOLDERS = i18n("MSG_GET_FOLDERS","Get Folders");
	static final String MSG_GET_FOLDER = i18n("MSG_GET_FOLDER","Get Folder");
	static final String MSG_SAVE_FOLDER = i18n("MSG_SAVE_FOLDER","Save Folder");
	static final String MSG_DELETE_FOLDER = i18n("MSG_DELETE_FOLDER","Delete Folder");
	static final String MSG_GET_SMART_FOLDERS = i18n("MSG_GET_SMART_FOLDERS","Get Smart Folders");
	static final String MSG_GET_SMART_FOLDER = i18n("MSG_GET_SMART_FOLDER","Get Smart Folder");
	static final String MSG_SAVE_SMART_FOLDER = i18n("MSG_SAVE_SMART_FOLDER","Save Smart Folder");
	static final String MSG_DELETE_SMART_FOLDER = i18n("MSG_DELETE_SMART_FOLDER","Delete Smart Folder");

	static final String BTN_ABORT = i18n("BTN_ABORT","Abort");
	
	static final String MSG_CANCELLED_BY_USER = i18n("MSG_CANCELLED_BY_USER","Cancelled by user");
	

	/**
	 * Operation names for roles, groups, users and server commands; the field
	 * MSG_GET_EXECUTE_COMMAND carries the text "Execute Command".
	 */
	static final String MSG_SAVE_ROLE = i18n("MSG_SAVE_ROLE","Save Role");
	static final String MSG_DELETE_ROLE = i18n("MSG_DELETE_ROLE","Delete Role");
	static final String MSG_DELETE_GROUP = i18n("MSG_DELETE_GROUP","Delete Group");
	static final String MSG_DELETE_USER = i18n("MSG_DELETE_USER","Delete User");	
	static final String MSG_GET_ROLES = i18n("MSG_GET_ROLES","Get Roles");
	static final String MSG_GET_ROLE = i18n("MSG_GET_ROLE","Get Role");	
	static final String MSG_GET_SERVER_COMMANDS = i18n("MSG_GET_SERVER_COMMANDS","Get Server Commands");	
	static final String MSG_GET_EXECUTE_COMMAND = i18n("MSG_GET_EXECUTE_COMMAND","Execute Command");	

	
	static final String ERR_NOT_CURRENTLY_SUPPORTED = i18n("ERR_NOT_CURRENTLY_SUPPORTED","Not currently supported");
	static final String INF_DRAG_AND_DROP = i18n("INF_DRAG_AND_DROP","Drag and drop");
	
	static final String ERR_OVERLAPPING_CLIPS_IN_SEQUENCE = i18n("ERR_OVERLAPPING_CLIPS_IN_SEQUENCE","Overlapping clips in sequence");
	
	
	/**
	 * Text recording how a clip came about, either from a tape or by a user.
	 */
	static final String INF_CREATED_FROM_TAPE = i18n("INF_CREATED_FROM_TAPE","Created from tape");
	static final String HLP_AUTOMATICALLY_GENERATED_FROM_TAPE = i18n("HLP_AUTOMATICALLY_GENERATED_FROM_TAPE","Automatically generated from tape");
	static final String HLP_CREATED_BY_USER = i18n("HLP_CREATED_BY_USER","Created by user");
	
		/**
		 * The word good is quoted in the text.
		 */
		static final String MSG_NO_GOOD_CLIPS_SELECTED = i18n("MSG_NO_GOOD_CLIPS_SELECTED","No 'good' clips selected");
	
		static final String MSG_LINKED_$1_SOURCE_CLIPS = i18n("MSG_LINKED_$1_SOURCE_CLIPS","Linked $1 source clip(s)");
	
		/**
		 * Refusals and command names for editing the tracks of a sequence.
		 */
		static final String MSG_SEQUENCE_ALREADY_HAS_A_VOICEOVER_TRACK = i18n("MSG_SEQUENCE_ALREADY_HAS_A_VOICEOVER_TRACK","Sequence already has a voiceover track");
		static final String MSG_TOO_MANY_TRACKS = i18n("MSG_TOO_MANY_TRACKS","Too many tracks");
		static final String CMD_ADD_TRACK = i18n("CMD_ADD_TRACK","Add Track");
		static final String MSG_CANT_DELETE_ALL_TRACKS_FROM_A_SEQUENCE = i18n("MSG_CANT_DELETE_ALL_TRACKS_FROM_A_SEQUENCE","Can't delete all tracks from a sequence");
		static final String CMD_REMOVE_TRACK = i18n("CMD_REMOVE_TRACK","Remove Track");
		static final String MSG_ONLY_ALLOWED_ONE_VOICEOVER_TRACK = i18n("MSG_ONLY_ALLOWED_ONE_VOICEOVER_TRACK","Only allowed one voiceover track");
		static final String MSG_NO_CLIPS_SELECTED = i18n("MSG_NO_CLIPS_SELECTED","No clips selected");
		/**
		 * Conditions for building a real-time sequence from clips: each clip needs a known record
		 * date, and together they must span less than a day.
		 */
		static final String MSG_ONLY_CLIPS_WHOSE_RECORD_DATE_IS_KNOWN_CAN_BE_USED = i18n("MSG_ONLY_CLIPS_WHOSE_RECORD_DATE_IS_KNOWN_CAN_BE_USED","Only clips whose Record Date is known can be used");
		static final String MSG_SELECTED_CLIPS_MUST_SPAN_LESS_THAN_24_BOURS = i18n("MSG_SELECTED_CLIPS_MUST_SPAN_LESS_THAN_24_BOURS","Selected clips must span less than 24 bours");
		static final String INF_REAL_TIME_SEQUENCE = i18n("INF_REAL_TIME_SEQUENCE","Real time sequence");

		static final String NAM_SUBSEQUENCE = i18n("NAM_SUBSEQUENCE","Sub-sequence");
		static final String MSG_MOVING_CLIPS_FROM_ONE_TRACK_TO_ANOTHER_NOT_IMPLEMENTED = i18n("MSG_MOVING_CLIPS_FROM_ONE_TRACK_TO_ANOTHER_NOT_IMPLEMENTED","Moving clips from one track to another not implemented");
		static final String CMD_EDIT_SEQUENCE = i18n("CMD_EDIT_SEQUENCE","Edit Sequence");
		
		/**
		 * Refusal shown when a sequence would be added to itself.
		 */
		static final String MSG_CIRCULAR_NESTING_YOU_CANT_ADD_A_SEQUENCE_TO_ITSELF = i18n("MSG_CIRCULAR_NESTING_YOU_CANT_ADD_A_SEQUENCE_TO_ITSELF","Circular nesting - you can't add a sequence to itself!");	

		static final String CMD_TRIM_CLIP = i18n("CMD_TRIM_CLIP","Trim Clip");

		/**
		 * These three end in a space or ": " so that the offending value can be joined directly:
		 * MSG_CANT_HAVE_OUT_BEFORE_IN + "00:01" gives "Can't have OUT before IN: 00:01".
		 */
		static final String MSG_CANT_SET_IN_OR_OUT_BEFORE_MEDIA_START = i18n("MSG_CANT_SET_IN_OR_OUT_BEFORE_MEDIA_START","Can't set IN or OUT before media start ");
		static final String MSG_CANT_SET_IN_OR_OUT_AFTER_MEDIA_END = i18n("MSG_CANT_SET_IN_OR_OUT_AFTER_MEDIA_END","Can't set IN or OUT after media end ");
		static final String MSG_CANT_HAVE_OUT_BEFORE_IN = i18n("MSG_CANT_HAVE_OUT_BEFORE_IN","Can't have OUT before IN: ");
		/**
		 * Trailing space so that detail can follow on the same line.
		 */
		static final String INF_MISMATCH_WITH_MEDIA = i18n("INF_MISMATCH_WITH_MEDIA","Mismatch with media ");

		/**
		 * FRG_0KB and FRG_1KB are complete texts on their own, while the KB, MB and GB fragments
		 * begin with a space to follow a number: "12" + FRG_MB gives "12 MB".
		 */
		static final String FRG_0KB = i18n("FRG_0KB","0 KB");
		static final String FRG_1KB = i18n("FRG_1KB","< 1KB");
		static final String FRG_KB = i18n("FRG_KB"," KB");
		static final String FRG_MB = i18n("FRG_MB"," MB");
		static final String FRG_GB = i18n("FRG_GB"," GB");
		/**
		 * The rate units have no leading space, so joining one straight to a number gives "5MB/s";
		 * any gap has to be added by the code that joins them.
		 */
		static final String FRG_MB_S = i18n("FRG_MB_S","MB/s");
		static final String FRG_KB_S = i18n("FRG_KB_S","KB/s");
		static final String FRG_KBIT_S = i18n("FRG_KBIT_S","kbit/s");
		static final String FRG_MB_HR = i18n("FRG_MB_HR","MB/hr");
		static final String FRG_MB_MIN = i18n("FRG_MB_MIN","MB/min");
	
		/**
		 * Labels for summary views that cover several clips at once; the NAM_ values in
		 * parentheses stand in where the selected clips have no single value.
		 */
		static final String HLP_SOURCE_MEDIA_SUMMARY_VIEW = i18n("HLP_SOURCE_MEDIA_SUMMARY_VIEW","Source media summary view");	
		static final String NAM_VARIOUS = i18n("NAM_VARIOUS","(Various)");
		static final String NAM_VARIOUS_STILLS = i18n("NAM_VARIOUS_STILLS","(Various Stills)");
		/**
		 * $1 is the number of selected clips, inside parentheses.
		 */
		static final String NAM_$1_CLIPS_SELECTED = i18n("NAM_$1_CLIPS_SELECTED","($1 clips selected)");
		static final String INF_SUMMARY_MODE = i18n("INF_SUMMARY_MODE","Summary mode");
		static final String INF_CREATED_FROM_$1 = i18n("INF_CREATED_FROM_$1","Created from $1");
		/**
		 * Both toggle refusals apply when the selected clips start with mixed mark or hide states.
		 */
		static final String MSG_YOU_CAN_ONLY_TOGGLE_MARK_IF_ALL_CLIPS_ARE_THE_SAME_INITIALLY = i18n("MSG_YOU_CAN_ONLY_TOGGLE_MARK_IF_ALL_CLIPS_ARE_THE_SAME_INITIALLY","You can only toggle 'mark' if all clips are the same initially");
		static final String MSG_YOU_CAN_ONLY_TOGGLE_HIDE_IF_ALL_CLIPS_ARE_THE_SAME_INITIALLY = i18n("MSG_YOU_CAN_ONLY_TOGGLE_HIDE_IF_ALL_CLIPS_ARE_THE_SAME_INITIALLY","You can only toggle 'hide' if all clips are the same initially");

		/**
		 * Public, so code outside this package can read it, unlike most fields here.
		 */
		public static final String MSG_NOT_ALLOWED_IN_SUMMARY_MODE = i18n("MSG_NOT_ALLOWED_IN_SUMMARY_MODE","Not allowed in summary mode");

	
	/**
	 * Quotes both values: the proposed physical tape name at $1 and the name that fails to start
	 * with it at $2.
	 */
	static final String MSG_CANT_SET_PHYSICAL_TAPE_TO_$1_BECAUSE_$2_DOESNT_START_WITH_THAT = i18n("MSG_CANT_SET_PHYSICAL_TAPE_TO_$1_BECAUSE_$2_DOESNT_START_WITH_THAT","Can't set physical tape to '$1' because '$2' doesn't start with that name");
	static final String ERR_NAMES_DONT_MATCH = i18n("ERR_NAMES_DONT_MATCH","Names don't match");
	static final String MSG_TAPE_NAME_IS_BLANK = i18n("MSG_TAPE_NAME_IS_BLANK","Tape name is blank");
	/**
	 * $1 is the count of tapes saved to the server.
	 */
	static final String MSG_SAVED_$1_TAPES_TO_SERVER = i18n("MSG_SAVED_$1_TAPES_TO_SERVER","Saved $1 tape(s) to server");
	static final String ERR_EMPTY_CLIP_LIST = i18n("ERR_EMPTY_CLIP_LIST","Empty clip list");
	static final String INF_THUMBNAIL_SUMMARY_VIEW = i18n("INF_THUMBNAIL_SUMMARY_VIEW","Thumbnail summary view");

	
	/**
	 * $1 is the name of the field whose picklist is loading.
	 */
	static final String MSG_LOADING_PICKLIST_VALUES_FOR_$1 = i18n("MSG_LOADING_PICKLIST_VALUES_FOR_$1","Loading picklist values for $1");
	/**
	 * $1 is the maximum allowed number of values.
	 */
	static final String MSG_TOO_MANY_VALUES_MAX_$1 = i18n("MSG_TOO_MANY_VALUES_MAX_$1","Too many values (max $1)");

	/**
	 * Fragments for describing a query's catalog by name or by id, and for the two empty-query
	 * cases.
	 */
	static final String FRG_CATALOG_$1 = i18n("FRG_CATALOG_$1","Catalog '$1'");
	static final String FRG_CATALOG_ID_$1 = i18n("FRG_CATALOG_ID_$1","Catalog id $1");
	static final String FRG_NO_QUERY_TERMS = i18n("FRG_NO_QUERY_TERMS","No query terms?");
	static final String FRG_NULL_QUERY = i18n("FRG_NULL_QUERY","Null query");

	/**
	 * Pieces for building a readable query description. FRG_ATTRIBUTE ends with a space, while
	 * FRG_BLANK and FRG_NOT start with one, so they join to their neighbours; FRG_NULL has no
	 * spaces.
	 */
	static final String FRG_ANY_FIELD = i18n("FRG_ANY_FIELD","Any Field");
	static final String FRG_NAME_OR_NOTES = i18n("FRG_NAME_OR_NOTES","Name or Notes");
	static final String FRG_ATTRIBUTE = i18n("FRG_ATTRIBUTE","Attribute ");
	static final String FRG_BLANK = i18n("FRG_BLANK"," blank");
	static final String FRG_NULL = i18n("FRG_NULL","null");
	static final String FRG_NOT = i18n("FRG_NOT"," not");
	static final String NAM_NEW_VIEW = i18n("NAM_NEW_VIEW","New view");

	
	/**
	 * Public like CMD_SET_COMMENT below. The $1 form takes the name of whatever is being set,
	 * while CMD_SET_COMMENT is fixed text.
	 */
	public static final String CMD_SET_$1 = i18n("CMD_SET_$1","Set $1");
	public static final String CMD_SET_COMMENT = i18n("CMD_SET_COMMENT","Set Comment");

}
