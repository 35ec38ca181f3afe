package telvabex.catdv.shared;

/** The rows a clip query found. */
public class SResultSet
{
	public SClip[] clips;
	public SSourceMedia[] sourceMedias;
	public SCatalog[] catalogs;
	public SMetaclipMember[] metaclipMembers;
}
