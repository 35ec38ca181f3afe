package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.Util;

public abstract class SQLRepository implements IDGenerator
{
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
	
	protected boolean useBinaryForCaseCompare = false;
	protected boolean allowUnsafe = false;
	protected boolean useTop = false;
	
	protected String tempClipsTable = "tmpClips";
	protected String tempClipsTable2 = "tmpClips2";
	
	private static class CatalogNotFoundException extends Exception
	{
	}

	protected Connection dbConn;
	
	protected boolean isClient;
	protected volatile boolean queryMostRecentFirst;
	
	// fills the temporary clips table with the clips matching the query and returns its row count
	public synchronized int prepareSearch(final QueryDefinition query)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("prepareSearch")
		{
			@Override
			protected Integer transaction() throws SQLException
			{
				Statement sql = null;
				QueryTerm currentTerm = null;
				try
				{
					sql = dbConn.createStatement();
					createTmpClipsTable(sql);
					
					System.out.println("isCatalog=" + query.isCatalogQuery() + " catalogID=" + query.catalogID + " catalogName=" + query.catalogName + " terms=" + (query.terms == null ? "null" : Integer.toString(query.terms.length)) + " fetchRelated=" + query.fetchRelated);
				
					if (query.isCatalogQuery())
					{
						queryMostRecentFirst = false;
						
						String where;
						if (query.catalogID >= 0)
						{
							where = "catalog.id=" + query.catalogID;
						}
						else if (query.catalogName == null || query.catalogName.length() > 255)
						{
							throw new RuntimeException("Bad catalog name");
						}
						else
						{
							where = "catalog.name='" + sqlEscape(query.catalogName, false) + "'";
							if (query.catalogGroup >= 0)
							{
								where += " AND catalog.groupID=" + query.catalogGroup;
							}
						}
						
						String accessClause = getAccessWhereClause(1, true);
						if (accessClause != null)
						{
							where += " AND " + accessClause;
						}

						String s = "INSERT INTO " + tempClipsTable + " SELECT clip.id, clip.modifyDate FROM clip,catalog WHERE clip.catalogID=catalog.id AND " + where;
						
						if (!isClient)
						{
							s += " AND clip.hidden=0";
						}
						System.out.println(s);
						
						int count = sql.executeUpdate(s);
		
						if (count == 0)
						{
							ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM catalog WHERE " + where);
							rset.next();
							if (rset.getInt(1) == 0)
							{
								throw new CatalogNotFoundException();
							}
						}
					}
					else
					{
						boolean joinMedia = false, joinCatalog = false, joinTapeInfo = false, joinImportSource = false, joinFolders = false, joinEvent = false;
	
						Vector<String> orTerms = new Vector<String>();
						Vector<String> andTerms = new Vector<String>();
						
						int numUserFields = 0;
						StringBuffer userFieldJoin = new StringBuffer();
						boolean explicitHiddenQuery = false;
						
						String accessClause = getAccessWhereClause(1, true);
						
						for(int i = 0; i < query.terms.length; i++)
						{
							QueryTerm term = query.terms[i];
							currentTerm = term;
							
							QueryColumn column = null;
							QueryColumn columns[] = null;
							List<QueryColumn> columnList = null;
							switch(term.attributeID)
							{
								case 1:
									column = new QueryColumn("clip.name", 1);
									break;
								case 2:
									column = new QueryColumn("clip.tape", 1);
									break;
								case 3:
									column = new QueryColumn("clip.notes", 5);
									break;
								case 4:
									column = new QueryColumn("clip.inFrame/abs(clip.fps)");
									break;
								case 5:
									column = new QueryColumn("clip.outFrame/abs(clip.fps)");
									break;
								case 6:
									column = new QueryColumn("(clip.outFrame-clip.inFrame)/abs(clip.fps)");
									break;
								case 7:
									column = new QueryColumn("clip.in2Frame/abs(clip.fps)");
									break;
								case 8:
									column = new QueryColumn("clip.out2Frame/abs(clip.fps)");
									break;
								case 9:
									column = new QueryColumn("(clip.out2Frame-clip.in2Frame)/abs(clip.fps)");
									break;
								case 10:
									column = new QueryColumn("clip.bin", 1);
									break;
								case 11:
									column = new QueryColumn("clip.good", 1);
									break;
								case 12:
									column = new QueryColumn(sqlMax("clip.recDate", "clip.dvRecdate"), 32);
									break;
								case 13:
									column = new QueryColumn("clip.error", 5);
									break;
								case 14:
									column = new QueryColumn("clip.type");
									break;
								case 15:
									column = new QueryColumn("clip.seqNum", 1);
									break;
								case 16:
									column = new QueryColumn("clip.transition", 1);
									break;
								case 17:
									column = new QueryColumn("clip.modifyDate", 32);
									break;
								case 18:
									column = new QueryColumn("clip.gmtDate", 32);
									break;
								case 19:
									column = new QueryColumn("clip.mark", 2);
									break;
								case 20:
									explicitHiddenQuery = true;
									column = new QueryColumn("clip.hidden", 2);
									break;
								case 21:
									column = new QueryColumn("clip.format", 1);
									break;
								case 23:
									column = null;
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columns = new QueryColumn[] {
											new QueryColumn("clip.name", 1),
											new QueryColumn("clip.notes", 5),
											new QueryColumn("catalog." + quote("comment"), 5),
										};
									}
									else
									{
										columns = new QueryColumn[] {
											new QueryColumn("clip.name", 1),
											new QueryColumn("clip.notes", 5),
										};
									}
									break;
								case 24:
									column = new QueryColumn("clip.clockAdjust", 1);
									break;
								case 25:
									column = new QueryColumn("clip.tapeInfo", 1);
									break;
								case 26:
									column = new QueryColumn("clip.id");
									break;
								case 27:
									column = new QueryColumn("clip.clipref", 1);
									break;
								case 28:
									column = null;
									break;
								case 29:
									column = new QueryColumn("clip.status", 1);
									break;
								case 30:
									column = new QueryColumn("clip.history", 5);
									break;
								case 31:
									joinFolders = true;
									column = new QueryColumn("folderMember.folderID");
									break;
								case 32:
									column = new QueryColumn("clip.events", 5);
									break;
								case 33:
									column = new QueryColumn("clip.bigNotes", 5);
									break;
								case 34:
									column = new QueryColumn("clip.userID", 64);
									break;
								case 35:
									column = new QueryColumn("clip.rating");
									break;
								case 100:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.userData", 5);
									break;
								case 101:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.mtime", 32);
									break;
								case 102:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.audio", 1);
									break;
								case 103:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.video", 1);
									break;
								case 104:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.importer", 1);
									break;
								case 105:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.tracks", 1);
									break;
								case 106:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.fileName", 1);
									break;
								case 107:
									joinMedia = true;
									column = new QueryColumn(sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName"), 1);
									break;
								case 108:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.fileDir", 1);
									break;
								case 109:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.id");
									break;
								case 110:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.archiveStatus", 1);
									break;
								case 111:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.aspectRatio");
									break;
								case 112:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.fileSize/1024.0");
									break;
								case 200:
									joinCatalog = true;
									column = new QueryColumn("catalog.name", 1);
									break;
								case 201:
									joinCatalog = true;
									column = new QueryColumn("catalog." + quote("comment"), 5);
									break;
								case 202:
									joinCatalog = true;
									column = new QueryColumn("catalog.userID", 64);
									break;
								case 203:
									joinCatalog = true;
									column = new QueryColumn("catalog.groupID");
									break;
								case 204:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenCreated", 32);
									break;
								case 205:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenExtended", 32);
									break;
								case 206:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenSaved", 32);
									break;
								case 207:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenPublished", 32);
									break;
								case 208:
									joinCatalog = true;
									column = new QueryColumn("catalog.id");
									break;
								case 250:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.description", 5);
									break;
								case 251:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.notes", 5);
									break;
								case 252:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.location", 1);
									break;
								case 253:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.format", 1);
									break;
								case 254:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.history", 5);
									break;
								case 255:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.reelNumber", 1);
									break;
								case 256:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.videographer", 1);
									break;
								case 257:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.project", 1);
									break;
								case 258:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.status", 1);
									break;
								case 259:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.subject", 1);
									break;
								case 260:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.media", 1);
									break;
								case 261:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenCreated", 32);
									break;
								case 262:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenLogged", 32);
									break;
								case 263:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenModified", 32);
									break;
								case 300:
									joinImportSource = true;
									column = new QueryColumn("importSource.userData", 5);
									break;
								case 301:
									joinImportSource = true;
									column = new QueryColumn("importSource." + quote("file"), 1);
									break;
								case 302:
									joinImportSource = true;
									column = new QueryColumn("importSource.imported", 32);
									break;
								case 303:
									joinImportSource = true;
									column = new QueryColumn("importSource.id");
									break;
								case 350:
									joinEvent = true;
									column = new QueryColumn("event.name", 1);
									break;
								case 351:
									joinEvent = true;
									column = new QueryColumn("event.notes", 5);
									break;
								case 352:
									joinEvent = true;
									column = new QueryColumn("event.metadata", 5);
									break;
								case 353:
									joinEvent = true;
									column = new QueryColumn("event.history", 5);
									break;
								case 354:
									joinEvent = true;
									column = new QueryColumn("event.startTime", 32);
									break;
								case 355:
									joinEvent = true;
									column = new QueryColumn("event.endTime", 32);
									break;
								case 998:
								{
									// any clip text column or any user field
									column = null;
									numUserFields++;
									String qf = "U" + numUserFields;
									userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID ");
									columnList = new ArrayList<QueryColumn>();
									columnList.add(new QueryColumn(qf + ".value", 25));
									columnList.add(new QueryColumn("clip.name", 1));
									columnList.add(new QueryColumn("clip.notes", 5));
									columnList.add(new QueryColumn("clip.bigNotes", 5));
									columnList.add(new QueryColumn("clip.events", 5));
									columnList.add(new QueryColumn("clip.bin", 1));
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columnList.add(new QueryColumn("catalog." + quote("comment"), 5));
									}
									columns = columnList.toArray(new QueryColumn[columnList.size()]);
									break;
								}
								case 999:
								{
									// as above, plus the source media columns and the tape
									joinMedia = true;
									column = null;
									numUserFields++;
									String qf = "U" + numUserFields;
									userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID ");
									columnList = new ArrayList<QueryColumn>();
									columnList.add(new QueryColumn(qf + ".value", 25));
									columnList.add(new QueryColumn("sourceMedia.fileDir", 1));
									columnList.add(new QueryColumn("sourceMedia.fileName", 1));
									columnList.add(new QueryColumn("sourceMedia.userData", 5));
									columnList.add(new QueryColumn("clip.name", 1));
									columnList.add(new QueryColumn("clip.notes", 5));
									columnList.add(new QueryColumn("clip.bigNotes", 5));
									columnList.add(new QueryColumn("clip.events", 5));
									columnList.add(new QueryColumn("clip.bin", 1));
									columnList.add(new QueryColumn("clip.tape", 1));
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columnList.add(new QueryColumn("catalog." + quote("comment"), 5));
									}
									columns = columnList.toArray(new QueryColumn[columnList.size()]);
									break;
								}
								default:
									if (term.attributeID >= 1000)
									{
										numUserFields++;
										String qf = "U" + numUserFields; 
										userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID AND " + qf + ".idx=" + (term.attributeID - 1000));
										column = new QueryColumn(qf + ".value", 25);
									}
									else
									{
										throw new RuntimeException("Column not supported for remote queries (" + term.attributeID + ")");
									}
							}
	
							String expr;
							if (term.op == 153)
							{
								String sig[] = Util.split(term.params);
								
								if (sig.length != 5)
								{
									throw new RuntimeException("Bad signature comparand (len)");
								}
								
								String tape = sig[0];
								String fileName = sig[1];
								if (tape.length() > 0)
								{
									expr = "(clip.tape='" + sqlEscape(tape, false) + "'";
								}
								else if (fileName.length() > 0)
								{
									expr = "(sourceMedia.fileName='" + sqlEscape(fileName, false) + "'";
									
									String fileSize = sig[2];
									if (fileSize.length() > 0)
									{
									 	expr += " AND sourceMedia.fileSize=" + assertNumeric(fileSize);
									}
									
									joinMedia = true;
								}
								else
								{
									throw new RuntimeException("Bad signature comparand (no tape/media)");
								}

								int inFrame = Integer.parseInt(sig[3]);
								if (inFrame > 0)
								{
									expr += " AND clip.inFrame=" + inFrame;
								}

								int outFrame = Integer.parseInt(sig[4]);
								if (outFrame > 0)
								{
									expr += " AND clip.outFrame=" + outFrame;
								}
								
								expr += ")";
							}
							else if (term.op == 152)
							{
								expr = "(" + column + " " + term.params + ")";
							}
							else if (term.op == 9)
							{
								String[] pieces = Util.splitWords(term.params);
								if (columns == null)
								{
									columns = new QueryColumn[] { column };
								}
								
								StringBuffer buff = new StringBuffer();
								buff.append("(");
	
								// for each word
								for(int j=0; j < pieces.length; j++)
								{
	
									if (j > 0)
									{
										buff.append(" AND ");
									}
	
									// for each column
									if (columns.length > 1)
									{
										buff.append("(");
									}
									
									for(int k=0; k < columns.length; k++)
									{
										if (k > 0)
										{
											buff.append(" OR ");
										}
	
										QueryColumn col = columns[k];
										
										// hack to prevent accidental alias reuse
										if (col.name.startsWith("U") && j > 0)
										{
											numUserFields++;
											String qf = "U" + numUserFields; 
											userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID");
											col = new QueryColumn(qf + ".value", 25);
										}
										
										if (col.isFullText())
										{
											buff.append(fulltextCompare(col.name, new String[] { pieces[j] }));
										}
										else
										{
											buff.append(useBinaryForCaseCompare && !term.ignoreCase ? "BINARY " : "").append(uc(col.name, term.ignoreCase)).append(" LIKE ").append(likeClause("%" + sqlEscape(pieces[j], true) + "%", term.ignoreCase));
										}
									}
									
									if (columns.length > 1)
									{
										buff.append(")");
									}
								}
								buff.append(")");
								expr = buff.toString();
							}
							else if (column != null)
							{
								expr = prepareQueryExpression(term, column);
							}
							else
							{
								// any column, parentheses suffice
								if (term.op == 4)
								{
									throw new RuntimeException("Combination of 'any column' and 'is blank' is unsupported");
								}
								
								StringBuffer buff = new StringBuffer();
								buff.append("(");
								for(int j=0; j < columns.length; j++)
								{
									if (j > 0)
									{
										buff.append(" OR ");
									}
									
									String clause = prepareQueryExpression(term, columns[j]);
									buff.append(clause);
								}
								buff.append(")");
								expr = buff.toString();
							}
							
							if (term.logicalNOT)
							{
								if (term.isText() && term.op != 4 && column != null && column.name.length() > 0)
								{
									expr = "NOT (" + expr + " AND " + column + " IS NOT NULL)";
								}
								else if (expr.charAt(0) == '(')
								{
									expr = "NOT " + expr;
								}
								else
								{
									expr = "NOT (" + expr + ")";
								}
							}
							
							
							if (term.logicalOR)
							{
								orTerms.addElement(expr);
							}
							else
							{
								andTerms.addElement(expr);
							}
						}
	
						currentTerm = null;
						
						if (query.catalogID != -1)
						{
							andTerms.addElement("clip.catalogID=" + query.catalogID);
						}
						else if (!joinCatalog)
						{
							andTerms.addElement("clip.catalogID!=0");
						}
						
						if (accessClause != null)
						{
							joinCatalog = true;
							andTerms.addElement(accessClause);
						}
						
						if (!isClient && !explicitHiddenQuery)
						{
							andTerms.addElement("clip.hidden=0");
						}
						
						StringBuffer buff = new StringBuffer();
						buff.append("INSERT INTO " + tempClipsTable + " SELECT DISTINCT ");
						if (query.maxRowsToFetch > 0 && useTop)
						{
							buff.append("TOP " + query.maxRowsToFetch + " ");
						}
						buff.append(" clip.id, clip.modifyDate FROM clip");
	
						if (joinCatalog)
						{
							buff.append(" JOIN catalog ON clip.catalogID=catalog.id");
						}
						if (joinMedia)
						{
							buff.append(" LEFT JOIN sourceMedia ON clip.sourceMediaID=sourceMedia.id");
						}
						if (joinImportSource)
						{
							buff.append(" LEFT JOIN importSource ON clip.importSourceID=importSource.id");
						}
						if (joinTapeInfo)
						{
							buff.append(" LEFT JOIN tapeInfo ON clip.tapeInfo=tapeInfo.tapeName");
						}
						if (joinEvent)
						{
							buff.append(" LEFT JOIN event ON clip.eventID=event.id");
						}
						if (joinFolders)
						{
							buff.append(" JOIN folderMember ON clip.id=folderMember.clipID");
						}
						
						buff.append(userFieldJoin);
		
						String concat = " WHERE ";
						
						for(int i=0; i < andTerms.size(); i++)
						{
							buff.append(concat);
							concat = " AND ";
							buff.append(andTerms.elementAt(i));
						}
	
						if (orTerms.size() > 0)
						{
							buff.append(concat);
							concat = " AND ";
							
							buff.append(" (");
							for(int i=0; i < orTerms.size(); i++)
							{
								if (i > 0)
								{
									buff.append(" OR ");
								}
								buff.append(orTerms.elementAt(i));
							}
							buff.append(")");
						}
						
						if (!query.searchMembers && !query.isExtendedCatalogQuery() && !Boolean.getBoolean("catdv.searchMembers"))
						{
							buff.append(concat);
							concat = " AND ";
							buff.append("clip.id NOT IN (SELECT subclipID FROM metaclip)");
						}
	
						queryMostRecentFirst = false;
						
						if (query.maxRowsToFetch > 0)
						{
							queryMostRecentFirst = query.maxRowsToFetch <= 10000;
							buff.append( limitClause(query.maxRowsToFetch, queryMostRecentFirst) );
						}
						
						if (DEBUG)
						{
							System.out.println("queryMostRecentFirst=" + queryMostRecentFirst);
						}
						
						if (allowUnsafe)
						{
							sql.executeUpdate("SET sql_mode = ''");
						}
								
						String sqlQuery = buff.toString();

						if (!DEBUG)
						{
							System.out.println(sqlQuery);
						}
						long t0 = System.currentTimeMillis();
						int count = sql.executeUpdate(sqlQuery);
				
						System.out.println("prepare took " + (System.currentTimeMillis() - t0)/1000.0 + "s, returned " + count + " rows");

						if (allowUnsafe)
						{
							sql.executeUpdate("SET sql_mode = @@global.sql_mode");
						}
						
						if (query.fetchRelated || query.isExtendedCatalogQuery())
						{
							createTmpClips2Table(sql);
							
							List<String> joinConditions = new ArrayList<String>();
							
							// standard conditions
							if (query.sameCatalog)
							{
								joinConditions.add("newClip.catalogID=oldClip.catalogID");
							}
							if (query.sameTape)
							{
								joinConditions.add("newClip.tape=oldClip.tape");
							}
							
							if (query.similarDate > 0)
							{
								joinConditions.add("ABS(newClip.gmtDate-oldClip.gmtDate) <= " + query.similarDate);
							}
							if (query.similarTimecode > 0)
							{
								joinConditions.add("(newClip.inFrame >= oldClip.outFrame  AND (newClip.inFrame - oldClip.outFrame) <= " + query.similarTimecode + " * abs(oldClip.fps) "
									+ " OR newClip.outFrame <= oldClip.inFrame "
									+ " AND (oldClip.inFrame - newClip.outFrame) <= " + query.similarTimecode + " * abs(oldClip.fps))");
							}
										
							List<String> whereClauses = new ArrayList<String>();
							numUserFields = 0;
							StringBuffer userDataClause = new StringBuffer();
								
							for(int i=0; query.sameAttributes != null && i < query.sameAttributes.length; i++)
							{
								int attrId = query.sameAttributes[i];
								String column = null;
								switch(attrId)
								{
									case 10:							column = "bin"; break; 
									case 11:							column = "good"; break; 
									case 14:							column = "type"; break; 
									case 19:							column = "mark"; break; 
									case 20:							column = "hidden"; break; 
									case 21:							column = "format"; break; 
									case 22:							column = "fps"; break;
									case 29:							column = "status"; break; 
									case 106:							column = "sourceMediaID"; break;
									
									default:
										if (attrId >= 1000)
										{
											numUserFields++;
											String oldu = "old" + numUserFields; 
											String newu = "new" + numUserFields;
											
											userDataClause.append(" LEFT JOIN userData ").append(oldu).
												append(" ON oldClip.id=").append(oldu).append(".clipID");
											userDataClause.append(" LEFT JOIN userData ").append(newu).
												append(" ON newClip.id=").append(newu).append(".clipID");
							
											whereClauses.add(oldu + ".idx=" + (attrId - 1000));
											whereClauses.add(newu + ".idx=" + (attrId - 1000));
								
											whereClauses.add(convertToChars(oldu + ".value") + "=" + convertToChars(newu + ".value"));
										}
										else
										{
											throw new RuntimeException("Unsupported column for match related");
										}
								}
	
								if (column != null)
								{
									joinConditions.add("newClip." + column + "=oldClip." + column);
								}
							}
							
							// now go out & find related clips
							
							t0 = System.currentTimeMillis();
							if (joinConditions.size() > 0)
							{
								buff = new StringBuffer();

								buff.append("INSERT INTO " + tempClipsTable2 + " SELECT DISTINCT newClip.id, newClip.modifyDate ");
								buff.append(" FROM ").append(tempClipsTable);
								buff.append(" INNER JOIN clip oldClip ON (" + tempClipsTable + ".clipID=oldClip.id) ");
								buff.append(" INNER JOIN clip newClip ON (").append(Util.join(joinConditions, " AND ")).append(") ");
								buff.append( userDataClause);
								
								if (whereClauses.size() > 0)
								{
									buff.append(" WHERE ").append(Util.join(whereClauses, " AND "));
								}							
								
								sqlQuery = buff.toString();
								System.out.println(sqlQuery);
								sql.executeUpdate(sqlQuery);
							}
							else
							{
								System.out.println("Generic fetch related");
							}
							
							sql.executeUpdate("INSERT INTO " + tempClipsTable + " SELECT * FROM " + tempClipsTable2 + "");

							sql.executeUpdate("INSERT INTO " + tempClipsTable2 + " SELECT DISTINCT clip.id, clip.modifyDate FROM metaclip," + tempClipsTable + ",clip WHERE subclipID=" + tempClipsTable + ".clipID AND clip.id=metaclipID");
							sql.executeUpdate("INSERT INTO " + tempClipsTable + " SELECT * FROM " + tempClipsTable2 + "");
							
							sql.executeUpdate("INSERT INTO " + tempClipsTable2 + " SELECT clip.id, clip.modifyDate FROM metaclip," + tempClipsTable + ",clip WHERE metaclipID=" + tempClipsTable + ".clipID AND clip.id=subclipID");
							sql.executeUpdate("INSERT INTO " + tempClipsTable2 + " SELECT clip.id, clip.modifyDate FROM clipUsage," + tempClipsTable + ",clip WHERE seqID=" + tempClipsTable + ".clipID AND clip.id=srcClipID");
							sql.executeUpdate("INSERT INTO " + tempClipsTable2 + " SELECT * FROM " + tempClipsTable + "");
							
							clearTable(sql, tempClipsTable);
							sql.executeUpdate("INSERT INTO " + tempClipsTable + " SELECT DISTINCT * FROM " + tempClipsTable2 + "");

							System.out.println("fetch related took " + (System.currentTimeMillis() - t0)/1000.0 + "s");
						}
					}
					
					ResultSet rset = sql.executeQuery("SELECT COUNT(*) from " + tempClipsTable + "");
					rset.next();
					int res = rset.getInt(1);
					
					sql.close();
					
					System.out.println("Prepare created " + res + " rows");
					return res;
			    }
			    catch(CatalogNotFoundException ex)
			    {
			    	try
			    	{
			    		sql.close();
			    	}
			    	catch(Exception closex)
			    	{
			    		closex.printStackTrace();
			    	}
			    	throw new RuntimeException("Catalog not found or not accessible");
			    }
			    catch(RuntimeException ex)
			    {
			    	if (currentTerm != null)
			    	{
			    		System.out.println("Exception processing " + currentTerm);
			    	}
			    	throw ex;
			    }
			    catch(SQLException se)
			    {
					throw se;
			    }
			    catch(Exception se)
			    {
			    	if (currentTerm != null)
			    	{
			    		System.out.println("Exception processing " + currentTerm);
			    	}
					try
			    	{
			    		sql.close();
			    	}
			    	catch(Exception closex)
			    	{
			    		closex.printStackTrace();
			    	}
					throw new RuntimeException(se.toString());
			    } 
			}
		};
		
		return tx.execute().intValue();
	}
}
