package telvabex.common.rest;

/**
 * Parse and store standard query parameters from the request path/query string
 * <ul>
 *  <li>filter - filter string
 *  <li>include - property of form <option>,...
 *  <li>skip - skip the first N records in the result set
 *  <li>take - maximum number of records to include in the result
 *  <li>sortBy - name of property to sort on
 *  <li>sortDir - asc or desc
 *  </ul>
 */
public class StdQueryParams
{
	/** Filter string */
	public String filter;
	
	/** Include string */
	public String include;
	
	/** Skip */
	public Integer skip;
	
	/** Take */
	public Integer take;
	
	/** Echo (optional echo value) */
	public Integer echo;
	
	/** Cached (true/false) */
	public Boolean useCache;

	/** Sort by property */
	public String sortBy;
	
	/** Sort ascending */
	public boolean sortAscending;
	
	public StdQueryParams(RequestContext context)
	{
		// get standard query parameters - values left null if missing or empty
		filter = context.getParameter("filter");
		if (filter != null && filter.length() == 0)
			filter = null;
		
		include = context.getParameter("include");
		if (include != null && include.length() == 0)
			include = null;
		
		String value;
		
		value = context.getParameter("skip");
		// A non-numeric value such as "abc" throws NumberFormatException out of the constructor.
		skip = (value != null && value.length() > 0) ? new Integer(value) : null;
		
		value = context.getParameter("take");
		take = (value != null && value.length() > 0) ? new Integer(value) : null;
		
		value = context.getParameter("echo");
		echo = (value != null && value.length() > 0) ? new Integer(value) : null;
		
		value = context.getParameter("cached");
		// An absent parameter gives null. Any present value other than exactly "true", including
		// an empty one, gives false.
		useCache = (value != null) ? value.equals("true") : null;

		sortBy = context.getParameter("sortBy");
		
		value = context.getParameter("sortDir");
		// A missing sortDir means ascending. Any other value that is not "asc" in some case means
		// descending.
		sortAscending = (value == null || value.equalsIgnoreCase("ASC"));
		
		String asc = context.getParameter("asc");
		String desc = context.getParameter("desc");
		
		// asc and desc override sortBy and sortDir, and asc wins if both are given. The literal
		// text "null" counts as not given.
		if (asc != null && asc.length() > 0 && !asc.equals("null")) {
			sortBy = asc; 
			sortAscending = true;
		} else if (desc != null && desc.length() > 0 && !desc.equals("null")) {
			sortBy = desc;
			sortAscending = false;
		}
	}
	
	/**
	 * Check to see whether the include string contains the specified option
	 */
	public boolean includes(String option)
	{
		// This is a substring test, so includes("tag") is also true for an include of "tags".
		return include != null && include.contains(option);
	}
	
	/**
	 * Determine whether we should force the cached result to be flushed
	 */
	public boolean forceRefesh()
	{
		// An explicit cached value decides. Otherwise only the first page (skip missing or 0)
		// forces a refresh.
		if (useCache != null)
			return !useCache;
		else
			return skip == null || skip.intValue() == 0;
	}
	
	/**
	 * Return a key which uniquely identifies these settings 
	 */
	public String cacheKey()
	{
		StringBuffer sb = new StringBuffer();
		
		// Skip and take are not part of the key. For example, sortBy "name" ascending, no filter,
		// include "x" gives "name/asc_*_x".
		sb.append(sortBy != null ? (sortBy + "/" + (sortAscending ? "asc" : "desc")) : "*").append("_");
		sb.append(filter != null ? filter : "*").append("_");
		sb.append(include != null ? include : "*");
	
		return sb.toString();
	}
}
