package telvabex.catdv.server;

import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.shared.SConnection;

/**
 * One desktop client connected to the server: who it is, its licence code and its access to the
 * database. The plug-in framework keys its per-session state on this object itself.
 */
public class ClientConnection
{
	public SConnection details;
	public SQLDelegate server;
	public String regCode;
	public boolean isWorker, ignoreClient;
	/** When the client last called the server, in milliseconds. */
	public long lastAccess = System.currentTimeMillis();

	public ClientConnection(SConnection details, String regCode, SQLDelegate server)
	{
		this.details = details;
		this.regCode = regCode;
		this.server = server;
	}

	/** Seconds since the client last called the server. */
	public int getIdleTime()
	{
		return (int) ((System.currentTimeMillis() - lastAccess) / 1000);
	}

	@Override
	public String toString()
	{
		return details + ", idle " + getIdleTime() + "s";
	}
}
