/*
 * Runs one clip round trip and a few searches on an embedded H2 file database and an in-memory
 * Derby database. Each database loads its schema through Databases.load and reuses ClipTest's
 * helpers. The test checks that the repository gets the subclass matching the URL, that a stored
 * clip reads back intact, and how name and user-field search terms match, with _ taken literally.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;

/** H2 and Derby (JavaDB), embedded: connect, save clips and find them again. */
class EmbeddedDatabaseTest
{
	/**
	 * One temporary folder serves both runs, and only H2 writes files into it.
	 */
	@TempDir
	static Path folder;

	@ParameterizedTest
	@ValueSource(strings = { "h2", "javadb" })
	void connectInsertAndQueryClips(String database)
	{
		// H2 keeps a file in the temporary folder, and NON_KEYWORDS=VALUE stops H2 from treating
		// VALUE as a keyword. Derby runs in memory.
		String url = database.equals("h2") ? "jdbc:h2:" + folder.resolve("catdv") + ";NON_KEYWORDS=VALUE" : "jdbc:derby:memory:catdv";
		// Derby gets create=true only for loading the schema. The repository then opens the
		// existing in-memory database by the plain URL.
		Databases.load(database.equals("h2") ? url : url + ";create=true", database);
		SQLRepository repository = Databases.open(url, false, false);
		try
		{
			assertEquals(database.equals("h2") ? SQLRepository_H2.class : SQLRepository_JavaDB.class, repository.getClass());
			assertEquals(SQLRepository.SCHEMA, repository.getSchemaVersion());
			SCatalog catalog = Databases.catalog(repository, "embedded", -1);
			SSourceMedia media = ClipTest.media(repository);
			ClipTest.thumbnail(repository, media);
			SClip clip = ClipTest.clip(repository, catalog.ID, "Tape 1", media, null);
			// The underscore, space and percent sign in the name set up the search checks below.
			clip.name = "Harbour_view 50%";
			assertNull(repository.replaceClip(clip));
			SClip stored = repository.getClip(clip.clipref);
			assertEquals(clip.name, stored.name);
			assertArrayEquals(clip.userFields, stored.userFields);

			// A query with no terms counts every clip of the catalog, here only this one.
			assertEquals(1, repository.prepareSearch(new QueryDefinition(catalog.ID, null, -1)));
			QueryDefinition query = new QueryDefinition(catalog.ID, null, -1);
			// _VIEW 50% matches the name even though the case differs, and fourth matches the text
			// of a user field. Only this clip satisfies both terms.
			query.terms = new QueryTerm[] { new QueryTerm(1, 0, "_VIEW 50%", true, false, false), new QueryTerm(1003, 0, "fourth", false, false, false) };
			repository.prepareSearch(query);
			// The Query getters read back the results of the most recent prepareSearch.
			List<SClip> found = repository.getQueryClips(0);
			assertEquals(List.of(clip.ID), found.stream().map(c -> c.ID).toList());
			assertEquals(1, repository.getQuerySourceMedias(0).size());
			assertNull(repository.getQueryThumbnails(true, false, 0).get(0).jpegData, "a thumbnail without its data");
			query.terms = new QueryTerm[] { new QueryTerm(1, 0, "x_view", true, false, false) };
			assertEquals(0, repository.prepareSearch(query), "_ is no wildcard");
			// The statistics count exactly one clip, the one saved above.
			assertTrue(repository.appendStats(new StringBuffer()).toString().contains("Clips: 1"));
		}
		finally
		{
			repository.unlock();
		}
	}
}
