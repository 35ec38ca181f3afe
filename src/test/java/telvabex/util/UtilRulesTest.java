package telvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The rules of the util classes that the programs and the server rest on. */
class UtilRulesTest
{
	@Test
	void timestampParsesWhatItPrints()
	{
		try
		{
			Timestamp.setDateFormat(Timestamp.FMT_DMY);
			Timestamp.set24Hour(false);
			assertEquals("5/1/2010  3:04:05pm", new Timestamp(2010, 1, 5, 15, 4, 5).toString());
			Timestamp.setDateFormat(7);	// the starting format, FMT_UNKNOWN
			Timestamp.set24Hour(true);
			assertEquals("Jan 5, 2010 03:04:05", new Timestamp(2010, 1, 5, 3, 4, 5).toString());
			for (int dateFormat : new int[] { 0, 1, 2, 3, 4, 7 })
				for (boolean hours24 : new boolean[] { false, true })
					for (int hour : new int[] { 0, 3, 12, 15 })
					{
						Timestamp.setDateFormat(dateFormat);
						Timestamp.set24Hour(hours24);
						Timestamp ts = new Timestamp(2010, 11, 25, hour, 4, 5);
						assertEquals(ts, Timestamp.parse(ts.toString()), ts.toString());
					}
			Timestamp.setDateFormat(Timestamp.FMT_YMD);
			assertEquals(new Timestamp(2010, 11, 25, 12, 0, 0), Timestamp.parse("2010/11/25"));
			assertEquals(new Timestamp(2010, 11, 25, 12, 30, 0), Timestamp.parse("2010/11/25 12:30pm"));	// 24-hour mode
			assertEquals(new Timestamp(2010, 11, 25, 0, 30, 0), Timestamp.parse("2010/11/25 12:30am"));
			assertThrows(RuntimeException.class, () -> Timestamp.parse("2010/13/25"));
		}
		finally
		{
			Timestamp.setFormat(Timestamp.FMT_UNKNOWN);
		}
	}

	@Test
	void timestampDaysAndRemoteTimes()
	{
		assertEquals("1998-07-22 00:00:00", new Timestamp((short) 0).toSimpleString());
		Timestamp ts = new Timestamp(2010, 1, 5, 12, 0, 0);
		assertEquals(ChronoUnit.DAYS.between(LocalDate.of(1998, 7, 22), LocalDate.of(2010, 1, 5)), ts.getDays());
		assertEquals("2010-03-06 12:00:00", ts.addDays((short) 60).toSimpleString());
		assertEquals(-60, ts.diffInDays(ts.addDays((short) 60)));
		Timestamp.setFormat(Timestamp.FMT_UNKNOWN);	// the starting format prints month names
		assertEquals("Jan 5 - Mar 6, 2010", Timestamp.fmtDateRange(ts, ts.addDays((short) 60)));

		// remote times keep the local wall clock, unix times are GMT
		assertEquals(ts, Timestamp.fromRemote(Timestamp.toRemote(ts)));
		assertEquals(ts, Timestamp.fromUnix(Timestamp.toUnix(ts)));
		assertEquals(ts, Timestamp.fromString(ts.toXMLValue()));
		assertEquals(1262692800000L, Timestamp.toUnix(new Timestamp(1262692800000L)));
		assertNull(Timestamp.fromRemote(-1));
		assertEquals(-1, Timestamp.toRemote(null));
		assertEquals("2011-04-14 07:14:18", Timestamp.fromExifDate("2011:04:14 07:14:18").toSimpleString());
		assertEquals("***", Timestamp.VARIOUS.toString());
	}

	@Test
	void timestampPrintStreamStampsEachLine() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TimestampPrintStream stream = new TimestampPrintStream(out, true);
		stream.print("first");
		stream.println();
		stream.println("second");
		stream.flush();
		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(2, lines.length);
		for (int i = 0; i < 2; i++)
			assertTrue(lines[i].matches("\\[\\d+;\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] " + (i == 0 ? "first" : "second")), lines[i]);
	}

	@Test
	void timecodeFramesFormatsAndArithmetic()
	{
		short pal = 25, ntsc = 30, df = 2997, ndf = 3000;
		Timecode tc = new Timecode(1, 2, 3, 4, pal);
		assertEquals((62 * 60 + 3) * 25 + 4, tc.getFrames());
		assertEquals("1:02:03:04", tc.toString());
		assertEquals("01:02:03:04", tc.toLeadingZeroStr());
		assertEquals("-0:00:01:00", Timecode.newTimecode(-25, pal).toString());

		// 29.97 drop frame skips two frame numbers a minute, except each tenth minute
		assertEquals(1800, new Timecode(0, 1, 0, 2, df).getFrames());
		assertEquals("0:00:59;29", Timecode.newTimecode(1799, df).toString());
		assertEquals("0:01:00;02", Timecode.newTimecode(1800, df).toString());
		assertEquals("0:10:00;00", Timecode.newTimecode(17982, df).toString());
		assertEquals("0:01:00:00", Timecode.newTimecode(1800, ndf).toString());

		// conversions go by time, at the rates the database gives the codes (SQLRepository)
		assertEquals(300, Timecode.newTimecode(250, pal).getFrames(ntsc));
		assertEquals(300, Timecode.newTimecode(250, pal).getFrames(ndf));
		assertEquals(1500, Timecode.newTimecode(60.0, (short) 2500).getFrames());
		assertEquals(Timecode.newTimecode(300, ntsc), Timecode.convert(Timecode.newTimecode(250, pal), ntsc));
		assertEquals(Timecode.newTimecode(150, pal), Timecode.add(Timecode.newTimecode(100, pal), Timecode.newTimecode(60, ntsc)));
		assertEquals(Timecode.newTimecode(50, pal), Timecode.subtract(Timecode.newTimecode(100, pal), Timecode.newTimecode(60, ntsc)));
		assertEquals(0, Timecode.newTimecode(250, pal).compareTo(Timecode.newTimecode(300, ntsc)));
		assertNotEquals(Timecode.newTimecode(250, pal), Timecode.newTimecode(250, ntsc));
		assertNull(Timecode.fromRemote(-1, pal));
		assertEquals(0, Timecode.fromRemote(0, pal).getFrames());
	}

	@Test
	void xmlStringWritesInCallOrderAndDecodes()
	{
		XMLString clip = new XMLString(XMLString.USE_TAGS, "clip", "c1");
		clip.addValue("name", "A&B");
		clip.newTag("media").addValue("path", "/a b");
		clip.addValue("frames", 3L);
		clip.addValue("none", (String) null);
		assertEquals("<clip id=\"c1\">\n  <name>A&amp;B</name>\n  <media>\n    <path>/a b</path>\n  </media>\n  <frames>3</frames>\n</clip>",
				clip.toString());

		XMLString tc = new XMLString("tc", 5);
		tc.addValue("text", "<x> \"y\"");
		assertEquals("<tc id=\"5\" text=\"&lt;x&gt; &quot;y&quot;\"/>", tc.toString());
		assertEquals(Map.of("id", "5", "text", "<x> \"y\""), XMLString.parseAttributes(tc.toString()));

		String text = "a<b & 'c' 한글 € \uD83D\uDE00";
		assertEquals("a&lt;b &amp; &apos;c&apos; &#54620;&#44544; &#8364; &#128512;", Util.xmlEncode(text, true));
		assertEquals(text, XMLString.xmlDecode(Util.xmlEncode(text, true)));
		assertEquals("\u00e9 \uD83D\uDE00", XMLString.xmlDecode("&#xE9;&#x20;&#x1F600;"));
		assertEquals("a?b", Util.xmlEncode("a\u0001b", true));
	}

	@Test
	void utilSplitsWhatItJoins()
	{
		assertArrayEquals(new String[] { "a,b", "", "c" }, Util.split(Util.join(new Object[] { "a,b", null, "c" })));
		assertEquals("a\\,b,,c", Util.join(new Object[] { "a,b", null, "c" }));
		assertArrayEquals(new String[] { "x", "y", "" }, Util.split("x\ny\n", '\n'));
		assertArrayEquals(new String[0], Util.split(""));
		assertNull(Util.split(null));
		assertEquals("p AND q", Util.join(Arrays.asList("p", "q"), " AND "));
		assertEquals("1/2/3", Util.join(new Object[] { 1, 2, 3 }, "/"));
	}

	@Test
	void inlineWorkerStopsWhenCancelled() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		InlineWorker<Long> worker = new InlineWorker<Long>()
		{
			protected Long doInBackground()
			{
				long n = 0;
				while (!cancelled)
					n++;
				return n;
			}

			protected void taskComplete(boolean result, Long value, Exception error)
			{
				done.countDown();
			}
		};
		worker.execute();
		Thread.sleep(500);
		worker.cancel();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		worker.cancel();	// a second cancel finds nothing left to stop
	}

	@Test
	void smartComparatorOrdersNumbersInText()
	{
		Object[] values = { "file10", "File2", null, "file2.5", "file1b", "banana", "Apple" };
		Arrays.sort(values, (a, b) -> Util.compare(a, b));
		assertArrayEquals(new Object[] { null, "Apple", "banana", "file1b", "File2", "file2.5", "file10" }, values);
		assertTrue(Util.compare("abc", "ABC", false) != 0);
		assertEquals(0, Util.compare("abc", "ABC", true));
		assertTrue(Util.compare(9, 10) < 0);
		assertTrue(SmartComparator.compareVersions("1.5", "1.10") < 0);
		assertTrue(SmartComparator.compareVersions("2.0", "2.0.1") < 0);
		assertEquals(0, SmartComparator.compareVersions("1.", "1"));
		assertEquals("2 0", SmartComparator.combineVersionComponents("2.0_"));
		assertTrue(Util.pathCompare("a/b2/c", "a/b10", '/') < 0);
	}
}
