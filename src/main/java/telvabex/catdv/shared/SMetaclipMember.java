package telvabex.catdv.shared;

/** A metaclip row: one member (subclip) of a metaclip. */
public class SMetaclipMember
{
	public int metaclipID, subclipID, catalogID;
	public short sequence;
}
