/*
 * Copies an SImportSource into public fields for JSON, sending the stored file, mtime and imported
 * values under the names filePath, modifiedDate and importedDate.
 */
package telvabex.catdv.restapi.dto;

import telvabex.catdv.shared.SImportSource;

/**
 * The file a clip was imported from.
 */
public class ImportSource
{
	public int ID;
	public String filePath;
	public long size;
	public long modifiedDate;
	public long importedDate;

	public ImportSource(SImportSource importSource)
	{
		ID = importSource.ID;
		filePath = importSource.file;
		size = importSource.size;
		modifiedDate = importSource.mtime;
		importedDate = importSource.imported;
	}
}
