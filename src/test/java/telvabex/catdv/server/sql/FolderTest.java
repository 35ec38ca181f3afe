/*
 * Checks, on each test database, that folders, smart folders and settings are refused on a
 * workgroup repository and round-trip on an enterprise one. Two repositories are opened on the
 * same URL, differing only in the last open flag, and both are unlocked in the finally block
 * whatever fails. Each kind of record goes through insert, read, a replace that succeeds, a
 * replace with a stale seqNo where there is one, and delete.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SUser;

/** Folders, smart folders and settings (enterprise only). */
class FolderTest
{
	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void foldersSmartFoldersAndSettings(String url)
	{
		SQLRepository workgroup = Databases.open(url, false, false);
		SQLRepository repository = Databases.open(url, false, true);
		try
		{
			// On the workgroup repository the folder and smart-folder lists come back as null
			// rather than as empty arrays, and the settings list is empty.
			assertNull(workgroup.getFolders(-1, -1, -1, true));
			assertNull(workgroup.getSmartFolders(true));
			assertTrue(workgroup.getSettingsBrief().isEmpty());

			SCatalog catalog = Databases.catalog(repository, "foldered", -1);
			// a and b are fresh IDs with no clips inserted for them; storing them as b, a shows
			// the folder keeps the IDs it is given, in that order.
			int a = repository.getNextID(), b = repository.getNextID();
			SFolder folder = new SFolder(repository.getNextID());
			folder.name = "selects";
			folder.catalogID = catalog.ID;
			folder.userID = folder.groupID = -1;
			folder.clipIDs = new int[] { b, a };
			repository.insertFolder(folder);
			assertArrayEquals(new int[] { b, a }, repository.getFolder(folder.ID).clipIDs);
			SFolder[] listed = repository.getFolders(catalog.ID, -1, -1, true);
			assertEquals(1, listed.length);
			assertArrayEquals(new int[] { b, a }, listed[0].clipIDs, "members are clip IDs, not positions");
			folder.clipIDs = new int[] { a };
			// A replace that succeeds returns null.
			assertNull(repository.replaceFolder(folder));
			// Setting seqNo back to 0 makes this copy stale, since the stored folder is at seqNo 1
			// after one replace, so the replace is refused and the stored folder is returned,
			// leaving its clipIDs at { a }.
			folder.seqNo = 0;
			assertEquals(1, repository.replaceFolder(folder).seqNo, "a stale copy gets the stored folder back");
			assertArrayEquals(new int[] { a }, repository.getFolder(folder.ID).clipIDs);
			repository.deleteFolder(folder.ID);
			assertNull(repository.getFolder(folder.ID));

			// a user in no group sees the smart folders that are his own
			SUser loner = new SUser(repository.getNextID());
			loner.name = "loner" + loner.ID;
			loner.roleID = -1;
			repository.insertUser(loner);
			SSmartFolder mine = new SSmartFolder(repository.getNextID());
			mine.name = "my query";
			mine.userID = loner.ID;
			mine.groupID = -1;
			mine.query = "<query/>";
			repository.insertSmartFolder(mine);
			SSmartFolder shared = new SSmartFolder(repository.getNextID());
			shared.name = "shared query";
			shared.userID = -1;
			shared.groupID = 0;
			repository.insertSmartFolder(shared);
			// shared belongs to no user but to group 0, so the loner, who is in no group, sees
			// only mine, while Administrator also sees shared.
			repository.setUser(loner.name);
			assertEquals(List.of(mine.ID), Arrays.stream(repository.getSmartFolders(true)).map(f -> f.ID).toList());
			repository.setUser("Administrator");
			assertTrue(Arrays.stream(repository.getSmartFolders(true)).anyMatch(f -> f.ID == shared.ID));
			mine.notes = "edited";
			assertNull(repository.replaceSmartFolder(mine));
			assertEquals("edited", repository.getSmartFolder(mine.ID).notes);
			repository.deleteSmartFolder(mine.ID);
			assertNull(repository.getSmartFolder(mine.ID));

			SSettings settings = new SSettings(repository.getNextID());
			settings.type = 7;
			settings.name = "layout " + settings.ID;
			// The value holds a zero byte and a byte above 127, so the round trip checks that the
			// blob is kept byte for byte.
			settings.value = new byte[] { 1, 2, 3, 0, (byte) 200 };
			settings.groupID = -1;
			repository.insertSettings(settings);
			assertArrayEquals(settings.value, repository.getSettings((short) 7, settings.name, -1).get(0).value);
			// The brief form of a settings record comes back with a null value, while the full
			// read returns the bytes.
			assertNull(repository.getSettingsBrief(settings.ID).value);
			assertTrue(repository.getSettingsBrief().stream().anyMatch(x -> x.ID == settings.ID));
			settings.value = new byte[] { 9 };
			assertNull(repository.replaceSettings(settings));
			// As with the folder, a copy at seqNo 0 is stale after one replace, and the stored
			// record at seqNo 1 is returned.
			settings.seqNo = 0;
			assertEquals(1, repository.replaceSettings(settings).seqNo);
			assertArrayEquals(new byte[] { 9 }, repository.getSettings(settings.ID).value);
			repository.deleteSettings(settings.ID);
			assertNull(repository.getSettings(settings.ID));
		}
		finally
		{
			// Both repositories are released here even when an assertion fails.
			workgroup.unlock();
			repository.unlock();
		}
	}
}
