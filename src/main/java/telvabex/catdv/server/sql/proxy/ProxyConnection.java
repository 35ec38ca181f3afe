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
	private final Connection conn;
	private final String tag;
	private final boolean verbose;

	public ProxyConnection(Connection conn, String tag, boolean verbose)
	{
		this.conn = conn;
		this.tag = tag;
		this.verbose = verbose;
	}

	private void log(String call, Object arg)
	{
		System.out.println("[" + tag + "] " + call + (arg != null ? " " + arg : ""));
	}

	@Override
	public void abort(Executor a) throws SQLException
	{
		conn.abort(a);
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		conn.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		log("close", null);
		conn.close();
	}

	@Override
	public void commit() throws SQLException
	{
		log("commit", null);
		conn.commit();
	}

	@Override
	public Array createArrayOf(String a, Object[] b) throws SQLException
	{
		return conn.createArrayOf(a, b);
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
		return conn.createStatement();
	}

	@Override
	public Statement createStatement(int a, int b) throws SQLException
	{
		return conn.createStatement(a, b);
	}

	@Override
	public Statement createStatement(int a, int b, int c) throws SQLException
	{
		return conn.createStatement(a, b, c);
	}

	@Override
	public Struct createStruct(String a, Object[] b) throws SQLException
	{
		return conn.createStruct(a, b);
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
	public String getClientInfo(String a) throws SQLException
	{
		return conn.getClientInfo(a);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return conn.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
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
	public boolean isValid(int a) throws SQLException
	{
		return conn.isValid(a);
	}

	@Override
	public boolean isWrapperFor(Class<?> a) throws SQLException
	{
		return conn.isWrapperFor(a);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		if (verbose)
			log("nativeSQL", sql);
		return conn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int b, int c) throws SQLException
	{
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql, b, c);
	}

	@Override
	public CallableStatement prepareCall(String sql, int b, int c, int d) throws SQLException
	{
		if (verbose)
			log("prepareCall", sql);
		return conn.prepareCall(sql, b, c, d);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] b) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, b);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] b) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, b);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int b) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, b);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int b, int c) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, b, c);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int b, int c, int d) throws SQLException
	{
		if (verbose)
			log("prepareStatement", sql);
		return conn.prepareStatement(sql, b, c, d);
	}

	@Override
	public void releaseSavepoint(Savepoint a) throws SQLException
	{
		conn.releaseSavepoint(a);
	}

	@Override
	public void rollback() throws SQLException
	{
		log("rollback", null);
		conn.rollback();
	}

	@Override
	public void rollback(Savepoint a) throws SQLException
	{
		log("rollback", a);
		conn.rollback(a);
	}

	@Override
	public void setAutoCommit(boolean a) throws SQLException
	{
		conn.setAutoCommit(a);
	}

	@Override
	public void setCatalog(String a) throws SQLException
	{
		conn.setCatalog(a);
	}

	@Override
	public void setClientInfo(Properties a) throws SQLClientInfoException
	{
		conn.setClientInfo(a);
	}

	@Override
	public void setClientInfo(String a, String b) throws SQLClientInfoException
	{
		conn.setClientInfo(a, b);
	}

	@Override
	public void setHoldability(int a) throws SQLException
	{
		conn.setHoldability(a);
	}

	@Override
	public void setNetworkTimeout(Executor a, int b) throws SQLException
	{
		conn.setNetworkTimeout(a, b);
	}

	@Override
	public void setReadOnly(boolean a) throws SQLException
	{
		conn.setReadOnly(a);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		return conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String a) throws SQLException
	{
		return conn.setSavepoint(a);
	}

	@Override
	public void setSchema(String a) throws SQLException
	{
		conn.setSchema(a);
	}

	@Override
	public void setTransactionIsolation(int a) throws SQLException
	{
		conn.setTransactionIsolation(a);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> a) throws SQLException
	{
		conn.setTypeMap(a);
	}

	@Override
	public <T> T unwrap(Class<T> a) throws SQLException
	{
		return conn.unwrap(a);
	}
}
