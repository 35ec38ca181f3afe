package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.util.ByRef;
import telvabex.util.Util;

/**
 * A base class for interfacing with a standard SQL database via JDBC.
 */
public abstract class SQLRepository implements IDGenerator {
	/** Verbose debugging. */
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	private static class CatalogNotFoundException extends Exception {
	}

	/** <tt>true</tt> if sub-selects are supported. */
	protected boolean hasSubSelects = false;

	/** <tt>true</tt> if the BINARY keyword can be used for case-sensitive
	 * searches. */
	protected boolean useBinaryForCaseCompare = false;

	/** <tt>true</tt> if it is necessary to use TRUE/FALSE for the value of yes/no fields. */
	protected boolean useTrueFalse = false;

	/**
	 * Holds the IDs and modify dates of the clips matched by the current query. Every getQuery
	 * method joins against it.
	 */
	protected String tempClipsTable = "tmpClips";

	/** The connection to the database. */
	protected Connection dbConn;

	/** Cached uid of catdv user. */
	protected int clientUserID;

	/** The order to return query set results. */
	protected volatile boolean queryMostRecentFirst;

	/**
	 * Convert a user string query into a SQL clause.
	 * 
	 * @param term the query term to turn into SQL
	 * @param intColumn the column to compare against
	 * @return the prepared string expression, in SQL syntax
	 */
	private String prepareQueryExpression(QueryTerm term, QueryColumn intColumn) {
		String val = term.params;

		// Case folding only applies to string columns. Other columns are compared as they stand.
		boolean ignoreCase = term.ignoreCase && intColumn.isString();

		String valEnquoted = sqlEscape(val, false);
		String valForLike = sqlEscape(val, true);
		// The "#" substitution runs after escaping, so only the split values below see the user
		// id. valEnquoted and valForLike keep the text as given.
		if (intColumn.isUserID() && val != null)
			val = Util.replace(val, "#", Integer.toString(clientUserID)); // support the "#" shorthand for the current user id.
		String[] values = Util.split(val);

		String fieldAccessor = intColumn.name;
		String idxFieldAccessor = intColumn.hasIndexColumn() ? intColumn.name + "Idx" : null;

		if (intColumn.isBig())
			fieldAccessor = convertToChars(intColumn.name);

		fieldAccessor = uc(fieldAccessor, ignoreCase);
		idxFieldAccessor = uc(idxFieldAccessor, ignoreCase);

		// Relative timecode values arrive in frames and are turned into seconds here. values[0]
		// holds the format code, and values[1] and values[2] are frame counts that overwrite
		// values[0] and values[1]. For example, tcFmt 2500 gives 25.0 fps, so 1500 frames becomes
		// 60.0 seconds. Op 36 is left out because it only tests for an unspecified value.
		if (term.isTime() && term.op != 36) {
			// relative timecode like 25:00-50:00 is specified in frames, 
			// so we must first lookup the frame rate and convert values to seconds
			short tcFmt = Short.parseShort(values[0]);
			if (tcFmt <= 0)
				throw new RuntimeException("bad tcfmt " + tcFmt);

			// Codes 3000 and 6000 stand for the drop-frame rates 29.97 and 59.94. Other codes
			// above 100 are the rate times 100, and smaller codes are the rate itself.
			double fps = (tcFmt==3000 ? 29.97 :
												(tcFmt==6000 ? 59.94 :
												(tcFmt > 100 ? tcFmt/100.0 : tcFmt)));
			if (values.length > 1)
				values[0] = Double.toString(Integer.parseInt(values[1]) / fps);
			if (values.length > 2)
				values[1] = Double.toString(Integer.parseInt(values[2]) / fps);
		}
		// Date terms against a non-date column compare in milliseconds. Op 21 is left out because
		// it checks for -1, 0 or NULL directly.
		if (term.isDate() && !intColumn.isDate() && term.op != 21)
			fieldAccessor = sqlDateToMillis(fieldAccessor); 

		// case sensitivity
		String binary = (useBinaryForCaseCompare && !term.ignoreCase ? "BINARY " : "");
		
		String expr;
		switch (term.op) {
			case 0: // contains
				expr =
					fieldAccessor
						+ " LIKE "
						+ binary
						+ likeClause("%" + valForLike + "%", ignoreCase);
				break;
			case 1: // is
				if (intColumn.hasIndexColumn()) { // a string based field
					// The index column holds up to 12 characters. A value that fits is matched on
					// the index alone. A longer value narrows by its first 12 characters on the
					// index and then compares the full text.
					if (valEnquoted.length() <= 12) {
						// eq search by 12 char index only
						expr = "(" + idxFieldAccessor + "=" + sqlStringLiteral(valEnquoted, ignoreCase) + ")";
					}
					else {
						// the data is too long, so break down the query to the
						// 12 chars, and then the varchar
						expr =
							"("
								+ idxFieldAccessor
								+ "="
								+ sqlStringLiteral(Util.truncate(valEnquoted, 12), ignoreCase)
								+ " AND "
								+ uc(convertToChars(fieldAccessor), ignoreCase)
								+ "="
								+ sqlStringLiteral(valEnquoted, ignoreCase)
								+ ")";
					}
				}
				else { // a native db column
					expr =
						fieldAccessor
							+ " = "
							+ binary
							+ sqlStringLiteral(valEnquoted, ignoreCase);
				}
				break;
			case 2: // begins with
				if (intColumn.hasIndexColumn()) { // a string based field
					// This uses strictly less than 12, so a prefix of exactly 12 characters takes
					// the second form: an equality test on the index plus a LIKE on the full
					// column.
					if (valEnquoted.length() < 12) {
						// like search index
						expr =
							"("
								+ idxFieldAccessor
								+ " LIKE "
								+ likeClause(valForLike + "%", ignoreCase)
								+ ")";
					}
					else {
						// the data is too long, so break down the query to the
						// 12 chars, and then the varchar
						expr =
							"("
								+ idxFieldAccessor
								+ "="
								+ sqlStringLiteral(Util.truncate(valEnquoted, 12), ignoreCase)
								+ " AND "
								+ uc(convertToChars(fieldAccessor), ignoreCase)
								+ " LIKE "
								+ likeClause(valForLike + "%", ignoreCase)
								+ ")";
					}
				}
				else { // a native db column
					expr =
						fieldAccessor
							+ " LIKE "
							+ binary
							+ likeClause(valForLike + "%", ignoreCase);
				}
				break;
			case 3: // ends with
				expr =
					fieldAccessor
						+ " LIKE "
						+ binary
						+ likeClause("%" + valForLike, ignoreCase);
				break;

			case 4: // empty
				expr = "(" + fieldAccessor + "='' OR " + fieldAccessor + " IS NULL)";
				break;

			case 5: { // is one of
				// An empty list would produce empty brackets, so it is rejected here.
				if (values.length == 0) {
					throw new RuntimeException("'Is one of' needs to have some values to compare with");
				}
				StringBuffer buff = new StringBuffer();
				buff.append(" (");
				for (int j = 0; j < values.length; j++) {
					if (j > 0)
						buff.append(" OR ");
					if (intColumn.hasIndexColumn()) { // a string based field
						String value = sqlEscape(values[j], false);
						if (value.length() <= 12) {
							// eq search by 12 char index only
							buff.append(idxFieldAccessor).append("=").append(sqlStringLiteral(value, ignoreCase));
						}
						else {
							buff.append("(").append(idxFieldAccessor).append("=").append(sqlStringLiteral(Util.truncate(value, 12), ignoreCase));
							buff.append(" AND ").append(uc(convertToChars(intColumn.name), ignoreCase)).append("=").append(sqlStringLiteral(value, ignoreCase)).append(")");
						}
					}
					else {
						buff.append(fieldAccessor).append("=").append(binary).append(sqlStringLiteral(sqlEscape(values[j], false), ignoreCase));
					}
				}
				buff.append(")");
				expr = buff.toString();
			}
				break;
			case 6: { // contains any of the values
				StringBuffer buff = new StringBuffer();
				buff.append("(");
				for (int j = 0; j < values.length; j++) {
					if (j > 0)
						buff.append(" OR ");
					buff.append(fieldAccessor).append(" LIKE ").append(binary).append(likeClause("%" + sqlEscape(values[j], true) + "%", ignoreCase));
				}
				buff.append(")");
				expr = buff.toString();
			}
				break;

			case 7: // regular expression
				expr = sqlRegExp(intColumn, valEnquoted, false, term.ignoreCase);
				break;

			case 8: // contains all of the words
				StringBuffer buff = new StringBuffer();
				buff.append("(");
				if (!intColumn.isFullText()) {
					for (int j = 0; j < values.length; j++) {
						if (j > 0)
							buff.append(" AND ");
						buff.append(fieldAccessor).append(" LIKE ").append(binary).append(likeClause("%" + sqlEscape(values[j], true) + "%", ignoreCase));
					}
				}
				else {
					buff.append(fulltextCompare(intColumn.name, values));
				}
				buff.append(")");
				expr = buff.toString();
				break;

			case 10: { // regular expression matched per line
				expr = sqlRegExp(intColumn, valEnquoted, true, term.ignoreCase);
			}
				break;

			case 11: { // one of the lines matches a whole line
				values = Util.split(val, '\n');
				buff = new StringBuffer();
				buff.append("(");
				for (int j = 0; j < values.length; j++) {
					String sv = sqlEscape(values[j], true);

					if (j > 0)
						buff.append(" OR ");
					// Each line is tried in four positions: first line, a middle line between
					// newlines, last line, and the whole value. For example, "b" matches "a\nb\nc"
					// through "%\nb\n%".
					buff.append(binary).append(fieldAccessor).append(" LIKE ").append(likeClause(sv + "\n%", ignoreCase)); // start
					// of
					// string.
					buff.append(" OR ").append(binary).append(fieldAccessor).append(" LIKE ").append(likeClause("%\n" + sv + "\n%", ignoreCase)); // within string.		    
					buff.append(" OR ").append(binary).append(fieldAccessor).append(" LIKE ").append(likeClause("%\n" + sv, ignoreCase)); // end
					// of
					// string		    
					buff.append(" OR ").append(binary).append(fieldAccessor).append(" LIKE ").append(likeClause(sv, ignoreCase)); // unique
					// in
					// string				
				}
				buff.append(")");
				expr = buff.toString();
			}
				break;

			case 16: // within one day of
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr =
					"ABS("
						+ fieldAccessor
						+ "-"
						+ assertNumeric(values[0])
						+ ")<86400000";
				break;

			case 17:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = fieldAccessor + "<" + assertNumeric(values[0]);
				break;

			case 18:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = fieldAccessor + ">=" + assertNumeric(values[0]);
				break;

			case 19: // between a lower and/or upper date
				if ((values.length == 1 && values[0].length() == 0) || values.length == 0)
					throw new RuntimeException("need to specify at least one of lower or upper date");

				// An empty lower or upper bound leaves that side open. The lower bound is
				// inclusive and the upper bound is exclusive.
				if (values.length == 1 || values[1].length() == 0) {
					expr = fieldAccessor + ">=" + assertNumeric(values[0]);
				}
				else if (values[0].length() == 0) {
					expr = fieldAccessor + "<" + assertNumeric(values[1]);
				}
				else {
					expr =
						"("
							+ fieldAccessor
							+ ">="
							+ assertNumeric(values[0])
							+ " AND "
							+ fieldAccessor
							+ "<"
							+ assertNumeric(values[1])
							+ ")";
				}
				break;

			case 20: // within a number of seconds of a value
				if (values.length < 2)
					throw new RuntimeException("missing argument");
				expr =
					"ABS("
						+ fieldAccessor
						+ "-"
						+ assertNumeric(values[0])
						+ ")<="
						+ assertNumeric(values[1])
						+ "000";
				break;

			case 21:
				// allow for sql dates using -1 as unspecified, as well as
				// CatDV dates using 0 as unspecified.
				expr =
					"(" + fieldAccessor + "=-1 OR " + fieldAccessor + "=0 OR " + fieldAccessor + " IS NULL)";
				break;

			case 22:
			case 23:
				if (values.length < 2)
					throw new RuntimeException("missing argument");
				// values[1] is an age in seconds. For example, 3600 puts the cutoff one hour
				// before now. Op 22 keeps older values and op 23 keeps newer ones.
				long cutoff = System.currentTimeMillis() - 1000L * Long.parseLong(values[1]);
				expr =
					term.op == 22
						? fieldAccessor + "<" + cutoff
						: fieldAccessor + ">=" + cutoff;
				break;

			case 59:
			case 66:
				// The cases from here on compare intColumn's string form rather than
				// fieldAccessor, so the uc, big-column and date conversions above don't apply.
				expr = intColumn + " IS NULL";
				break;

			case 32:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = intColumn + "=" + assertNumeric(values[0]);
				break;

			case 33:
			case 57:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = intColumn + "<" + assertNumeric(values[0]);
				break;

			case 34:
			case 56:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = intColumn + ">=" + assertNumeric(values[0]);
				break;

			case 35:
			case 58:
				if (values.length < 2)
					throw new RuntimeException("missing argument");
				expr = "("+intColumn + ">=" + assertNumeric(values[0])+" AND "+intColumn+"<"+assertNumeric(values[1])+")";
				break;

			case 36:
				expr = "(" + intColumn + "=-1 OR " + fieldAccessor + "=0 OR " + fieldAccessor + " IS NULL)";
				break;

			case 48:
				expr = intColumn + (useTrueFalse ? "=true" : "<>0");
				break;

			case 49:
				expr = intColumn + (useTrueFalse ? "=false" : "=0");
				break;
				
			case 65:
				// The whole val goes through assertNumeric, which accepts commas, so "1,2,3"
				// becomes IN (1,2,3).
				expr = intColumn + " IN ("+assertNumeric(val)+")";
				break;
				
			case 64:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				if (intColumn.isString())
					throw new RuntimeException("Bad op for string column");
				if (intColumn.isBoolean() && useTrueFalse)
					expr = intColumn + "=" + (Integer.parseInt(assertNumeric(val)) == 0? "false":"true");
				else
					expr = intColumn + "=" + assertNumeric(values[0]);
				break;
				
			default :
				throw new RuntimeException("Unsupported op");
		}
		return expr;
	}

	/** Returns an expression reading the column as characters; unchanged by default. */
	protected String convertToChars(String inStr) {
		return inStr;
	}

	protected void clearTable(Statement sql, String tmpTable) throws SQLException {
		// Removes every row but keeps the table for reuse.
		sql.executeUpdate("DELETE FROM " + tmpTable);
	}

	
	protected String assertNumeric(String num) {
		if (num == null)
			return null;
		for (int i = 0; i < num.length(); i++) {
			char c = num.charAt(i);
			if (!((c == '-') || (c == '+') || ((c >= '0') && (c <= '9')) || (c == '.') || (c == ','))) {
				throw new RuntimeException("Expected a number but got '" + num + "'");
			}
			// A double minus is rejected because "--" starts a SQL comment. Digits, signs, '.' and
			// ',' are the only characters allowed. An empty string passes unchanged, and null is
			// returned as null.
			if (c == '-' && i > 0 && num.charAt(i - 1) == '-') {
				throw new RuntimeException("Expected a number but got '" + num + "'");
			}
		}
		return num;
	}

	/** Hook to upper-case an expression for case-insensitive comparison; unchanged by default. */
	protected String uc(String a, boolean ignCase) {
		return a;
	}

	/** Hook to limit a string to 255 characters; unchanged by default. */
	protected String trunc255(String val) {
		return val;
	}


	/** Fetch the values of one attribute for the clips in the current query. */
	public Object[] getQueryColumn(int column ) {
		try {
			List<Object> results = new ArrayList<Object>();
			Statement stmt = dbConn.createStatement();

			ArrayList<String> whereClauses = new ArrayList<String>();
			ByRef<Boolean> isString = new ByRef<Boolean>(false);
			// isString is set by buildColumnQuery and decides below whether values are read
			// through getString or as raw objects.
			String sql =
					buildColumnQuery(
							"SELECT ",
							column,
							whereClauses,
							false,
							" JOIN " + tempClipsTable + " ON clip.id=" + tempClipsTable + ".clipID",
							" ORDER BY " + tempClipsTable + ".clipID",
							isString);
			
			ResultSet rset = stmt.executeQuery(sql);
			// Results follow temp-table clipID order, one value per joined row.
			while (rset.next()) {
				Object val = isString.value?getString(rset, 1):rset.getObject(1);
				results.add(val);
			}
			stmt.close();
			return results.toArray();
		} catch (SQLException se) {
			throw reportError(se, "getQueryColumns");
		}
	}
	
	/** Fetch all the current clips that match the query, with their user fields. */
	public synchronized List<SClip> getQueryClips(final long cutoff) {
		Transaction<List<SClip>> tx = new Transaction<List<SClip>>("getQueryClips") {
			protected List<SClip> transaction() throws SQLException {
				int userFieldCount = 0;
	  		try {
					
		  		if (DEBUG)
		  			System.out.println("getQueryClips: queryMostRecentFirst=" + queryMostRecentFirst+" cutoff="+cutoff);
		      
		      List<SClip> results = new ArrayList<SClip>();
		      
		      // User fields are stored in another table
		  		Map<Integer,String[]> userFieldArrays = new HashMap<Integer,String[]>();
					Statement sql = dbConn.createStatement();
					// A cutoff of zero or less fetches everything. Otherwise only clips changed
					// after the cutoff are fetched, and clips with a NULL modifyDate are always
					// included.
					String subq = cutoff <= 0 ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR "+tempClipsTable+".modifyDate IS NULL)";
					String q = "SELECT userData.* from userData JOIN " + tempClipsTable + " ON userData.clipID=" + tempClipsTable + ".clipID" + subq + " ORDER BY userData.idx DESC";
					if (Boolean.getBoolean("catdv.nouserfields")) {
						System.out.println("NOT fetching user fields!");
					} else {
						ResultSet rset = sql.executeQuery(q);
						
						if (DEBUG)
							System.out.println("fetching user fields...");
						while (rset.next()) {
							Integer clipID = new Integer(rset.getInt(1));
							short idx = rset.getShort(2);
		
							String[] userFields = userFieldArrays.get(clipID);
		  					if (userFields == null) {
		  						// Rows come in descending idx order, so the first row seen for a
		  						// clip has its highest idx and sets the array size. For example,
		  						// idx values 4, 2 and 0 give an array of length 5 with nulls at 1
		  						// and 3.
		  						userFields = new String[idx+1];
		  						userFieldArrays.put(clipID, userFields);
		  					}
							// This counts user field rows read, not clips, and is reported if
							// memory runs out.
							userFieldCount++;  
			  						
		  					userFields[idx] = getString(rset, 3);
						}
							
		  				if (DEBUG)
		  					System.out.println("got " + userFieldCount + " user fields");
					}
					
					ResultSet rset = sql.executeQuery("SELECT clip.* from clip JOIN " + tempClipsTable + " ON clip.id=clipID" + subq);
					while (rset.next()) {
						SClip clip = getClip(rset);
						Integer clipID = new Integer(clip.ID);
						
						// A clip with no userData rows gets a null userFields array, not an empty
						// one.
						clip.userFields = userFieldArrays.get(clipID);
		  			results.add(clip);
					}
					sql.close();
					
					long t0 = System.currentTimeMillis();
					// Most-recent-first sorts by modifyDate descending. Otherwise clips sort by
					// catalog, then by position. The clip ID breaks ties in both orders, so the
					// result is deterministic.
					Collections.sort(results, new Comparator<SClip>() {
						public int compare(SClip o1, SClip o2) {
							// queryMostRecentFirst is volatile and is read on every comparison,
							// not captured once before the sort.
							if (queryMostRecentFirst) {
								if (o1.modifyDate != o2.modifyDate)
									return (o1.modifyDate < o2.modifyDate ? 1 : -1);
							} else {
								if (o1.catalogID != o2.catalogID) {
									return (o1.catalogID < o2.catalogID ? -1 : 1);
								}
								if (o1.pos != o2.pos) {
									return (o1.pos < o2.pos ? -1 : 1);
								}
							}
							return (o1.ID < o2.ID ? -1 : o1.ID == o2.ID ? 0 : 1);
						}
					});
					
					if (DEBUG)
						System.out.println("Sort " + results.size() + " rows took " + (System.currentTimeMillis() - t0) + "ms");
					return results;
					
	  		} catch (OutOfMemoryError er) {
	  				// The memory figures are read before System.gc() so the log shows the state at
	  				// failure. The error is then rethrown unchanged.
	  				long total = Runtime.getRuntime().totalMemory();
	  				long free = Runtime.getRuntime().freeMemory();
	  				System.gc();
	  				
	  				System.out.println("OutOfMemory total=" + (total / 1024) + "K, free=" + (free / 1024) + "K after "+userFieldCount+" items");
	  				throw er;
	  		}
			}
		};
		return tx.execute();
	}

	/** Fetch the unique IDs of the clips that match the query. */
	public synchronized int[] getQueryClipIDs() {
		Transaction<int[]> tx = new Transaction<int[]>("getQueryClipIDs") {
			protected int[] transaction() throws SQLException {
	  		// Extract the clip IDs, removing duplicates.
				Set<Integer> clipIDs = new HashSet<Integer>();
				Statement sql = dbConn.createStatement();
				ResultSet rs = sql.executeQuery("SELECT clipID from " + tempClipsTable);
				while (rs.next())
					clipIDs.add(rs.getInt(1));
				rs.close();
				sql.close();
				
				int[] uniqueClipsIDs = new int[clipIDs.size()];
				int i = 0;
				for (Integer clipID : clipIDs)
					uniqueClipsIDs[i++] = clipID;
				return uniqueClipsIDs;
			}
		};
		return tx.execute();
	}

	/** Fetch placeholders for the query clips not modified since the cutoff. */
	public synchronized List<SClip> getQueryOmittedClips(final long cutoff) {
		Transaction<List<SClip>> tx = new Transaction<List<SClip>>("getQueryOmittedClips") {
			protected List<SClip> transaction() throws SQLException {
				List<SClip> results = new ArrayList<SClip>();
				Statement sql = dbConn.createStatement();
				// This is the complement of the cutoff filter used by the other query fetches.
				// Rows with a NULL modifyDate fail this test and are never returned as omitted.
				ResultSet rset = sql.executeQuery("SELECT * from " + tempClipsTable + " WHERE modifyDate<=" + cutoff);
				while (rset.next()) {
					// A placeholder SClip holding only the ID and modify date.
					SClip clip = new SClip(0);
					// Column 1 of the temp table is the clip ID and column 2 is its modify date.
					clip.ID = rset.getInt(1);
					clip.modifyDate = rset.getLong(2);
					// A seqNo and catalogID of -1 mark the clip as a placeholder that carries only
					// its ID and modify date.
					clip.seqNo = -1; // rig to be an omitted clip
					clip.catalogID = -1; 
					results.add(clip);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}
	
	
	/** Fetch all the metaclip members that match the query. */
	public synchronized List<SMetaclipMember> getQueryMetaclipMembers(final long cutoff) {
		Transaction<List<SMetaclipMember>> tx = new Transaction<List<SMetaclipMember>>("getQueryMetaclipMembers") {
			protected List<SMetaclipMember> transaction() throws SQLException {

	  		List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();
				Statement sql = dbConn.createStatement();
				String subq = cutoff <= 0 ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR "+tempClipsTable+".modifyDate IS NULL)";
				ResultSet rset = sql.executeQuery("SELECT metaclip.* from metaclip,"+tempClipsTable+" WHERE metaclip.metaclipID=clipID" + subq + " ORDER BY metaclip.sequence");
				while (rset.next()) {
					SMetaclipMember member = getMetaclipMember(rset);
					results.add(member);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}
	
	/** Fetch all the clip usages that match the query. */
	public synchronized List<SClipUsage> getQueryClipUsages(final long cutoff) {
		Transaction<List<SClipUsage>> tx = new Transaction<List<SClipUsage>>("getQueryClipUsages") {
			protected List<SClipUsage> transaction() throws SQLException {

	  		List<SClipUsage> results = new ArrayList<SClipUsage>();
				Statement sql = dbConn.createStatement();
				// Use a sub-select only where the database supports it.
				String q;
		  	String subq = cutoff <= 0 ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR "+tempClipsTable+".modifyDate IS NULL)";
				if (SQLRepository.this.hasSubSelects) {
					// The sub-select form orders by seqID and destInFrame. The join form also
					// orders by track between them.
					q = "SELECT * FROM clipUsage WHERE seqID IN (SELECT clipID FROM " + tempClipsTable + " WHERE 0=0" + subq + ") ORDER BY seqID,destInFrame";
				} else {
					q = "SELECT clipUsage.* FROM clipUsage," + tempClipsTable + " WHERE clipUsage.seqID=" + tempClipsTable + ".clipID" + subq + " ORDER BY seqID,track,destInFrame";
				}
				
				ResultSet rset = sql.executeQuery(q);
				while (rset.next()) {
					SClipUsage usage = getClipUsage(rset);
					results.add(usage);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}
	
	/** Fetch members of a metaclip. */
	public synchronized List<SMetaclipMember> getMetaclipMembers(final int metaclipID) {
		Transaction<List<SMetaclipMember>> tx = new Transaction<List<SMetaclipMember>>("getMetaclipMembers") {
			protected List<SMetaclipMember> transaction() throws SQLException {
	  		List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();
				Statement sql = dbConn.createStatement();
				// metaclipID is an int, so concatenating it can only produce a number. Members
				// come back in sequence order.
				ResultSet rset = sql.executeQuery("SELECT metaclip.* from metaclip WHERE metaclip.metaclipID="+metaclipID+" ORDER BY metaclip.sequence");
				while (rset.next()) {
					SMetaclipMember member = getMetaclipMember(rset);
					results.add(member);
				}
				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	/** Fetch the clip usages for a sequence. */
	public synchronized List<SClipUsage> getClipUsagesForSequence(final int sequenceId) {
		Transaction<List<SClipUsage>> tx = new Transaction<List<SClipUsage>>("getClipUsagesForSequence") {
			protected List<SClipUsage> transaction() throws SQLException {
				List<SClipUsage> results = new ArrayList<SClipUsage>();
	
				// The sequence ID is bound as a parameter. Usages come back in timeline order by
				// destInFrame.
				PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM clipUsage WHERE seqID = ? ORDER BY destInFrame ASC");
				stmt.setInt(1, sequenceId);
				ResultSet rset = stmt.executeQuery();
				while (rset.next()) {
					SClipUsage usage = getClipUsage(rset);
					results.add(usage);
				}
				stmt.close();
				return results;
			}
		};
		return tx.execute();
	}
}
