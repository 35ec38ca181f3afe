package telvabex.catdv.server.model;

/**
 * The DV stream details of a clip, read from the words of SClip.dvInfo, e.g. "PAL 16:9 48kHz":
 * the word "16:9" marks a widescreen picture and a word ending in "kHz" gives the audio sample
 * rate.
 */
public class DVInfo
{
	private final String[] words;

	public DVInfo(String dvInfo) {
		words = dvInfo.trim().split("\\s+");
	}

	public boolean isWidescreen() {
		for (String word : words)
			if (word.equals("16:9"))
				return true;
		return false;
	}

	/**
	 * The audio sample rate in Hz ("32kHz" gives 32000), or -1 when the text names none.
	 */
	public int getSampleRate() {
		for (String word : words)
			if (word.endsWith("kHz"))
				return Math.round(Float.parseFloat(word.substring(0, word.length()-3))*1000);
		return -1;
	}
}
