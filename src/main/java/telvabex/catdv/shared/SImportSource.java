package telvabex.catdv.shared;

/** An import source row: the file a clip was imported from. */
public class SImportSource
{
	public int ID;
	public String file, userData;
	public long mtime, size, imported;

	public SImportSource(int ID)
	{
		this.ID = ID;
	}
}
