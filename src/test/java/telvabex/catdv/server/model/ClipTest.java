/*
 * Loads clips from the FCP7 example database through a shared SQLRepository and checks what Clip
 * makes of them: timecodes, markers, user fields, media metadata, classification and cloning. It
 * also checks the clip type registry, and writes markers holding tabs, newlines and symbols to the
 * database and reads them back. Every database read or write here runs under the repository lock.
 */
package telvabex.catdv.server.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.common.io.fcp.FCP7ExampleDatabase;
import telvabex.common.io.fcp.FCP7ExportExample;
import telvabex.util.Timecode;

class ClipTest
{
	private static SQLRepository repository;

	@BeforeAll
	static void connect() throws Exception {
		repository = SQLRepository.newInstance(FCP7ExampleDatabase.url(), "ClipTest", "localhost", false, false);
		repository.connect();
	}

	/**
	 * The lock is released in finally, so a failed load does not leave the repository locked for
	 * the tests that follow.
	 */
	private static Clip load(int id) {
		repository.lock();
		try {
			return new FCP7ExportExample(repository).load(id);
		} finally {
			repository.unlock();
		}
	}

	@Test
	void clipReadFromTheDatabase() {
		Clip clip = load(100);
		assertSame(Clip.QT_MOVIE, clip.getType());
		assertEquals("Example", clip.getCatalogName());
		assertEquals(25, clip.getIn().getFormat());
		// At 25 frames a second, 900000 frames is 10:00:00:00. The out point 901500 lies 1500
		// frames later, matching the duration, and the second pair, 900250 to 901000, lies inside
		// them.
		assertEquals(List.of(900000, 901500, 1500, 900250, 901000), List.of(clip.getIn().getFrames(), clip.getOut().getFrames(),
			clip.getDuration().getFrames(), clip.getIn2().getFrames(), clip.getOut2().getFrames()));
		assertEquals('G', clip.getGood());

		TimecodeEvent[] markers = clip.getTimecodeEvents();
		assertEquals(2, markers.length);
		assertEquals("Intro Red Speaker introduces herself 900100 900200", markers[0].name + " " + markers[0].category + " "
			+ markers[0].description + " " + markers[0].timecode.getFrames() + " " + markers[0].endTC.getFrames());
		// The second marker has neither an end timecode nor a category.
		assertNull(markers[1].endTC);
		assertNull(markers[1].category);

		// The missing second user field stays a null in its slot, so the array keeps its
		// positions.
		assertArrayEquals(new String[] {"Alice", null, "Approved"}, clip.getUserFields());

		assertEquals("A7", clip.getMetaData("Camera"));
		clip.setMetaData("Camera", "FX6");
		clip.setMetaData("Operator", "Bob");	// only keys the media already has are set
		assertEquals("FX6", clip.getMetaData("Camera"));
		assertNull(clip.getMetaData("Operator"));
		assertEquals("35mm", clip.getMetaData("Lens"));

		assertTrue(clip.isPrimary());
		assertFalse(clip.isStill() || clip.isEvent() || clip.isAudioOnly() || clip.isNonMedia());
		assertEquals("48kHz", clip.getAudioRate());
		assertEquals("/media/example/Interview.mov", clip.getMediaPath());
		assertNull(clip.getMediaFile());	// not on this machine

		Clip copy = (Clip) clip.clone();
		// The clone has its own user-field array, so a change to the copy leaves the original's
		// first field as it was.
		copy.getUserFields()[0] = "Carol";
		assertEquals("Alice", clip.getUserFields()[0]);
		assertSame(Clip.QT_MOVIE, copy.getType());
		assertTrue(copy.getSClip().modifyDate > clip.getSClip().modifyDate);

		// a clone of a clip built with its type and DV details keeps both
		Clip built = new Clip(Clip.DV_CLIP, "built", null, null, Timecode.newTimecode(0, (short) 25), Timecode.newTimecode(50, (short) 25),
			null, null, false, null, (short) 0, null, null, null, null, null, null, null, new DVInfo("PAL 16:9 48kHz"));
		copy = (Clip) built.clone();
		assertSame(Clip.DV_CLIP, copy.getType());
		assertTrue(copy.getDVInfo().isWidescreen());
	}

	@Test
	void classifiesStillsSubclipsAudioAndNonMedia() {
		Clip still = load(101);
		// A still also counts as an event and as a primary clip, and it has no second in point.
		assertTrue(still.isStill() && still.isEvent() && still.isPrimary());
		assertNull(still.getIn2());

		Clip subclip = load(102);	// a DV clip over part of its media
		assertFalse(subclip.isPrimary());
		assertTrue(subclip.getDVInfo().isWidescreen());
		assertEquals("32.0 kHz", subclip.getAudioRate());	// the DV rate goes before the media's "32kHz"

		assertTrue(load(106).isAudioOnly());

		Clip script = load(107);
		assertTrue(script.isNonMedia() && script.isNonMediaOrPartAnalysed());
		// Unlike clip 100, this clip's media path comes back as a File.
		assertEquals(new File("/media/example/Script.pdf"), script.getMediaFile());
	}

	@Test
	void typeRegistry() {
		assertSame(Clip.SOURCE_OMF, Clip.typeForName("OMF Movie"));
		// One type answers to two names. An unknown name or ID throws NoSuchElementException
		// instead of returning null.
		assertSame(Clip.SOURCE_OMF, Clip.typeForName("Source (OMF)"));
		assertThrows(NoSuchElementException.class, () -> Clip.typeForName("Film"));
		assertSame(Clip.SUMMARY, Clip.typeForID(0));
		assertSame(Clip.PROGRAM_OTHER, Clip.typeForName("Program"));
		assertThrows(NoSuchElementException.class, () -> Clip.typeForID(-1));
		List<Clip.Type> available = Arrays.asList(Clip.getAvailableTypes());
		// 39 types are offered, and PART_ANALYSED and PROGRAM_OTHER are not among them.
		assertEquals(39, available.size());
		assertFalse(available.contains(Clip.PART_ANALYSED) || available.contains(Clip.PROGRAM_OTHER));
		assertTrue(Clip.P2_METACLIP.isMetaclip() && Clip.DV_CLIP.isDV() && !Clip.QT_MOVIE.isMetaclip());
	}

	@Test
	void markersAreSavedPackedAndReadBack() {
		Clip clip = load(102);
		short tcFmt = clip.getTcFormat();
		clip.setTimecodeEvents(new TimecodeEvent[] {
			new TimecodeEvent(Timecode.newTimecode(150, tcFmt), Timecode.newTimecode(175, tcFmt), "Tab\there", "Green", "two\nlines, 100% & more"),
			new TimecodeEvent(Timecode.newTimecode(200, tcFmt), null, "Plain", null, null)});
		repository.lock();
		try {
			// This writes clip 102 back to the example database, which the classification test
			// also loads.
			assertNull(repository.replaceClip(clip.getSClip()));
			// The clip is built again from the stored row, so the markers checked next are the
			// ones read back.
			clip = new Clip(repository.getClip(102), null);
		} finally {
			repository.unlock();
		}
		TimecodeEvent[] markers = clip.getTimecodeEvents();
		assertEquals("Tab\there|Green|two\nlines, 100% & more|150|175", markers[0].name + "|" + markers[0].category + "|"
			+ markers[0].description + "|" + markers[0].timecode.getFrames() + "|" + markers[0].endTC.getFrames());
		assertEquals("Plain null null 200 null", markers[1].name + " " + markers[1].category + " " + markers[1].description + " "
			+ markers[1].timecode.getFrames() + " " + markers[1].endTC);
		clip.setTimecodeEvents(new TimecodeEvent[0]);
		// Setting an empty array leaves no markers, and the getter then answers null.
		assertNull(clip.getTimecodeEvents());
	}
}
