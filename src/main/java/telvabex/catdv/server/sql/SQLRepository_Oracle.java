package telvabex.catdv.server.sql;

/**
 *	Support for Oracle (12c and later): as for H2, but with permanent global temporary tables,
 *	its own epoch dates and reserved column names.
 */
public class SQLRepository_Oracle extends SQLRepository_H2
{
	public SQLRepository_Oracle(String dbUrl,String logUser,String logHost,boolean isClient,boolean isEnterprise)
	{
		super("oracle.jdbc.OracleDriver",dbUrl,logUser,logHost,isClient,isEnterprise);
	}

	@Override
	protected String tmpTableDeclaration(String table, String columns) {
		return "CREATE GLOBAL TEMPORARY TABLE "+table+" ( "+columns.replace("BIGINT", "NUMBER(19)")+" ) ON COMMIT PRESERVE ROWS";
	}

	@Override
	protected String quote(String string)
	{	// comment and file are reserved words in Oracle
		return "\""+string.toUpperCase()+"\"";
	}

	@Override
	protected String sqlDateToMillis(String expr) {
		return "((CAST(" + expr + " AS DATE) - DATE '1970-01-01')*86400000)";
	}
}
