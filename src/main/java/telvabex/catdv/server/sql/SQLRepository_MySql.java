/*
 * Produces MySQL and MariaDB SQL for the base repository. The constructor sets the feature flags
 * the base consults and picks the MariaDB driver unless a system property names another. The
 * overrides create each temporary table when it is missing and then empty it, write regular
 * expressions with inline flags and limit rows with LIMIT. Escaping also covers the backslash,
 * which starts an escape inside these string literals.
 */
package telvabex.catdv.server.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 *	Support for MySQL and MariaDB (and any database whose URL no other class claims).
 */
public class SQLRepository_MySql extends SQLRepository
{
	public SQLRepository_MySql(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		hasSubSelects = true;
		useTop = false;
		useBinaryForCaseCompare = true;
		useMySQLdelete = true;
		hasPartialIndexes = false;
		hasFulltextIndexes = false;
		// The catdv.jdbc.class system property, when set, replaces the default driver.
		String driver = System.getProperty("catdv.jdbc.class","org.mariadb.jdbc.Driver");
		init(driver,dbUrl,logUser,logHost,isClient,isEnterprise,null);
	}

	@Override
	protected void createTmpClipsTable(Statement sql) throws SQLException {
		// Temporary tables belong to a single connection; the DELETE empties one left over from an
		// earlier use on the same connection, so each use starts empty.
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS "+tempClipsTable+" ( clipID INT NOT NULL, modifyDate BIGINT )");
		sql.executeUpdate("DELETE FROM "+tempClipsTable);
	}

	@Override
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS "+tempClipsTable2+" ( clipID INT NOT NULL, modifyDate BIGINT )");
		sql.executeUpdate("DELETE FROM "+tempClipsTable2);
	}

	@Override
	protected void createTmpIDsTable(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS "+tempIDsTable+" ( id INT )");
		sql.executeUpdate("DELETE FROM "+tempIDsTable);
	}

	@Override
	protected String sqlMax(String value1,String value2)
	{ return "GREATEST("+value1+","+value2+")";
	}

	@Override
	protected String sqlRegExp(QueryColumn column,String escValue,boolean matchWord,boolean ignoreCase)
	{
		// matchWord: match per line; case follows the term, not the column's collation
		return column + " REGEXP '" + (matchWord ? "(?m)" : "") + (ignoreCase ? "(?i)" : "(?-i)") + escValue + "'";
	}

	@Override
	protected String sqlCase(String conditionClause,String trueClause,String falseClause)
	{ return " (CASE WHEN ("+conditionClause+") THEN ("+trueClause+") ELSE ("+falseClause+") END)";
	}

	@Override
	protected String sqlConcat(String string1, String string2) {
		return "CONCAT(" + string1 + "," + string2 + ")";
	}

	@Override
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		String clause = "";
		if (queryMostRecentFirst)
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		// For example, (50, false) gives " LIMIT 50".
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}

	@Override
	protected String sqlEscape(String text,boolean match)
	{
		if (text==null)
			return null;
		StringBuffer buff=new StringBuffer();
		for (int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
			// Traced for the text a\b: outside match mode it becomes a\\b, which the literal reads
			// back as a\b. In match mode it becomes a\\\\b; the literal turns that into a\\b,
			// which LIKE reads as one backslash. In match mode % and _ get a single backslash
			// prefix.
			if (c=='\'')
				buff.append('\'');
			else if (c=='\\')
				buff.append(match ? "\\\\\\" : "\\");	// a LIKE pattern needs the backslash escaped twice
			else if (match && (c=='%' || c=='_'))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}

	@Override
	protected String sqlDateToMillis(String expr) {
		// UNIX_TIMESTAMP gives seconds since the epoch, and these are scaled to milliseconds.
		return "(UNIX_TIMESTAMP(" + expr + ")*1000)";
	}
}
