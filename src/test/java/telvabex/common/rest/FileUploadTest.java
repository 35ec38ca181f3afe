/*
 * Feeds hand-built multipart/form-data bodies with the boundary XyZ to FileUpload and checks the
 * map it returns. Plain parts come back keyed by field name. The file part is written to the given
 * file and reported through clientFilename, filepath and fileLength. The second test shows that a
 * part with a Content-Type but no filename is also taken as the file.
 */
package telvabex.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadTest {

	@Test
	void textFieldsAndFileAreParsed(@TempDir Path dir) throws Exception {
		// a textarea and a text file both ending in a line break, which must not hide the boundary
		String fileContent = "line 1\r\nline 2\r\n";
		// The CRLF before each boundary line belongs to the delimiter, so notes keeps only its own
		// trailing CRLF and the file keeps all its bytes.
		String form = "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"title\"\r\n\r\nBeach shots\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"place\"\r\n\r\nCaf\u00e9 \u00e0 Nice\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"notes\"\r\n\r\nfirst\r\nsecond\r\n\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"list.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n"
				+ "--XyZ--\r\n";
		File saved = dir.resolve("saved").toFile();
		Map<String, String> fields = new FileUpload(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), saved).processFormData();

		assertEquals("Beach shots", fields.get("title"));
		assertEquals("Caf\u00e9 \u00e0 Nice", fields.get("place"), "UTF-8 text");
		assertEquals("first\r\nsecond\r\n", fields.get("notes"));
		assertEquals("list.txt", fields.get("clientFilename"));
		assertEquals(saved.getCanonicalPath(), fields.get("filepath"));
		assertEquals("16", fields.get("fileLength"));
		assertEquals(fileContent, Files.readString(saved.toPath()));
	}

	@Test
	void filePartWithoutFilename(@TempDir Path dir) throws Exception {
		// a file part with a filename, then one with a Content-Type alone
		String form = "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"list.txt\"\r\nContent-Type: text/plain\r\n\r\nlist\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"data\"\r\nContent-Type: application/json\r\n\r\n{}\r\n"
				+ "--XyZ--\r\n";
		File saved = dir.resolve("saved").toFile();
		Map<String, String> fields = new FileUpload(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), saved).processFormData();
		// The later file part is the one reported: there is no clientFilename, and the saved file
		// holds the 2-byte "{}" body.
		assertEquals(null, fields.get("clientFilename"));
		assertEquals("2", fields.get("fileLength"));
		assertEquals("{}", Files.readString(saved.toPath()));
	}
}
