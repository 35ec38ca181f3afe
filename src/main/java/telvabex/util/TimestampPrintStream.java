/*
 * Wraps an output stream in a UTF-8 PrintStream that adds timestamps where output starts a new
 * line. Each print and println override with text calls maybePrintTime, which checks the shared
 * startOfLine flag. Afterwards the override sets that flag to show whether the line was finished.
 * In every-line mode each line gets a thread-id and time prefix; otherwise a separate time line is
 * written at most once per granularity window.
 */
package telvabex.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A PrintStream that prefixes output lines with timestamps. */
public class TimestampPrintStream extends PrintStream
{
    /**
     * With lastTime at 1000, a line starting at 1030 gets no stamp, while one starting at 1050
     * does.
     */
    private int granularity = 50;		// milliseconds
    private long lastTime;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    private Date date = new Date();  
    private boolean startOfLine = true;
    private boolean everyLine;				// show timestamp on every line
	
	public TimestampPrintStream(OutputStream os, boolean everyLine) 
		throws UnsupportedEncodingException
	{
		super(os, false, "UTF-8");
		this.everyLine = everyLine;
	}
	
	public void setEveryLine(boolean everyLine) { this.everyLine = everyLine; }

    public synchronized void println(Object o)
    {
		maybePrintTime();
		super.println(o);
		startOfLine = true;
    }
	
    public synchronized void println(String o)
    {
		maybePrintTime();
		super.println(o);
		startOfLine = true;
    }
	
    /**
     * A bare line end skips maybePrintTime, so empty lines are never stamped.
     */
    public synchronized void println()
    {
		super.println();
		startOfLine = true;
    }
	
    public synchronized void print(Object o)
    {
		maybePrintTime();
		super.print(o);
		startOfLine = false;
    }
	
	public synchronized void print(String o)
	{
		maybePrintTime();
		super.print(o);
		startOfLine = false;
    }
    
    private void maybePrintTime()
    {
		if (!startOfLine)
			return;
		long now = System.currentTimeMillis();
		if (everyLine)
		{	
			date.setTime(now);
			Thread t = Thread.currentThread();
			startOfLine = false;
			super.print("[" + t.getId() + ";" + sdf.format(date) + "] ");
		}
		else
		{
			// lastTime only moves when a stamp is written, so lines inside the window go
			// unstamped.
			if (now < lastTime + granularity)
				return;
			date.setTime(now);
			startOfLine = false;
			super.println("[" + sdf.format(date) + "]");
			lastTime = now;
		}
    }
}
