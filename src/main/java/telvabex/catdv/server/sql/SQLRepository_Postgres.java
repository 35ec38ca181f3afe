package telvabex.catdv.server.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *	Support for Postgres.
 */
public class SQLRepository_Postgres extends SQLRepository
{
	private static final String ESCAPED_PREFIX = "__escaped__";

	public SQLRepository_Postgres(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		hasSubSelects = true;
		useTop = false;
		useTrueFalse = true;
		tempClipsTable = "tmpClips";
		tempClipsTable2 = "tmpClips2";
		tempIDsTable = "tmpIDs";
		hasPartialIndexes = false;
		hasFulltextIndexes = false;
		String driver = System.getProperty("catdv.jdbc.class","org.postgresql.Driver");
		init(driver,dbUrl,logUser,logHost,isClient,isEnterprise,null);
	}

	@Override
	protected void createTmpClipsTable(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMP TABLE IF NOT EXISTS "+tempClipsTable+" ( clipID INT NOT NULL, modifyDate BIGINT )");
		sql.executeUpdate("DELETE FROM "+tempClipsTable);
	}

	@Override
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMP TABLE IF NOT EXISTS "+tempClipsTable2+" ( clipID INT NOT NULL, modifyDate BIGINT)");
		sql.executeUpdate("DELETE FROM "+tempClipsTable2);

	}

	@Override
	protected void createTmpIDsTable(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMP TABLE IF NOT EXISTS "+tempIDsTable+" ( id INT )");		
		sql.executeUpdate("DELETE FROM "+tempIDsTable);

	}

	@Override
	public int getNextID() {
		try {
			Statement sql=dbConn.createStatement();
			ResultSet rset=sql.executeQuery("SELECT nextval('maxId')");
			rset.next();
			int nextVal=rset.getInt(1);
			sql.close();
			return nextVal;

		} catch (SQLException se) {
			throw (reportError(se,"getNextID"));
		}
	}

	/** maxId is a sequence here, not a table. */
	@Override
	public Integer getCurrentMaxID() {
		try {
			Statement sql=dbConn.createStatement();
			ResultSet rset=sql.executeQuery("SELECT last_value FROM maxId");
			rset.next();
			int maxId=rset.getInt(1);
			sql.close();
			return maxId;
		} catch (SQLException se) {
			throw (reportError(se,"getCurrentMaxID"));
		}
	}

	@Override
	protected String uc(String text,boolean ignoreCase)
	{	// LIKE and = are case-sensitive here
		return (ignoreCase && text!=null && text.length()>1) ? "UPPER("+text+")" : text;
	}

	@Override
	protected String sqlMax(String value1,String value2)
	{ return "GREATEST("+value1+","+value2+")";
	}

	@Override
	protected String sqlRegExp(QueryColumn column,String escValue,boolean matchWord,boolean ignoreCase)
	{
		// TODO: ignore matchWord,ignoreCase for now
		return column + " LIKE '%" + escValue + "%'";
	}

	@Override
	protected String sqlCase(String conditionClause,String trueClause,String falseClause)
	{ return " (CASE WHEN ("+conditionClause+") THEN ("+trueClause+") ELSE ("+falseClause+") END)";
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
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}

	@Override
	protected String quote(String string)
	{ return "\""+string+"\"";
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
			if (match && (c=='%' || c=='_' || c=='\\'))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}


	@Override
	protected void setString(PreparedStatement stmt, int parameterIndex, String value)
			throws SQLException {
		// Strings cannot contain the NUL character!
		if (value != null && (value.contains("\u0000") || value.startsWith(ESCAPED_PREFIX))) {
			String noNulls = ESCAPED_PREFIX+value.replace("&", "&amp;").replace("\u0000", "&zero;");
			stmt.setString(parameterIndex, noNulls);
		} else {
			stmt.setString(parameterIndex, value);				
		}
	}
	
	@Override
	protected String getString(ResultSet rs, int columnIndex) throws SQLException {
		String value = rs.getString(columnIndex);
		if (value != null && value.startsWith(ESCAPED_PREFIX)) {
			// Strings cannot contain the NUL character!
			value = value.substring(ESCAPED_PREFIX.length()).replace("&zero;", "\u0000").replace("&amp;", "&");		
		}
		return value;
	}
	
	@Override
	protected String sqlDateToMillis(String expr) {
		return "(DATE_PART('EPOCH', CAST(" + expr + " AS TIMESTAMP WITH TIME ZONE))*1000)";
	}
}
