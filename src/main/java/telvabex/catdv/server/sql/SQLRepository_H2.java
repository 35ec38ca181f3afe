/*
 * Adapts the Derby SQL generation to H2 by overriding three hooks the base repository calls when
 * it builds statements: how a temporary table is declared, how a regular-expression match is
 * written and how a date becomes milliseconds; everything else comes from the Derby parent.
 */
package telvabex.catdv.server.sql;

/**
 *	Support for H2: as for Derby, but with local temporary tables, regular expressions and
 *	epoch dates.
 */
public class SQLRepository_H2 extends SQLRepository_JavaDB
{
	public SQLRepository_H2(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		// Only the default driver changes here; the catdv.jdbc.class system property can still
		// replace it.
		this("org.h2.Driver",dbUrl,logUser,logHost,isClient,isEnterprise);
	}

	protected SQLRepository_H2(String defaultDriver,String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		super(defaultDriver,dbUrl,logUser,logHost,isClient,isEnterprise);
	}

	@Override
	protected String tmpTableDeclaration(String table, String columns) {
		return "CREATE LOCAL TEMPORARY TABLE "+table+" ( "+columns+" )";
	}

	@Override
	protected String sqlRegExp(QueryColumn column,String escValue,boolean matchWord,boolean ignoreCase)
	{
		// The third argument holds the flags: ignoreCase true with matchWord true gives 'im', and
		// both false gives 'c'.
		return "REGEXP_LIKE(" + column + ",'" + escValue + "','" + (ignoreCase ? "i" : "c") + (matchWord ? "m" : "") + "')";
	}

	@Override
	protected String sqlDateToMillis(String expr) {
		// Epoch seconds are multiplied by 1000 and cast to BIGINT to give whole milliseconds.
		return "CAST(EXTRACT(EPOCH FROM CAST(" + expr + " AS TIMESTAMP WITH TIME ZONE))*1000 AS BIGINT)";
	}
}
