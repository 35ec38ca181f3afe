/*
 * Adapts the shared SQL repository to SQL Server. The constructor sets dialect flags and picks a
 * JDBC driver, and the overrides build T-SQL fragments. Temporary tables are '#'-prefixed, so each
 * connection has its own. Three flags record whether each table exists on the current connection.
 * Each create method builds its table and index once and empties the table on every call, and
 * onConnectionClosed clears the flags so a new connection builds them again.
 */
package telvabex.catdv.server.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 *	Support for SQL Server.
 */
public class SQLRepository_SqlServer extends SQLRepository
{
	/**
	 * Set once #tmpClips and its index have been created on the current connection, and cleared by
	 * onConnectionClosed; the next two flags do the same for their tables.
	 */
	private boolean createdTmpClipTable1=false;
	private boolean createdTmpClipTable2=false;
	private boolean createdTmpIDsTable=false;

	public SQLRepository_SqlServer(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		hasSubSelects = true;
		useTop=true;
		tempClipsTable="#tmpClips";
		tempClipsTable2="#tmpClips2";
		tempIDsTable="#tmpIDs";
		hasPartialIndexes=false;
		hasFulltextIndexes=true;
		String driver=null;
		// For either URL form, the catdv.jdbc.class system property overrides the default class; a
		// URL with neither prefix passes a null driver to init.
		if (dbUrl.startsWith("jdbc:sqlserver"))
			driver=System.getProperty("catdv.jdbc.class","com.microsoft.sqlserver.jdbc.SQLServerDriver");
		else if (dbUrl.startsWith("jdbc:jtds:sqlserver"))
			driver=System.getProperty("catdv.jdbc.class","net.sourceforge.jtds.jdbc.Driver");
		init(driver,dbUrl,logUser,logHost,isClient,isEnterprise,null);
	}

	@Override
	public void onConnectionClosed()
	{	// Each connection has its own set of #tmp tables, so force them to be
		// recreated when we receive a new connection.
		createdTmpClipTable1=false;
		createdTmpClipTable2=false;
		createdTmpIDsTable=false;
	}

	@Override
	protected void createTmpClipsTable(Statement sql) throws SQLException
	{
		if (!createdTmpClipTable1)
		{
			sql.executeUpdate("CREATE TABLE "+tempClipsTable+" ( clipID INT NOT NULL, modifyDate BIGINT)");
			sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpClip_idx ON "+tempClipsTable+" ( clipID)");
			createdTmpClipTable1=true;
		}
		// Runs on every call, so each query starts from an empty table even when the table was
		// kept from an earlier query on the same connection.
		sql.executeUpdate("DELETE FROM "+tempClipsTable);
	}

	@Override
	protected void createTmpClips2Table(Statement sql) throws SQLException
	{
		if (!createdTmpClipTable2)
		{
			sql.executeUpdate("CREATE TABLE "+tempClipsTable2+" ( clipID INT NOT NULL, modifyDate BIGINT)");
			sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpClip2_idx ON "+tempClipsTable2+" ( clipID)");
			createdTmpClipTable2=true;
		}
		sql.executeUpdate("DELETE FROM "+tempClipsTable2);

	}

	@Override
	protected void createTmpIDsTable(Statement sql) throws SQLException
	{
		if (!createdTmpIDsTable)
		{
			sql.executeUpdate("CREATE TABLE "+tempIDsTable+" ( id INT )");
			sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpID_idx ON "+tempIDsTable+" ( id)");
			createdTmpIDsTable=true;
		}
		sql.executeUpdate("DELETE FROM "+tempIDsTable);

	}


	/**
	 * Spelled as a CASE, so values a and b give (CASE WHEN a>b THEN a ELSE b END).
	 */
	@Override
	protected String sqlMax(String value1,String value2)
	{ return "(CASE WHEN "+value1+">"+value2+" THEN "+value1+" ELSE "+value2+" END)";
	}

	@Override
	protected String sqlRegExp(QueryColumn column,String escValue,boolean matchWord,boolean ignoreCase)
	{
		// TODO: ignore matchWord,ignoreCase for now
		return column.name + " LIKE '" + escValue + "'";
	}

	@Override
	protected String sqlConcat(String string1, String string2) {
		// T-SQL joins strings with +.
		return "(" + string1 + "+" + string2 + ")";
	}

	@Override
	protected String sqlCase(String conditionClause,String trueClause,String falseClause)
	{ return " (CASE WHEN ("+conditionClause+") THEN ("+trueClause+") ELSE ("+falseClause+") END)";
	}

	@Override
	protected String convertToChars(String column)
	{ return "CONVERT(NVARCHAR(MAX),"+column+")";
	}


	@Override
	protected String limitClause(int maxRowsToFetch,boolean queryMostRecentFirst)
	{	// Row limit is applied with TOP, so only the ordering goes here.
		return queryMostRecentFirst ? " ORDER BY clip.modifyDate DESC,clip.id DESC" : "";
	}

	@Override
	protected String quote(String string)
	{ return "["+string+"]";
	}

	/**
	 * Escapes each value as plain text, with no LIKE wildcard handling, and joins the values with
	 * spaces. For values red and car on column Notes this gives CONTAINS(Notes,N'red car'), with
	 * no case folding.
	 */
	@Override
	protected String fulltextCompare(String columnName,String[] values)
	{
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<values.length;i++)
		{
			if (i>0) sb.append(" ");
			sb.append(sqlEscape(values[i],false));
		}
		return " CONTAINS("+columnName+","+sqlStringLiteral(sb.toString(),false)+") ";
	}

	@Override
	protected String sqlStringLiteral(String value,boolean ignoreCase)
	{	// Unicode literal, wrapped in UPPER() for case-insensitive comparisons.
		// value must be non-null because its length is read. The length test keeps an empty value
		// unwrapped: N'' is three characters long, so uc alone would turn it into UPPER(N'').
		return uc("N'"+value+"'",ignoreCase && value.length()>0);
	}

	@Override
	protected String uc(String text,boolean ignoreCase)
	{
		return (ignoreCase && text!=null && text.length()>1) ? "UPPER("+text+")" : text;
	}


	/**
	 * Doubles single quotes. When match is set it also brackets % and _ so LIKE reads them
	 * literally, e.g. 50%_o'k becomes 50[%][_]o''k.
	 */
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
				buff.append("''");
			else if (match && c=='%')
				buff.append("[%]");
			else if (match && c=='_')
				buff.append("[_]");
			else
				buff.append(c);
		}
		return buff.toString();
	}

	@Override
	protected String sqlDateToMillis(String expr) {
		// Input that is not a date gives NULL. A valid date is shifted by the seconds between
		// GETDATE and GETUTCDATE to convert local time to UTC. The seconds since 1970 are cast to
		// BIGINT before being multiplied by 1000, because the millisecond count would not fit in
		// an INT.
		return " (CASE WHEN ISDATE(" + expr + ") = 1 THEN "
			+ "(CAST(DATEDIFF(SECOND, {d '1970-01-01'}, DATEADD(second, DATEDIFF(second, GETDATE(), GETUTCDATE()), CAST(" + expr + " AS DATETIME))) AS BIGINT) * 1000) "
			+ "ELSE NULL END) ";
	}
}
