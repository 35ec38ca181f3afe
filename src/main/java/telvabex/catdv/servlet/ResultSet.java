package telvabex.catdv.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;

/** Clips found by a query, or collected in a visitor's basket, with their catalogs and source media. */
public class ResultSet
{
	private List<SClip> clips=new ArrayList<SClip>();
	private List<SCatalog> catalogs=new ArrayList<SCatalog>();
	private Map<Integer,SCatalog> catalogLookup=new HashMap<Integer,SCatalog>();
	private Map<Integer,SSourceMedia> mediaLookup=new HashMap<Integer,SSourceMedia>();

	/** An empty set (the basket). */
	public ResultSet()
	{
	}

	/** The clips matching the query; a catalog query also finds its catalog when it holds no clips, and nothing when there is no such catalog. */
	public ResultSet(SQLRepository repository,QueryDefinition query)
	{	List<SCatalog> found=query.isCatalogQuery() ? repository.getCatalogs(query) : null;
		if (found!=null && found.isEmpty()) return;
		repository.prepareSearch(query);
		load(repository,found!=null ? found : repository.getQueryCatalogs(-1));
	}

	public int getNumCatalogs()
	{	return catalogs.size();
	}

	public SCatalog getCatalog(int index)
	{	return catalogs.get(index);
	}

	public int getNumClips()
	{	return clips.size();
	}

	public SClip getClip(int index)
	{	return clips.get(index);
	}

	public SSourceMedia lookupSourceMedia(int id)
	{	return mediaLookup.get(id);
	}

	public SCatalog lookupCatalog(int id)
	{	return catalogLookup.get(id);
	}

	/** Adds the clips with these ids that are not in the set yet. */
	public void add(SQLRepository repository,int[] clipIds)
	{	int[] ids=Arrays.stream(clipIds).filter(id -> indexOf(id)<0).distinct().toArray();
		if (ids.length==0) return;
		repository.prepareSearchById(ids);
		load(repository,repository.getQueryCatalogs(-1));
	}

	public void remove(int[] clipIds)
	{	for (int i=0;i<clipIds.length;i++)
		{	int index=indexOf(clipIds[i]);
			if (index>=0) clips.remove(index);
		}
	}

	private void load(SQLRepository repository,List<SCatalog> foundCatalogs)
	{	clips.addAll(repository.getQueryClips(-1));
		for (SSourceMedia media : repository.getQuerySourceMedias(-1))
			mediaLookup.put(media.ID,media);
		for (SCatalog catalog : foundCatalogs)
			if (catalogLookup.put(catalog.ID,catalog)==null) catalogs.add(catalog);
	}

	private int indexOf(int clipID)
	{	for (int i=0;i<clips.size();i++)
			if (clips.get(i).ID==clipID) return i;
		return -1;
	}
}
