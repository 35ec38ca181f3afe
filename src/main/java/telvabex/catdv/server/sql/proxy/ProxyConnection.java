/*
 * Wraps a JDBC Connection and forwards every method to it unchanged. Commit, rollback and close
 * are always printed to standard output under the tag. The SQL text given to prepareStatement,
 * prepareCall and nativeSQL is printed only when verbose is set. The statements it returns are the
 * wrapped connection's own, so their executions are not printed, and plain createStatement calls
 * are never printed.
 */
package telvabex.catdv.server.sql.proxy;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection that hands every call on to the one it wraps, for debugging: it prints each
 * commit, rollback and close under its tag, and when verbose also each statement it prepares.
 */
public class ProxyConnection implements Connection
{
	/**
	 * Holds every call's real target; the proxy keeps no connection state of its own.
	 */
	private final Connection conn;
	/**
	 * Tells apart the output of several proxies whose lines interleave.
	 */
	private final String tag;
	private final boolean verbose;

	public ProxyConnection(Connection conn, String tag, boolean verbose)
	{
		this.conn = conn;
		this.tag = tag;
		this.verbose = verbose;
	}

	/**
	 * Prints "[tag] call" with the argument appended only when it is not null: "[db1] commit" or
	 * "[db1] prepareStatement SELECT ...".
	 */
	private void log(String call, Object arg)
	{
		System.out.println("[" + tag + "] " + call + (arg != null ? " " + arg : ""));
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		// Unlike close, abort is not printed.
		conn.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		conn.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		// Printed before delegating, so the line appears even if the real close throws.
		log("close", null);
		conn.close();
	}

	@Override
	public void commit() throws SQLException
	{
		// Printed before the real commit, so a commit that fails still leaves a line.
		log("commit", null);
		conn.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return conn.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		return conn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException
	{
		return conn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		return conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		return conn.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		// Not printed even in verbose mode, so SQL later run through this statement never appears;
		// the statement belongs to the wrapped connection, and its getConnection reports that
		// connection, not this proxy.
		return conn.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return conn.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return conn.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		return conn.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException
	{
		return conn.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		return conn.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		return conn.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return conn.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		// Comes straight from the wrapped connection, as every getter here does.
		return conn.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		return conn.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException
	{
		return conn.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		return conn.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return conn.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return conn.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return conn.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return conn.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		return conn.isValid(timeout);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Only the wrapped connection is asked; the proxy does not check whether it itself
		// implements iface.
		return conn.isWrapperFor(iface);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		// Printed although nativeSQL only translates the text and runs nothing.
		if (verbose)
			log("nativeSQL", sql);
		return conn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		// Every prepareCall overload prints under the same name; the extra type arguments are not
		// shown.
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		// Each prepareStatement overload prints only the SQL text, not column indexes, names or
		// key flags.
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		conn.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException
	{
		// Printed before the rollback is carried out.
		log("rollback", null);
		conn.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		// The savepoint is printed through its own toString, whose text the driver decides.
		log("rollback", savepoint);
		conn.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Not printed, so work committed by auto-commit leaves no commit line.
		conn.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		conn.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		// Declared with SQLClientInfoException, as the Connection interface requires.
		conn.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		conn.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{
		conn.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		conn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		conn.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		// Setting a savepoint is not printed; only a rollback to it shows.
		return conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		return conn.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		conn.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		conn.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		conn.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Delegated like isWrapperFor, so the answer is the wrapped connection's alone.
		return conn.unwrap(iface);
	}
}
