package telvabex.catdv.servlet;

import javax.servlet.ServletContext;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSourceMedia;

/** What the publisher's tags and servlets share: the server's repository and the page settings. */
public class ServletUtils
{
	/** Name of the ServletContext attribute under which the server start puts its SQLRepository. */
	public static final String REPOSITORY="telvabex.catdv.servlet.repository";

	/** JDBC URL of the repository, set by the server start; shown on the stats page. */
	public static String DATABASE;

	/** Most thumbnails shown for one clip. */
	public static final int MAXTHUMBS=10;
	/** Size of an embedded preview movie (0 turns embedding off). */
	public static final int EMBEDWIDTH=320;
	public static final int EMBEDHEIGHT=256;
	/** Find a clip's thumbnails by source media alone, not by tape. */
	public static final boolean IGNORETAPE=false;

	private static int requests;

	/**
	 * Hands out the shared repository locked, one caller at a time: waits while another caller
	 * holds it (the plug-ins' SQLDelegate locks it under the same monitor). The caller must unlock() it.
	 */
	public static SQLRepository getRepository(ServletContext context)
	{	SQLRepository repository=(SQLRepository)context.getAttribute(REPOSITORY);
		synchronized (repository)
		{	while (repository.isLocked())
			{	try
				{	repository.wait(10);
				}
				catch (InterruptedException e)
				{	throw new RuntimeException(e.toString());
				}
			}
			repository.lock();
			requests++;
		}
		return repository;
	}

	/** The tape name when the clip has one, else its source media file. */
	public static String getTapeOrMedia(String tape,SSourceMedia sourceMedia)
	{	if (tape!=null && tape.length()>0) return tape;
		return (sourceMedia==null) ? null : sourceMedia.file;
	}

	/** This server makes no preview movies, so there is never a preview URL. */
	public static String getPreviewURL(ServletContext context,String tapeOrMedia,int in,int out,short tcFmt)
	{	return null;
	}

	/** This server does not serve the media files themselves. */
	public static String getMediaURL(ServletContext context,String file)
	{	return null;
	}

	public static String getVersion()
	{	return BuildVersion.getVersion();
	}

	public static void appendStats(StringBuffer buff)
	{	Runtime runtime=Runtime.getRuntime();
		long used=(runtime.totalMemory()-runtime.freeMemory())/(1024*1024);
		buff.append("Repository requests: ").append(requests).append("\n");
		buff.append("Memory: ").append(used).append(" MB used of ").append(runtime.maxMemory()/(1024*1024)).append(" MB\n");
		buff.append("Java: ").append(System.getProperty("java.version")).append("\n");
	}
}
