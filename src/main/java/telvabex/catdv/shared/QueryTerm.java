package telvabex.catdv.shared;

/**
 * One condition of a clip search: an attribute (1000 and up: user field attributeID-1000), an
 * operator and its parameters. Operators below 16 compare text, 16-31 dates, 32-47 timecodes.
 */
public class QueryTerm
{
	public int attributeID, op;
	public String params;
	public boolean ignoreCase, logicalNOT, logicalOR;

	public QueryTerm(int attributeID, int op, String params, boolean ignoreCase, boolean logicalNOT, boolean logicalOR)
	{
		this.attributeID = attributeID;
		this.op = op;
		this.params = params;
		this.ignoreCase = ignoreCase;
		this.logicalNOT = logicalNOT;
		this.logicalOR = logicalOR;
	}

	public boolean isText()
	{
		return op < 16;
	}

	public boolean isDate()
	{
		return op >= 16 && op < 32;
	}

	public boolean isTime()
	{
		return op >= 32 && op < 48;
	}

	@Override
	public String toString()
	{
		return "QueryTerm[attr=" + attributeID + " op=" + op + " params=" + params + (logicalNOT ? " NOT" : "") + (logicalOR ? " OR" : "") + "]";
	}
}
