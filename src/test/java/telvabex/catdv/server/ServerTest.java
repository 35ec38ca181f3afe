/*
 * Covers both ends of the server start. main, run in a child JVM, must exit with an error for each
 * bad licence. Server.start, given a database seeded with an old clip and a roleless user, must
 * load the plug-ins, serve HTTP, remove the clip and assign a role. Stopping must then shut the
 * plug-ins down and close the port.
 */
package telvabex.catdv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.sql.ClipTest;
import telvabex.catdv.server.sql.Databases;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SUser;

/** The server start: main refuses without a valid licence; behind it the repository, plug-ins and web container run. */
class ServerTest
{
	/** Runs main in its own JVM with the given settings file and answers its exit code and error output. */
	private static String refusal(String settings) throws Exception
	{
		// A fresh working directory means the child can see no catdv.properties except one written
		// here, and a null argument leaves it with none.
		Path dir = Files.createTempDirectory("catdv-server");
		if (settings != null)
			Files.writeString(dir.resolve("catdv.properties"), settings);
		// The child gets this JVM's class path, so it runs the same Server class as the tests.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir.toFile()).start();
		// Standard error is read to its end before waiting, so the message is complete when the
		// exit code is checked.
		String err = new String(process.getErrorStream().readAllBytes()).trim();
		assertNotEquals(0, process.waitFor());
		return err;
	}

	@Test
	void mainRefusesMissingMalformedAndKilledCodes() throws Exception
	{
		assertEquals("No registration code specified (missing catdv.properties file?)", refusal(null));
		// The parse failure reaches standard error as the NumberFormatException message.
		assertTrue(refusal("reg.user=Jo Bloggs\nreg.code=[[[[-]]]]").startsWith("For input string"));
		assertEquals("Bad reg code", refusal("reg.user=Jo Bloggs\nreg.code=O28F-DF4L-7WVT-X5Y5-BXI8-X01L-LD9E\n"));
	}

	/** On MariaDB without the publisher's licence option; the start also runs housekeeping and, with catdv.useRoles, the roles check. */
	@ParameterizedTest
	@ValueSource(strings = { "CATDV_TEST_PG_URL:postgres:true", "CATDV_TEST_MYSQL_URL:mysql:false" })
	void startServesTheContextWithThePluginsAndStopShutsThemDown(String database) throws Exception
	{
		// Each value holds an environment variable, a dialect and a flag. The flag is the last
		// argument of Server.start and decides below whether index.html answers 200 or 404.
		String[] names = database.split(":");
		String url = Databases.load(System.getenv(names[0]), names[1]);
		SQLRepository repository = Databases.open(url, false, true);
		SClip binned = ClipTest.clip(repository, 0, "Tape 1", null, null);
		// 15 days of 86,400,000 ms each puts the clip 1,296,000,000 ms in the past; it is expected
		// to be gone after the start.
		binned.modifyDate = System.currentTimeMillis() - 15 * 24 * 3600 * 1000L;
		repository.replaceClip(binned);
		SUser roleless = new SUser(repository.getNextID());
		roleless.name = "roleless" + roleless.ID;
		// This user has no role; the start must give it a positive role ID when catdv.useRoles is
		// set.
		roleless.roleID = -1;
		repository.insertUser(roleless);
		repository.savePermission(roleless.ID, 0, 1);
		// The repository is released before the server starts and locked again only to read back
		// the results.
		repository.unlock();
		// Only jars named *-plugin.jar from target are copied, and both the Bulk summary check and
		// the ExamplePlugin shutdown output depend on them.
		Path plugins = Files.createTempDirectory("catdv-plugins");
		try (var jars = Files.newDirectoryStream(Path.of("target"), "*-plugin.jar"))
		{
			for (Path jar : jars)
				Files.copy(jar, plugins.resolve(jar.getFileName()));
		}
		System.setProperty("catdv.plugins", plugins.toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}

		// The property is set only around the start and cleared at once, so it does not reach
		// other tests.
		System.setProperty("catdv.useRoles", "true");
		Server server = Server.start(url, port, false, Boolean.parseBoolean(names[2]));
		System.clearProperty("catdv.useRoles");
		assertTrue(PluginFramework.getSharedInstance().getPluginSummary().contains("Bulk"), PluginFramework.getSharedInstance().getPluginSummary());
		HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/catdv/index.html").openConnection();
		assertEquals(names[2].equals("true") ? 200 : 404, page.getResponseCode());
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/catdv/api/2/session").openConnection()).getResponseCode());
		repository.lock();
		assertNull(repository.getClip(binned.ID), "housekeeping at start");
		assertTrue(repository.getUser(roleless.ID).roleID > 0, "a role at start");
		repository.unlock();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The output of stop is captured to find the plug-in's shutdown line, and the finally
		// restores System.out even if stop throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			server.stop();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("ExamplePlugin.shutdown"), printed.toString());
		// With the server stopped nothing listens on the port, so opening the connection itself
		// fails.
		assertThrows(IOException.class, () -> ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/catdv/index.html").openConnection()).getResponseCode());
	}
}
