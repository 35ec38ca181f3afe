package telvabex.catdv.shared;

/** The outcome of publishing a change set: a summary, and the stored copies of the clips that could not be written. */
public class SFailedChanges
{
	public String message;
	public SClip[] updatedClips;
}
