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

	/** A new database of that name beside the one CATDV_TEST_PG_URL names, holding the schema; answers its URL. */
	public static String freshPostgres(String name) throws Exception
	{
		String server = System.getenv("CATDV_TEST_PG_URL");
		if (server == null)
			throw new IllegalStateException("no URL for postgres: run the tests through .ci/test");
		try (Connection conn = DriverManager.getConnection(server); Statement stmt = conn.createStatement())
		{
			stmt.execute("DROP DATABASE IF EXISTS " + name);
			stmt.execute("CREATE DATABASE " + name);
		}
		return load(server.replace("/catdv?", "/" + name + "?"), "postgres");
	}

	/** A repository as the server makes one, connected. */
	public static SQLRepository open(String url, boolean isClient, boolean isEnterprise)
	{
		SQLRepository repository = SQLRepository.newInstance(url, "tester", "localhost", isClient, isEnterprise);
		repository.connect();
		repository.lock();
		return repository;
	}

	/** A new catalog in the given group (-1: none), saved. */
	public static SCatalog catalog(SQLRepository repository, String name, int groupID)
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
