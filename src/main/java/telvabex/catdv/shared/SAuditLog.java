package telvabex.catdv.shared;

/** An audit log entry. */
public class SAuditLog
{
	public long timestamp;
	public int userID, catalogID, numClips;
	public String logUser, logHost, action, details;
	public short type;
}
