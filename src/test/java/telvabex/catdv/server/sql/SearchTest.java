/*
 * Builds one shared set of clips per database and runs searches on it through prepareSearch, then
 * reads what the search left behind through the getQuery methods. shoot creates a catalog, a tape,
 * an event, an import source, media and four clips once per URL and caches them, so all three
 * tests see the same rows, and each test locks the repository for its own run. found turns the
 * matched IDs into a short string of digits, so an expected result such as "12" names c1 and c2.
 * Terms are built by term, whose trailing flags default to false.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.TapeQuery;

/** Searches as the server runs them (server side: hidden clips left out), and what is fetched after. */
class SearchTest
{
	/**
	 * Base time in ms for the clips' gmtDate: c1 and c3 get it and c2 three days later, and the
	 * date terms measure from it.
	 */
	static final long G = 1700000000000L;

	/** One catalog: c1 "Sunset over the bay" (of user 7), c2 "Sunrise" (a sequence and metaclip of c4), c3 hidden, c4 a member. */
	record Shoot(SQLRepository repository, SCatalog catalog, SClip c1, SClip c2, SClip c3, SClip c4, STapeInfo tape, SEvent event,
		SImportSource source, SSourceMedia media, SThumbnail poster) {}

	/**
	 * One Shoot per database URL, filled on first use.
	 */
	private static final Map<String, Shoot> shoots = new HashMap<String, Shoot>();

	/**
	 * Synchronized so only one Shoot is built per URL when tests call in at once. The repository
	 * is unlocked at the end of setup, so it is stored unlocked and each test must lock it before
	 * use and unlock it after.
	 */
	static synchronized Shoot shoot(String url)
	{
		return shoots.computeIfAbsent(url, u -> {
			SQLRepository repository = Databases.open(u, false, false);
			SCatalog catalog = Databases.catalog(repository, "search " + repository.getNextID(), -1);
			STapeInfo tape = new STapeInfo(repository.getNextID());
			tape.tapeName = "Tape A " + tape.ID;
			tape.description = "beach reel";
			repository.insertTapeInfo(tape);
			SEvent event = new SEvent(repository.getNextID());
			event.name = "Regatta " + event.ID;
			event.groupID = event.userID = event.catalogID = -1;
			repository.insertEvent(event);
			SImportSource source = new SImportSource(repository.getNextID());
			source.file = "/import/search.xml";
			repository.insertImportSource(source);
			SSourceMedia media = ClipTest.media(repository);
			SThumbnail poster = ClipTest.thumbnail(repository, media);

			// c1 is changed twice, first through change and then for its event, import source and
			// user; the second replaceClip goes through because change bumped the local seqNo.
			SClip c1 = change(repository, ClipTest.clip(repository, catalog.ID, tape.tapeName, media, poster), "Sunset over the bay", true, false, 250, G,
				new String[] { "Jones", null, "Alice Smith", null, "2024-01-02 10:00:00" });
			c1.eventID = event.ID;
			c1.importSourceID = source.ID;
			c1.userID = 7;
			assertNull(repository.replaceClip(c1));
			SClip c2 = change(repository, ClipTest.clip(repository, catalog.ID, tape.tapeName, null, null), "Sunrise", false, false, 50, G + 3 * 86400000L,
				new String[] { "Smith", null, "Alice" });
			// c3 is the hidden clip, on a tape with no STapeInfo, and its name holds the LIKE
			// wildcards _ and % so the text terms can show they are taken literally.
			SClip c3 = change(repository, ClipTest.clip(repository, catalog.ID, "Tape B", null, null), "Night_shot 100%", false, true, 0, G, null);
			SClip c4 = ClipTest.clip(repository, catalog.ID, tape.tapeName, null, null);
			// The member link makes c2 a metaclip of c4 and the usage makes c2 a sequence that
			// uses c1; getQueryMetaclipMembers and getQueryClipUsages return these later.
			SMetaclipMember member = new SMetaclipMember();
			member.metaclipID = c2.ID;
			member.subclipID = c4.ID;
			member.catalogID = catalog.ID;
			repository.insertMetaclipMember(member);
			SClipUsage usage = new SClipUsage();
			usage.seqID = c2.ID;
			usage.srcClipID = c1.ID;
			usage.srcMediaID = media.ID;
			repository.insertClipUsage(usage);
			repository.unlock();
			return new Shoot(repository, catalog, c1, c2, c3, c4, tape, event, source, media, poster);
		});
	}

	/**
	 * Sets the fields the searches look at and saves the clip, where null from replaceClip means
	 * the save worked. The seqNo is then bumped so the local copy matches the stored one and a
	 * further replaceClip on the same object is not taken as stale.
	 */
	private static SClip change(SQLRepository repository, SClip clip, String name, boolean mark, boolean hidden, int inFrame, long gmtDate, String[] userFields)
	{
		clip.name = name;
		clip.mark = mark;
		clip.hidden = hidden;
		clip.tcFmt = 25;
		clip.inFrame = inFrame;
		clip.gmtDate = gmtDate;
		clip.userFields = userFields;
		assertNull(repository.replaceClip(clip));
		clip.seqNo++;
		return clip;
	}

	private static QueryTerm term(int attributeID, int op, String params, boolean... ignoreCaseNotOr)
	{
		// copyOf pads the flags with false up to three, so term(1, 0, "sun", true) sets only the
		// first flag, and any flag past the third is dropped.
		boolean[] flags = Arrays.copyOf(ignoreCaseNotOr, 3);
		return new QueryTerm(attributeID, op, params, flags[0], flags[1], flags[2]);
	}

	/** The IDs found, sorted, relative to the shoot's clips: 1 for c1 and so on. */
	private static String found(Shoot shoot, QueryDefinition query)
	{
		shoot.repository.prepareSearch(query);
		int[] ids = shoot.repository.getQueryClipIDs();
		// Sorting makes the string independent of the order the database returns the IDs; an ID
		// that is none of the four becomes "?", so a stray match fails the comparison.
		Arrays.sort(ids);
		StringBuilder names = new StringBuilder();
		for (int id : ids)
			names.append(id == shoot.c1.ID ? "1" : id == shoot.c2.ID ? "2" : id == shoot.c3.ID ? "3" : id == shoot.c4.ID ? "4" : "?");
		return names.toString();
	}

	private static String found(Shoot shoot, QueryTerm... terms)
	{
		// A query on the shoot's catalog by ID, with no catalog name and the given terms.
		QueryDefinition query = new QueryDefinition(shoot.catalog.ID, null, -1);
		query.terms = terms;
		return found(shoot, query);
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void termsOfEachKind(String url)
	{
		Shoot s = shoot(url);
		s.repository.lock();
		try
		{
			// text on clip columns: case, the LIKE wildcards taken literally, position
			assertEquals("12", found(s, term(1, 0, "sun", true)));
			assertEquals("", found(s, term(1, 0, "sun")));
			// c3 is hidden and is found only with term(20, 48, "") beside the text term. "h_t"
			// then finds nothing, so _ is not a wildcard: as one it would match the "hot" in
			// "Night_shot".
			assertEquals("3", found(s, term(1, 0, "100%"), term(20, 48, "")));
			assertEquals("", found(s, term(1, 0, "h_t"), term(20, 48, "")));
			assertEquals("1", found(s, term(1, 3, "bay")));
			assertEquals("2", found(s, term(1, 2, "Sunr")));
			assertEquals("2", found(s, term(1, 1, "Sunrise")));
			// The third flag joins terms by OR, so either name matches.
			assertEquals("12", found(s, term(1, 0, "Sunset", false, false, true), term(1, 0, "Sunrise", false, false, true)));
			// The second flag negates the term, leaving c2; c4 is not returned either, though its
			// name lacks "Sunset".
			assertEquals("2", found(s, term(1, 0, "Sunset", false, true)));
			// user fields (U3 = 1002): by the 12-character index, any case, every word in that field
			assertEquals("2", found(s, term(1002, 1, "Alice")));
			assertEquals("12", found(s, term(1002, 0, "ALICE", true)));
			// c2 has "Smith" in U1 and "Alice" in U3 yet is not found, because both words must be
			// in U3, as they are for c1.
			assertEquals("1", found(s, term(1002, 9, "Alice Smith")));
			// dates in ms: between, within a day, within 1.5 seconds, and a date held as text in U5
			assertEquals("1", found(s, term(18, 19, (G - 1000) + "," + (G + 1000))));
			// One hour after G still falls on c1's day, so c1 matches, while c2, three days later,
			// does not.
			assertEquals("1", found(s, term(18, 16, "" + (G + 3600000))));
			// G + 1200 is 1.2 s from c1's date, inside the 1.5 s given after the comma.
			assertEquals("1", found(s, term(18, 20, (G + 1200) + ",1.5")));
			// Only c1 has a fifth user field, holding its date as text.
			assertEquals("1", found(s, term(1004, 18, "1704067200000")));
			// timecode: in point at or after 200 frames at 25 fps
			assertEquals("1", found(s, term(4, 34, "25,200")));
			// flags, ID lists, joined tables
			assertEquals("1", found(s, term(19, 48, "")));
			assertEquals("2", found(s, term(19, 49, "")));
			// The list names c1 and c3, but c3 is hidden, so only c1 comes back.
			assertEquals("1", found(s, term(26, 65, s.c1.ID + "," + s.c3.ID)));
			// The current user becomes 7, the userID given to c1, so "#" finds c1; it is reset to
			// -1 straight after so later searches do not depend on it.
			s.repository.setUserDirect(7, -1);
			assertEquals("1", found(s, term(34, 1, "#")), "the current user's clips");
			s.repository.setUserDirect(-1, -1);
			// c1 is the only clip given source media and the only one linked to the event, so the
			// joined attributes find it alone.
			assertEquals("1", found(s, term(106, 0, "take")));
			assertEquals("1", found(s, term(350, 0, "Regatta")));
			// the column compared with a value (op 152): text, a number, OR terms before an AND term
			assertEquals("2", found(s, term(1, 152, "= 'Sunrise'")));
			// The OR terms take c2 by name and c1 and c2 by their in points of 250 and 50, both at
			// least 10; the AND term then keeps names like 'Sun%', which both have.
			assertEquals("12", found(s, term(1, 152, "= 'Sunrise'", false, false, true), term(4, 152, ">= 10", false, false, true), term(1, 152, "like 'Sun%'")));
			// metaclip members only when asked for
			assertEquals("", found(s, term(1, 0, "clip ")));
			QueryDefinition members = new QueryDefinition(true);
			members.catalogID = s.catalog.ID;
			members.terms = new QueryTerm[] { term(1, 0, "clip ") };
			assertEquals("4", found(s, members));
			// a whole catalog, by ID and by name
			assertEquals("124", found(s, new QueryDefinition(s.catalog.ID, null, -1)));
			assertEquals("124", found(s, new QueryDefinition(-1, s.catalog.name, -1)));
			// An unknown catalog name makes prepareSearch throw rather than find nothing.
			assertThrows(RuntimeException.class, () -> s.repository.prepareSearch(new QueryDefinition(-1, "no such catalog", -1)));
			assertEquals(s.catalog.ID, s.repository.getCatalogs(new QueryDefinition(-1, s.catalog.name, -1)).get(0).ID);
		}
		finally
		{
			s.repository.unlock();
		}
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void fetchingWhatASearchFound(String url)
	{
		Shoot s = shoot(url);
		SQLRepository repository = s.repository;
		repository.lock();
		try
		{
			// prepareSearch returns the number of clips found, here c1, c2 and c4.
			assertEquals(3, repository.prepareSearch(new QueryDefinition(s.catalog.ID, null, -1)));
			List<SClip> clips = repository.getQueryClips(0);
			assertEquals(List.of(s.c1.ID, s.c2.ID, s.c4.ID), clips.stream().map(c -> c.ID).toList(), "in catalog order");
			assertEquals("Alice Smith", clips.get(0).userFields[2]);
			// The argument is a time in ms: 0 returns all three clips, while an hour after now
			// returns none.
			assertEquals(0, repository.getQueryClips(System.currentTimeMillis() + 3600000).size());
			// With Long.MAX_VALUE all three clips are reported as omitted.
			assertEquals(3, repository.getQueryOmittedClips(Long.MAX_VALUE).size());
			assertEquals(List.of("Sunset over the bay", "Sunrise", "clip " + s.c4.ID), Arrays.asList(repository.getQueryColumn(1)));
			// getQueryColumn gives one entry per found clip in the same order, with null where a
			// clip has no value, as c4 has no user fields.
			assertEquals(Arrays.asList("Alice Smith", "Alice", null), Arrays.asList(repository.getQueryColumn(1002)), "one value per clip");

			assertEquals(List.of(s.catalog.ID), repository.getQueryCatalogs(0).stream().map(c -> c.ID).toList());
			assertEquals(3, repository.getQuerySummary().get(0).numClips);
			assertEquals(s.c4.ID, repository.getQueryMetaclipMembers(0).get(0).subclipID);
			assertEquals(s.c1.ID, repository.getQueryClipUsages(0).get(0).srcClipID);
			// Only c1 has source media, so one media record comes back.
			assertEquals(List.of(s.media.ID), repository.getQuerySourceMedias(0).stream().map(m -> m.ID).toList());
			// The flags decide whether JPEG data is loaded: with both true the poster's bytes come
			// back, with both false the data is null.
			assertArrayEquals(s.poster.jpegData, repository.getQueryThumbnails(true, true, 0).get(0).jpegData);
			assertNull(repository.getQueryThumbnails(false, false, 0).get(0).jpegData);
			// c1, c2 and c4 all name Tape A, yet its STapeInfo is listed once; c3's Tape B has no
			// STapeInfo.
			assertEquals(List.of(s.tape.ID), repository.getQueryTapeInfos(0).stream().map(t -> t.ID).toList(), "each tape once");
			assertEquals(List.of(s.source.ID), repository.getQueryImportSources(0).stream().map(i -> i.ID).toList());
			assertEquals(List.of(s.event.ID), repository.getQueryEvents(0, -1).stream().map(e -> e.ID).toList());
			// "Tape B" comes from hidden c3, so getDistinctValues does not leave hidden clips out;
			// the values are sorted so the check does not rest on their order.
			assertEquals(List.of(s.tape.tapeName, "Tape B"), repository.getDistinctValues(2, s.catalog.ID, -1).stream().sorted().toList());

			// A search by ID returns hidden c3 too, so two clips come back.
			repository.prepareSearchById(new int[] { s.c1.ID, s.c3.ID });
			assertEquals(2, repository.getQueryClips(0).size());
		}
		finally
		{
			repository.unlock();
		}
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void tapeAndEventQueries(String url)
	{
		Shoot s = shoot(url);
		s.repository.lock();
		try
		{
			TapeQuery tapes = new TapeQuery();
			// "beach" matches the tape's description "beach reel".
			tapes.description = "beach";
			assertEquals(List.of(s.tape.ID), s.repository.findTapeInfos(tapes).stream().map(t -> t.ID).toList());
			tapes.anyText = "";
			// An any-text value of "" must not narrow the search, so the same tape is still found.
			assertEquals(List.of(s.tape.ID), s.repository.findTapeInfos(tapes).stream().map(t -> t.ID).toList(), "an empty any-text field asks nothing");
			tapes = new TapeQuery();
			tapes.clipName = "Sunset";
			tapes.anyText = "bay";
			// The tape is found through its clips: c1, named "Sunset over the bay", matches both
			// the clip name and the any-text part.
			List<STapeInfo> found = s.repository.findTapeInfos(tapes);
			assertEquals(List.of(s.tape.ID), found.stream().map(t -> t.ID).toList());
			// numClips counts c1, c2 and c4, which use this tape, while c3 is on Tape B.
			assertEquals(3, found.get(0).numClips);
			EventQuery events = new EventQuery();
			events.name = s.event.name;
			// hasClips holds because c1 is linked to the event.
			events.hasClips = true;
			assertEquals(List.of(s.event.ID), s.repository.findEvents(events).stream().map(e -> e.ID).toList());
			events.anyText = "";
			assertEquals(List.of(s.event.ID), s.repository.findEvents(events).stream().map(e -> e.ID).toList());
		}
		finally
		{
			s.repository.unlock();
		}
	}
}
