/*
 * Tests the REST API end to end over real HTTP. A one-time setup loads the test database, starts
 * the in-memory directory, copies the built plug-in jars, creates two roles, a group and a catalog
 * through a direct repository connection, and then starts the server on a free port. Each test
 * drives the API through Client objects, each with its own cookie jar and so its own session, and
 * parses every reply with JSONDeserializer. The admin connection stays open beside the server to
 * grant permissions and plant rows, and teardown stops both servers and clears the related system
 * properties.
 */
package telvabex.catdv.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import telvabex.catdv.server.Server;
import telvabex.catdv.server.logic.Directory;
import telvabex.catdv.server.sql.Databases;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.RequestContext;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The REST API over HTTP, against the started server in enterprise mode on PostgreSQL, with users
 * logging on through the in-memory directory: jo (Editors) maps to the role "REST Editor" and gets
 * every permission on the test catalog's group, vi (Staff only) maps to "REST Viewer" and gets none.
 */
class RESTServiceTest {

	static InMemoryDirectoryServer directory;
	static Server server;
	static SQLRepository admin;
	/**
	 * Ends in a slash, so paths such as "clips/12" are appended as they are.
	 */
	static String api;
	/**
	 * Set in setup and read by every test; each clip the tests create goes into this catalog.
	 */
	static int groupID, catalogID;
	/**
	 * Temporary folder holding the plugins and share folders and the files the tests write.
	 */
	static Path dir;

	/** A web client with its own session cookie. */
	static class Client {
		/**
		 * A separate CookieManager per client means requests after logOn carry that client's
		 * session, and two Clients never share one.
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<String> send(String method, String path, String body) throws Exception {
			// A null body sends no body at all, which is what the GET and DELETE calls here pass.
			HttpRequest request = HttpRequest.newBuilder(URI.create(api + path))
					.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build();
			// HttpClient returns any status without throwing, so tests can assert 400, 403 and 404
			// directly.
			return http.send(request, BodyHandlers.ofString());
		}

		/** The JSON reply envelope of a call that answers HTTP 200. */
		JSONObject reply(String method, String path, String body) throws Exception {
			HttpResponse<String> response = send(method, path, body);
			// The body is the failure message, so a wrong status shows what the server said.
			assertEquals(200, response.statusCode(), response.body());
			return (JSONObject) new JSONDeserializer(response.body()).deserialise();
		}

		JSONObject data(String method, String path, String body) throws Exception {
			// A 200 reply can still carry a status other than OK, such as AUTH or MODIFIED. This
			// method insists on OK and returns only the data member.
			JSONObject reply = reply(method, path, body);
			assertEquals("OK", reply.getString("status"), reply.toString());
			return reply.getJSONObject("data");
		}

		Client logOn(String name) throws Exception {
			// Both test accounts use the same password; because this goes through data, a refused
			// logon fails the test here.
			data("POST", "session", "{\"username\": \"" + name + "@corp.example.com\", \"password\": \"secret\"}");
			return this;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The returned URL is the one both the admin connection and the server use.
		String url = Databases.load(System.getenv("CATDV_TEST_PG_URL"), "postgres");
		directory = Directory.start();
		// The group mappings must be set before the server starts: the first directory group maps
		// to the editor role, the second to the viewer role, and logging on requires membership of
		// the second.
		System.setProperty("ldap.map.group1", "Editors");
		System.setProperty("ldap.map.catdvrole1", "REST Editor");
		System.setProperty("ldap.map.group2", "Staff");
		System.setProperty("ldap.map.catdvrole2", "REST Viewer");
		System.setProperty("ldap.requiredgroup", "Staff");
		dir = Files.createTempDirectory("catdv-rest");
		Path plugins = Files.createDirectory(dir.resolve("plugins"));
		// Only jars named *-plugin.jar in target are copied, and try-with-resources closes the
		// directory stream.
		try (var jars = Files.newDirectoryStream(Path.of("target"), "*-plugin.jar")) {
			for (Path jar : jars)
				Files.copy(jar, plugins.resolve(jar.getFileName()));
		}
		System.setProperty("catdv.plugins", plugins.toString());
		System.setProperty("catdv.share", Files.createDirectory(dir.resolve("share")).toString());

		admin = SQLRepository.newInstance(url, "tester", "localhost", false, true);
		admin.connect();
		// Every use of admin is bracketed by lock and unlock, with unlock in finally so a failed
		// insert leaves nothing locked.
		admin.lock();
		try {
			admin.setUser("Administrator");
			for (String name : new String[] { "REST Editor", "REST Viewer" }) {
				SRole role = new SRole(admin.getNextID());
				role.name = name;
				admin.insertRole(role);
			}
			// The group and catalog names carry their fresh IDs, so each run's names differ from
			// those of earlier runs in the same database.
			SGroup group = new SGroup(groupID = admin.getNextID());
			group.name = "REST " + groupID;
			admin.insertGroup(group);
			SCatalog catalog = new SCatalog(catalogID = admin.getNextID());
			catalog.name = "REST clips " + catalogID;
			catalog.userID = -1;
			catalog.groupID = groupID;
			admin.insertCatalog(catalog);
		}
		finally {
			admin.unlock();
		}
		int port;
		// Binding port 0 gets a free port, and the socket is closed again before the server binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = Server.start(url, port, true, true);
		api = "http://127.0.0.1:" + port + "/catdv/api/2/";
	}

	@AfterAll
	static void stop() {
		server.stop();
		directory.shutDown(true);
		// The list includes ldap.url and ldap.useFullUID, which this class never sets itself.
		for (String key : new String[] { "ldap.url", "ldap.useFullUID", "ldap.map.group1", "ldap.map.catdvrole1", "ldap.map.group2",
				"ldap.map.catdvrole2", "ldap.requiredgroup", "catdv.plugins", "catdv.share" })
			System.clearProperty(key);
	}

	/** jo, logged on, with every permission on the test group. */
	static Client editor() throws Exception {
		Client jo = new Client().logOn("jo");
		// The user's ID is only known after logon, which is why the permission is granted here;
		// getInt falls back to -1 if the member is missing.
		int userID = jo.data("GET", "session", null).getInt("userID", -1);
		admin.lock();
		try {
			// 4095 has its twelve low bits set, which is how this test grants every permission on
			// the group.
			admin.savePermission(userID, groupID, 4095);
		}
		finally {
			admin.unlock();
		}
		return jo;
	}

	@Test
	void logOnWithDirectoryUserAndLogOff() throws Exception {
		Client client = new Client();
		// With no session a call still answers HTTP 200, and the envelope's status of AUTH marks
		// it, whereas a wrong password below gets 403.
		assertEquals("AUTH", client.reply("GET", "clips/1", null).getString("status"));
		assertEquals(403, client.send("POST", "session", "{\"username\": \"jo@corp.example.com\", \"password\": \"wrong\"}").statusCode());

		assertEquals("jo@corp.example.com", client.logOn("jo").data("GET", "session", null).getString("userName"));
		assertEquals("OK", client.reply("GET", "commands", null).getString("status"));
		// After logoff the same cookie jar no longer counts as logged on.
		client.reply("DELETE", "session", null);
		assertEquals("AUTH", client.reply("GET", "commands", null).getString("status"));
	}

	@Test
	void insertGetQueryUpdateAndDeleteClips() throws Exception {
		Client jo = editor();
		// A timecode of frm frames in format 25, a whole 25 fps rate, so 250 frames is ten
		// seconds.
		String tc = "{\"frm\": %d, \"fmt\": 25}";
		JSONObject beach = jo.data("POST", "clips", "{\"catalogID\": " + catalogID + ", \"name\": \"rest beach\", \"in\": " + String.format(tc, 0)
				+ ", \"out\": " + String.format(tc, 250) + ", \"userFields\": {\"U1\": \"sand\", \"U3\": \"sun\"}}");
		int beachID = beach.getInt("ID", 0);
		// With neither in nor out given, the insert is answered with 400.
		assertEquals(400, jo.send("POST", "clips", "{\"catalogID\": " + catalogID + ", \"name\": \"rest untimed\"}").statusCode());
		// a sequence using part of the beach clip and its media file: nested objects in an array; its format comes from out
		SSourceMedia media = new SSourceMedia(0);
		admin.lock();
		try {
			// The media row goes in through admin; its start of 40 is what the query below expects
			// as the sequence item's mediaStart.
			media.ID = admin.getNextID();
			media.file = "/media/rest beach.mov";
			media.start = 40;
			media.tcFmt = 25;
			media.aspectRatio = Float.NaN;
			admin.insertSourceMedia(media);
		}
		finally {
			admin.unlock();
		}
		// The item takes clip frames 50 to 150 into sequence frames 0 to 100, so both spans are
		// 100 frames long.
		JSONObject harbour = jo.data("POST", "clips", "{\"catalogID\": " + catalogID + ", \"name\": \"rest harbour\", \"type\": \"seq\", "
				+ "\"out\": " + String.format(tc, 100) + ", \"seqItems\": [{\"clipID\": " + beachID + ", \"clipMediaID\": " + media.ID + ", \"track\": 1, \"seqIn\": " + String.format(tc, 0) + ", \"seqOut\": " + String.format(tc, 100)
				+ ", \"clipIn\": " + String.format(tc, 50) + ", \"clipOut\": " + String.format(tc, 150) + "}]}");
		assertEquals("seq", harbour.getString("type"));
		// JSONDeserializer gives whole numbers as Long, hence 25L and 150L.
		assertEquals(25L, harbour.getJSONObject("in").get("fmt"));
		assertEquals(150L, ((JSONObject) harbour.getJSONArray("seqItems").get(0)).getJSONObject("clipOut").get("frm"));

		JSONObject got = jo.data("GET", "clips/" + beachID + "?include=history,userFields", null);
		// JSONObject.toString writes member names bare, as in this expected text.
		assertEquals("{U1:\"sand\",U3:\"sun\"}", got.getJSONObject("userFields").toString());
		// History lines are tab-separated, and the newest one records the web interface, the
		// logged-on user and the creation.
		assertTrue(got.getString("history").endsWith("\tWeb Interface [jo@corp.example.com]\tCreated clip\n"), got.getString("history"));
		String xml = jo.send("GET", "clips/" + beachID + "?fmt=xml", null).body();
		// The XML reply has the same envelope as JSON, with status first and then data, under a
		// root reply element.
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reply><status>OK</status><data><ID>" + beachID + "</ID>"), xml);

		// The filter keeps this catalog's clips whose names start with "rest ", sorted by name
		// descending so harbour comes before beach. It is URL-encoded because it holds spaces and
		// parentheses.
		String query = "clips?filter=" + URLEncoder.encode("and((clip.catalog.name)eq(REST clips " + catalogID + "))and((clip.name)startsWith(rest ))", StandardCharsets.UTF_8) + "&sortBy=name&sortDir=desc";
		JSONObject page = jo.data("GET", query + "&take=1", null);
		// take=1 limits the items returned, but totalItems still counts both matches.
		assertEquals(2L, page.get("totalItems"));
		JSONObject found = (JSONObject) page.getJSONArray("items").get(0);
		assertEquals("rest harbour", found.getString("name"));
		assertEquals(40L, ((JSONObject) found.getJSONArray("seqItems").get(0)).getJSONObject("mediaStart").get("frm"), "the item's media, not the sequence's");
		// skip=1 drops the first match, leaving only beach.
		JSONArray rest = jo.data("GET", query + "&skip=1", null).getJSONArray("items");
		assertEquals(1, rest.size());
		assertEquals("rest beach", ((JSONObject) rest.get(0)).getString("name"));

		// a blank line early in the history, then a stale update
		admin.lock();
		try {
			SClip stored = admin.getClip(beachID);
			// This prepends an older history that contains an empty line and eleven edits, so the
			// update below appends to a history with a blank line in it.
			stored.history = "1\tDesktop\tImported\n\n" + "2\tDesktop\tEdited\n".repeat(11) + stored.history;
			admin.replaceClip(stored);
		}
		finally {
			admin.unlock();
		}
		// seqNo is the version the client read, and an update sends it back.
		long seqNo = (Long) jo.data("GET", "clips/" + beachID, null).get("seqNo");
		assertEquals("rest beach 2", jo.data("PUT", "clips/" + beachID, "{\"name\": \"rest beach 2\", \"seqNo\": " + seqNo + "}").getString("name"));
		// Sending the old seqNo again after a successful update answers MODIFIED, with data
		// holding the current seqNo, one more than the one read.
		JSONObject stale = jo.reply("PUT", "clips/" + beachID, "{\"name\": \"rest beach 3\", \"seqNo\": " + seqNo + "}");
		assertEquals("MODIFIED", stale.getString("status"));
		assertEquals(seqNo + 1, stale.get("data"));

		// The viewer account has no permission on the group, so both a delete and an insert are
		// refused with 403.
		Client vi = new Client().logOn("vi");
		assertEquals(403, vi.send("DELETE", "clips/" + beachID, null).statusCode());
		assertEquals(403, vi.send("POST", "clips", "{\"catalogID\": " + catalogID + ", \"name\": \"rest denied\", \"in\": " + String.format(tc, 0) + "}").statusCode());

		jo.data("DELETE", "clips/" + beachID, null);
		// A deleted clip and an unknown resource both give 404, while a non-numeric clip ID gives
		// 400.
		assertEquals(404, jo.send("GET", "clips/" + beachID, null).statusCode());
		assertEquals(404, jo.send("GET", "nothing", null).statusCode());
		assertEquals(400, jo.send("GET", "clips/twelve", null).statusCode());
	}

	@Test
	void requestParametersBeforeAnyLookUp() throws Exception {
		// A proxy answers four request methods and returns null for every other one, so no servlet
		// container is needed.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getServletPath" -> "/api";
					case "getRequestURI" -> "/catdv/api/2/clips";
					case "getPathInfo" -> "/2/clips";
					case "getParameterMap" -> Map.of("Take", new String[] { "5" });
					default -> null;
				});
		// The map holds "Take" but the answer comes under "take", so the parameter map comes back
		// keyed in lower case before any lookup is made.
		assertEquals("5", new RequestContext(null, RequestContext.METHOD_GET, request, null).getParameters().get("take")[0]);
	}

	@Test
	void listAndRunPluginCommands() throws Exception {
		Client jo = editor();
		JSONArray commands = jo.reply("GET", "commands", null).getJSONArray("data");
		String info = run(jo, commands, "Test Client Info", "[]", "[]").getString("message");
		assertTrue(info.contains("Logged On User Name: jo@corp.example.com\n"), info);
		// A single empty argument is passed, and the result names a follow-up command that has no
		// id.
		JSONObject result = run(jo, commands, "Test Chained Actions", "[]", "[\"\"]");
		assertEquals(4L, result.get("resultMode"));
		JSONObject chained = result.getJSONObject("chainedCommand");
		assertEquals(null, chained.get("id"));
		// Fourteen arguments with "typed" at index 1; the command echoes them as "index: value"
		// lines.
		String arguments = "[\"\", \"typed\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"Print Arguments\"]";
		// A chained command without an id is run through commands/-1 and found by its name.
		String message = jo.data("POST", "commands/-1", "{\"commandName\": \"" + chained.getString("name") + "\", \"arguments\": " + arguments + "}")
				.getString("message");
		assertTrue(message.startsWith("0: \n1: typed\n2: \n"), message);

		// The archive command needs a real file, so a small one is written into the temporary
		// folder.
		Path movie = Files.writeString(dir.resolve("archive.mov"), "movie");
		SClip clip = new SClip(0);
		admin.lock();
		try {
			SSourceMedia media = new SSourceMedia(admin.getNextID());
			media.file = movie.toString();
			media.aspectRatio = Float.NaN;
			admin.insertSourceMedia(media);
			clip.ID = admin.getNextID();
			clip.catalogID = catalogID;
			clip.name = "archived by a plug-in";
			clip.typeID = 10;
			clip.sourceMediaID = media.ID;
			// Every unused reference on the clip is set to -1 before insert.
			clip.userID = clip.importSourceID = clip.posterID = clip.eventID = clip.in2Frame = clip.out2Frame = -1;
			admin.insertClip(clip, -1);
		}
		finally {
			admin.unlock();
		}
		result = run(jo, commands, "Test Archive Files", "[" + clip.ID + "]", "[]");
		assertEquals("Initiated archive of 1 file(s)", result.getString("message"));
		admin.lock();
		try {
			// The archive status is stored on the media row, so it is read back through admin
			// rather than the API.
			String status = admin.getSourceMedia(clip.sourceMediaID, false).archiveStatus;
			assertTrue(status.startsWith("Archiving to 'Tape "), status);
		}
		finally {
			admin.unlock();
		}
	}

	/** Runs the listed command, past the caution an uncertified plug-in gives first in a session. */
	private static JSONObject run(Client client, JSONArray commands, String name, String clipIDs, String arguments) throws Exception {
		// orElseThrow fails the test if no listed command has this name, for instance when the
		// plug-in jars were not loaded.
		Object id = commands.stream().map(c -> (JSONObject) c).filter(c -> c.getString("name").equals(name)).findFirst().orElseThrow().get("id");
		String body = "{\"commandName\": \"" + name + "\", \"clipIDs\": " + clipIDs + ", \"arguments\": " + arguments + "}";
		JSONObject result = client.data("POST", "commands/" + id, body);
		// The first run in a session may answer with a CAUTION message instead of running; sending
		// the same request again runs the command.
		return result.getString("message").startsWith("CAUTION") ? client.data("POST", "commands/" + id, body) : result;
	}
}
