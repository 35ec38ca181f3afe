package telvabex.catdv.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;

class MediaModelTest
{
	private static final short PAL = 25;

	private static SourceMedia media(String video, String audio, String tracks, float aspectRatio) {
		SSourceMedia media = new SSourceMedia(1);
		media.video = video;
		media.audio = audio;
		media.tracks = tracks;
		media.aspectRatio = aspectRatio;
		media.tcFmt = PAL;
		media.end = 250;
		return new SourceMedia(media);
	}

	private static Clip clip(String name, Clip.Type type, int in, SourceMedia media) {
		SClip clip = new SClip(in);
		clip.name = name;
		clip.typeID = type.getID();
		clip.tcFmt = PAL;
		clip.inFrame = in;
		clip.outFrame = in+250;
		clip.in2Frame = clip.out2Frame = -1;
		return new Clip(clip, null, media, null, null);
	}

	@Test
	void readsTheMediaDescriptions() {
		SourceMedia dv = media("DV PAL (720x576 25fps)", "PCM 32kHz 12-bit stereo", "V1 A1 A2 TC1", 1.778f);
		assertEquals("720x576", dv.getFrameSize());
		assertTrue(dv.isAnamorphic());
		assertEquals("32kHz 12 2 2", dv.getAudioRate() + " " + dv.getAudioBitDepth() + " " + dv.getAudioChannelsPerTrack() + " " + dv.getAudioTracks());

		SourceMedia hd = media("H.264 (1920x1080)", "AAC 48kHz 6ch", null, 1.778f);
		assertFalse(hd.isAnamorphic());
		assertEquals("48kHz 0 6 1", hd.getAudioRate() + " " + hd.getAudioBitDepth() + " " + hd.getAudioChannelsPerTrack() + " " + hd.getAudioTracks());

		SourceMedia silent = media("JPEG", null, "V1", 0);
		assertNull(silent.getFrameSize());
		assertNull(silent.getAudioRate());
		assertEquals(0, silent.getAudioTracks() + silent.getAudioChannelsPerTrack());
	}

	@Test
	void metaclipKinds() {
		Clip video = clip("V1", Clip.MXF_MOVIE, 0, media("DNxHD (1920x1080)", null, "V1", 1.778f));
		Clip audio = clip("A1", Clip.AUDIO_ONLY, 0, media(null, "PCM 48kHz mono", "A1", 0));
		SClip card = new SClip(9);
		card.name = "Card";
		card.typeID = Clip.MXF_METACLIP.getID();
		card.tcFmt = PAL;
		card.inFrame = 1000;
		card.outFrame = 1500;

		MetaClip separate = new MetaClip(card, null, List.of(audio, video));
		assertTrue(separate.isSeparateVideoAndAudioClip());
		assertFalse(separate.isSpannedClip() || separate.isP2Clip());
		Clip fake = separate.getFakeVideoClip();
		assertSame(video.getSourceMedia(), fake.getSourceMedia());
		assertEquals("Card 1000", fake.getName() + " " + fake.getIn().getFrames());
		assertSame(audio.getSourceMedia(), new MetaClip(card, null, List.of(audio)).getFakeVideoClip().getSourceMedia());

		Clip video2 = clip("V2", Clip.MXF_MOVIE, 250, media("DNxHD (1920x1080)", null, "V1", 1.778f));
		MetaClip spanned = new MetaClip(card, null, List.of(video, audio, video2));
		assertTrue(spanned.isSpannedClip());
		Sequence sequence = spanned.asSequence();
		assertEquals(2, sequence.getNumTracks());
		assertEquals(3, sequence.getNumClips());
		assertEquals("1 2", sequence.getTrackType(0) + " " + sequence.getTrackType(1));
		ClipUsage second = sequence.getClipUsage(1, 0);
		assertSame(video2, second.getSourceClip());
		assertEquals("1250 1500 250 500", second.getIn().getFrames() + " " + second.getOut().getFrames() + " "
			+ second.getSourceIn().getFrames() + " " + second.getSourceOut().getFrames());
		assertEquals("1000 1250", sequence.getClipUsage(0, 1).getIn().getFrames() + " " + sequence.getClipUsage(0, 1).getOut().getFrames());
	}

	@Test
	void fieldConstructorKeepsEveryField() {
		Clip clip = new StandardClip("Made here", "Fake", new Tape("R1"), "Bin", Timecode.newTimecode(100, PAL), Timecode.newTimecode(200, PAL),
			null, null, null, Clip.QT_MOVIE, null, null, null, null, false, null, (short) 90, "Dissolve", null, null, null, new DVInfo("NTSC 48kHz"));
		assertEquals(90, clip.getOrientation());
		assertEquals("Dissolve", clip.getTransition());
		assertEquals((char) 0, clip.getGood());
		assertNull(clip.getIn2());
		assertEquals("48.0 kHz", clip.getAudioRate());
		assertEquals("R1", clip.getTape().toString());
	}
}
