package telvabex.catdv.server.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import telvabex.catdv.shared.SCatalog;

/** The test databases: each is loaded once per run with its schema script from the main code. */
public final class Databases
{
	private static final Set<String> loaded = new HashSet<String>();

	static final String SERVERS = "telvabex.catdv.server.sql.Databases#servers";

	/** PostgreSQL and MariaDB, at the URLs .ci/test hands over. */
	static Stream<String> servers()
	{
		return Stream.of(load(System.getenv("CATDV_TEST_PG_URL"), "postgres"), load(System.getenv("CATDV_TEST_MYSQL_URL"), "mysql"));
	}

	public static synchronized String load(String url, String script)
	{
		if (url == null)
			throw new IllegalStateException("no URL for " + script + ": run the tests through .ci/test");
		if (loaded.add(url))
		{
			try (InputStream in = Databases.class.getResourceAsStream("/sql/" + script + ".sql");
				Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement())
			{
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
				for (String sql : text.split(";\\s*\n"))
					if (!sql.isBlank())
						stmt.executeUpdate(sql.trim().replaceAll(";$", ""));
			}
			catch (Exception e)
			{
				throw new IllegalStateException("loading " + script + " into " + url, e);
			}
		}
		return url;
	}

	/** A repository as the server makes one, connected. */
	static SQLRepository open(String url, boolean isClient, boolean isEnterprise)
	{
		SQLRepository repository = SQLRepository.newInstance(url, "tester", "localhost", isClient, isEnterprise);
		repository.connect();
		repository.lock();
		return repository;
	}

	/** A new catalog in the given group (-1: none), saved. */
	static SCatalog catalog(SQLRepository repository, String name, int groupID)
	{
		SCatalog catalog = new SCatalog(repository.getNextID());
		catalog.name = name;
		catalog.userID = -1;
		catalog.groupID = groupID;
		catalog.whenCreated = System.currentTimeMillis();
		repository.insertCatalog(catalog);
		return catalog;
	}
}
