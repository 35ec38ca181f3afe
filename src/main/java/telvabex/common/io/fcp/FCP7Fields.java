package telvabex.common.io.fcp;

import telvabex.catdv.server.model.Clip;

/**
 * The clip fields that fill the FCP 7 XML fields, by the numbers FCP7XMLExporter asks for: 0 name,
 * 1 bin, 2 reel, 3 log note, 4 description, 5 scene, 6 shot/take, 7 and 8 clip comments A and B,
 * 9 and 10 labels, 12 to 15 master comments 1 to 4, 16 default angle. A clip has fields for the
 * first four only; the others answer null, and the exporter leaves their tags out.
 */
public class FCP7Fields
{
	public static String getValue(Clip clip, int idx) {
		switch (idx) {
			case 0:	return clip.getName();
			case 1:	return clip.getBin();
			case 2:	return clip.getTape() != null ? clip.getTape().toString() : clip.getSClip().tape;
			case 3:	return clip.getNotes();
			default:	return null;
		}
	}
}
