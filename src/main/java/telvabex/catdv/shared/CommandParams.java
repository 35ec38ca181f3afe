package telvabex.catdv.shared;

/** What the desktop client sends to run a command: argument values, FCP7 XML, and the clips (files parallel to clips). */
public class CommandParams
{
	public String[] arguments, files;
	public String xml;
	public SClip[] clips;
	public SSourceMedia[] medias;
	public SCatalog[] catalogs;
	public SMetaclipMember[] metaclipMembers;
}
