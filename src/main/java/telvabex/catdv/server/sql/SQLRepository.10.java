package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;

/**
 * Base for SQL-backed repositories. The public query methods are synchronized on the instance
 * because they all share the single dbConn. Each one wraps its work in a Transaction and runs it
 * through execute().
 */
public abstract class SQLRepository implements IDGenerator
{
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");


	/**
	 * Adapts Transaction<Void> for work that only fills in objects it is given, so subclasses need
	 * not return a value.
	 */
	private abstract class UpdateTransaction extends Transaction<Void>
	{
		public UpdateTransaction(String name)
		{
			super(name);
		}
		@Override
		protected Void transaction() throws SQLException
		{
			updateTransaction();
			return null;
		}
		protected abstract void updateTransaction() throws SQLException;
	}


	/**
	 * Chooses between the "id IN (SELECT ...)" query form and the join form below. Both should
	 * return the same rows.
	 */
	protected boolean hasSubSelects = false;
	/**
	 * This name is concatenated directly into SQL. The query methods expect it to hold a clipID
	 * column for each clip in the current result, plus a modifyDate column.
	 */
	protected String tempClipsTable = "tmpClips";
	protected Connection dbConn;


	public synchronized List<SSourceMedia> getSourceMediaForSequence(final int sequenceId)
	{
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getSourceMediaForSequence")
		{
			@Override protected List<SSourceMedia> transaction() throws SQLException
			{
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();
				// DISTINCT is needed because a sequence can use the same source media in several
				// clipUsage rows.
				PreparedStatement stmt = dbConn.prepareStatement("SELECT DISTINCT sourceMedia.* "
					+ " FROM sourceMedia "
					+ " INNER JOIN clipUsage ON (clipUsage.srcMediaID = sourceMedia.id)"
					+ " WHERE clipUsage.seqID = ?");
				stmt.setInt(1, sequenceId);
				ResultSet rset = stmt.executeQuery();
				while (rset.next())
				{
					SSourceMedia usage = getSourceMedia(rset);
					results.add(usage);
				}
				stmt.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<STapeInfo> getQueryTapeInfos(final long cutoff)
	{
		Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("getQueryTapeInfos")
		{
			@Override protected List<STapeInfo> transaction() throws SQLException
			{
				List<STapeInfo> results = new ArrayList<STapeInfo>();
				Statement sql = dbConn.createStatement();
				// A cutoff of zero or less means no date filter. Rows with a NULL modifyDate
				// always pass the filter.
				String subq = cutoff <= 0 ? "" : " WHERE (" + tempClipsTable + ".modifyDate > " + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				String q = "SELECT tapeInfo.* FROM tapeInfo INNER JOIN clip ON (tapeInfo.tapeName=clip.tapeInfo) INNER JOIN " + tempClipsTable + " ON (clip.id = " + tempClipsTable + ".clipID) " + subq + " ORDER BY tapeInfo.seq";
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					STapeInfo usage = getTapeInfo(rset);
					results.add(usage);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SCatalog> getQueryCatalogs(final long cutoff)
	{
		Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getQueryCatalogs")
		{
			@Override protected List<SCatalog> transaction() throws SQLException
			{
				List<SCatalog> results = new ArrayList<SCatalog>();
				Statement sql = dbConn.createStatement();
				String subq = cutoff <= 0 ? "" :
						" AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				String q;
				if(hasSubSelects)
				{
					q = "SELECT * FROM catalog WHERE id IN (SELECT catalogID FROM clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" + subq + ")";
				}
				else
				{
					// GROUP BY collapses the one-row-per-clip join down to one row per catalog.
					q = "SELECT catalog.* FROM catalog,clip," + tempClipsTable + " WHERE catalog.id=clip.catalogID AND clip.id=" + tempClipsTable + ".clipID" + subq + " GROUP BY catalog.id";
				}
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					SCatalog catalog = getCatalog(rset);
					results.add(catalog);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SCatalog> getCatalogs(final QueryDefinition query)
	{
		Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs")
		{
			@Override protected List<SCatalog> transaction() throws SQLException
			{
				List<SCatalog> results = new ArrayList<SCatalog>();
				Statement sql = dbConn.createStatement();
				String q = "SELECT * FROM catalog WHERE ";
				if (query.catalogName != null)
				{
					// Longer names are rejected before reaching the SQL text. The statement is
					// closed first because the throw skips the close below.
					if (query.catalogName.length() > 255)
					{
						sql.close();
						throw new RuntimeException("Bad catalog name");
					}
					q += "catalog.name='" + sqlEscape(query.catalogName, false) + "'";
					// A negative catalogGroup matches catalogs in any group.
					if (query.catalogGroup >= 0)
						q += " AND catalog.groupID=" + query.catalogGroup;
				}
				else
				{
					// Without a name the lookup is by catalogID alone, and catalogGroup is
					// ignored.
					q += "catalog.id=" + query.catalogID;
				}
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					SCatalog catalog = getCatalog(rset);
					results.add(catalog);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public List<SCatalog> getQuerySummary()
	{
		// -1 disables the modifyDate filter, so every catalog in the temporary clip table is
		// returned.
		long cutoff = -1;
		List<SCatalog> results = getQueryCatalogs(cutoff);
		extraCatalogDetails(results, true);
		return results;
	}

	private void extraTapeDetails(final List<STapeInfo> tapes)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails")
		{
			@Override protected void updateTransaction() throws SQLException
			{
				// If two tapes share a tapeName, only the later one in the list gets the counts.
				Map<String, STapeInfo> infoByName = new HashMap<String, STapeInfo>(tapes.size());
				for (int i = 0; i < tapes.size(); i++)
				{
					STapeInfo info = tapes.get(i);
					infoByName.put(info.tapeName, info);
				}

				Statement sql = dbConn.createStatement();
				// Counts every clip, not only those in the temporary table. Tapes with no clips
				// keep their existing values.
				ResultSet rset = sql.executeQuery("SELECT tapeInfo,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip GROUP BY tapeInfo");
				while (rset.next())
				{
					String name = getString(rset, 1);
					int count = rset.getInt(2);
					long minTime = rset.getLong(3);
					long maxTime = rset.getLong(4);
					STapeInfo info = infoByName.get(name);
					if (info != null)
					{
						info.numClips = count;
						info.minGMTDate = minTime;
						info.maxGMTDate = maxTime;
					}
				}
				sql.close();
			}
		};
		tx.execute();
	}

	private void extraTapeDetails(final STapeInfo tapeInfo)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails1")
		{
			@Override protected void updateTransaction() throws SQLException
			{
				if (tapeInfo == null)
					return;
				PreparedStatement stmt = dbConn.prepareStatement("SELECT COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip WHERE tapeInfo=?");
				setString(stmt, 1, tapeInfo.tapeName);
				ResultSet rset = stmt.executeQuery();
				// An aggregate without GROUP BY yields exactly one row. With no matching clips the
				// count is 0, and the NULL min and max read back as 0.
				while (rset.next())
				{
					int count = rset.getInt(1);
					long minTime = rset.getLong(2);
					long maxTime = rset.getLong(3);
					tapeInfo.numClips = count;
					tapeInfo.minGMTDate = minTime;
					tapeInfo.maxGMTDate = maxTime;
				}
				stmt.close();
			}
		};
		tx.execute();
	}

	private void extraCatalogDetails(final List<SCatalog> results, final boolean useTmpClips)
	{
		UpdateTransaction tx = new UpdateTransaction("extraCatalogDetails")
		{
			@Override protected void updateTransaction() throws SQLException
			{
				// An empty list would leave the IN list below as "()", so return before building
				// it.
				if (results.size() == 0) return;
				long t0 = System.currentTimeMillis();
				if (DEBUG) System.out.println("Extra details for " + results.size() + " catalogs");

				Map<Integer, SCatalog> catalogsByID = new HashMap<Integer, SCatalog>();
				for (SCatalog catalog : results)
					catalogsByID.put(catalog.ID, catalog);

				Statement sql = dbConn.createStatement();
				String tables = (useTmpClips) ? "clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" : "clip";
				String where = (useTmpClips) ? " AND " : " WHERE ";
				ResultSet rset;
				// For fewer than 20 catalogs the clip rows are limited to those catalogs. For
				// example, IDs 3 and 7 without the temporary table give "clip WHERE clip.catalogID
				// IN (3,7)". After this a WHERE is always present, so later conditions join with
				// AND.
				if (results.size() < 20)
				{
					tables += where + "clip.catalogID IN (";
					for (int i = 0; i < results.size(); i++)
					{
						SCatalog catalog = results.get(i);
						if (i > 0)
							tables += ",";
						tables += catalog.ID;
					}
					tables += ")";
					where = " AND ";
				}
				else if (!useTmpClips && !Boolean.getBoolean("catdv.extraDetails"))
				{
					// Only the clip counts are fetched in this case
					rset = sql.executeQuery("SELECT catalogID,COUNT(*) FROM clip GROUP BY clip.catalogID");
					while (rset.next())
					{
						int catalogID = rset.getInt(1);
						SCatalog catalog = catalogsByID.get(catalogID);
						if (catalog != null)
						{
							catalog.numClips = rset.getInt(2);
						}
					}
					sql.close();
					long ms = System.currentTimeMillis() - t0;
					System.out.println("Concise details for " + results.size() + " catalogs took " + ms + "ms");
					return;
				}
				rset = sql.executeQuery("SELECT clip.catalogID,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM " + tables + " GROUP BY clip.catalogID");
				while (rset.next())
				{
					int catalogID = rset.getInt(1);
					SCatalog catalog = catalogsByID.get(catalogID);
					if (catalog != null)
					{
						catalog.numClips = rset.getInt(2);
						catalog.minGMTDate = rset.getLong(3);
						catalog.maxGMTDate = rset.getLong(4);
					}
				}
				if (DEBUG) System.out.println("Get type info");
				rset = sql.executeQuery("SELECT DISTINCT catalogID,type,format FROM " + tables);
				while (rset.next())
				{
					int catalogID = rset.getInt(1);
					SCatalog catalog = catalogsByID.get(catalogID);
					if (catalog == null) continue;
					short cliptype = rset.getShort(2);
					String format = getString(rset, 3);
					String type = null;
					if (format != null)
					{
						// The format's first word decides the type. A format with no space gives
						// "", which falls through to the clip type below.
						int p = format.indexOf(' ');
						String t = (p < 0) ? "" : format.substring(0, p);
						if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR"))
						{
							type = t;
						}
						else if (t.equals("Still"))
						{
							// Takes the text between the last '(' and the final character. For
							// example, "Still Image (JPEG)" gives "JPEG".
							p = format.lastIndexOf('(');
							t = (p < 0) ? "" : format.substring(p + 1, format.length() - 1);
							if (t.equals("JPEG") || t.equals("GIF") || t.equals("TIFF") || t.equals("PNG"))
								type = t;
							else if (t.equals("Photoshop"))
								type = "PSD";
							else if (t.equals("Pict"))
								type = "PICT";
							else
								type = "STILL";
						}
						else if (format.startsWith("QT Movie"))
						{
							type = "MOV";
						}
					}
					// Falls back to the clip type name when the format gave no type. Rows that
					// still have no type are skipped.
					if (type == null)
					{
						String t = getTypeName(cliptype);
						if (t.startsWith("DV"))
							type = "DV";
						else if (t.equals("Source Clip"))
							type = "LOG";
						else if (t.equals("Source (EditDV)"))
							type = "EDV";
						else if (t.equals("Audio Only"))
							type = "AUDIO";
						else if (t.equals("Source (OMF)"))
							type = "OMF";
						else if (t.equals("ASF Movie"))
							type = "ASF";
						else if (t.equals("Sequence"))
							type = "SEQ";
						else if (t.equals("RAW Image"))
							type = "RAW";
						else if (t.startsWith("MXF "))
							type = "MXF";
					}
					if (type == null) continue;
					// clipTypes is a space-separated list kept in string order with no duplicates.
					// For example, inserting "JPEG" into "DV MOV" gives "DV JPEG MOV".
					if (catalog.clipTypes == null)
					{
						catalog.clipTypes = type;
					}
					else
					{
						// If the type isn't already in the list of types for the catalog
						// then insert it into the list, preserving alphabetical (string)
						// order
						int p = 0;
						int len = catalog.clipTypes.length();
						int l = type.length();
						boolean alreadyThere = false;
						while (p < len)
						{
							final String remainder = catalog.clipTypes.substring(p);
							// Only a whole token counts as a match, so "MP" would not match "MP3".
							if (remainder.startsWith(type) && (remainder.length() == l || remainder.charAt(l) == ' '))
							{
								alreadyThere = true;
								break;
							}
							// The first position whose remaining text sorts at or after the new
							// type is where it goes.
							if (remainder.compareTo(type) >= 0)
								break;
							// The last token has no following space, so indexOf gives -1 and p
							// becomes 0. That is mapped to len, meaning append at the end.
							p = catalog.clipTypes.indexOf(' ', p) + 1;
							if (p == 0)
								p = len;
						}
						if (!alreadyThere)
						{
							// Insert into list
							if (p == len)
								catalog.clipTypes += " " + type;
							else if (p == 0)
								catalog.clipTypes = type + " " + catalog.clipTypes;
							else
								catalog.clipTypes = catalog.clipTypes.substring(0, p) + type + " " + catalog.clipTypes.substring(p);
						}
					}
				}
				if (DEBUG) System.out.println("Get tape info");
				// Ordering by tape makes each catalog's comma-separated tape list come out in tape
				// order.
				rset = sql.executeQuery("SELECT DISTINCT catalogID,tape FROM " + tables + " ORDER BY tape");
				while (rset.next())
				{
					int catalogID = rset.getInt(1);
					SCatalog catalog = catalogsByID.get(catalogID);
					if (catalog == null) continue;
					String tape = getString(rset, 2);
					if (tape != null)
					{
						if (catalog.tapes == null)
							catalog.tapes = tape;
						else
							catalog.tapes += ", " + tape;
					}
				}
				if (DEBUG) System.out.println("Get import source info");
				// where is " AND " whenever tables already contains a WHERE, so the join condition
				// attaches correctly in every branch.
				rset = sql.executeQuery("SELECT DISTINCT catalogID,MIN(importSource.mtime),MAX(importSource.mtime) FROM importSource," + tables + where + "clip.importSourceID=importSource.id GROUP by catalogID");
				while (rset.next())
				{
					int catalogID = rset.getInt(1);
					SCatalog catalog = catalogsByID.get(catalogID);
					if (catalog == null) continue;
					catalog.minFileDate = rset.getLong(2);
					catalog.maxFileDate = rset.getLong(3);
				}
				sql.close();
				long ms = System.currentTimeMillis() - t0;
				// Always logged when it takes over 200ms, even without DEBUG.
				if (DEBUG || ms > 200) System.out.println("Extra details for " + results.size() + " catalogs took " + ms + "ms");
			}
		};
		tx.execute();
	}

	public synchronized List<SImportSource> getQueryImportSources(final long cutoff)
	{
		Transaction<List<SImportSource>> tx = new Transaction<List<SImportSource>>("getQueryImportSources")
		{
			@Override protected List<SImportSource> transaction() throws SQLException
			{
				List<SImportSource> results = new ArrayList<SImportSource>();
				Statement sql = dbConn.createStatement();
				String subq = cutoff <= 0 ? "" :
						" AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				String q;
				if (hasSubSelects)
				{
					q = "SELECT * FROM importSource WHERE id IN (SELECT importSourceID FROM clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" + subq + ")";
				}
				else
				{
					// DISTINCT collapses the one-row-per-clip join down to one row per import
					// source.
					q = "SELECT DISTINCT importSource.* FROM importSource,clip," + tempClipsTable + " WHERE importSource.id=clip.importSourceID AND clip.id=" + tempClipsTable + ".clipID" + subq + " ORDER BY importSource.id";
				}
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					SImportSource importSource = getImportSource(rset);
					results.add(importSource);
				}
				sql.close();
				return results;					
			}
		};
		return tx.execute();
	}

	public synchronized SImportSource getImportSource(final int importSourceID)
	{
		Transaction<SImportSource> tx = new Transaction<SImportSource>("getImportSource")
		{
			@Override protected SImportSource transaction() throws SQLException
			{
				Statement sql = dbConn.createStatement();
				// Returns null when no import source has this id.
				String query = "SELECT * FROM importSource WHERE id=" + importSourceID;
				ResultSet rset = sql.executeQuery(query);
				SImportSource importSource = null;
				if (rset.next())
					importSource = getImportSource(rset);
				sql.close();
				return importSource;					
			}
		};
		return tx.execute();
	}

	public synchronized List<SEvent> getQueryEvents(final long cutoff, final int catalogID)
	{
		Transaction<List<SEvent>> tx = new Transaction<List<SEvent>>("getQueryEvents")
		{
			@Override protected List<SEvent> transaction() throws SQLException
			{
				List<SEvent> results = new ArrayList<SEvent>();
				Statement sql = dbConn.createStatement();
				String subq = cutoff <= 0 ? "" :
						" AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				String q;
				if (hasSubSelects)
				{
					q = "SELECT * FROM event WHERE id IN (SELECT eventID FROM clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" + subq + ")";
					// The OR is applied to the whole WHERE, so the catalog's own events are
					// included even if none of its clips are in the temporary table. In this form
					// catalog 0 matches only rows whose catalogID is 0.
					if (catalogID >= 0) q += " OR event.catalogID=" + catalogID;
					q += " ORDER BY id";
				}
				else
				{
					q = "SELECT DISTINCT event.* FROM event,clip," + tempClipsTable + " WHERE event.id=clip.eventID AND clip.id=" + tempClipsTable + ".clipID" + subq;
					// A catalog can also hold events directly, so those of the given catalog
					// (or the top-level ones for catalog 0) are added as well
					if (catalogID == 0)
						q += " UNION SELECT * FROM event WHERE catalogID=0 OR catalogID IS NULL";
					else if (catalogID > 0)
						q += " UNION SELECT * FROM event WHERE catalogID=" + catalogID;
					// ORDER BY here sorts the combined result of the UNION, not just the second
					// SELECT.
					q += " ORDER BY id";
				}
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					SEvent event = getEvent(rset);
					results.add(event);
				}
				sql.close();
				return results;					
			}
		};
		return tx.execute();
	}

}
