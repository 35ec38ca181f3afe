package telvabex.catdv.shared;

/** A clip search: a whole catalog (by ID, or by name within a group), or a list of terms. */
public class QueryDefinition
{
	/** -1: any catalog. */
	public int catalogID = -1;
	public String catalogName;
	/** -1: any group. */
	public int catalogGroup = -1;
	public QueryTerm[] terms = new QueryTerm[0];
	/** 0 or less: no limit. */
	public int maxRowsToFetch;
	public boolean findCatalogs, searchMembers;
	/** Also fetch the clips related to the ones found, by the conditions below. */
	public boolean fetchRelated, sameCatalog, sameTape;
	/** In milliseconds of gmtDate. */
	public long similarDate;
	/** In seconds. */
	public int similarTimecode;
	public int[] sameAttributes;

	public QueryDefinition(boolean searchMembers)
	{
		this.searchMembers = searchMembers;
	}

	public QueryDefinition(int catalogID, String catalogName, int catalogGroup)
	{
		this.catalogID = catalogID;
		this.catalogName = catalogName;
		this.catalogGroup = catalogGroup;
	}

	/** A whole catalog and nothing else: no terms, no related clips. */
	public boolean isCatalogQuery()
	{
		return (terms == null || terms.length == 0) && !fetchRelated;
	}

	/** A whole catalog together with the clips related to it. */
	public boolean isExtendedCatalogQuery()
	{
		return (terms == null || terms.length == 0) && fetchRelated;
	}
}
