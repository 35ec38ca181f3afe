/*
 * Checks, on each server database, the connection-level calls of a client repository: ID
 * allocation, audit logging and reading it back, the schema version, and the statistics text. The
 * repository comes locked from Databases.open and is unlocked and disconnected in finally.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.shared.SAuditLog;

/** Connecting, locking, IDs, the audit log and the statistics, as the server uses them. */
class ConnectionTest
{
	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void connectLockLogAndStats(String url)
	{
		SQLRepository repository = Databases.open(url, true, false);
		try
		{
			assertThrows(RuntimeException.class, repository::lock, "locking twice");
			repository.lock();
			int id = repository.getNextID();
			assertTrue(id >= 1000);
			// Consecutive calls hand out consecutive IDs.
			assertEquals(id + 1, repository.getNextID());
			assertTrue(repository.getCurrentMaxID() > id, "the allocated block ends above the IDs handed out");

			long start = System.currentTimeMillis();
			// The entry is found by the start time, the user tester that Databases.open passes,
			// action 3, and a details text that contains id, so entries from earlier runs do not
			// match.
			assertTrue(repository.logAction(id, 3, "Publish changes", "details " + id, 3));
			List<SAuditLog> entries = repository.getLogEntries(start, 0, "tester", 3, "details " + id, -1);
			assertEquals(1, entries.size());
			SAuditLog entry = entries.get(0);
			assertEquals(id, entry.catalogID);
			assertEquals(3, entry.numClips);
			assertEquals("localhost", entry.logHost);
			// Looking back one minute with action 6 and no user or details filter finds the
			// Connect entry that was written when the repository was opened.
			assertTrue(repository.getLogEntries(start - 60000, 0, null, 6, null, -1).stream().anyMatch(e -> e.action.equals("Connect")));

			assertEquals(SQLRepository.SCHEMA, repository.getSchemaVersion());
			String stats = repository.appendStats(new StringBuffer()).toString();
			assertTrue(stats.contains("Catalogs: ") && stats.contains("Max ID: " + repository.getCurrentMaxID()), stats);
			assertFalse(stats.contains("**"), stats);
			assertTrue(repository.getShortStats().endsWith(" catalogs"));
		}
		finally
		{
			repository.unlock();
			repository.disconnect();
		}
	}
}
