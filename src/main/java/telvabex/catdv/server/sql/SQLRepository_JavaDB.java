package telvabex.catdv.server.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 *	Support for JavaDB (Apache Derby).
 */
public class SQLRepository_JavaDB extends SQLRepository
{
	public SQLRepository_JavaDB(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		this("org.apache.derby.iapi.jdbc.AutoloadedDriver",dbUrl,logUser,logHost,isClient,isEnterprise);
		// Declared global temporary tables live in the SESSION schema, so the three names are
		// qualified with it; only this public constructor sets them, and subclasses built through
		// the protected constructor keep the names they had.
		tempClipsTable = "SESSION.tmpClips";
		tempClipsTable2 = "SESSION.tmpClips2";
		tempIDsTable = "SESSION.tmpIDs";
	}

	/** For databases that share Derby's SQL: standard row limits, no default LIKE escape, booleans as numbers. */
	protected SQLRepository_JavaDB(String defaultDriver,String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		hasSubSelects = true;
		useTop = false;
		hasPartialIndexes = false;
		hasFulltextIndexes = false;
		// The catdv.jdbc.class system property, when set, replaces the driver that subclasses or
		// the public constructor pass in.
		String driver = System.getProperty("catdv.jdbc.class",defaultDriver);
		init(driver,dbUrl,logUser,logHost,isClient,isEnterprise,null);
	}

	/** Empties a temporary table, declaring it first if there is none yet. */
	private void createTmpTable(Statement sql, String table, String columns) throws SQLException {
		// The first use on a connection finds no table, so the DELETE fails and the declaration
		// runs; later uses only clear the rows. Any SQLException from the DELETE is taken to mean
		// the table is not declared yet, and an exception from the declaration itself propagates.
		try {
			sql.executeUpdate("DELETE FROM "+table);
		} catch (SQLException notDeclared) {
			sql.executeUpdate(tmpTableDeclaration(table, columns));
		}
	}

	protected String tmpTableDeclaration(String table, String columns) {
		// ON COMMIT PRESERVE ROWS keeps the rows across commits within the session.
		return "DECLARE GLOBAL TEMPORARY TABLE "+table+" ( "+columns+" ) ON COMMIT PRESERVE ROWS NOT LOGGED";
	}

	@Override
	protected void createTmpClipsTable(Statement sql) throws SQLException {
		createTmpTable(sql, tempClipsTable, "clipID INT NOT NULL, modifyDate BIGINT");
	}

	@Override
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		createTmpTable(sql, tempClipsTable2, "clipID INT NOT NULL, modifyDate BIGINT");
	}

	@Override
	protected void createTmpIDsTable(Statement sql) throws SQLException {
		createTmpTable(sql, tempIDsTable, "id INT");
	}

	@Override
	protected String uc(String text,boolean ignoreCase)
	{	// LIKE and = are case-sensitive here
		// For example, ("clip.name", true) gives UPPER(clip.name); null text, single-character
		// text or ignoreCase false comes back unchanged.
		return (ignoreCase && text!=null && text.length()>1) ? "UPPER("+text+")" : text;
	}

	@Override
	protected String sqlMax(String value1,String value2)
	{ return "(CASE WHEN "+value1+">"+value2+" THEN "+value1+" ELSE "+value2+" END)";
	}

	@Override
	protected String sqlRegExp(QueryColumn column,String escValue,boolean matchWord,boolean ignoreCase)
	{
		// No regular expressions in Derby: the plain text is matched anywhere in the column
		return column + " LIKE '%" + escValue + "%'";
	}

	@Override
	protected String sqlCase(String conditionClause,String trueClause,String falseClause)
	{ return " (CASE WHEN ("+conditionClause+") THEN ("+trueClause+") ELSE ("+falseClause+") END)";
	}

	@Override
	protected String sqlNull(String type)
	{	// a bare NULL has no type in a select list here
		return " CAST(NULL AS "+type+") ";
	}

	@Override
	protected String sqlConcat(String string1, String string2) {
		return "(" + string1 + "||" + string2 + ")";
	}

	@Override
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		String clause = "";
		if (queryMostRecentFirst)
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		// For example, (100, true) gives " ORDER BY clip.modifyDate DESC,clip.id DESC FETCH FIRST
		// 100 ROWS ONLY"; clip.id breaks ties between equal dates.
		clause += " FETCH FIRST " + maxRowsToFetch + " ROWS ONLY";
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
			if (c=='\'')
				buff.append('\'');
			// Quotes are doubled in every case, and only in match mode do %, _ and \ get a
			// backslash, the character likeClause names as ESCAPE: it's 50%_ becomes it''s 50\%\_.
			if (match && (c=='%' || c=='_' || c=='\\'))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}

	@Override
	protected String likeClause(String string, boolean ignoreCase)
	{	// Derby has no default escape character for LIKE
		return sqlStringLiteral(string, ignoreCase) + " ESCAPE '\\'";
	}

	@Override
	protected String sqlDateToMillis(String expr) {
		// The difference is counted in whole seconds, so every result is a multiple of 1000.
		return "(CAST({fn TIMESTAMPDIFF(SQL_TSI_SECOND, TIMESTAMP('1970-01-01 00:00:00'), TIMESTAMP(" + expr + "))} AS BIGINT)*1000)";
	}
}
