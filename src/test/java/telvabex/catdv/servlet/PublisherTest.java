/*
 * Starts the whole server on a PostgreSQL test database, with an SMTP catcher on loopback, and
 * drives the publisher's pages over HTTP as a browser would. start fills two catalogs with three
 * clips, points the server's mail settings at the catcher through system properties and picks a
 * free port, and stop shuts both down after all tests. Each test uses a new HttpClient with its
 * own cookie store, so it gets its own session and basket, and checks the returned HTML and the
 * mail the catcher received.
 */
package telvabex.catdv.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

import telvabex.catdv.server.Server;
import telvabex.catdv.server.sql.ClipTest;
import telvabex.catdv.server.sql.Databases;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

/** The Live HTML Publisher over HTTP against the started server on PostgreSQL: pages, basket, e-mail, stats. */
class PublisherTest
{
	/**
	 * Set once in start and shared by all tests.
	 */
	private static Server server;
	private static Wiser smtp;
	private static String base;
	private static SCatalog zulu, alpha;
	private static SClip first, second, other;
	private static SThumbnail poster;

	@BeforeAll
	static void start() throws Exception
	{
		String url = Databases.load(System.getenv("CATDV_TEST_PG_URL"), "postgres");
		SQLRepository repository = Databases.open(url, false, false);
		try
		{
			zulu = Databases.catalog(repository, "Publisher Zulu", -1);
			alpha = Databases.catalog(repository, "Publisher Alpha", -1);
			SSourceMedia media = ClipTest.media(repository);
			// The second line has no " = ", so the clip page must cope with a metadata line that
			// has no key.
			media.userData = "Camera = A\nno key here\n";
			repository.replaceSourceMedia(media);
			poster = ClipTest.thumbnail(repository, media);
			first = ClipTest.clip(repository, zulu.ID, "Tape 1", media, poster);
			// The notes hold markup, which the pages must show escaped, and a delimiter after
			// which "marker at 5s" is shown apart from the notes.
			first.notes = "first <i>notes</i>\nT\u010AM:\nmarker at 5s";
			repository.replaceClip(first);
			// second has no poster and other lies in the second catalog; the details and basket
			// tests rely on both.
			second = ClipTest.clip(repository, zulu.ID, "Tape 2", media, null);
			other = ClipTest.clip(repository, alpha.ID, "Tape 3", null, null);
		}
		finally
		{
			repository.unlock();
		}
		// Port 0 lets the SMTP catcher take any free port; the port it got goes into mail.host,
		// and mail.to names the desk address that receives each sent basket.
		smtp = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()));
		smtp.start();
		System.setProperty("mail.host", "127.0.0.1:" + smtp.getServer().getPortAllocated());
		System.setProperty("mail.to", "desk@example.com");
		int port;
		// A free port is found by opening and closing a socket on port 0, and the server is then
		// started on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = Server.start(url, port, false, true);
		base = "http://127.0.0.1:" + port + "/catdv/";
	}

	@AfterAll
	static void stop()
	{
		server.stop();
		smtp.stop();
	}

	private static HttpResponse<byte[]> fetch(HttpClient client, String path) throws Exception
	{
		// The body is kept as bytes so thumbnails can be compared exactly; get decodes it as UTF-8
		// for the HTML pages.
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), BodyHandlers.ofByteArray());
	}

	private static String get(HttpClient client, String path) throws Exception
	{
		return new String(fetch(client, path).body(), StandardCharsets.UTF_8);
	}

	private static HttpClient visitor()
	{
		// A new cookie store per client means a new server session, which keeps the baskets apart.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@Test
	void browseCatalogsClipListClipPageDetailsAndThumbnail() throws Exception
	{
		HttpClient client = visitor();
		String byName = get(client, "catalogs.jsp?order=Name"), byNameDown = get(client, "catalogs.jsp?order=-Name");
		// order=Name lists Alpha before Zulu, and -Name reverses that.
		assertTrue(byName.indexOf("Publisher Alpha") < byName.indexOf("Publisher Zulu"), byName);
		assertTrue(byNameDown.indexOf("Publisher Zulu") < byNameDown.indexOf("Publisher Alpha"), byNameDown);
		// The catalog row links to its clip list and shows its count of 2 clips.
		assertTrue(byName.contains("<a href=\"listClips?catalog=" + zulu.ID + "\">Publisher Zulu</a></td><td>2</td>"), byName);

		String list = get(client, "listClips?catalog=" + zulu.ID);
		assertTrue(list.contains("<p>2 clips</p>") && list.contains("name=\"c_" + second.ID + "\""), list);
		assertTrue(list.contains("<a href=\"clip.jsp?id=" + first.ID + "&ref=" + first.clipref + "\">" + first.name + "</a>"), list);
		assertTrue(list.contains("getThumbnail?id=" + poster.ID), list);
		// A catalog ID with no catalog still gets status 200, with a NOT FOUND heading and a zero
		// count.
		HttpResponse<byte[]> missing = fetch(client, "listClips?catalog=77");
		String missingList = new String(missing.body(), StandardCharsets.UTF_8);
		assertEquals(200, missing.statusCode(), missingList);
		assertTrue(missingList.contains("<h1>NOT FOUND</h1>") && missingList.contains("<p>0 clips</p>"), missingList);

		// The list shows the notes only up to the delimiter, with the markup escaped.
		assertTrue(list.contains("<td>first &lt;i&gt;notes&lt;/i&gt;</td>"), "stored text is shown as text: " + list);

		// the events after the notes' delimiter, and source media metadata with a line that has no " = "
		String clip = get(client, "clip.jsp?id=" + first.ID + "&ref=" + first.clipref);
		assertTrue(clip.contains("<h1>" + first.name + "</h1>") && clip.contains("<img src='getThumbnail?id=" + poster.ID + "'"), clip);
		// The text after the delimiter appears in a pre block, apart from the escaped notes.
		assertTrue(clip.contains("<td>first &lt;i&gt;notes&lt;/i&gt;</td>") && clip.contains("<pre>marker at 5s</pre>"), clip);
		assertTrue(clip.contains("<a href=\"listClips?catalog=" + zulu.ID + "\">Publisher Zulu</a>"), clip);
		// A wrong ID with a valid ref still finds the clip; with neither, the page reports that
		// the clip was not found.
		assertTrue(get(client, "clip.jsp?id=999999&ref=" + second.clipref).contains("<h1>" + second.name + "</h1>"), "found by its ref");
		assertTrue(get(client, "clip.jsp?id=999999").contains("<h1>Clip not found</h1>"));

		String details = get(client, "ClipDetails?id=" + first.ID);
		assertTrue(details.contains("<title>Clip Details: " + first.name + "</title>"), details);
		assertTrue(details.contains("Source Media: /media/day one/take") && details.contains("User 4: fourth field"), details);
		assertTrue(details.contains("Notes: first &lt;i&gt;notes&lt;/i&gt;"), details);
		assertTrue(details.contains("<IMG SRC='getThumbnail?id=" + poster.ID + "'>"), details);
		// second has no poster, so the details page shows the no-preview text instead of an image.
		assertTrue(get(client, "ClipDetails?id=" + second.ID).contains("No preview or thumbnail available."));
		// The details servlet answers errors with bare text, which is trimmed and compared whole.
		assertEquals("Clip 999999 not found", get(client, "ClipDetails?id=999999").trim());
		assertEquals("Missing parameter, need to specify clip id", get(client, "ClipDetails").trim());

		HttpResponse<byte[]> image = fetch(client, "getThumbnail?id=" + poster.ID);
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(poster.jpegData, image.body());
		// An unknown thumbnail ID gets 404, unlike the clip list, which answers 200.
		assertEquals(404, fetch(client, "getThumbnail?id=999999").statusCode());
	}

	@Test
	void basketAddListRemoveAndNoSelection() throws Exception
	{
		HttpClient client = visitor();
		assertTrue(get(client, "basket.jsp").contains("<p>0 clips in your basket</p>"));
		// Checkboxes named c_ plus the clip ID, with basketAction=add, put the ticked clips in the
		// basket.
		String basket = get(client, "basket.jsp?c_" + first.ID + "=on&c_" + second.ID + "=on&basketAction=add");
		assertTrue(basket.contains("<p>2 clips in your basket</p>") && basket.contains(second.name), basket);
		// add takes IDs directly; first is already there, so the count goes from 2 to 3, not 4,
		// and other brings in the Alpha catalog.
		basket = get(client, "basket.jsp?add=" + other.ID + "&add=" + first.ID);
		assertTrue(basket.contains("<p>3 clips in your basket</p>") && basket.contains("<td>Publisher Alpha</td>"), "a clip already there is not added twice: " + basket);
		basket = get(client, "basket.jsp?c_" + second.ID + "=on&basketAction=remove");
		assertTrue(basket.contains("<p>2 clips in your basket</p>") && !basket.contains(">" + second.name + "<"), basket);
		// An add with no ticked clips gives the no-selection message.
		assertTrue(get(client, "basket.jsp?basketAction=add").contains("You didn't select any clips!"));
		// A new client has no cookie, hence no session and an empty basket.
		assertTrue(get(visitor(), "basket.jsp").contains("<p>0 clips in your basket</p>"), "one basket per visitor");
	}

	private static String send(HttpClient client, String email, String to) throws Exception
	{
		// Only the e-mail and to values are encoded here; the rest of the query is written already
		// encoded.
		return get(client, "sendEmail.jsp?name=Ann+Visitor&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&to=" + URLEncoder.encode(to, StandardCharsets.UTF_8)
				+ "&cc=more%40example.org&subject=Clips&message=Please+send+these&phone=555+1234&submit=Send");
	}

	@Test
	void emailTheBasket() throws Exception
	{
		HttpClient client = visitor();
		// With an empty basket the page says so and sends nothing.
		assertTrue(send(client, "ann@example.com", "desk@example.com").contains("Your clip basket is empty"));
		get(client, "basket.jsp?add=" + first.ID);
		// An address with no part before the @ and one with a space both fail the page's own
		// check.
		for (String bad : new String[] { "@example.com", "ann visitor@example.com" })
			assertTrue(send(client, bad, "desk@example.com").contains("You need to specify a valid email address"), bad);
		// This address passes that check but is refused when parsed as an Internet address; the
		// error must show it escaped, and nothing reaches the catcher.
		String refused = send(client, "<b>ann</b>@example.com", "desk@example.com");
		assertTrue(refused.contains("An error occurred (javax.mail.internet.AddressException") && !refused.contains("<b>"), "the refused address is shown as text: " + refused);
		assertTrue(smtp.getMessages().isEmpty());

		// mail.fields picks the clip fields written for each clip, one per line in the order
		// given; it is cleared in finally so later sends use the default form.
		System.setProperty("mail.fields", "Name,Tape,URL");
		try
		{
			assertTrue(send(client, "ann@example.com", "anyone@example.org").contains("Email sent ok"));
		}
		finally
		{
			System.clearProperty("mail.fields");
		}
		// to mail.to and the visitor alone, not to the visitor's To and Cc
		assertEquals(2, smtp.getMessages().size());
		// The two envelopes go to mail.to and to the visitor, while the to and cc the visitor
		// typed get no mail.
		assertEquals("desk@example.com ann@example.com", smtp.getMessages().get(0).getEnvelopeReceiver() + " " + smtp.getMessages().get(1).getEnvelopeReceiver());
		String mail = new String(smtp.getMessages().get(0).getData(), StandardCharsets.UTF_8);
		assertTrue(mail.contains("From: Ann Visitor <ann@example.com>") && mail.contains("Subject: Clips") && mail.contains("X-Mailer: CatDV Live HTML Publisher 1.0"), mail);
		assertTrue(mail.contains(first.name + "\r\nTape 1\r\n" + base + "clip.jsp?id=" + first.ID + "&ref=" + first.clipref + "\r\n"), mail);
		// The visitor's message is followed by the phone number and the client's address.
		assertTrue(mail.contains("Please send these\r\n\r\nphone: 555 1234\r\nremote host: 127.0.0.1"), mail);

		// without mail.fields each clip is listed by name and link
		smtp.getMessages().clear();
		assertTrue(send(client, "ann@example.com", "desk@example.com").contains("Email sent ok"));
		mail = new String(smtp.getMessages().get(0).getData(), StandardCharsets.UTF_8);
		assertTrue(mail.contains(first.name + "\r\n" + base + "clip.jsp?id=" + first.ID) && !mail.contains("Tape 1"), mail);
	}

	@Test
	void statsShowVersionDatabaseAndRepository() throws Exception
	{
		String stats = get(visitor(), "stats.jsp");
		assertTrue(stats.contains("Version: 1.0\nDatabase: jdbc:postgresql://"), stats);
		// The database URL is cut before its settings, so a password given there is not shown.
		assertFalse(stats.contains("password"), "the URL is cut at its settings");
		assertTrue(stats.contains("Database: PostgreSQL") && stats.contains("\nClips: ") && stats.contains("App Server: Apache Tomcat/9"), stats);
	}
}
