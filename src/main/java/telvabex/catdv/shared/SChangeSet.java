package telvabex.catdv.shared;

/** Clips and source media to be written back. */
public class SChangeSet
{
	public SClip[] changedClips;
	public SSourceMedia[] changedMedias;
}
