package telvabex.common.io.fcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.ImportSource;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.Tape;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;

/**
 * Example: exports clips from the database as Final Cut Pro 7 XML.
 * <pre>FCP7ExportExample &lt;JDBC URL&gt; &lt;output file&gt; &lt;clip id&gt;...</pre>
 * Each clip is read through SQLRepository with its catalog, source media, import source and tape;
 * a sequence also gets its clip usages with their source clips, a metaclip its members.
 */
public class FCP7ExportExample
{
	private final SQLRepository repository;
	private final Map<Integer,Clip> clips = new HashMap<Integer,Clip>();

	/**
	 * The repository must be locked while clips load.
	 */
	public FCP7ExportExample(SQLRepository repository) {
		this.repository = repository;
	}

	public static void main(String[] args) throws IOException {
		SQLRepository repository = SQLRepository.newInstance(args[0], "FCP7ExportExample", "localhost", false, false);
		repository.connect();
		FCP7ExportExample example = new FCP7ExportExample(repository);
		List<Clip> clips = new ArrayList<Clip>();
		repository.lock();
		try {
			for (int i = 2; i < args.length; i++)
				clips.add(example.load(Integer.parseInt(args[i])));
		} finally {
			repository.unlock();
		}
		repository.disconnect();

		FCP7XMLExporter.ExportOptions options = new FCP7XMLExporter.ExportOptions();
		options.createdBy = "FCP7ExportExample";
		new FCP7XMLExporter(options, null).exportFCPXML(clips, null, new PrintWriter(args[1], "UTF-8"), null);
	}

	/**
	 * Each clip is read once, so a sequence's usages refer to the very clips exported beside it.
	 */
	public Clip load(int id) {
		Clip clip = clips.get(id);
		if (clip != null)
			return clip;
		SClip sClip = repository.getClip(id);
		if (sClip == null)
			throw new IllegalArgumentException("No clip " + id);
		SCatalog catalog = repository.getCatalog(sClip.catalogID, false);
		Clip.Type type = new Clip(sClip, null).getType();
		if (type == Clip.SEQUENCE) {
			List<ClipUsage> usages = new ArrayList<ClipUsage>();
			for (SClipUsage usage : repository.getClipUsagesForSequence(id))
				usages.add(new ClipUsage(usage, sClip.tcFmt, usage.srcClipID >= 0 ? load(usage.srcClipID) : null, media(usage.srcMediaID)));
			clip = new Sequence(sClip, catalog, usages);
		} else if (type.isMetaclip()) {
			List<Clip> members = new ArrayList<Clip>();
			for (SMetaclipMember member : repository.getMetaclipMembers(id))
				members.add(load(member.subclipID));
			clip = new MetaClip(sClip, catalog, members);
		} else {
			SImportSource importSource = sClip.importSourceID >= 0 ? repository.getImportSource(sClip.importSourceID) : null;
			clip = new Clip(sClip, catalog, media(sClip.sourceMediaID),
				importSource != null ? new ImportSource(importSource) : null, sClip.tape != null ? new Tape(sClip.tape) : null);
		}
		clips.put(id, clip);
		return clip;
	}

	private SourceMedia media(int id) {
		SSourceMedia media = id >= 0 ? repository.getSourceMedia(id, false) : null;
		return media != null ? new SourceMedia(media) : null;
	}
}
