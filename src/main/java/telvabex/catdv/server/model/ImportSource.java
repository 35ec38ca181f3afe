package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SImportSource;

/**
 * The file a clip was imported from (an importSource row).
 */
public class ImportSource
{
	private final SImportSource sImportSource;

	public ImportSource(SImportSource sImportSource) {
		this.sImportSource = sImportSource;
	}

	/**
	 * Null when the row names no file.
	 */
	public File getFile() {
		return sImportSource.file != null ? new File(sImportSource.file) : null;
	}
}
