package telvabex.common.io.fcp;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import telvabex.catdv.server.sql.Databases;

/**
 * A fresh PostgreSQL database catdv_fcp7, on the server CATDV_TEST_PG_URL names, holding the schema
 * and the clips of fcp7-example.sql. Made once per test run.
 */
public class FCP7ExampleDatabase
{
	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			String db = Databases.freshPostgres("catdv_fcp7");
			try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement()) {
				for (String sql : new String(FCP7ExampleDatabase.class.getResourceAsStream("/fcp7-example.sql").readAllBytes(), StandardCharsets.UTF_8).split(";"))
					if (!sql.isBlank())
						s.execute(sql);
			}
			url = db;
		}
		return url;
	}
}
