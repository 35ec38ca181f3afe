package telvabex.catdv.restapi.dto;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Util;

/**
 * A clip's media file. Whether it is available on the server, and its proxy and alternative
 * paths, are filled in by the caller.
 */
public class SourceMedia
{
	public int ID;
	public String filePath;
	public String tape;
	public String video;
	public String audio;
	public String importer;
	public long size;
	public long modifiedDate;
	public boolean isStill;
	public Boolean isMediaAvailable;
	@DoNotSerializeIfNull
	public String proxyPath;
	@DoNotSerializeIfNull
	public String[] altPaths;
	/** The "key = value" lines of the media's metadata: MetadataField[] for API version 1, else an object. */
	@DoNotSerializeIfNull
	public Object metadata;

	public SourceMedia(SSourceMedia media, boolean includeMetadata, int apiVersion)
	{
		ID = media.ID;
		filePath = media.file;
		tape = media.tape;
		video = media.video;
		audio = media.audio;
		importer = media.importer;
		size = media.size;
		modifiedDate = media.mtime;
		isStill = media.still;

		if (includeMetadata && media.userData != null)
		{
			List<MetadataField> fields = new ArrayList<MetadataField>();
			JSONObject values = new JSONObject();
			for (String line : Util.split(media.userData, '\n'))
			{
				int p = line.indexOf(" = ");
				if (p > 0)
				{
					fields.add(new MetadataField(line.substring(0, p), line.substring(p + 3)));
					values.put(line.substring(0, p), line.substring(p + 3));
				}
			}
			metadata = apiVersion == 1 ? fields.toArray(new MetadataField[fields.size()]) : values;
		}
	}
}
