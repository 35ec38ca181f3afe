/*
 * Runs FCP7ExportExample.main on the example database and checks the XML it writes with XPath
 * queries. The arguments are the database URL, the output file and the IDs to export. The
 * assertions cover a plain clip with markers, a still, a metaclip and a sequence, and the id links
 * the export writes between items.
 */
package telvabex.common.io.fcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class FCP7ExportExampleTest
{
	@Test
	void exportsClipsStillSequenceAndMetaclipFromTheDatabase(@TempDir Path dir) throws Exception {
		File out = dir.resolve("export.xml").toFile();
		FCP7ExportExample.main(new String[] {FCP7ExampleDatabase.url(), out.getPath(), "100", "101", "103", "104"});

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		XPath x = XPathFactory.newInstance().newXPath();
		String clip = "//clip[name='Interview']";
		assertEquals("10:00:00:00", x.evaluate(clip + "/timecode/string", xml));
		assertEquals("1500", x.evaluate(clip + "/duration", xml));
		// concat puts in and out into one string so one assertion checks both.
		assertEquals("250 1000", x.evaluate("concat(" + clip + "/in,' '," + clip + "/out)", xml));
		assertEquals("TRUE", x.evaluate(clip + "/logginginfo/good", xml));
		assertEquals("Intro|Speaker introduces herself<Red>|100|200", x.evaluate("concat(" + clip + "/marker[1]/name,'|',"
			+ clip + "/marker[1]/comment,'|'," + clip + "/marker[1]/in,'|'," + clip + "/marker[1]/out)", xml));
		// The first marker has both points; the second has no out point and is written with -1.
		assertEquals("-1", x.evaluate(clip + "/marker[2]/out", xml));
		assertEquals("file://localhost/media/example/Interview.mov", x.evaluate(clip + "//file/pathurl", xml));
		assertEquals("Reel 1", x.evaluate(clip + "//file/timecode/reel/name", xml));
		// the audio items refer back to the file the video item wrote
		assertEquals(x.evaluate(clip + "//video//file/@id", xml), x.evaluate(clip + "//audio/track[2]//file/@id", xml));

		assertEquals("125", x.evaluate("//clip[name='Poster']/duration", xml));
		assertEquals("file://localhost/media/example/Poster.jpg", x.evaluate("//clip[name='Poster']//file/pathurl", xml));

		String metaclip = "//clip[name='A001']/media";
		// The metaclip is written with both a video and an audio clipitem, named after it.
		assertEquals("A001 video|A001 audio", x.evaluate("concat(" + metaclip + "/video//clipitem/name,'|'," + metaclip + "/audio//clipitem/name)", xml));

		String seq = "//sequence[name='Rough cut']";
		assertEquals("01:00:00:00", x.evaluate(seq + "/timecode/string", xml));
		// Counting track elements checks the sequence's layout: one video track and three audio
		// tracks.
		assertEquals("1 3", x.evaluate("concat(count(" + seq + "/media/video/track),' ',count(" + seq + "/media/audio/track))", xml));
		assertEquals("Interview Cutaway", x.evaluate("concat(" + seq + "/media/video/track/clipitem[1]/name,' '," + seq + "/media/video/track/clipitem[2]/name)", xml));
		String cutaway = seq + "/media/video/track/clipitem[2]";
		// The cutaway sits at 500 to 1000 on the timeline and takes 100 to 600 of its source, 500
		// long both ways.
		assertEquals("500 1000 100 600", x.evaluate("concat(" + cutaway + "/start,' '," + cutaway + "/end,' '," + cutaway + "/in,' '," + cutaway + "/out)", xml));
		assertEquals("file://localhost/media/example/Cutaway.dv", x.evaluate(seq + "//clipitem[name='Cutaway']/file/pathurl", xml));
		// The sequence item for Interview points back through masterclipid to the id the
		// standalone clip was written with.
		assertEquals(x.evaluate(clip + "/@id", xml), x.evaluate(seq + "//clipitem[name='Interview']/masterclipid", xml));
		// The third audio track holds the metaclip's audio item.
		assertEquals("A001 audio", x.evaluate(seq + "/media/audio/track[3]/clipitem/name", xml));
		assertEquals("Cut here|500", x.evaluate("concat(" + seq + "/marker/name,'|'," + seq + "/marker/in)", xml));
	}
}
