/*
 * Parses a lenient JSON body with JSONDeserializer, wraps it in a Reply, and compares the exact
 * JSON and XML text, with keys in input order. Also checks that a textual "true" fills a boolean
 * DTO field and that malformed text throws.
 */
package telvabex.common.rest.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telvabex.catdv.restapi.dto.ServerCommand;
import telvabex.common.rest.Reply;

class SerializationTest {

	@Test
	void nestedBodyRoundTripsAsJsonAndXml() throws Exception {
		// name, ok, no and nil are unquoted keys; integers come back as Long and decimals as
		// Double.
		String body = "{ name: \"say \\\"hi\\\"\\u00e9\\n\", \"n\": -12, \"d\": 2.5, ok: true, no: false, nil: null,\n"
				+ "  \"list\": [1, {\"x\": [[], {}]}, \"s\"], \"userFields\": {\"U2\": \"b\", \"U1\": \"a\"} }";
		JSONObject parsed = (JSONObject) new JSONDeserializer(body).deserialise();
		assertEquals(-12L, parsed.get("n"));
		assertEquals(2.5, parsed.get("d"));
		assertEquals("a", parsed.getJSONObject("userFields").getString("U1"));

		String json = JSONSerializer.serialise(new Reply(parsed));
		assertEquals("{\"status\":\"OK\",\"data\":{\"name\":\"say \\\"hi\\\"\u00e9\\n\",\"n\":-12,\"d\":2.5,\"ok\":true,\"no\":false,\"nil\":null,"
				+ "\"list\":[1,{\"x\":[[],{}]},\"s\"],\"userFields\":{\"U2\":\"b\",\"U1\":\"a\"}}}", json);

		// In XML, array members become item elements, null becomes an empty element, quotes become
		// &quot; and é becomes a numeric character reference.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reply><status>OK</status><data><name>say &quot;hi&quot;&#233;\n</name>"
				+ "<n>-12</n><d>2.5</d><ok>true</ok><no>false</no><nil/><list><item>1</item><item><x><item></item><item></item></x></item>"
				+ "<item>s</item></list><userFields><U2>b</U2><U1>a</U1></userFields></data></reply>",
				XMLSerializer.serialise(new Reply(parsed)));
	}

	@Test
	void textualBooleanFillsPrimitiveField() throws Exception {
		JSONObject json = (JSONObject) new JSONDeserializer("{\"requiresClip\": \"true\"}").deserialise();
		assertTrue(JSONObjectDeserializer.deserialize(json, new ServerCommand()).requiresClip);
	}

	@Test
	void malformedTextIsRefused() {
		// The cases are an unterminated string and an unknown token.
		assertThrows(Exception.class, () -> new JSONDeserializer("{\"a\": \"open").deserialise());
		assertThrows(Exception.class, () -> new JSONDeserializer("[1, #]").deserialise());
	}
}
