package telvabex.catdv.restapi.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;

/**
 * Reads a clip filter: one or more terms "and((field)op(value))", "or(...)", "andNot(...)" or
 * "orNot(...)", e.g. "and((clip.name)HAS(x))and((clip.userFields[U3])isBlank())". Fields and ops
 * (any case) become the attribute ids and op codes of SQLRepository.prepareSearch.
 */
public class FilterParser
{
	private static final Map<String, Integer> FIELDS = Map.ofEntries(Map.entry("clip.name", 1), Map.entry("clip.tape", 2),
		Map.entry("clip.notes", 3), Map.entry("clip.bin", 10), Map.entry("clip.format", 21), Map.entry("clip.id", 26),
		Map.entry("clip.clipref", 27), Map.entry("clip.status", 29), Map.entry("clip.media.filePath", 107),
		Map.entry("clip.media.archiveStatus", 110), Map.entry("clip.catalog.name", 200));

	private static final Map<String, Integer> OPS = Map.of("has", 0, "eq", 1, "startswith", 2, "endswith", 3, "isblank", 4,
		"isoneof", 5, "hasoneof", 6, "matches", 7, "hasall", 8);

	/** A term; its value ends at the "))" that ends the filter or comes before the next term. */
	private static final Pattern TERM = Pattern.compile("(and|or)(not)?\\(\\((.+?)\\)(\\w+)\\((.*?)\\)\\)(?=$|(?:and|or)(?:not)?\\(\\()",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern USER_FIELD = Pattern.compile("clip\\.userFields\\[U(\\d+)\\]");

	/**
	 * @param query the query to take the terms; null for a new one, which also searches metaclip members
	 * @param fieldIDs further field names and their attribute ids (e.g. named user fields); may be null
	 */
	public static QueryDefinition parse(String filter, QueryDefinition query, Map<String, Integer> fieldIDs)
	{
		List<QueryTerm> terms = new ArrayList<QueryTerm>();
		Matcher m = TERM.matcher(filter);
		for (int pos = 0; pos < filter.length(); pos = m.end()) {
			if (!m.find(pos) || m.start() != pos)
				throw new IllegalArgumentException("Bad filter at '" + filter.substring(pos) + "'");
			Integer op = OPS.get(m.group(4).toLowerCase());
			if (op == null)
				throw new IllegalArgumentException("Unknown filter op '" + m.group(4) + "'");
			terms.add(new QueryTerm(fieldID(m.group(3), fieldIDs), op, m.group(5), false, m.group(2) != null, m.group(1).equalsIgnoreCase("or")));
		}
		if (query == null)
			query = new QueryDefinition(true);
		query.terms = terms.toArray(new QueryTerm[terms.size()]);
		return query;
	}

	private static int fieldID(String field, Map<String, Integer> fieldIDs)
	{
		Integer id = fieldIDs != null && fieldIDs.containsKey(field) ? fieldIDs.get(field) : FIELDS.get(field);
		Matcher u = USER_FIELD.matcher(field);
		if (id == null && u.matches())
			id = 1000 + Integer.parseInt(u.group(1)) - 1;
		if (id == null)
			throw new IllegalArgumentException("Unknown filter field '" + field + "'");
		return id;
	}
}
