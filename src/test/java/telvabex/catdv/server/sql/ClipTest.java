/*
 * Exercises SQLRepository's storage of catalogs, clips and their linked records against each
 * server database. The first test creates a catalog, source media, thumbnail, import source, tape,
 * event and clips, then reads each back, replaces it and deletes it. The second test covers
 * deleting through the recycle bin, housekeeping, and deleting at once without a bin. The static
 * helpers clip, media and thumbnail build and insert full records, and EmbeddedDatabaseTest reuses
 * them. Replace calls answer null on success and the stored record when the caller's copy has a
 * stale seqNo.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;

/** Catalogs and clips with everything that hangs off them: saving, reading back, replacing and deleting. */
public class ClipTest
{
	/** A clip on the given tape and media, with user fields U2 and U4, saved at the end of its catalog. */
	public static SClip clip(SQLRepository repository, int catalogID, String tape, SSourceMedia media, SThumbnail poster)
	{
		// The name, clipref and gmtDate are built from the repository's next ID. So each clip
		// differs, and getClip(clipref) finds just one.
		SClip clip = new SClip(repository.getNextID());
		clip.catalogID = catalogID;
		// These start at -1. The first test sets an import source and an event only after the
		// insert and saves them with replaceClip.
		clip.userID = clip.importSourceID = clip.eventID = -1;
		clip.name = "clip " + clip.ID;
		clip.clipref = "ref" + clip.ID;
		// tape and tapeInfo start with the same name. assignClipsToTape later renames tapeInfo
		// through that name.
		clip.tape = clip.tapeInfo = tape;
		clip.type = "Movie";
		clip.format = "QT Movie (H.264)";
		clip.tcFmt = 2997;
		clip.inFrame = 100;
		clip.outFrame = 250;
		clip.in2Frame = clip.out2Frame = -1;
		clip.good = 'Y';
		clip.mark = true;
		clip.modifyDate = System.currentTimeMillis();
		clip.gmtDate = 1700000000000L + clip.ID;
		// A null media or poster becomes -1, so callers pass null for clips without them.
		clip.sourceMediaID = media == null ? -1 : media.ID;
		clip.posterID = poster == null ? -1 : poster.ID;
		// The gaps at the first and third places check that nulls survive the round trip, and
		// assertArrayEquals compares all four entries.
		clip.userFields = new String[] { null, "second " + clip.ID, null, "fourth field longer than twelve" };
		// The second clip of a catalog reads back at pos 2, behind the first.
		repository.insertClip(clip, -1);
		return clip;
	}

	public static SSourceMedia media(SQLRepository repository)
	{
		SSourceMedia media = new SSourceMedia(repository.getNextID());
		// The path contains spaces, and the size is above the int range, so the long value must
		// survive storage.
		media.file = "/media/day one/take" + media.ID + ".mov";
		media.size = 5000000000L;
		// A NaN aspect ratio must read back as NaN, which the first test checks with Float.isNaN.
		media.aspectRatio = Float.NaN;
		media.video = "H.264";
		media.userData = "Camera = A\n";
		repository.insertSourceMedia(media);
		return media;
	}

	public static SThumbnail thumbnail(SQLRepository repository, SSourceMedia media)
	{
		SThumbnail thumbnail = new SThumbnail(repository.getNextID());
		thumbnail.mediaID = media.ID;
		// A short fixed byte array, compared byte for byte after it is read back.
		thumbnail.jpegData = new byte[] { (byte) 0xFF, (byte) 0xD8, 0, 1, 2 };
		thumbnail.tcFmt = 25;
		repository.insertThumbnail(thumbnail);
		return thumbnail;
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void catalogsAndClipsWithTheirParts(String url)
	{
		// Opened as a client and not as enterprise.
		SQLRepository repository = Databases.open(url, true, false);
		try
		{
			SCatalog catalog = Databases.catalog(repository, "shoot", -1);
			assertEquals(1, repository.findExistingCatalogs(catalog, -1).size());
			catalog.comment = "first day";
			// The first replace succeeds and sets seqNo on the caller's object to 1.
			assertNull(repository.replaceCatalog(catalog));
			assertEquals(1, catalog.seqNo);
			SCatalog stale = repository.getCatalog(catalog.ID, false);
			// Setting seqNo back to 0 makes this copy stale, so replaceCatalog refuses it and
			// answers the stored catalog.
			stale.seqNo = 0;
			assertEquals(1, repository.replaceCatalog(stale).seqNo, "a stale copy gets the stored catalog back");

			SSourceMedia media = media(repository);
			SSourceMedia storedMedia = repository.getSourceMedia(media.ID, false);
			assertEquals(media.file, storedMedia.file);
			assertEquals(media.size, storedMedia.size);
			assertTrue(Float.isNaN(storedMedia.aspectRatio));
			storedMedia.archiveStatus = "archived";
			assertNull(repository.replaceSourceMedia(storedMedia));
			assertEquals("archived", repository.getSourceMedia(media.ID, false).archiveStatus);

			SThumbnail poster = thumbnail(repository, media);
			assertArrayEquals(poster.jpegData, repository.getThumbnail(poster.ID).jpegData);
			poster.mediaFrame = 12;
			// replaceThumbnail answers true on success, unlike the other replace calls, which
			// answer null.
			assertTrue(repository.replaceThumbnail(poster));
			assertEquals(12, repository.getThumbnails(new int[] { poster.ID })[0].mediaFrame);

			SImportSource source = new SImportSource(repository.getNextID());
			source.file = "/import/shoot.xml";
			source.size = 1234;
			repository.insertImportSource(source);
			assertEquals(1234, repository.getImportSource(source.ID).size);

			STapeInfo tape = new STapeInfo(repository.getNextID());
			tape.tapeName = "Tape " + tape.ID;
			tape.groupID = 0;
			repository.insertTapeInfo(tape);
			tape.location = "shelf 3";
			assertNull(repository.replaceTapeInfo(tape));

			SEvent event = new SEvent(repository.getNextID());
			event.name = "wedding";
			event.groupID = event.userID = event.catalogID = -1;
			repository.insertEvent(event);
			event.notes = "outdoors";
			assertNull(repository.replaceEvent(event));

			SClip first = clip(repository, catalog.ID, tape.tapeName, media, poster);
			// These are set after the insert, so the stored clip still shows eventID -1 until
			// replaceClip below writes them.
			first.importSourceID = source.ID;
			first.eventID = event.ID;
			SClip second = clip(repository, catalog.ID, tape.tapeName, media, null);
			SClip stored = repository.getClip(first.ID);
			assertEquals(first.name, stored.name);
			assertEquals(2997, stored.tcFmt);
			// If the insert left first.typeID unset, the stored type ID for a Movie must be 10.
			assertEquals(first.typeID > 0 ? first.typeID : 10, stored.typeID);
			assertEquals("Movie", stored.type);
			assertEquals('Y', stored.good);
			assertTrue(stored.mark);
			assertEquals(poster.ID, stored.posterID);
			assertEquals(-1, stored.eventID);
			assertArrayEquals(first.userFields, stored.userFields);
			assertEquals(first.ID, repository.getClip(first.clipref).ID);
			assertEquals(2, repository.getClip(second.ID).pos, "appended after the first");

			// This save writes the event and import source that were set on first after the
			// insert.
			assertNull(repository.replaceClip(first));
			stored = repository.getClip(first.ID);
			assertEquals(event.ID, stored.eventID);
			assertEquals(source.ID, stored.importSourceID);
			assertEquals(1, stored.seqNo);
			assertEquals(1, repository.replaceClip(first).seqNo, "a stale clip gets the stored clip back");
			// A freshly read copy carries the current seqNo, so it saves. Its single user field
			// replaces all four.
			stored.userFields = new String[] { "only the first" };
			assertNull(repository.replaceClip(stored));
			assertArrayEquals(stored.userFields, repository.getClip(first.ID).userFields);

			// Positions follow the array order from 0: second moves from 2 to 0, and first stays
			// at 1.
			assertEquals(1, repository.setClipPositions(catalog.ID, new int[] { second.ID, first.ID }), "the first stays at 1");
			assertEquals(0, repository.getClip(second.ID).pos);
			assertEquals(1, repository.getClip(first.ID).pos);

			// second becomes a metaclip with first as its member, and a sequence that uses first
			// and the media, so the getters for both links can be checked.
			SMetaclipMember member = new SMetaclipMember();
			member.metaclipID = second.ID;
			member.subclipID = first.ID;
			member.catalogID = catalog.ID;
			repository.insertMetaclipMember(member);
			assertEquals(first.ID, repository.getMetaclipMembers(second.ID).get(0).subclipID);
			SClipUsage usage = new SClipUsage();
			usage.seqID = second.ID;
			usage.catalogID = catalog.ID;
			usage.srcClipID = first.ID;
			usage.srcMediaID = media.ID;
			usage.track = -1;
			repository.insertClipUsage(usage);
			assertEquals(first.ID, repository.getClipUsagesForSequence(second.ID).get(0).srcClipID);
			assertEquals(media.ID, repository.getSourceMediaForSequence(second.ID).get(0).ID);

			// With true, the catalog comes back with its clip count and its clip type and tape
			// summaries filled in. Both Movie clips show up as MOV.
			SCatalog details = repository.getCatalog(catalog.ID, true);
			assertEquals(2, details.numClips);
			assertEquals("MOV", details.clipTypes);
			assertEquals(tape.tapeName, details.tapes);
			assertEquals(2, repository.getCatalogs(false, true).stream().filter(c -> c.ID == catalog.ID).findFirst().get().numClips);
			STapeInfo tapeDetails = repository.getTapeInfo(tape.tapeName);
			assertEquals("shelf 3", tapeDetails.location);
			assertEquals(2, tapeDetails.numClips);
			// The answer 2 matches the two clips whose tapeInfo carried that tape name.
			assertEquals(2, repository.assignClipsToTape(tape.tapeName, tape.tapeName, "Renamed " + tape.ID));
			assertEquals("Renamed " + tape.ID, repository.getClip(first.ID).tapeInfo);

			// Each delete answers the number of rows it removed, here one each.
			assertEquals(1, repository.deleteMetaclipMembers(second.ID));
			assertEquals(1, repository.deleteClipUsages(second.ID));
			assertTrue(repository.deleteEvent(event.ID));
			repository.deleteTapeInfo(tape.ID);
			assertNull(repository.getTapeInfo(tape.ID));
			// Deleting the poster thumbnail sets posterID back to -1 on the clip that named it.
			assertEquals(1, repository.deleteThumbnails(new int[] { poster.ID }));
			assertEquals(-1, repository.getClip(first.ID).posterID);
		}
		finally
		{
			repository.unlock();
		}
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void deletingThroughTheRecycleBinAndHousekeeping(String url)
	{
		// The client repository has a recycle bin, catalog 0; the server repository deletes at
		// once.
		SQLRepository client = Databases.open(url, true, false);
		SQLRepository server = Databases.open(url, false, false);
		try
		{
			SCatalog catalog = Databases.catalog(client, "to delete", -1);
			SSourceMedia media = media(client);
			SThumbnail poster = thumbnail(client, media);
			SClip binned = clip(client, catalog.ID, "T1", media, poster);
			SClip kept = clip(client, catalog.ID, "T1", null, null);

			// 0 means every clip went. A clip that is already in the bin, deleted without true,
			// counts 1, and so does an unknown ID below.
			assertEquals(0, client.deleteClips(new int[] { binned.ID }, false));
			assertEquals(0, client.getClip(binned.ID).catalogID, "moved to the recycle bin");
			assertEquals(1, client.deleteClips(new int[] { binned.ID }, false), "already in the bin");
			// With true the clip leaves the bin for good.
			assertEquals(0, client.deleteClips(new int[] { binned.ID }, true));
			assertNull(client.getClip(binned.ID));
			assertNotNull(client.getSourceMedia(media.ID, false), "media goes only at housekeeping");

			// Deleting the catalog moves its remaining clip, kept, into the bin.
			client.deleteCatalog(catalog.ID);
			assertNull(client.getCatalog(catalog.ID, false));
			assertEquals(0, client.getClip(kept.ID).catalogID);

			// housekeeping: recent bin clips stay; clips of a vanished catalog and unused media go, media a clip usage names stays
			SClip orphan = clip(server, server.getNextID(), "T2", null, null);
			SSourceMedia used = media(server);
			SThumbnail usedThumbnail = thumbnail(server, used);
			// The usage names used as source media, which keeps it and its thumbnail through
			// housekeeping. Its seqID is kept, the clip that stays in the bin.
			SClipUsage usage = new SClipUsage();
			usage.seqID = kept.ID;
			usage.srcClipID = -1;
			usage.srcMediaID = used.ID;
			server.insertClipUsage(usage);
			// media lost binned, its only clip, so the media and its poster thumbnail are removed.
			// kept is a recent bin clip and stays.
			server.performHousekeeping();
			assertNull(server.getClip(orphan.ID));
			assertNotNull(server.getClip(kept.ID));
			assertNull(server.getSourceMedia(media.ID, false));
			assertNull(server.getThumbnail(poster.ID));
			assertNotNull(server.getSourceMedia(used.ID, false));
			assertNotNull(server.getThumbnail(usedThumbnail.ID));

			// without a recycle bin clips and catalogs go at once
			SCatalog direct = Databases.catalog(server, "direct", -1);
			SClip gone = clip(server, direct.ID, "T3", null, null);
			SClip alsoGone = clip(server, direct.ID, "T3", null, null);
			assertEquals(1, server.deleteClips(new int[] { gone.ID, -5 }, false), "one unknown ID");
			assertNull(server.getClip(gone.ID));
			// Without a bin, deleteCatalog removes the catalog's clips too. It answers a message
			// that starts with Deleted and the catalog name.
			assertTrue(server.deleteCatalog(direct.ID).startsWith("Deleted direct"));
			assertNull(server.getClip(alsoGone.ID));
			// Deleting catalog 0 on the client empties the bin but keeps catalog 0 itself.
			client.deleteCatalog(0);
			assertNull(client.getClip(kept.ID), "emptying the bin");
			assertNotNull(client.getCatalog(0, false));
		}
		finally
		{
			// Both repositories stay locked until here, since Databases.open locked them.
			client.unlock();
			server.unlock();
		}
	}
}
