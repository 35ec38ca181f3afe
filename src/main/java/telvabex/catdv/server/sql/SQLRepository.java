/*
 * Stores and queries a media catalog database over JDBC: catalogs, clips, source media,
 * thumbnails, tapes, events, folders, settings, and the user, group and role tables that grant
 * access. newInstance picks a dialect subclass by URL prefix, and that subclass supplies the
 * abstract SQL hooks at the end. Callers bracket work with lock() and unlock(). Most methods run
 * their SQL inside a Transaction, which commits, retries deadlocks, or joins an outer transaction.
 * Searches first fill a temporary clips table through prepareSearch or prepareSearchById, and the
 * getQuery methods then join against it. Deletions likewise list IDs in that table before
 * deleteSelectedRows removes rows.
 */
package telvabex.catdv.server.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.server.sql.proxy.ProxyConnection;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.TapeQuery;
import telvabex.util.ByRef;
import telvabex.util.Util;

/**
 * Instance fields hold one session: the connection pair, the logged-in user and role, and the
 * group and user name caches. The static fields (debug flags, useRoles, useInnoDBDelete, the clip
 * type arrays and instanceCount) are shared by every repository in the JVM, whatever its subclass.
 * IDGenerator is implemented by getNextID, which serves IDs from blocks reserved in the maxId
 * table.
 */
public abstract class SQLRepository implements IDGenerator {

  /**
   * Set once in the static block from system properties. When true, lock() wraps each new
   * connection in a ProxyConnection and many methods print their SQL.
   */
  public static boolean DEBUG;
  /**
   * Prints transaction begin, commit, nesting and finish messages from Transaction.execute. It is
   * on whenever DEBUG is on.
   */
  public static boolean TXDEBUG;
  /**
   * Read from the catdv.allowAnonymous property; init forces it true for non-enterprise instances.
   * It is only consulted when clientUserID is negative, by hasPermission, getAccessWhereClause and
   * getSmartFolders.
   */
  private boolean allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
  /**
   * Chooses between two permission models in every access query. When true, rights come from
   * c_roleperm rows keyed by clientRoleID; when false, from c_permission rows keyed by
   * clientUserID. savePermission writes c_permission either way.
   */
  private static boolean useRoles;
  /**
   * Makes deleteSelectedRows delete one row at a time with a commit every 1000 rows. It also makes
   * deleteSelectedClips take its set-based branch even when useMySQLdelete is set.
   */
  private static boolean useInnoDBDelete;

  static {
    // catdv.jdbcdebug on its own also turns DEBUG on, and it is then passed to ProxyConnection as
    // its third argument.
    DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug") ;
    TXDEBUG = DEBUG || Boolean.getBoolean("catdv.txdebug");
  }

  /**
   * Incremented by each constructor call and decremented in finalize; appendStats reports it as
   * the number of live repositories.
   */
  private static int instanceCount;

  public static final String SCHEMA = "3.26";

  /**
   * Dialect capability set by the subclass. When true, result queries use "id IN (SELECT ...)"
   * forms. When false, the same rows are fetched through a plain join with the temporary table,
   * sometimes with GROUP BY or DISTINCT to drop repeats.
   */
  protected boolean hasSubSelects;
  /**
   * When false, userData rows carry a fourth column holding the first INDEX_FIELD_LENGTH
   * characters of the value. QueryColumn.hasIndexColumn then reports true, so searches can compare
   * against that shorter column.
   */
  protected boolean hasPartialIndexes;
  /**
   * Enables fulltextCompare for columns flagged FULL_TEXT_INDEX; without it those columns are
   * searched with LIKE.
   */
  protected boolean hasFulltextIndexes;
  /**
   * When true and a term is case-sensitive, LIKE and = comparisons gain a BINARY prefix.
   */
  protected boolean useBinaryForCaseCompare;
  /**
   * Selects the boolean literals: true/false when set, 1/0 (or <>0) otherwise. Used in the
   * hidden-clip filters and in ops 48, 49 and 64.
   */
  protected boolean useTrueFalse;
  /**
   * Selects the multi-table "DELETE t FROM t, tmp WHERE ..." form in deleteSelectedRows and the
   * Java-side reference check in deleteSelectedClips.
   */
  protected boolean useMySQLdelete;
  /**
   * Makes prepareSearch and maybeCleanRecycleBin put "TOP n" right after SELECT;
   * maybeCleanRecycleBin then leaves out its trailing LIMIT.
   */
  protected boolean useTop;
  /**
   * When true, prepareSearch clears sql_mode before its insert and restores the global value
   * afterwards.
   */
  protected boolean allowUnsafe;
  /**
   * When true, deleted catalogs and clips are moved to catalog 0 instead of being removed. init
   * sets it from a system property or, by default, from isClient.
   */
  protected boolean useRecycleBin;

  /**
   * Temporary table names. tmpClips holds (clipID, modifyDate) rows for the current search. The
   * deletion code reuses its clipID column for any list of IDs to delete, including thumbnail and
   * source media IDs.
   */
  protected String tempClipsTable = "tmpClips";
  /**
   * Second table with the same shape as tmpClips. prepareSearch gathers related clips here before
   * merging them back into tmpClips.
   */
  protected String tempClipsTable2 = "tmpClips2";
  /**
   * Single-column table of IDs. findEvents, findTapeInfos and getQuerySourceMedias fill it, and
   * deleteSelectedClips fills it with source media IDs.
   */
  protected String tempIDsTable = "tmpIDs";

  /**
   * The connection every query uses. It is non-null only between lock() and unlock(), so query
   * methods must be called while locked; otherwise the first use of dbConn throws
   * NullPointerException.
   */
  protected Connection dbConn;
  /**
   * Owns the physical connection across lock cycles. Only lock(), unlock(), disconnect() and
   * finalize() open or close it.
   */
  private Connection _dbConn;
  /**
   * Time of the last unlock(); lock() reconnects when more than five minutes have passed since
   * then.
   */
  private long lastUsed;
  /**
   * Stack of the most recent lock() when DEBUG is on. It is attached as the cause when lock() is
   * called again without an unlock().
   */
  private Throwable whereLocked; // used for debugging

  static {
    useRoles = Boolean.getBoolean("catdv.useRoles");
    useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
  }

  /**
   * Written into every audit row by logAction and printed with each logged action.
   */
  protected String logUser;
  protected String logHost;
  /**
   * Current user and role; -1 means none. setInt stores -1 as NULL, so the audit rows of an
   * anonymous session have a NULL user.
   */
  protected int clientUserID;
  protected int clientRoleID;
  /**
   * Client instances log Connect and Log in events, use the recycle bin by default, and see hidden
   * clips in searches.
   */
  protected boolean isClient;
  /**
   * Set equal to isEnterprise in init. When false, hasPermission returns true, the get*Permission
   * methods return -1 and getAccessWhereClause returns null.
   */
  protected boolean hasAccessControl;
  protected boolean isEnterprise;

  /**
   * Written by prepareSearch and read by the comparator in getQueryClips, so the order of clips
   * depends on the last prepareSearch run on this instance.
   */
  protected volatile boolean queryMostRecentFirst;

  /**
   * Parallel arrays loaded once by loadClipTypes: clipTypeNames[i] names the type whose ID is
   * clipTypeIDs[i]. They are static, so every instance shares the first load.
   */
  protected static short[] clipTypeIDs;
  protected static String[] clipTypeNames;

  /**
   * Kept so that lock() can reconnect after an idle period or an error.
   */
  protected String dbUrl;
  protected Properties props;
  /**
   * Set by reportError to a one-line description. While it is non-null, unlock() closes the
   * connection and the next lock() reconnects and logs the error; lock() then clears it.
   */
  protected String lastError;

  /**
   * Group ID to name, loaded on demand by loadGroupCache. Every method that changes groups or
   * roles sets it to null so the next lookup reloads it.
   */
  protected Map<Integer, String> groupCache;
  /**
   * User ID to name, loaded on demand by getUserName. Any method that inserts, updates or deletes
   * users clears it.
   */
  protected Map<Integer, String> userCache;

  // Chooses the database-specific repository from the JDBC URL
  public static SQLRepository newInstance(String dbUrl, String logUser, String logHost,
                                          boolean isClient, boolean isEnterprise) {
  if (DEBUG)
    System.out.println("SQLRepository url=" + dbUrl + " user=" + logUser);

  SQLRepository repository;
  // Prefixes are tested in order, and a URL matching none of them gets the _MySql subclass. Both
  // "jdbc:sqlserver" and "jdbc:jtds:sqlserver" select the SqlServer subclass. For H2,
  // ";IFEXISTS=TRUE" is appended, so "jdbc:h2:/data/catdv" becomes
  // "jdbc:h2:/data/catdv;IFEXISTS=TRUE".
  if (dbUrl.startsWith("jdbc:postgresql"))
    repository = new SQLRepository_Postgres(dbUrl, logUser, logHost, isClient, isEnterprise);
  else if (dbUrl.startsWith("jdbc:oracle"))
    repository = new SQLRepository_Oracle(dbUrl, logUser, logHost, isClient, isEnterprise);
  else if (dbUrl.startsWith("jdbc:sqlserver") || dbUrl.startsWith("jdbc:jtds:sqlserver"))
    repository = new SQLRepository_SqlServer(dbUrl, logUser, logHost, isClient, isEnterprise);
  else if (dbUrl.startsWith("jdbc:h2"))
    repository = new SQLRepository_H2(dbUrl + ";IFEXISTS=TRUE", logUser, logHost, isClient, isEnterprise);
  else if (dbUrl.startsWith("jdbc:derby"))
    repository = new SQLRepository_JavaDB(dbUrl, logUser, logHost, isClient, isEnterprise);
  else
    repository = new SQLRepository_MySql(dbUrl, logUser, logHost, isClient, isEnterprise);

  return repository;
  }

  /**
   * Only counts instances. The connection details come from init, and lock() depends on its dbUrl
   * and props.
   */
  protected SQLRepository() {
  instanceCount++;
  }

  /**
   * Records the session identity and connection settings without connecting; the first lock()
   * opens the connection. Any failure, such as a missing driver class, is printed and rethrown as
   * a RuntimeException that carries only the original exception's text.
   */
  protected void init(String driverClass,
                      String dbUrl,
                      String logUser,
                      String logHost,
                      boolean isClient,
                      boolean isEnterprise,
                      Properties props) {
  try {
    this.logUser = logUser;
    this.logHost = logHost;
    this.isClient = isClient;
    this.isEnterprise = isEnterprise;
    // Access control follows the edition: an enterprise instance checks permissions, and a
    // workgroup one grants everything.
    hasAccessControl = isEnterprise;
    // A non-enterprise instance allows anonymous access; the flag is this instance's alone.
    if (!isEnterprise)
      allowAnonymous = true;
    // The session starts anonymous; setUser or setUserDirect assign a real user later.
    clientUserID = -1;
    clientRoleID = -1;
    // Loads the driver class reflectively so that DriverManager can find it for the URL.
    Class.forName(driverClass).newInstance();

    this.props = props;
    this.dbUrl = dbUrl;

    // Without the property, client instances use the recycle bin and servers do not. With it,
    // Boolean.getBoolean decides, so any value other than "true" (ignoring case) turns the bin
    // off, even for clients.
    if(System.getProperty("catdv.useRecycleBin")==null)
    	useRecycleBin = isClient; // override with "-Dcatdv.useRecycleBin=true|false"
    else
    	useRecycleBin = Boolean.getBoolean("catdv.useRecycleBin");

  } catch (Exception e) {
    e.printStackTrace();
    throw new RuntimeException(e.toString());
  }
  }

  /**
   * Opens the connection through lock(), loads the shared clip type table and, for client
   * instances, writes a Connect audit row, then releases the lock. Failures are printed and
   * rethrown as RuntimeException with the original text.
   */
  public synchronized void connect() {
  try {
    lock();

    loadClipTypes();

    // Stays -1, which logAction stores as NULL in the numClips column.
    int numClips = -1;

    if (isClient)
    logAction(-1, numClips, "Connect", null, 6);

    unlock();
  } catch (Exception ex) {
    ex.printStackTrace();
    throw new RuntimeException(ex.toString());
  }
  }

  /**
   * Guards the user, group, role, settings and folder methods, which the workgroup edition does
   * not support.
   */
  protected void checkEnterprise() {
  if (!isEnterprise)
    throw new RuntimeException("Not supported in 'Workgroup' edition");
  }

  public void setLogUser(String user, String host) {
  this.logUser = user;
  // A null host keeps the previous one, so callers can change only the user name.
  if (host != null) this.logHost = host;
  }

  public String getLogUser() {
  return logUser;
  }

  public int getUserID() {
  return clientUserID;
  }

  /**
   * Sets both IDs exactly as given, with no database lookup, edition check or audit row.
   */
  public void setUserDirect(int userID, int roleID) {
  clientUserID = userID;
  clientRoleID = roleID;
  }

    /**
     * Requires the enterprise edition. The user is looked up outside any Transaction, so the query
     * runs on the autocommit connection and needs the lock held.
     */
    void setUser(int userID) {
        checkEnterprise();
        clientUserID = userID;
        clientRoleID = -1;
        String username;
        try {
            Statement sql = dbConn.createStatement();
            ResultSet rset = sql.executeQuery("SELECT name,roleID FROM c_user WHERE id=" + userID);
            // If the ID has no row, reading it fails and the catch puts a placeholder in place of
            // the name. clientUserID stays set to the unknown ID and the role stays -1.
            rset.next();
            username = getString(rset, 1);
            clientRoleID = getInt(rset, 2);
            System.out.println("Set user id=" + clientUserID + " role=" + clientRoleID + " " + username);
            sql.close();
        } catch (Exception ex) {
            username = "** No such user " + userID + " **";
        }
        // Logged for every caller, client or not, unlike setUser(String).
        logAction(-1, -1, "Log in", username, 6);

    }

    /**
     * Workgroup instances ignore the call, so clientUserID stays -1. Passing -1 clears the user
     * without a lookup.
     */
    void setUserDirect(int userID) {
        if (!isEnterprise) {
            return;
        }
        clientUserID = userID;
        clientRoleID = -1;
        if (userID == -1) return;

        try {
            Statement sql = dbConn.createStatement();
            ResultSet rset = sql.executeQuery("SELECT name,roleID FROM c_user WHERE id=" + userID);
            rset.next();
            // The name is read and discarded; only the role is kept.
            getString(rset, 1);
            clientRoleID = getInt(rset, 2);
            sql.close();
        } catch (Exception ex) {
            // On failure the ID stays set with role -1, and nothing is logged.
            System.out.println("** No such user " + userID + " **");
        }
    }

  /**
   * Finds the user by name inside a Transaction. Workgroup instances return at once without
   * changing anything. A null or empty name logs out by resetting both IDs.
   */
  public synchronized void setUser(String username) {

  if (!isEnterprise) return;

  if (username == null || username.length() == 0) {
    clientUserID = -1;
    clientRoleID = -1;
  } else {
    UpdateTransaction tx = new UpdateTransaction("setUser") {
    protected void updateTransaction() throws SQLException {
      Statement sql = dbConn.createStatement();
      // The name is escaped with sqlEscape before it is placed between quotes.
      ResultSet rset = sql.executeQuery(
	  "SELECT id,roleID FROM c_user WHERE name='" +
	  sqlEscape(username, false) + "'");

      if (rset.next()) {
      clientUserID = rset.getInt(1);
      clientRoleID = getInt(rset, 2);
      } else {
      // Transaction.execute does not catch a RuntimeException, so this reaches the caller directly
      // and clientUserID keeps its previous value.
      throw new RuntimeException("No such user '" + username + "'");
      }
      sql.close();
    }
    };
    tx.execute();

    // Only client instances record the login.
    if (isClient)
    logAction(-1, -1, "Log in", username, 6);

  }
  }

  /**
   * Closes the physical connection if it is open. The Disconnect audit row is written only when
   * dbConn is set, that is while locked; otherwise logAction just prints it.
   */
  public void disconnect() {
  try {
    if (_dbConn != null && !_dbConn.isClosed()) {
    logAction(-1, -1, "Disconnect", null, 6);

    _dbConn.close();
    }
    // Cleared even when the connection was already closed, so the next lock() reconnects.
    _dbConn = null;
  } catch (SQLException se) {
    throw reportError(se, "disconnect");
  }
  }

  /**
   * Publishes _dbConn as dbConn for one unit of work, first opening or replacing the physical
   * connection when needed. Calls must alternate with unlock(); a second lock() without an
   * unlock() in between unlocks and then throws.
   */
  public void lock() {
  if (dbConn != null) {
    // The error is recorded in lastError, so the unlock() just below also closes the connection.
    lastError = "Lock called without unlock";
    unlock();
    throw new RuntimeException(lastError, whereLocked);
  }

  // The connection is stale after five minutes idle. With lastUsed at 10:00:00.000, a lock at
  // 10:05:00.001 reconnects (300,001 ms > 300,000). lastUsed is 0 until the first unlock(), so a
  // fresh connection never counts as old.
  boolean oldConnection = (lastUsed > 0 &&
      System.currentTimeMillis() > lastUsed + (5 * 60 * 1000));

  if (_dbConn == null || oldConnection) {
    // The message tells why the connection is being opened or reopened.
    if (lastError != null)
    System.out.println("Re-connecting to db after error");
    else if (oldConnection)
    System.out.println("Re-connecting to db after idle connection");
    else
    System.out.println("Connecting to db");

    // Any error while closing the old connection is ignored, and a new one is opened regardless.
    try {
    if (_dbConn != null) {
      _dbConn.close();
      onConnectionClosed();
    }
    _dbConn = null;
    } catch (Exception e) {}

    // props, when present, carries whatever properties init received.
    try {
    if (props != null)
      _dbConn = DriverManager.getConnection(dbUrl, props);
    else
      _dbConn = DriverManager.getConnection(dbUrl);

    // The proxy is added only in DEBUG mode, and it wraps the raw connection before the connection
    // is published.
    if (DEBUG) _dbConn = new ProxyConnection(_dbConn, logUser + "@" + logHost, Boolean.getBoolean("catdv.jdbcdebug"));
    dbConn = _dbConn;

    // Autocommit on is the idle state, which Transaction.execute reads as "no transaction open".
    dbConn.setAutoCommit(true);

    // A reconnect after an error goes into the audit log as type 2, the category getLogEntries
    // lists as errors.
    if (lastError != null) {
      logAction(-1, -1, "Reconnect after error", lastError, 2);
    } else {
      System.out.println("Connected to: " + dbUrl);
    }

    // Cleared only after a successful connect, so a failed attempt leaves the error set for the
    // next try.
    lastError = null;
    } catch (Exception ex) {
    ex.printStackTrace();
    throw new RuntimeException("Failed to connect to database");
    }
  }
  // Reached on both paths, so a reused connection is published the same way as a new one.
  dbConn = _dbConn;
  // Creating a Throwable records the caller's stack for the "Lock called without unlock" report.
  if (DEBUG)
    whereLocked = new Throwable("Locked here");
  }

  /**
   * Ends a unit of work. After an error it closes the physical connection so the next lock()
   * starts fresh. In every case it stamps lastUsed and hides dbConn.
   */
  public void unlock() {
  // A null dbConn with a live _dbConn means unlock() was called twice or without lock().
  if (dbConn == null && _dbConn != null) {
    throw new IllegalStateException();
  }
  // reportError sets lastError, so a failed statement leads to a reconnect rather than reuse of
  // the connection.
  if (lastError != null && _dbConn != null) {
    try {
    _dbConn.close();
    onConnectionClosed();
    } catch (Exception ex) {
    System.out.println("Failed to close; " + ex);
    }
    _dbConn = null;
  }
  lastUsed = System.currentTimeMillis();
  dbConn = null;
  }

  /** True between lock() and unlock(). */
  public synchronized boolean isLocked() {
  return dbConn != null;
  }

  // hook
  protected void onConnectionClosed() {}

  /**
   * Runs if the repository is garbage-collected with its connection still open. It logs a
   * "Disconnect (GC)" row when dbConn is set, closes the connection and decrements instanceCount.
   */
  public void finalize() throws Throwable {
  instanceCount--;
  try {
    if (_dbConn != null && !_dbConn.isClosed()) {
    logAction(-1, -1, "Disconnect (GC)", null, 6);

    _dbConn.close();
    }
    _dbConn = null;
  } finally {
    super.finalize();
  }
  }

  /**
   * Length of the userData index column. A value of up to 12 characters can be matched on the
   * index alone. Longer values are matched on their first 12 characters plus the full value:
   * "Interview-Berlin" is checked as "Interview-Be" in the index column and in full against the
   * value column.
   */
  private static final int INDEX_FIELD_LENGTH = 12;

  /**
   * Unchecked carrier for a SQLException raised in a nested transaction. It lets the exception
   * pass through the outer transaction's body, which does not catch it, and reach the outer
   * execute().
   */
  private class NestedSQLException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * The original exception, unwrapped and rethrown by the outermost execute().
   */
  public SQLException sqlException;
  public NestedSQLException(SQLException sqlException) {
    this.sqlException = sqlException;
    }
  }

  /**
   * Nestable transaction - if already in a transaction then runs the work inside
   * it and wraps any SQLException in NestedSQLException for the outer transaction.
   */
  private abstract class Transaction<T> {
  /**
   * Label used in debug output and as the operation name given to reportError.
   */
  private String name;

  public Transaction(String name) {
    this.name = name;
  }

  /**
   * Runs transaction() and returns its result. With autocommit on, it owns the transaction: it
   * begins, commits, retries on deadlock or lock timeout, and restores autocommit. With autocommit
   * off, it is nested and just runs the body, wrapping any SQLException. A SQLException that
   * escapes ends in reportError, and the RuntimeException that reportError returns is thrown here.
   * RuntimeExceptions and Errors from the body pass straight through.
   */
  public T execute() {
    try {

    // Autocommit on means no transaction is open on this connection.
    if (dbConn.getAutoCommit()) {
      // not in a transaction - do transaction

      int retries = 0;
      // Each pass runs the body from the start, so a body must be safe to repeat after a rollback.
      while (true) {
      try {
        // Turning autocommit off just below begins the transaction. Nested execute() calls then
        // see it off and join it.
        if (TXDEBUG) System.out.println("BEGIN TRANSACTION - '" + name + "'");
        // start a transaction
        dbConn.setAutoCommit(false);

        // Any execute() reached from inside the body sees autocommit off and runs nested.
        T ret = transaction();

        if (TXDEBUG) System.out.println("COMMIT TRANSACTION - '" + name + "'");
        dbConn.commit();
        return ret;

      } catch (NestedSQLException nestedException) {
        // nested transaction - rethrow exception
        if (TXDEBUG) System.out.println("Rethrow nested execption: " + nestedException.toString());
        // A failure from a nested call arrives here unwrapped. It is rolled back, skips the retry
        // below and goes straight to reportError.
        dbConn.rollback();
        throw nestedException.sqlException;

      } catch (SQLException ex) {

        // not nested transaction

        ex.printStackTrace();

        if (ex.toString().contains("deadlocked"))
          System.out.println("DEADLOCK DETECTED!- '" + name + "'");

        if (ex.toString().contains("Lock wait timeout exceeded"))
          System.out.println("LOCK TIMEOUT DETECTED!- '" + name + "'");

        String sqlState = ex.getSQLState();
        System.out.println("ROLLBACK TRANSACTION - '" + name + "' (SQLState:'" + sqlState + "')");
        // Rolled back before deciding, so a retry starts from a clean state and a rethrow leaves
        // nothing pending.
        dbConn.rollback();
        // Only these SQLState values are retried, the generic HY000 only for a lock wait timeout.
        // Any other SQLException is rolled back and rethrown.
        if (sqlState != null && (
          sqlState.equals("40001") ||
            sqlState.equals("41000") ||
            sqlState.equals("HY000") && ex.toString().contains("Lock wait timeout exceeded")
            )
          ) {
        // deadlock - retry
        System.out.println("Deadlock in '" + name+"' - pause and retry");
        try {
          // The wait grows by 200 ms per retry: 0 ms before the first retry, 200 ms before the
          // second, 400 ms before the third. There is no retry limit.
          Thread.sleep(200 * retries++);
        } catch (InterruptedException ex1) {}
        // continue runs the finally block, which restores autocommit, before the next pass turns
        // it off again.
        continue;
        }
        // other exception - rethrow
        throw ex;
      } finally {
        // Runs on commit, rethrow and retry alike, so every exit from execute() puts the
        // connection back in autocommit mode.
        if (TXDEBUG) System.out.println("FINISH TRANSACTION '" + name + "'");
          // finish a transaction
        dbConn.setAutoCommit(true);
      }
      }
    } else {
      // nested transaction
      try {
      // start nested transaction
      if (TXDEBUG) System.out.println("BEGIN NESTED TRANSACTION - '" + name + "'");
      // Runs inside the caller's transaction; commit and rollback are left to the outermost
      // execute().
      T ret = transaction();
      // finish nested transaction
      if (TXDEBUG) System.out.println("END NESTED TRANSACTION - '" + name + "'");
      return ret;
      } catch (SQLException ex) {
      if (TXDEBUG) System.out.println("TRANSACTION '" + name + "' - throw nexted exception:" + ex.toString());
      // Wrapped so the exception can pass up through the outer body as unchecked.
      throw new NestedSQLException(ex);
      }
    }
    } catch (SQLException ex) {
    // reportError rolls back, logs and returns the exception to throw. The name identifies the
    // operation in the message, for example "getClip failed (...)".
    throw reportError(ex, name);
    }

  }

  /**
   * The unit of work. It runs on dbConn and may return null.
   */
  protected abstract T transaction() throws SQLException;
  }

  /**
   * Transaction that returns no value.
   */
  private abstract class UpdateTransaction extends Transaction<Void> {

  /**
   * Adapts Transaction for work with no result: transaction() runs updateTransaction() and returns
   * null.
   */
  public UpdateTransaction(String name) {
    super(name);
  }

  protected Void transaction() throws SQLException {
    updateTransaction();
    return null;
  }

  protected abstract void updateTransaction() throws SQLException;

  }

  /**
   * Number of IDs reserved per round trip to the maxId table.
   */
  private static final int ID_ALLOC_NUM = 25;
  /**
   * Last ID handed out from the current block; nextID + remainingIDs is the end of the block.
   */
  private int nextID;
  /**
   * IDs left in the block. It goes negative on the call that exhausts the block, and that call
   * reserves a new block.
   */
  private int remainingIDs;

  /**
   * Serves IDs locally until the block is used up. Example: maxId reads 100, so the table is set
   * to 125, this call returns 101 and leaves 24. The next 24 calls return 102 to 125 without
   * touching the database, and the 26th call reserves again.
   */
  public int getNextID() {
  if (--remainingIDs >= 0)
    return ++nextID;

  // Synchronizes on the runtime class, so instances of the same subclass in this JVM reserve one
  // at a time. Other processes are held off by the conditional UPDATE below.
  synchronized(getClass()) {
  // Throws Error when a transaction is already open. The reservation therefore always runs and
  // commits as its own transaction, and no rollback by a caller can undo it.
  assertNotInATransaction();

  Transaction<Integer> tx = new Transaction<Integer>("getNextID") {

    protected Integer transaction() throws SQLException {

    Statement sql = dbConn.createStatement();

    int retries = 0;
    while (true) {
      ResultSet rset = sql.executeQuery("SELECT maxId FROM maxId");
      rset.next();
      nextID = rset.getInt(1);

      // Compare-and-set: the WHERE clause matches only if maxId still holds the value just read,
      // so a concurrent reserver makes this update affect 0 rows.
      int success = sql.executeUpdate("UPDATE maxId SET maxId=" +
        (nextID + ID_ALLOC_NUM) + " WHERE maxId=" + nextID);

      // Exactly one row updated means the block from nextID+1 to nextID+25 now belongs to this
      // instance.
      if (success == 1) {
      // no problem
      sql.close();

      // 24 remain because this call hands out the first of the 25 IDs itself.
      remainingIDs = ID_ALLOC_NUM-1;
      return ++nextID;

      } else if (retries >= 100) {
      try {
      sql.close();
      dbConn.commit();
      } catch (Exception ex) {
      ex.printStackTrace();
      }
      throw new RuntimeException("maxId failed (" + nextID + ", " + success + ")");
      } else {
      retries++;
      System.out.println("maxId failed from " + Thread.currentThread() + ", retrying (" + nextID + ", " + success + ")");
      try {
      Thread.sleep(50);
      } catch (InterruptedException ex) {
      }
      dbConn.commit();
      }
    }
    }
  };
  return tx.execute().intValue();
  }

  }

  public Integer getCurrentMaxID() {
  try {
    Statement sql = dbConn.createStatement();
    ResultSet rset = sql.executeQuery("SELECT maxId FROM maxId");
    rset.next();
    int maxId = rset.getInt(1);

    sql.close();

    return maxId;
  } catch (SQLException ex) {
    throw reportError(ex, "getCurrentMaxID");
  }
  }

  public boolean logAction(int catalogId, int numClips,
               String action, String name, int type) {
  try {
    System.out.println(action +
      (name == null ? "" : " \"" + name + "\"") +
      " (id=" + catalogId + ", numClips=" + numClips + ") " +
      logUser + " @ " + logHost);
  if (dbConn == null) return false; // not connected

    PreparedStatement logStmt = dbConn.prepareStatement(
      "INSERT INTO auditLog VALUES(?,?,?,?,?,?,?,?,?)");

    logStmt.setLong(1, System.currentTimeMillis());
    setInt(logStmt, 2, clientUserID);
    setString(logStmt, 3, logUser);
    setString(logStmt, 4, logHost);
    // truncate the action to at most 255 characters
    setString(logStmt, 5, (action != null && action.length() > 255) ?
        action.substring(0, 255) : action);
    setString(logStmt, 6, name);
    logStmt.setShort(7, (short)type);
    setInt(logStmt, 8, catalogId);
    setInt(logStmt, 9, numClips);

    logStmt.executeUpdate();
    logStmt.close();

    if (!dbConn.getAutoCommit()) {
      dbConn.commit();
    }

  } catch (Exception e) {
    System.out.println("** Failed to log event: " + e);
    return false;
  }

  return true;
  }

  public synchronized int getClipPermission(final int clipID, final boolean[] isOwnClip) {
  if (!hasAccessControl) return -1;

  Transaction<Integer> tx = new Transaction<Integer>("getClipPermission") {
  protected Integer transaction() throws SQLException {

    int perms = 0;
    Statement sql = dbConn.createStatement();
    ResultSet rset;

    if (useRoles)
    rset = sql.executeQuery(
      "SELECT p.perms,clip.userID FROM c_roleperm p,catalog,clip WHERE p.roleID=" +
      clientRoleID + " AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" +
      clipID);
    else
    rset = sql.executeQuery(
      "SELECT p.perms,clip.userID FROM c_permission p,catalog,clip WHERE p.userID=" +
      clientUserID + " AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" +
      clipID);

    if (rset.next()) {
    perms = rset.getInt(1);
    int uid = rset.getInt(2);
    if (isOwnClip != null)
      isOwnClip[0] = uid == clientUserID;
    }

    sql.close();
    return perms;
  }
  };

  return tx.execute().intValue();

  }

  public synchronized int getCatalogPermission(final int catalogID) {
  if (!hasAccessControl) return -1;

  Transaction<Integer> tx = new Transaction<Integer>("getCatalogPermission") {
  protected Integer transaction() throws SQLException {
    int perms = 0;
    Statement sql = dbConn.createStatement();
    ResultSet rset;

    if (useRoles)
    rset = sql.executeQuery(
      "SELECT p.perms FROM c_roleperm p,catalog c WHERE p.roleID=" +
      clientRoleID + " AND c.groupID=p.groupID AND c.id=" +
      catalogID);
    else
    rset = sql.executeQuery(
      "SELECT p.perms FROM c_permission p,catalog c WHERE p.userID=" +
      clientUserID + " AND c.groupID=p.groupID AND c.id=" +
      catalogID);

    if (rset.next()) {
    perms = rset.getInt(1);
    }

    sql.close();
    return perms;
  }
  };

  return tx.execute().intValue();
  }

  public synchronized int getGroupPermission(final int groupID) {
  if (!hasAccessControl) return -1;

  Transaction<Integer> tx = new Transaction<Integer>("getGroupPermission") {
  protected Integer transaction() throws SQLException {

    int perms = 0;
    Statement sql = dbConn.createStatement();
    ResultSet rset;

    if (useRoles)
    rset = sql.executeQuery(
      "SELECT perms FROM c_roleperm WHERE roleID=" +
      clientRoleID + " AND groupID=" +
      groupID);
    else
    rset = sql.executeQuery(
      "SELECT perms FROM c_permission WHERE userID=" +
      clientUserID + " AND groupID=" +
      groupID);

    if (rset.next()) {
    perms = rset.getInt(1);
    }

    sql.close();
    return perms;
  }
  };

  return tx.execute().intValue();
  }

  /* groupID:
       0 -> root perms
      N -> group N
     */
  public synchronized boolean hasPermission(final int mask, final int groupID) {

  if (!hasAccessControl)
    return true;

  if (clientUserID < 0) {
    // anonymous - only allowed when the 0x80 permission bit is not requested
    if (allowAnonymous && (mask & 0x80) == 0) {
    if (groupID > 0)
      return false; //asked for a specific group
    else
      return true;
    } else {
    return false;
    }
  }

  Transaction<Boolean> tx = new Transaction<Boolean>("hasPermission") {
  protected Boolean transaction() throws SQLException {

    Statement sql = dbConn.createStatement();
    ResultSet rset;

    if (useRoles)
    rset = sql.executeQuery(
      "SELECT groupID,perms FROM c_roleperm WHERE roleID=" +
      clientRoleID);
    else
    rset = sql.executeQuery(
      "SELECT groupID,perms FROM c_permission WHERE userID=" +
      clientUserID);

    while (rset.next()) {
    int gid = rset.getInt(1);
    int perms = rset.getInt(2);
    if ((perms & mask) == mask &&
      (gid == 0 || groupID > 0 && gid == groupID)) {
      sql.close();
      return true;
    }
    }

    sql.close();
    return false;
  }
  };

  return tx.execute().booleanValue();
  }

	
	// ======================= SQL Access control ======================

    /** @return the WHERE clause to filter the query results according to the access permissions of the current
     * client/user. The param <strong>mask</strong> specifies which permission bits are needed.
     *  <br>Note this assumes the query used has used the alias "catalog" for the catalog table.
    */
    protected String getAccessWhereClause(int mask, boolean ownerOK) throws SQLException 
    {
		if (DEBUG) System.out.println("getAccessWhereClause useRoles=" + useRoles+ 
										" ownerOk=" + ownerOK + 
										" hasAccessControl=" + hasAccessControl + 
										" clientUser=" + clientUserID + 
										" clientRole=" + clientRoleID +
										" isEnterprise=" + isEnterprise + 
										" allowAnonymous=" + allowAnonymous);
		if (!hasAccessControl) return null;
		if (clientUserID < 0) 
		{
			if (allowAnonymous) return "(catalog.groupID<=0 OR catalog.groupID IS NULL)";
			else throw new RuntimeException("You need to log in to server");
		}
		StringBuffer buff = new StringBuffer();
		if (clientUserID >= 0) 
		{
			Statement sql = dbConn.createStatement();
			ResultSet rset;
			if (useRoles) 
			{
				rset = sql.executeQuery("SELECT " + "groupID,perms" + 
						" FROM c_roleperm WHERE roleID=" + clientRoleID);
			} else 
			{
				rset = sql.executeQuery("SELECT " + "groupID,perms" + 
						" FROM c_permission WHERE userID=" + clientUserID);
			}
			while (rset.next()) 
			{
				int groupID = rset.getInt(1);
				int perms = rset.getInt(2);				
				if ((perms & mask) == mask) 
				{
					if (groupID == 0) { sql.close(); return null; }
					if (buff.length() > 0) buff.append(",");
					buff.append(groupID);
				}
			}
			sql.close();
		}
		boolean hasGroupClause = (buff.length() > 0);
		if (hasGroupClause)
		{
			buff.insert(0, "catalog.groupID IN (");
			buff.append(")");
		}
		if (ownerOK) 
		{
			buff.insert(0, "(");
			if (hasGroupClause) buff.append(" OR ");
			if (clientUserID >= 0) buff.append("catalog.userID=" + clientUserID + " OR ");
			buff.append("(catalog.userID IS NULL AND catalog.groupID IS NULL)");
			buff.append(")");
		}
		if (buff.length() == 0) return "0=1";
		return buff.toString();
    }
    
    /** @return currently authorized groups for client.
    */
    protected String getGroupsList() throws SQLException 
    {
		if (!hasAccessControl) return null;
		if (clientUserID < 0) throw new RuntimeException("You need to log on");
		StringBuffer buff = new StringBuffer();
		Statement sql = dbConn.createStatement();
		ResultSet rset;
		if (useRoles) 
		{
			rset = sql.executeQuery("SELECT " + "groupID" + " FROM c_roleperm WHERE roleID=" + clientRoleID);
		} else 
		{
			rset = sql.executeQuery("SELECT " + "groupID" + " FROM c_permission WHERE userID=" + clientUserID);
		}
		while (rset.next()) 
		{
			int groupID = rset.getInt(1);
			if (groupID == 0) { sql.close(); return null; }
			if (buff.length() > 0) buff.append(",");
			buff.append(groupID);
		}
		sql.close();
		
		return buff.toString();
    }    
	
	// =================== SQL QUERY  METHODS ===================

    public synchronized List<SAuditLog> getLogEntries(final long minTime, final long maxTime, final String logUser, final int type, final String details, final int catalogID) 
    {
		Transaction<List<SAuditLog>> tx = new Transaction<List<SAuditLog>>("getLogEntries") {
			@Override
			protected List<SAuditLog> transaction() throws SQLException {
				
				List<SAuditLog> results = new ArrayList<SAuditLog>(); 
				String sql = "SELECT * FROM auditLog";
				String where = "";
				if (minTime > 0) where += " AND time>=" + minTime;
				if (maxTime > 0) where += " AND time<" + maxTime;
				if (logUser != null) where += " AND logUser LIKE ?";
				switch (type) {
				case 0:	where += " AND NOT (action LIKE '%catalog' OR action LIKE '%clips' OR action='Publish changes' " + 
						"OR action LIKE '%tape' OR action LIKE '%user' OR action LIKE '%group%' OR action LIKE '%server' " + 
						"OR action LIKE '%database' OR action LIKE 'Error%' OR action='Log in' OR action='Connect' OR action='Disconnect' " + "OR type=5)";
				break;
				case 1:	where += " AND (action LIKE '%server' OR action LIKE '%database' OR type=1)"; break;
				case 2: where += " AND (action LIKE 'Error%' OR type=2)"; break;
				case 3: where += " AND (action LIKE '%catalog' OR action LIKE '%clips' OR action='Publish changes' OR type=3)"; break;
				case 4: where += " AND (action LIKE '%tape' OR type=4)"; break;
				case 5:	where += " AND (action LIKE '%user' OR action LIKE '%group%' OR type=5)"; break;
				case 6:	where += " AND (action='Log in' OR action='Connect' OR action='Disconnect' OR type=6)"; break;
				}
				if (details != null || catalogID >= 0) 
				{
					where += " AND (";
					String escapedDetails = sqlEscape(details, true);
					if (escapedDetails != null) 
					{
						where += "details LIKE " + likeClause("%" + escapedDetails + "%" , false) + 
								" OR action LIKE " + likeClause("%" + escapedDetails + "%", false);
					}
					if (details != null && catalogID >= 0) where += " OR ";
					if (catalogID >= 0) where += "catalogID=" + catalogID;
					where += ")";
				}
				if (where.length() > 0)	sql += " WHERE " + where.substring(5); // remove " AND "
				if (DEBUG) System.out.println(sql);
	
				PreparedStatement stmt = dbConn.prepareStatement(sql);
				if (logUser != null) setString(stmt, 1, "%" + logUser + "%");
				ResultSet rset = stmt.executeQuery();
				while (rset.next()) 
				{
					SAuditLog entry = getAuditLog(rset);
					results.add(0, entry); // inserted at the front, reversing the query order
				}
				stmt.close();					        
				return results;
			}
		};
		
		return tx.execute();
    }
    


    void flushTables() { }
    
    void setRunning(boolean up) 
    {
    	UpdateTransaction tx = new UpdateTransaction("setRunning") 
    	{
			@Override
			protected void updateTransaction() throws SQLException 
			{
				Statement sql = dbConn.createStatement();
				if (Boolean.getBoolean("catdv.shutdownChecks")) 
				{
					ResultSet rset = sql.executeQuery("SELECT * FROM version WHERE type='Running'");
					if (rset.next() == up)
					{
						System.out.println("***********************************************************************************");
						System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
						System.out.println("***********************************************************************************");
						logAction(-1, -1, "Error: " + (up ? "Start" : "Stop") + " server", "Server wasn't shut down/started up properly", 1);
					}
				}
				sql.executeUpdate("DELETE FROM version WHERE type='Running'");
				if (up) 
				{
					PreparedStatement stmt = dbConn.prepareStatement("INSERT INTO version VALUES('Running', ?)");
					setString(stmt, 1,  logHost);
					stmt.executeUpdate();
					stmt.close();
				}
				sql.close();
			}
    	};
    	tx.execute();
	}
    
    public void loadClipTypes()
    {
		synchronized (getClass()) 
		{
			if (clipTypeIDs == null || clipTypeNames == null)
			{
		    	UpdateTransaction tx = new UpdateTransaction("loadClipTypes")
				{
					@Override
					protected void updateTransaction() throws SQLException 
					{
						Statement sql = dbConn.createStatement();
						ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM clipTypes");
						rset.next();
						int n = rset.getInt(1);
						short[] ids = new short[n];
						String[] names = new String[n];
	
						rset = sql.executeQuery("SELECT * FROM clipTypes");
						for (int i = 0; rset.next(); i++) 
						{
							ids[i] = rset.getShort(1);
							names[i] = getString(rset, 2);
						}
						sql.close();
						clipTypeIDs = ids;
						clipTypeNames = names;
					} 
				};
				tx.execute();
			}
		}
	}

	protected short getTypeID(String typeName) 
	{
		for (int i = 0; i < clipTypeNames.length; i++)
			if (typeName.equals(clipTypeNames[i])) return clipTypeIDs[i];
		if (typeName.length() > 0 && typeName.charAt(0) >= '0' && typeName.charAt(0) <= '9') 
			return Short.parseShort(typeName);
		throw new NoSuchElementException("Unknown clip type " + typeName);
	}

	protected String getTypeName(short id) 
	{
		for (int i = 0; i < clipTypeIDs.length; i++)
			if (clipTypeIDs[i] == id) return clipTypeNames[i];
		return Integer.toString(id);
	}
	
	
	// =================== ERROR REPORTING ===================

	protected RuntimeException reportError(SQLException se, String op) 
	{
		String msg = "" + se;
		if (msg.indexOf('\n') > 0) msg = msg.substring(0, msg.indexOf('\n')); // shorten message
		lastError = op + " failed" + " (" + msg + ")";
		System.out.println("======== SQL Exception ========");
		System.out.println("err=" + se);
		System.out.println("op=" + op + " code=" + se.getErrorCode() + " state=" + se.getSQLState() + " next=" + se.getNextException());
		try {
			if (dbConn != null) dbConn.rollback();
		} catch (SQLException re) {
			System.out.println("Rollback failed: " + re);
		}
		System.out.println("===============================");
		se.printStackTrace();
		logAction(-1, -1, "Error: " + op, se.getMessage(), 2);
		return new RuntimeException(op + " failed" + " (" + se.getMessage() + ")");
	}


	protected RuntimeException reportError(Exception ex, String op) 
	{
		if (ex instanceof SQLException) return reportError((SQLException) ex, op);
		lastError = op + " failed" + " (" + ex + ")";
		System.out.println("======== Other Exception ========");
		System.out.println("err=" + ex);
		System.out.println("op=" + op);
		try {
			if (dbConn != null) dbConn.rollback();
		} catch (SQLException re) {
			System.out.println("Rollback failed: " + re);
		}
		System.out.println("===============================");
		ex.printStackTrace();
		logAction(-1, -1, "Error: " + op, ex.getMessage(), 2);
		return new RuntimeException(op + " failed" + " (" + ex.getMessage() + ")");
	}

	
	// ======================== MAINTENANCE METHODS  =====================

    public synchronized String getSchemaVersion()
    {
    	Transaction<String> tx = new Transaction<String>("getSchemaVersion") 
    	{
			@Override
			protected String transaction() throws SQLException 
			{
				String result;
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
				if (rset.next()) result = getString(rset, 1);
				else result = "<NONE>";
				sql.close();
				return result;
			}
    	};
    	return tx.execute();
	}

    public StringBuffer appendStats(StringBuffer buff) 
    {
		try {
			DatabaseMetaData dbInfo = dbConn.getMetaData();
			buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
			String ver = dbInfo.getDriverVersion();
			if (ver.indexOf(" (") > 0) ver = ver.substring(0, ver.indexOf(" ("));
			buff.append("Driver: ").append(ver).append("\n");
			buff.append("Instances: ").append(instanceCount).append("\n");
		} catch (Exception e) {
			System.err.println("** Couldn't get database metadata: " + e);
		}
		try {
			String sz = getDatabaseSize();
			if (sz != null) buff.append("Database Size: ").append(sz).append("\n");
			appendTableSizes(buff);
		
			Statement sql = dbConn.createStatement();
			Integer currentMaxId = getCurrentMaxID();
			if (currentMaxId != null) buff.append("Max ID: ").append(currentMaxId).append("\n");
			ResultSet rset = sql.executeQuery("SELECT * FROM version");
			while (rset.next()) 
			{
				buff.append(getString(rset, 1)).append(": ").append(getString(rset, 2)).append("\n");
			}
			sql.close();
		} catch (SQLException se) {
			reportError(se, "getStats");
			buff.append("** ").append(se.getMessage()).append("\n");
		}
		return buff;
	}
    protected void appendTableSizes(StringBuffer buff) throws SQLException 
    {
		Statement sql = dbConn.createStatement();
		ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
		rset.next();
		buff.append("Catalogs: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM clip");
		rset.next();
		int numClips = rset.getInt(1);
		rset = sql.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=" + 0);
		rset.next();
		int numTrash = rset.getInt(1);
		if (!useRecycleBin) numTrash = 0;
		buff.append("Clips: ").append((numClips - numTrash));
		if (useRecycleBin) buff.append(" + ").append(numTrash);
		buff.append("\n");

		rset = sql.executeQuery("SELECT COUNT(*) FROM clipUsage");
		rset.next();
		buff.append("Clip Usages: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM tapeInfo");
		rset.next();
		buff.append("Tapes: ").append(rset.getInt(1)).append("\n");

		rset = sql.executeQuery("SELECT COUNT(*) FROM thumbnail");
		rset.next();
		buff.append("Thumbnails: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM sourceMedia");
		rset.next();
		buff.append("SourceMedias: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM importSource");
		rset.next();
		buff.append("ImportSources: ").append(rset.getInt(1)).append("\n");


		rset = sql.executeQuery("SELECT COUNT(*) FROM auditLog");
		rset.next();
		buff.append("Audit Log: ").append(rset.getInt(1)).append("\n");
		sql.close();
    }
    
    
    public String getDatabaseSize() 
    { 
    	return null; 
    }

    public synchronized String getShortStats() 
    {
    	Transaction<String> tx = new Transaction<String>("getShortStats") 
    	{
			@Override
			protected String transaction() throws SQLException 
			{
				StringBuffer buff = new StringBuffer();
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
				if (rset.next()) buff.append(rset.getInt(1)).append(" catalogs");
				sql.close();
				String sz = getDatabaseSize();
				if (sz != null) buff.append(", ").append(sz);	
				return buff.toString();
			}    		
    	};
    	return tx.execute();
	}

	public synchronized List<SPermission> getPermissions(final int userID, final int groupID) 
	{
    	checkEnterprise();
    	Transaction<List<SPermission>> tx = new Transaction<List<SPermission>>("getPermissions") 
    	{
			@Override
			protected List<SPermission> transaction() throws SQLException 
			{
				List<SPermission> results = new ArrayList<SPermission>(); 

				Statement stmt = dbConn.createStatement();
				String sql;
				if (useRoles) 
				{
					sql = "SELECT u.id, p.groupID, p.perms FROM c_roleperm p, c_user u WHERE p.roleID=u.roleID";
					if (userID >= 0) sql += " AND u.id=" + userID;
					if (groupID >= 0) sql += " AND p.groupID=" + groupID;
		
				} else 
				{
					sql = "SELECT * FROM c_permission";
					if (userID >= 0 || groupID >= 0) sql += " WHERE ";
					if (userID >= 0) sql += "userID=" + userID;
					if (userID >= 0 && groupID >= 0) sql += " AND ";
					if (groupID >= 0) sql += "groupID=" + groupID;
				}
				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) 
				{
					SPermission perm = getPermission(rset);
					results.add(perm);
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}
	

    public synchronized List<SUser> getUsers(final int groupID) 
    {
    	checkEnterprise();
    	Transaction<List<SUser>> tx = new Transaction<List<SUser>>("getUsers") 
    	{
			@Override
			protected List<SUser> transaction() throws SQLException 
			{
				List<SUser> results = new ArrayList<SUser>(); 
		
				Statement stmt = dbConn.createStatement();
				String sql = "SELECT u.* FROM c_user u";
				if (useRoles) { if (groupID >= 0) sql += ",c_roleperm p WHERE u.roleID=p.roleID AND p.groupID=" + groupID; }
				else { if (groupID >= 0) sql += ",c_permission p WHERE u.id=p.userID AND p.groupID=" + groupID; }
		
				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) 
				{
					SUser user = getUser(rset);
					results.add(user);
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}    
    
    public synchronized SUser getUser(final int userID) 
    {
    	checkEnterprise();
    	Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
    	{
			@Override
			protected SUser transaction() throws SQLException 
			{
				SUser user;
				
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_user WHERE id=" + userID);
				if (rset.next()) user = getUser(rset);
				else user = null;
				stmt.close();					        
				return user;
			}
    	};
    	return tx.execute();
	}

    public synchronized SUser getUser(final String userName) 
    {
    	checkEnterprise();
    	Transaction<SUser> tx = new Transaction<SUser>("getUserStr") 
    	{
			@Override
			protected SUser transaction() throws SQLException 
			{
				SUser user;
				
				PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM c_user WHERE name=?");
				setString(stmt, 1, userName);
				ResultSet rset = stmt.executeQuery();
				if (rset.next()) user = getUser(rset);
				else user = null;
				stmt.close();					        
				return user;
			}
    	};
    	return tx.execute();
	}
    
    
	public synchronized List<SGroup> getGroups(final int userID) 
    {
    	checkEnterprise();
    	Transaction<List<SGroup>> tx = new Transaction<List<SGroup>>("getGroups") 
    	{
			@Override
			protected List<SGroup> transaction() throws SQLException 
			{
				List<SGroup> results = new ArrayList<SGroup>(); 
		
				Statement stmt = dbConn.createStatement();
				String sql = "SELECT g.* FROM c_group g";
				if (userID >= 0) 
				{
					if (useRoles) sql += ",c_roleperm p,c_user u WHERE g.id=p.groupID AND p.roleID=u.roleID AND u.id=" + userID;
					else sql += ",c_permission p WHERE g.id=p.groupID AND p.userID=" + userID;
				}
				ResultSet rset = stmt.executeQuery(sql);
				boolean wildcard = false;
				while (rset.next()) 
				{
					SGroup group = getGroup(rset);
					if (group.ID == 0) wildcard = true;
					results.add(group);
				}
				if (wildcard) 
				{
					rset = stmt.executeQuery("SELECT * FROM c_group");
					results.clear();
					while (rset.next()) 
					{
						SGroup group = getGroup(rset);
						results.add(group);
					}
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}

	public synchronized SGroup getGroup(final int groupID) 
	{
		checkEnterprise();
    	Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") 
    	{
			@Override
			protected SGroup transaction() throws SQLException 
			{
				SGroup group;
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_group WHERE id=" + groupID);
				if (rset.next()) group = getGroup(rset);
				else group = null;
				stmt.close();					        
				return group;
			}
    	};
    	return tx.execute();

	}

    public synchronized void savePermission(final int userID, final int groupID, final int permission)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("savePermission")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                Statement stmt = dbConn.createStatement();
                int oldPerm = 0;
                ResultSet rset = stmt.executeQuery("SELECT perms FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                if (rset.next())
                {
                    oldPerm = rset.getInt(1);
                    stmt.executeUpdate("DELETE FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                }

                
                final int AnyEditCatalogPermission = 1 << 11 | 1 << 2 | 1 << 1;
                int perms = permission;
                if ((permission & AnyEditCatalogPermission) != 0) 
                {
                    perms |= 1 << 6;
                }
                stmt.executeUpdate("INSERT INTO c_permission VALUES(" + userID + "," + groupID + "," + perms + ")");
                stmt.close();
                if ((perms &(1 << 8)) != 0 && (oldPerm & (1 << 8)) == 0)
                {
                    logAction(userID, -1, "Edit permission", "User " + userID + " is administrator for group " + groupID, 5);
                }
                else
                {
                    logAction(userID, -1, "Edit permission", "User " + userID + " has new permissions 0x" + Integer.toHexString(perms) + " in group " + groupID,
                            5);
                }
            }            
        };
        tx.execute();
    }
    
    
    /**
     * Delete permissions for given userID / GroupID
     * If userID is -1 then deletes the group
     * If groupID is -1 then deletes the user.
     * If both >= 0 then deletes permission.
     */
    public synchronized void deletePermission(final int userID, final int groupID)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("deletePermission")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                if (userID < 0 && groupID < 0)
                {
                    throw new IllegalArgumentException("Bad parameters (user="+userID+",group="+groupID+")");
                }
                Statement stmt = dbConn.createStatement();
                String sql = "DELETE FROM c_permission WHERE ";
                if (userID >= 0)
                {
                    sql += "userID=" + userID;
                }
                if (groupID >= 0)
                {
                    if (userID >= 0)
                    {
                        sql += " AND ";
                    }
                    sql += "groupID=" + groupID;
                }
                stmt.executeUpdate(sql);
                if (userID < 0 && groupID > 0)
                {
                    stmt.executeUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
                    stmt.executeUpdate("DELETE FROM c_group WHERE id=" + groupID);
                    stmt.executeUpdate("DELETE FROM settings WHERE groupID=" + groupID);
                    groupCache = null;
                    logAction(groupID, -1, "Delete group", null, 5);
                }
                if (userID >= 0 && groupID < 0)
                {
                    stmt.executeUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
                    stmt.executeUpdate("DELETE FROM c_user WHERE id=" + userID);
                    userCache = null;
                    logAction(userID, -1, "Delete user", null, 5);
                }
                stmt.close();
            }
        };
        tx.execute();
    }


    public synchronized void insertUser(final SUser user)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertUser")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_user VALUES (?,?,?,?,?)");
                insertStmt.setInt(1, user.ID);
                setUser(insertStmt, user, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
                userCache = null;
                logAction(user.ID, -1, "Insert user", user.name, 5);
            }
        };
        tx.execute();
    }
    

    public synchronized void replaceUser(final SUser user)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceUser")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_user SET name=?, notes=?, password=?, roleID=? WHERE id=?");
                int pos = setUser(replaceStmt, user, 1);
                replaceStmt.setInt(pos, user.ID);
                replaceStmt.executeUpdate();
                replaceStmt.close();
                userCache = null;
                logAction(user.ID, -1, "Update user", user.name, 5);
            }            
        };
        tx.execute();
    }

    
    public synchronized void insertGroup(final SGroup group)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertGroup")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_group VALUES (?,?,?,?)");
                insertStmt.setInt(1, group.ID);
                setGroup(insertStmt, group, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
                
                groupCache = null;
                logAction(group.ID, -1, "Insert group", group.name, 5);
            }
        };
        tx.execute();
    }
    
    
    public synchronized void replaceGroup(final SGroup group)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceGroup")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_group SET name=?, notes=?, defaultPerms=? WHERE id=?");
                int pos = setGroup(replaceStmt, group, 1);
                replaceStmt.setInt(pos, group.ID);
                replaceStmt.executeUpdate();
                replaceStmt.close();
                groupCache = null;
                logAction(group.ID, -1, "Update group", group.name, 5);
            }
        };
        tx.execute();
    }

    
    
    public synchronized List<SCatalog> findExistingCatalogs(final SCatalog catalog, final int id)
    {
        Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("findExistingCatalogs")
        {
            @Override
            protected List<SCatalog> transaction() throws SQLException
            {
                List<SCatalog> results = new ArrayList<SCatalog>();
                PreparedStatement chkStmt;
    
                if (id > 0)
                {
                    chkStmt = dbConn.prepareStatement("SELECT * FROM catalog WHERE (name=? AND whenCreated=?) OR id=?");
                    chkStmt.setInt(3, id);
                }
                else
                {
                    chkStmt = dbConn.prepareStatement("SELECT * FROM catalog WHERE name=? AND whenCreated=?");
                }
                setString(chkStmt, 1, catalog.name);
                chkStmt.setLong(2, catalog.whenCreated);
    
                ResultSet rset = chkStmt.executeQuery();
                while (rset.next())
                {
                    results.add(getCatalog(rset));
                }
    
                chkStmt.close();
                return results;
            }
        };
        return tx.execute();
    }

    public synchronized void insertCatalog(final SCatalog catalog)
    {
        UpdateTransaction tx = new UpdateTransaction("insertCatalog")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO catalog VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, catalog.ID);
                setCatalog(insertStmt, catalog, 2);
                insertStmt.executeUpdate();
                logAction(catalog.ID, catalog.numClips, "Insert catalog", catalog.name, 3);
                insertStmt.close();
            }            
        };
        tx.execute();
    }



    public synchronized SCatalog replaceCatalog(final SCatalog catalog)
    {
        Transaction<SCatalog> tx = new Transaction<SCatalog>("replaceCatalog")
        {
            @Override
            protected SCatalog transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
                SCatalog oldCatalog = null;
                if (rset.next())
                {
                    oldCatalog = getCatalog(rset);
                }
                else
                {
                      sql.close();
                      throw new SQLException("catalog not found");
                }
                sql.close();
                if (oldCatalog.seqNo != catalog.seqNo)
                {
                    return oldCatalog;
                }
                else
                {
                    catalog.seqNo++;
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE catalog SET seq=?,userID=?,groupID=?,name=?,whoCreated=?,whoSaved=?,owner=?,"
                                    + quote("comment")
                                    + "=?,whenCreated=?,whenExtended=?,whenSaved=?,whenPublished=?,readOnly=?,readProtected=?,password=?,version=? WHERE id=? AND seq=?");
                    int pos = setCatalog(replaceStmt, catalog, 1);
                    replaceStmt.setInt(pos++, catalog.ID);
                    replaceStmt.setInt(pos++, catalog.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        // check if the update failed because the record was updated
                        // concurrently, or due to an internal error
                        sql = dbConn.createStatement();
                        rset = sql.executeQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
                        if (rset.next())
                        {
                            oldCatalog = getCatalog(rset);
                        }
                        else
                        {
                            throw new SQLException("catalog not found!");
                        }
                        sql.close();
                        if (oldCatalog.seqNo != catalog.seqNo - 1)
                        {
                            return oldCatalog;
                        }
                        else
                        {
                            throw new SQLException("update failed");
                        }
                    }
                }
                return null;
            }
        };
        return tx.execute();
    }

    
    

    public synchronized void insertImportSource(final SImportSource is)
    {
        UpdateTransaction tx = new UpdateTransaction("insertImportSource")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO importSource VALUES (?,?,?,?,?,?)");
                insertStmt.setInt(1, is.ID);
                setImportSource(insertStmt, is, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }            
        };
        tx.execute();
    }

    public synchronized void insertEvent(final SEvent ev)
    {
        UpdateTransaction tx = new UpdateTransaction("insertEvent")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO event VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, ev.ID);
                setEvent(insertStmt, ev, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }            
        };
        tx.execute();
    }

    
    public synchronized SEvent replaceEvent(final SEvent event)
    {
        Transaction<SEvent> tx = new Transaction<SEvent>("replaceEvent")
        {
            @Override
            protected SEvent transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM event WHERE id=" + event.ID);
                SEvent oldEvent = null;
                if (rset.next())
                {
                    oldEvent = getEvent(rset);
                }
                else
                {
                    sql.close();
                    return event;
                }
                sql.close();
                if (oldEvent.seqNo != event.seqNo)
                {
                    return oldEvent;
                }
                else
                {
                    event.seqNo++;
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE event SET seq=?,groupID=?,userID=?,catalogID=?,startTime=?,endTime=?,name=?,notes=?,metadata=?,history=?"
                                    + " WHERE id=? AND seq=?");
                    int pos = setEvent(replaceStmt, event, 1);
                    replaceStmt.setInt(pos++, event.ID);
                    replaceStmt.setInt(pos++, event.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        throw new SQLException("update failed");
                    }
                }
                return null;            }
        };
        return tx.execute();
    }
    

    public synchronized boolean deleteEvent(final int eventID)
    {
        Transaction<Boolean> tx = new Transaction<Boolean>("deleteEvent")
        {
            @Override
            protected Boolean transaction() throws SQLException
            {
                Statement stmt = dbConn.createStatement();
                stmt.executeUpdate("UPDATE clip SET eventID=NULL WHERE eventID=" + eventID);
                int count = stmt.executeUpdate("DELETE FROM event WHERE id=" + eventID);
                stmt.close();
                return count > 0;
            }
        };
        return tx.execute().booleanValue();
    }
    

    public synchronized void insertSourceMedia(final SSourceMedia sm)
    {
        UpdateTransaction tx = new UpdateTransaction("insertSourceMedia")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn
                .prepareStatement("INSERT INTO sourceMedia VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, sm.ID);
                setSourceMedia(insertStmt, sm, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }
        };
        tx.execute();
    }

    
    public synchronized SSourceMedia replaceSourceMedia(final SSourceMedia media)
    {
        Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("replaceSourceMedia")
        {
            @Override
            protected SSourceMedia transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM sourceMedia WHERE id=" + media.ID);
                SSourceMedia oldMedia = null;
                if (rset.next())
                {
                    oldMedia = getSourceMedia(rset);
                }
                else
                {
                    sql.close();
                    return media;
                }
                sql.close();
                if (oldMedia.seqNo != media.seqNo)
                {
                    return oldMedia;
                }
                else
                {
                    media.seqNo++;
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE sourceMedia SET seq=?,fileDir=?,fileName=?,mtime=?,fileSize=?,tape=?,"
                                    + "tcFmt=?,startTime=?,endTime=?,video=?,audio=?,tracks=?,importer=?,still=?,dataRate=?,userData=?,omfRef=?,movieStart=?,movieDuration=?,movieFrames=?,startFrame=?,qttc=?,aspectRatio=?,archiveStatus=? "
                                    + "WHERE id=? AND seq=?");
                    int pos = setSourceMedia(replaceStmt, media, 1);
                    replaceStmt.setInt(pos++, media.ID);
                    replaceStmt.setInt(pos++, media.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        throw new SQLException("update failed");
                    }
                }
                return null;
            }
        };
        return tx.execute();
    }


    public synchronized void insertThumbnail(final SThumbnail tb)
    {
        UpdateTransaction tx = new UpdateTransaction("insertThumbnail")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                if (DEBUG)
                {
                    System.out.println("insert " + tb);
                }
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, tb.ID);
                setThumbnail(insertStmt, tb, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }
            
        };
        tx.execute();
    }
    public synchronized boolean replaceThumbnail(final SThumbnail tb)
    {
        Transaction<Boolean> tx = new Transaction<Boolean>("replaceThumbnail")
        {
            @Override
            protected Boolean transaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE thumbnail SET sourceMediaID=?, "
                    + "mediaFrame=?, orientation=?, image=?, recDate=?, tcFrame=?, tcFmt=?, dvInfo=? WHERE id=?");
                int pos = setThumbnail(replaceStmt, tb, 1);
                replaceStmt.setInt(pos++, tb.ID);
                int count = replaceStmt.executeUpdate();
                replaceStmt.close();
                return count > 0;
            }
        };
        return tx.execute().booleanValue();
    }

    
    public synchronized int deleteThumbnails(final int[] thumbnailIDs)
    {
        Transaction<Integer> tx = new Transaction<Integer>("deleteThumbnails")
        {
            @Override
            protected Integer transaction() throws SQLException
            {
                if (thumbnailIDs == null || thumbnailIDs.length == 0) {
                    return 0;
                }
                
                //Create comma-separated list of thumbnail ids.
                StringBuilder tmp = new StringBuilder("(");
                for (int i = 0; i < thumbnailIDs.length; i++) {
                    if (i > 0) {
                        tmp.append(',');
                    }
                    tmp.append(Integer.toString(thumbnailIDs[i]));
                }
                tmp.append(')');
                String thumbnailList = tmp.toString();

                Statement sql = dbConn.createStatement();
                sql.executeUpdate("UPDATE clip SET posterID = NULL WHERE posterID IN "+thumbnailList);
                int count = sql.executeUpdate("DELETE FROM thumbnail WHERE id IN "+thumbnailList);
                sql.close();
                return count;
            }
        };
        return tx.execute().intValue();
    }
    
    /**
     * For each thumbnailID in array ids, find the matching SThumbnail record and return an array of SThumbnails. They may be in a different
     * order from the order in the ids array and be possibly missing if matching thumbnail not found.
     */
    public synchronized SThumbnail[] getThumbnails(final int[] ids)
    {
        Transaction<SThumbnail[]> tx = new Transaction<SThumbnail[]>("getThumbnails")
        {
            @Override
            protected SThumbnail[] transaction() throws SQLException
            {
                // an empty IN list is not valid SQL
                if (ids.length == 0)
                {
                    return new SThumbnail[0];
                }
                StringBuffer buff = new StringBuffer("SELECT * FROM thumbnail WHERE id IN (");
                for (int i = 0; i < ids.length; i++)
                {
                    buff.append(ids[i]);
                    buff.append(i < ids.length - 1 ? "," : ")");
                }
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery(buff.toString());
                
                List<SThumbnail> tmp = new ArrayList<SThumbnail>(ids.length);
                while (rset.next())
                {
                    SThumbnail thumbnail = getThumbnail(rset);
                    tmp.add(thumbnail);
                }
                sql.close();
                SThumbnail[] results = new SThumbnail[tmp.size()];
                tmp.toArray(results);
                return results;
            }
        };
        return tx.execute();
    }
 
    
    public synchronized SThumbnail getThumbnail(final int id)
    {
        Transaction<SThumbnail> tx = new Transaction<SThumbnail>("getThumbnail")
        {
            @Override
            protected SThumbnail transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rs = sql.executeQuery("SELECT * FROM thumbnail WHERE id=" + id);
                SThumbnail thumbnail = null;
                if (rs.next())
                {
                    thumbnail = getThumbnail(rs);
                }
                else
                {
                    System.out.println("No thumbnail found id=" + id);
                }
                rs.close();
                sql.close();
                return thumbnail;
            }            
        };
        return tx.execute();
    }

    public synchronized SClip getClip(final int id) 
    {
        Transaction<SClip> tx = new Transaction<SClip>("getClip")
        {

            @Override
            protected SClip transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * from userData WHERE clipID="+id+" ORDER BY userData.idx DESC");
                String[] userFields = null;
                while (rset.next())
                {
                    short idx = rset.getShort(2);
                    if (userFields == null)
                    {
                        userFields = new String[idx+1];
                    }
                    userFields[idx] = getString(rset,3);
                }
                
                rset = sql.executeQuery("SELECT * FROM clip WHERE id="+id);
                
                SClip clip = null;
                if (rset.next())
                {
                    clip = getClip(rset);
                    clip.userFields = userFields;
                }
                sql.close();
                
                return clip;
            }
        };
        return tx.execute();
    }
    
    public synchronized SClip getClip(final String clipref)
    {
        Transaction<SClip> tx = new Transaction<SClip>("getClipByRef")
        {

            @Override
            protected SClip transaction() throws SQLException
            {
                SClip clip = null;
                PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM clip WHERE clipref=?");
                setString(stmt, 1, clipref);
                ResultSet rset = stmt.executeQuery();
                if (rset.next())
                {
                    clip = getClip(rset);
                    
                    Statement sql = dbConn.createStatement();
                    rset = sql.executeQuery("SELECT * from userData WHERE clipID=" + clip.ID + " ORDER BY userData.idx DESC");
                    String[] userFields = null;
                    while (rset.next())
                    {
                        short idx = rset.getShort(2);
                        if (userFields == null)
                        {
                            userFields = new String[idx + 1];
                        }
                        userFields[idx] = getString(rset, 3);
                    }
                    clip.userFields = userFields;
                    sql.close();
                }
                stmt.close();
                return clip;
            }
        };
        return tx.execute();
    }
  
  // Sources
  public synchronized SSourceMedia getSourceMedia(final int id, final boolean checkAccess) {
    Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("getSourceMedia") {
      @Override
      protected SSourceMedia transaction() throws SQLException {
        Statement sql = dbConn.createStatement();
        
        if (checkAccess) {
          String access = getAccessWhereClause(1, true /*ownerOK*/);
          if (access != null) {
            String s = "SELECT "+sqlCase("EXISTS (SELECT 1 FROM catalog,clip WHERE catalog.id=clip.catalogID and clip.sourceMediaID="+id+" AND "+access+")", "1", "0");
            System.out.println(s);
            ResultSet rset = sql.executeQuery(s);
            rset.next();
            if (rset.getInt(1) != 1)
              throw new RuntimeException("You don't have access to that media");
          }
        }
        
        ResultSet rset = sql.executeQuery("SELECT * FROM sourceMedia WHERE id="+id);
        SSourceMedia smedia = null;
        if (rset.next())
          smedia = getSourceMedia(rset);
        
        sql.close();
        return smedia;
      }
    };
    
    return tx.execute();
  }
  
  // Clip usage
  public synchronized void insertClipUsage(final SClipUsage usage) {
    UpdateTransaction tx = new UpdateTransaction("insertClipUsage") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO clipUsage VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
        setClipUsage(insertStmt, usage);
        insertStmt.executeUpdate();
        insertStmt.close();
      }
    };
    tx.execute();
  }
  
  public synchronized int deleteClipUsages(final int seqID) {
    Transaction<Integer> tx = new Transaction<Integer>("deleteClipUsages") {
      @Override
      protected Integer transaction() throws SQLException {
        Statement sql = dbConn.createStatement();
        int count = sql.executeUpdate("DELETE FROM clipUsage WHERE seqID="+seqID);
        sql.close();
        return count;
      }
    };
    return tx.execute().intValue();
  }
  
  // Clips
  
  public synchronized void insertClip(final SClip clip, final int pos) {
    UpdateTransaction tx = new UpdateTransaction("insertClip") {
      @Override
      protected void updateTransaction() throws SQLException {
        if (DEBUG)
          System.out.println("insert "+clip);
        int insertPosition = pos;
        if (insertPosition == -1) {
          Statement sql = dbConn.createStatement();
          ResultSet rset = sql.executeQuery("SELECT MAX(pos) FROM clip WHERE catalogID="+clip.catalogID);
          rset.next();
          insertPosition = rset.getInt(1)+1;
          rset.close();
          sql.close();
        }
        
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO clip VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertStmt.setInt(1, clip.ID);
        setClip(insertStmt, clip, 2, insertPosition);
        insertStmt.executeUpdate();
        insertStmt.close();
        
        insertUserFields(clip);
      }
    };
    tx.execute();
  }
  
  public synchronized SClip replaceClip(final SClip clip) {
    Transaction<SClip> tx = new Transaction<SClip>("replaceClip") {
      @Override
      protected SClip transaction() throws SQLException {
        
        SClip oldClip;
        Statement sql = dbConn.createStatement();
        ResultSet rset = sql.executeQuery("SELECT * FROM clip WHERE id="+clip.ID);
        if (!rset.next()) {
          sql.close();
          return clip;
        }
        
        oldClip = getClip(rset);
        if (oldClip.seqNo != clip.seqNo) {
          sql.close();
          return oldClip;
        }
        
        int oldPos = rset.getInt(5);
        if (rset.wasNull())
          oldPos = -1;

        
        PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE clip SET seq=?,catalogID=?,userID=?,pos=?,clipref=?,name=?,tape=?,tapeInfo=?,bin=?,inFrame=?,outFrame=?,in2Frame=?,out2Frame=?,fps=?,importSourceID=?,type=?,seqNum=?,transition=?,modifyDate=?,notes=?,recDate=?,error=?,dvInfo=?,dvRecdate=?,dvtc=?,sourceMediaID=?,posterID=?,mark=?,hidden=?,orientation=?,good=?,clockAdjust=?,gmtDate=?,format=?,status=?,history=?,events=?,bigNotes=?,eventID=?,rating=?,protection=? WHERE id=? AND seq=?");
        int pos = setClip(replaceStmt, clip, 1, oldPos);
        replaceStmt.setInt(1, clip.seqNo+1);
        
        replaceStmt.setInt(pos++, clip.ID);
        replaceStmt.setInt(pos++, clip.seqNo);
        
        int success = replaceStmt.executeUpdate();
        replaceStmt.close();
        if (success != 1) {
          new Throwable("replaceClip failed (update failed)").printStackTrace();
          rset = sql.executeQuery("SELECT * FROM clip WHERE id="+clip.ID);
          if (!rset.next()) {
            System.out.println("Clip id "+clip.ID+"."+clip.seqNo+" has been deleted");
            sql.close();
            return clip;
          }
          else {
            oldClip = getClip(rset);
            if (oldClip.seqNo != clip.seqNo) {
              System.out.println("Clip id "+clip.ID+"."+clip.seqNo+" has been modified, new seqno "+oldClip.seqNo);
              sql.close();
              return oldClip;
            }
          }
          throw new SQLException("update failed?!");
        }

        
        sql.executeUpdate("DELETE FROM userData WHERE clipID="+clip.ID);
        sql.close();
        
        insertUserFields(clip);
        return null;
      }
    };
    return tx.execute();
  }
    
  private void insertUserFields(SClip clip) throws SQLException
  {
    if (clip.userFields != null) {
      PreparedStatement ufieldStmt = dbConn.prepareStatement("INSERT INTO userData VALUES (?,?,?"+(hasPartialIndexes ? "" : ",?")+")");
      for (short i=0; i < clip.userFields.length; i++) {
        if (clip.userFields[i] != null) {
          ufieldStmt.setInt(1, clip.ID);
          ufieldStmt.setShort(2, i);
          setString(ufieldStmt, 3, clip.userFields[i]);
          if (!hasPartialIndexes)
            setString(ufieldStmt, 4, Util.truncate(clip.userFields[i], INDEX_FIELD_LENGTH));
          ufieldStmt.executeUpdate();
        }
      }
      ufieldStmt.close();
    }

  }

  
  public synchronized int setClipPositions(final int catalogID, final int[]clipIDs) {
    Transaction<Integer> tx = new Transaction<Integer>("setClipPositions") {
      @Override
      protected Integer transaction() throws SQLException {
        PreparedStatement stmt = dbConn.prepareStatement("UPDATE clip SET pos=? WHERE id=? AND catalogID=? AND (pos<>? OR pos IS NULL)");
        int count = 0;
        for (int i=0; i < clipIDs.length; i++) {
          stmt.setInt(1, i);
          stmt.setInt(2, clipIDs[i]);
          stmt.setInt(3, catalogID);
          stmt.setInt(4, i);
          count += stmt.executeUpdate();
        }
        stmt.close();
        return count;
      }
    };
    return tx.execute().intValue();
  }
  
  // Metaclips
  public synchronized void insertMetaclipMember(final SMetaclipMember member) {
    UpdateTransaction tx = new UpdateTransaction("insertMetaclipMember") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO metaclip VALUES (?,?,?,?)");
        insertStmt.setInt(1, member.metaclipID);
        insertStmt.setInt(2, member.subclipID);
        insertStmt.setShort(3, member.sequence);
        insertStmt.setInt(4, member.catalogID);
        
        insertStmt.executeUpdate();
        insertStmt.close();      }
    };
    tx.execute();
  }
  
  public SMetaclipMember getMetaclipMember(ResultSet rset) throws SQLException {
    SMetaclipMember member = new SMetaclipMember();
    member.metaclipID = rset.getInt(1);
    member.subclipID = rset.getInt(2);
    member.sequence = rset.getShort(3);
    member.catalogID = rset.getInt(4);
    return member;
  }
  
  // Catalogs
  
  public synchronized List<SCatalog> getCatalogs(final boolean useAccessControl, final boolean extraDetails) {
    Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs") {
      @Override
      protected List<SCatalog> transaction() throws SQLException {
        ArrayList<SCatalog> results = new ArrayList<SCatalog>();
        
        Statement sql = dbConn.createStatement();
        String query = "SELECT * FROM catalog";
        
        if (useAccessControl) {
          String where = getAccessWhereClause(1, true /*ownerOK*/);
          if (where != null)
            query = query + " WHERE " + where;
          System.out.println(query);
        }

        ResultSet rset = sql.executeQuery(query);
        while (rset.next()) {
          SCatalog catalog = getCatalog(rset);
          results.add(catalog);
        }
        
        if (extraDetails)
          extraCatalogDetails(results, false);
        
        sql.close();
        return results;
      }
    };
    return tx.execute();
  }
  
  public synchronized SCatalog getCatalog(final int catalogID, final boolean extraDetails) {
    Transaction<SCatalog> tx = new Transaction<SCatalog>("getCatalog") {
      @Override
      protected SCatalog transaction() throws SQLException {
        
        Statement sql = dbConn.createStatement();
        String query = "SELECT * FROM catalog WHERE id="+catalogID;

        
        ResultSet rset = sql.executeQuery(query);
        SCatalog catalog = null;
        
        if (rset.next()) {
          catalog = getCatalog(rset);
          List<SCatalog> list = Collections.singletonList(catalog);
          if (extraDetails)
            extraCatalogDetails(list, false);
        }
        
        sql.close();
        return catalog;
      }
    };
    return tx.execute();
  }
  
  // Tapes
  public synchronized void insertTapeInfo(final STapeInfo info) {
    UpdateTransaction tx = new UpdateTransaction("insertTapeInfo") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO tapeInfo VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertStmt.setInt(1, info.ID);
        setTapeInfo(insertStmt, info, 2);
        insertStmt.executeUpdate();    
        insertStmt.close();
        logAction(info.ID, -1, "Insert tape", info.tapeName, 4);
      }
    };
    tx.execute();
  }
  
  /*
   * Returns null if completed or current STapeInfo if it could not be replaced
   */
  public synchronized STapeInfo replaceTapeInfo(final STapeInfo info) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("replaceTapeInfo") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        STapeInfo oldInfo;
        oldInfo = getTapeInfo(info.ID);
        if (oldInfo == null)
          throw new RuntimeException("No such tape id="+info.ID);
        if (oldInfo.seqNo != info.seqNo)
          return oldInfo;
        
        info.seqNo++;       
        PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE tapeInfo SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, whenCreated=?, whenLogged=?, whenModified=? WHERE id=? AND seq=?");
        int pos = setTapeInfo(replaceStmt, info, 1);
       
        replaceStmt.setInt(pos++, info.ID);
        replaceStmt.setInt(pos++, info.seqNo-1);
        int success = replaceStmt.executeUpdate();
        replaceStmt.close();
        if (success != 1) {
          // Another save changed the seq after the read: the caller's seqNo goes back to the one
          // it read, and the stored tape is returned as above.
          info.seqNo--;
          oldInfo = getTapeInfo(info.ID);
          if (oldInfo != null && oldInfo.seqNo != info.seqNo)
            return oldInfo;
          throw new SQLException("update failed");
        }
       
        logAction(info.ID, -1, "Update tape", info.tapeName, 4);
        return null;
      }
    };
    return tx.execute();
  }
  
  public synchronized STapeInfo getTapeInfo(final String name) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoStr") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        PreparedStatement sql = dbConn.prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
        setString(sql, 1, name);
        
        ResultSet rset = sql.executeQuery();
        STapeInfo stapeInfo = null;
        if (rset.next()) {
          stapeInfo = getTapeInfo(rset);
          
          extraTapeDetails(stapeInfo);
        }
        sql.close();
        return stapeInfo;
      }
    };
    return tx.execute();
  }
  
  public synchronized STapeInfo getTapeInfo(final int id) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoID") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        PreparedStatement sql = dbConn.prepareStatement("SELECT * FROM tapeInfo WHERE id=?");
        sql.setInt(1, id);
        
        ResultSet rset = sql.executeQuery();
        STapeInfo stapeInfo = null;
        if (rset.next()) {
          stapeInfo = getTapeInfo(rset);
          
          extraTapeDetails(stapeInfo);
        }
        sql.close();
        return stapeInfo;
      }
    };
    return tx.execute();
  }
  
  public synchronized List<STapeInfo> getTapeInfos() {
    Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("getTapeInfos") {
      @Override
      protected List<STapeInfo> transaction() throws SQLException {
        ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
        
        Statement sql = dbConn.createStatement();
        ResultSet rset = sql.executeQuery("SELECT * FROM tapeInfo");
        while (rset.next()) {
          STapeInfo stapeInfo = getTapeInfo(rset);
          results.add(stapeInfo);
        }
        sql.close();
        
        extraTapeDetails(results);
        return results;
      }
    };
    return tx.execute();
  }
  
  protected void appendTerm(final StringBuffer buffer, final String value, final QueryColumn column, final boolean or) {
    if (value == null || value.length()==0)
      return;
    if (buffer.length() > 0)
      buffer.append(or ? " OR " : " AND ");
    buffer.append(column.isBig() ? convertToChars(column.name) : column.name);
    
    buffer.append(" LIKE ").append(likeClause("%"+sqlEscape(value, true)+"%", false));

    
  }

  protected void appendTerm(final StringBuffer buffer, final long minDate, final long maxDate, final String column) {
    if (minDate <= 0 && maxDate <= 0)
      return;
    if (buffer.length() > 0)
      buffer.append(" AND ");
    
    if (minDate > 0)
      buffer.append(column).append(">=").append(minDate);
    else
      buffer.append(column).append(">0");
    if (maxDate > 0) {
      buffer.append(" AND ").append(column).append("<").append(maxDate);
    }
  }

  protected void appendNotTerm(final StringBuffer buff, final QueryColumn column, final String exclude) {
    if (buff.length() > 0)
      buff.append(" AND ");
    String queryColumn = column.isBig() ? convertToChars(column.name) : column.name;
    buff.append("(").append(queryColumn).append(" IS NULL OR ");
    buff.append(queryColumn).append(" NOT LIKE ").append(likeClause("%"+sqlEscape(exclude, true)+"%", false)).append(")");
  }
  
  protected String buildTapeQuery(final TapeQuery query, final boolean clipQuery, final String myGroups) {
    StringBuffer where = new StringBuffer();
    appendTerm(where, query.tapeName,     new QueryColumn("t.tapeName", QueryColumn.STRING), false);
    appendTerm(where, query.description,  new QueryColumn("t.description", QueryColumn.TEXT), false);
    appendTerm(where, query.notes,        new QueryColumn("t.notes", QueryColumn.TEXT), false);
    appendTerm(where, query.location,     new QueryColumn("t.location", QueryColumn.STRING), false);
    appendTerm(where, query.format,       new QueryColumn("t.format", QueryColumn.STRING), false);
    appendTerm(where, query.history,      new QueryColumn("t.history", QueryColumn.TEXT), false);
    appendTerm(where, query.reelNumber,   new QueryColumn("t.reelNumber", QueryColumn.STRING), false);
    appendTerm(where, query.videographer, new QueryColumn("t.videographer", QueryColumn.STRING), false);
    appendTerm(where, query.project,      new QueryColumn("t.project", QueryColumn.STRING), false);
    appendTerm(where, query.status,       new QueryColumn("t.status", QueryColumn.STRING), false);
    appendTerm(where, query.subject,      new QueryColumn("t.subject", QueryColumn.STRING), false);
    appendTerm(where, query.media,        new QueryColumn("t.media", QueryColumn.STRING), false);
    
    appendTerm(where, query.clipName,     new QueryColumn("c.name", QueryColumn.STRING), false);
    appendTerm(where, query.clipNotes,    new QueryColumn("c.notes", QueryColumn.TEXT), false);
    
    appendTerm(where, query.createdMin, query.createdMax, "t.whenCreated");
    appendTerm(where, query.loggedMin, query.loggedMax, "t.whenLogged");
    appendTerm(where, query.modifiedMin, query.modifiedMax, "t.whenModified");

    if (query.groupID >= 0) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("t.groupID=").append(query.groupID);
    }
    else if (myGroups != null) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("(t.groupID IS NULL OR t.groupID IN (").append(myGroups).append("))");
    }
    
    if (query.anyText != null && query.anyText.length() > 0) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("(");
      StringBuffer sub = new StringBuffer();
      boolean joinOnClip = query.hasClips || query.clipName != null || query.clipNotes != null;
      if (joinOnClip || clipQuery) {
        appendTerm(sub, query.anyText,   new QueryColumn("c.name", QueryColumn.STRING), true);
        appendTerm(sub, query.anyText,   new QueryColumn("c.notes", QueryColumn.TEXT), true);
      }
      if (joinOnClip || !clipQuery) {
        appendTerm(sub, query.anyText,   new QueryColumn("t.tapeName", QueryColumn.STRING), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.description", QueryColumn.TEXT), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.notes", QueryColumn.TEXT), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.subject", QueryColumn.STRING), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.project", QueryColumn.STRING), true);
      }
      where.append(sub);
      where.append(")");
    }
    if (query.excludeText != null && query.excludeText.length() > 0) {
      appendNotTerm(where, new QueryColumn("t.tapeName", QueryColumn.STRING), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.description", QueryColumn.TEXT), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.notes", QueryColumn.TEXT), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.subject", QueryColumn.STRING), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.project", QueryColumn.STRING), query.excludeText);
      if (clipQuery) {
        appendNotTerm(where, new QueryColumn("c.name", QueryColumn.TEXT), query.excludeText);
        appendNotTerm(where, new QueryColumn("c.notes", QueryColumn.TEXT), query.excludeText);
      }
    }
    if (clipQuery) {
      String sql = "SELECT DISTINCT t.id FROM tapeInfo t, clip c WHERE t.tapeName=c.tapeInfo";
      if (where.length() > 0)
        sql += " AND "+where;
      return sql;
    }
    else {
      String sql = "SELECT t.id FROM tapeInfo t";
      if (where.length() > 0)
        sql += " WHERE " + where;
      return sql;
    }
  }

    protected String buildEventQuery(EventQuery query, boolean clipQuery, String myGroups)
    {
        StringBuffer where = new StringBuffer();

        appendTerm(where, query.name, new QueryColumn("e.name",QueryColumn.STRING), false);
        appendTerm(where, query.notes, new QueryColumn("e.notes",QueryColumn.TEXT), false);
        appendTerm(where, query.metadata, new QueryColumn("e.metadata",QueryColumn.TEXT), false);
        appendTerm(where, query.dateMin, query.dateMax, "e.startTime");

        if (query.groupID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.groupID=").append(query.groupID);
        }
        else if (myGroups != null)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("(e.groupID IS NULL OR e.groupID IN (").append(myGroups).append("))");
        }

        if (query.userID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.userID=").append(query.userID);
        }

        if (query.catalogID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.catalogID=").append(query.catalogID);
        }

        if (query.anyText != null && query.anyText.length() > 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("(");

            StringBuffer sub = new StringBuffer();
            appendTerm(sub, query.anyText, new QueryColumn("e.name",QueryColumn.STRING), true);
            appendTerm(sub, query.anyText, new QueryColumn("e.notes",QueryColumn.TEXT), true);
            appendTerm(sub, query.anyText, new QueryColumn("e.metadata",QueryColumn.TEXT), true);
            where.append(sub);

            where.append(")");
        }

        if (clipQuery)
        {
            String sql = "SELECT DISTINCT e.id FROM event e, clip c WHERE e.id=c.eventID";
            if (where.length() > 0)
                sql += " AND " + where;
            return sql;
        }
        else
        {
            String sql = "SELECT e.id FROM event e";
            if (where.length() > 0)
                sql += " WHERE " + where;
            return sql;
        }
    }

    public synchronized List<SEvent> findEvents(EventQuery query)
    {
        Transaction<List<SEvent>> tx = new Transaction<List<SEvent>>("findEvents") {
            protected List<SEvent> transaction() throws SQLException {
                boolean joinOnClip = query.hasClips;
                boolean anyText = query.anyText != null;
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0)
                    throw new RuntimeException("You're not a member of any groups");

                Statement stmt = dbConn.createStatement();
        
                String sql;
                if (joinOnClip)
                    sql = buildEventQuery(query, true, groups);
                else if (anyText)
                {
                    sql = buildEventQuery(query, false, groups) + " UNION " + buildEventQuery(query, true, groups);
                }
                else
                    sql = buildEventQuery(query, false, groups);

                createTmpIDsTable(stmt);
                sql = "INSERT INTO " + tempIDsTable + " " + sql;
                System.out.println(sql);
                stmt.executeUpdate(sql);

                if (hasSubSelects)
                    sql = "SELECT * FROM event WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
                else
                    sql = "SELECT event.* FROM event," + tempIDsTable + " WHERE event.id=" + tempIDsTable + ".id";
                System.out.println(sql);

                ArrayList<SEvent> results = new ArrayList<SEvent>();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                {
                    SEvent event = getEvent(rset);
                    results.add(event);
                }
                stmt.close();
        
                return results;
            }
        };

        return tx.execute();
    }

    public synchronized List<STapeInfo> findTapeInfos(TapeQuery query)
    {
        Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("findTapeInfos") {
            protected List<STapeInfo> transaction() throws SQLException {
                boolean joinOnClip = query.hasClips || query.clipName!=null || query.clipNotes!=null;
                boolean anyText = query.anyText != null;
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0)
                    throw new RuntimeException("You're not a member of any groups");

                Statement stmt = dbConn.createStatement();
        
                String sql;
                if (joinOnClip)
                    sql = buildTapeQuery(query, true, groups);
                else if (anyText)
                {
                    sql = buildTapeQuery(query, false, groups) + " UNION " + buildTapeQuery(query, true, groups);
                }
                else
                    sql = buildTapeQuery(query, false, groups);

                createTmpIDsTable(stmt);
                sql = "INSERT INTO " + tempIDsTable + " " + sql;
                System.out.println(sql);
                stmt.executeUpdate(sql);

                if (hasSubSelects)
                    sql = "SELECT * FROM tapeInfo WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
                else
                    sql = "SELECT tapeInfo.* FROM tapeInfo," + tempIDsTable + " WHERE tapeInfo.id=" + tempIDsTable + ".id";
                System.out.println(sql);

                ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                {
                    STapeInfo stapeInfo = getTapeInfo(rset);
                    results.add(stapeInfo);
                }
                stmt.close();
        
                extraTapeDetails(results);
                
                return results;
            }
        };

        return tx.execute();
    }

    public synchronized void deleteTapeInfo(final int id)
    {
        UpdateTransaction tx = new UpdateTransaction("deleteTapeInfo") {
            protected void updateTransaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT tapeName FROM tapeInfo WHERE id=" + id);
                rset.next();
                String tapeName = getString(rset, 1);
                sql.executeUpdate("DELETE FROM tapeInfo WHERE id=" + id);
                logAction(id, -1, "Delete tape", tapeName, 4);
                sql.close();
            }
        };
        
        tx.execute();
    }

    public synchronized int assignClipsToTape(final String oldTape, final String oldTapeInfo, final String newTapeInfo)
    {
        Transaction<Integer> tx = new Transaction<Integer>("assignClipsToTape") {
            protected Integer transaction() throws SQLException {
                if (oldTape == null && oldTapeInfo == null)
                    throw new IllegalArgumentException();

                String where = null;
                if (oldTape != null)
                    where = "tape=?";
                if (oldTapeInfo != null)
                    where = ((where == null) ? "" : (where + " AND ")) + "tapeInfo=?";

                int numClips;
                PreparedStatement sql = dbConn.prepareStatement("SELECT COUNT(*) FROM clip WHERE " + where);
                int idx = 1;
                if (oldTape != null)
                    setString(sql, idx++, oldTape);
                if (oldTapeInfo != null)
                    setString(sql, idx++, oldTapeInfo);
                ResultSet rset = sql.executeQuery();
                rset.next();
                numClips = rset.getInt(1);
        
                PreparedStatement updateStmt = dbConn.prepareStatement("UPDATE clip SET tapeInfo=? WHERE "+where);
                setString(updateStmt, 1, newTapeInfo);
                idx = 2;
                if (oldTape != null)
                    setString(updateStmt, idx++, oldTape);
                if (oldTapeInfo != null)
                    setString(updateStmt, idx++, oldTapeInfo);
                updateStmt.executeUpdate();
                updateStmt.close();
        
                logAction(-1, numClips, "Assign tape", oldTapeInfo + " to " + newTapeInfo, 4);

                sql.close();
                return numClips;
            }
        };

        return tx.execute().intValue();
    }
    
    private String buildColumnQuery(String prefix, int attrID, List<String> whereClauses, boolean joinCatalog, String extraJoin,
            String suffix, ByRef<Boolean> isString)
    {
        boolean joinMedia = false;
        boolean joinImportSource = false;
        boolean joinTapeInfo = false;
        boolean joinUserData = false;
        boolean joinEvent = false;

        QueryColumn column;
        switch(attrID)
        {
        case 1:   column = new QueryColumn("clip.name",QueryColumn.STRING); break;
        case 2:   column = new QueryColumn("clip.tape",QueryColumn.STRING); break;
        case 3:   column = new QueryColumn("clip.notes",QueryColumn.TEXT); break;
        case 6:   column = new QueryColumn("(clip.outFrame-clip.inFrame)/abs(clip.fps)"); break;
        case 10:  column = new QueryColumn("clip.bin",QueryColumn.STRING); break;
        case 11:  column = new QueryColumn("clip.good",QueryColumn.STRING); break;
        case 12:  column = new QueryColumn(sqlMax("clip.recDate", "clip.dvRecdate"), QueryColumn.DATE); break;
        case 13:  column = new QueryColumn("clip.error",QueryColumn.STRING); break;
        case 14:  column = new QueryColumn("clip.type"); break;
        case 15:  column = new QueryColumn("clip.seqNum",QueryColumn.STRING); break;
        case 16:  column = new QueryColumn("clip.transition",QueryColumn.STRING); break;
        case 17:  column = new QueryColumn("clip.modifyDate",QueryColumn.DATE); break;
        case 18:  column = new QueryColumn("clip.gmtDate",QueryColumn.DATE); break;
        case 19:  column = new QueryColumn("clip.mark",QueryColumn.BOOLEAN); break;
        case 20:  column = new QueryColumn("clip.hidden",QueryColumn.BOOLEAN); break;
        case 21:  column = new QueryColumn("clip.format",QueryColumn.STRING); break;
        case 24:  column = new QueryColumn("clip.clockAdjust",QueryColumn.STRING); break;
        case 25:  column = new QueryColumn("clip.tapeInfo",QueryColumn.STRING); break;
        case 26:  column = new QueryColumn("clip.id"); break;
        case 27:  column = new QueryColumn("clip.clipref",QueryColumn.STRING); break;
        case 29:  column = new QueryColumn("clip.status",QueryColumn.STRING); break;
        case 30:  column = new QueryColumn("clip.history",QueryColumn.TEXT); break;
        case 32:  column = new QueryColumn("clip.events",QueryColumn.TEXT); break;
        case 33:  column = new QueryColumn("clip.bigNotes",QueryColumn.TEXT); break;
        case 34:  column = new QueryColumn("clip.userID"); break;
        case 35:  column = new QueryColumn("clip.rating"); break;
            
        case 100:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.userData",QueryColumn.TEXT);
            break;
        case 101:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.mtime",QueryColumn.DATE);
            break;
        case 102:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.audio",QueryColumn.STRING);
            break;
        case 103:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.video",QueryColumn.STRING);
            break;
        case 104:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.importer",QueryColumn.STRING);
            break;
        case 105:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.tracks",QueryColumn.STRING);
            break;
        case 106:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.fileName",QueryColumn.STRING);
            break;
        case 107:
            joinMedia = true;
            column = new QueryColumn(sqlConcat("sourceMedia.fileDir","sourceMedia.fileName"),QueryColumn.STRING);
            break;
        case 108:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.fileDir",QueryColumn.STRING);
            break;
        case 109:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.id");
            break;
        case 110:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.archiveStatus",QueryColumn.STRING);
            break;
        case 111:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.aspectRatio");
            break;

        case 200:
            joinCatalog = true;
            column = new QueryColumn("catalog.name",QueryColumn.STRING);
            break;
        case 201:
            joinCatalog = true;
            column = new QueryColumn("catalog."+quote("comment"),QueryColumn.TEXT);
            break;
        case 202:
            joinCatalog = true;
            column = new QueryColumn("catalog.userID");
            break;
        case 203:
            joinCatalog = true;
            column = new QueryColumn("catalog.groupID");
            break;
        case 204:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenCreated",QueryColumn.DATE);
            break;
        case 205:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenExtended",QueryColumn.DATE);
            break;
        case 206:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenSaved",QueryColumn.DATE);
            break;
        case 207:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenPublished",QueryColumn.DATE);
            break;
        case 208:
            joinCatalog = true;
            column = new QueryColumn("catalog.id");
            break;

        case 250:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.description",QueryColumn.TEXT);
            break;
        case 251:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.notes",QueryColumn.TEXT);
            break;
        case 252:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.location",QueryColumn.STRING);
            break;
        case 253:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.format",QueryColumn.STRING);
            break;
        case 254:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.history",QueryColumn.TEXT);
            break;
        case 255:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.reelNumber",QueryColumn.STRING);
            break;
        case 256:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.videographer",QueryColumn.STRING);
            break;
        case 257:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.project",QueryColumn.STRING);
            break;
        case 258:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.status",QueryColumn.STRING);
            break;
        case 259:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.subject",QueryColumn.STRING);
            break;
        case 260:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.media",QueryColumn.STRING);
            break;
        case 261:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenCreated",QueryColumn.DATE);
            break;
        case 262:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenLogged",QueryColumn.DATE);
            break;
        case 263:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenModified",QueryColumn.DATE);
            break;
            
        case 300:
            joinImportSource = true;
            column = new QueryColumn("importSource.userData",QueryColumn.TEXT);
            break;
        case 301:
            joinImportSource = true;
            column = new QueryColumn("importSource."+quote("file"),QueryColumn.STRING);
            break;
        case 302:
            joinImportSource = true;
            column = new QueryColumn("importSource.imported",QueryColumn.DATE);
            break;
        case 303:
            joinImportSource = true;
            column = new QueryColumn("importSource.id");
            break;

        case 350:
            joinEvent = true;
            column = new QueryColumn("event.name",QueryColumn.STRING);
            break;
        case 351:
            joinEvent = true;
            column = new QueryColumn("event.notes",QueryColumn.TEXT);    
            break;
        case 352:
            joinEvent = true;
            column = new QueryColumn("event.metadata",QueryColumn.TEXT);    
            break;
        case 353:
            joinEvent = true;
            column = new QueryColumn("event.history",QueryColumn.TEXT);    
            break;
        case 354:
            joinEvent = true;
            column = new QueryColumn("event.startTime");
            break;
        case 355:
            joinEvent = true;
            column = new QueryColumn("event.endTime");
            break;

        default:
            // IDs from 1000 upwards are user fields, stored as userData rows indexed from 0
            if (attrID >= 1000)
            {
                column = new QueryColumn("userData.value",QueryColumn.STRING | QueryColumn.FULL_TEXT_INDEX | QueryColumn.HAS_INDEX_COLUMN);
                joinUserData = true;
            }
            else
                throw new RuntimeException("Column not supported ("+attrID+")");
            break;
        }

        StringBuffer buff = new StringBuffer();
        if (prefix != null)
            buff.append(prefix);
        buff.append(column.isBig() ? convertToChars(column.name) : column.name);
        buff.append(" FROM clip");
        if (joinCatalog)
            buff.append(" JOIN catalog ON clip.catalogID=catalog.id");
        if (joinMedia)
            buff.append(" LEFT JOIN sourceMedia ON clip.sourceMediaID=sourceMedia.id");
        if (joinImportSource)
            buff.append(" LEFT JOIN importSource ON clip.importSourceID=importSource.id");
        if (joinTapeInfo)
            buff.append(" LEFT JOIN tapeInfo ON clip.tapeInfo=tapeInfo.tapeName");
        if (joinUserData)
            buff.append(" LEFT JOIN userData ON clip.id=userData.clipID AND userData.idx="+(attrID-1000));
        if (joinEvent)
            buff.append(" LEFT JOIN event ON clip.eventID=event.id");
        if (extraJoin != null)
            buff.append(extraJoin);
        if (whereClauses.size() > 0)
        {
            buff.append(" WHERE ");
            for(int i=0; i<whereClauses.size(); i++)
            {
                if (i > 0) { buff.append(" AND "); }
                buff.append(whereClauses.get(i));
            }
        }

        if (suffix != null)
            buff.append(suffix);
        
        if (isString != null)
            isString.value = column.isString();
        
        return buff.toString();
    }

    public synchronized List<String> getDistinctValues(final int attrID, final int catalogID, final int groupID)
    {
        Transaction<List<String>> tx = new Transaction<List<String>>("getDistinctValues") {
            protected List<String> transaction() throws SQLException
            {
                String accessClause;
                if (catalogID > 0)
                    accessClause = "catalog.id=" + catalogID;
                else if (groupID >= 0)
                    accessClause = "catalog.groupID=" + groupID;
                else
                    accessClause = getAccessWhereClause(1, true);

                ArrayList<String> whereClauses = new ArrayList<String>();
                whereClauses.add("clip.catalogID!=0");
                if (accessClause != null)
                    whereClauses.add(accessClause);

                String sql = buildColumnQuery("SELECT DISTINCT ", attrID, whereClauses, accessClause != null, null, null, null);
                System.out.println(sql);

                ArrayList<String> result = new ArrayList<String>();
                Statement stmt = dbConn.createStatement();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                    result.add(getString(rset, 1));
                stmt.close();
                return result;
            }
        };

        return tx.execute();
    }
        
    public synchronized String deleteCatalog(final int catalogID) {
        final int MARKED_FOR_DELETION = 1;
        final int MARKED_TRASH_FOR_DELETION = 2;
        final int MOVED_TO_TRASH = 3;
        final StringBuffer msg = new StringBuffer();
        final StringBuffer catalogName = new StringBuffer();
        final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
        Transaction<Integer> tx = new Transaction<Integer>("deleteCatalog - clips") {
            protected Integer transaction() throws SQLException {
                String accessClause = getAccessWhereClause(16,true);
                String query = "SELECT name FROM catalog WHERE id=" + catalogID + 
                    (accessClause != null ? " AND "+accessClause : ""); 
                Statement sql = dbConn.createStatement();
                if (DEBUG)
                    System.out.println(query);
                ResultSet rset = sql.executeQuery(query);
                if (!rset.next()) {
                    sql.close();
                    throw new RuntimeException("Catalog not found or not accessible");                    
                }
                catalogName.append(getString(rset, 1));

                if (catalogID == 0) {
                    createTmpClipsTable(sql);
                    // Deleting contents of blackhole recycle bin => mark all clips for deletion.
                    sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                        "SELECT id FROM clip WHERE catalogID = 0");
                    sql.close();
                    return MARKED_TRASH_FOR_DELETION;
                }
                else if (useRecycleBin) {
                    // media not referenced elsewhere will be removed during the next housekeeping
                    refNumClips.value = sql.executeUpdate(
                            "UPDATE clip SET catalogID=0, modifyDate=" + System.currentTimeMillis() +
                                " WHERE catalogID=" + catalogID);
                    // we need to clean up some related data
                    int metaclipMembers = sql.executeUpdate(
                            "UPDATE metaclip SET catalogID=0 WHERE catalogID=" + catalogID);
                    int usages = sql.executeUpdate(
                            "UPDATE clipUsage SET catalogID=0 WHERE catalogID=" + catalogID);
                    sql.executeUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+ catalogID);
                    
                    msg.append("Deleted " + catalogName + ", moved " + refNumClips.value + " clips, " + usages +
                        " usages and " + metaclipMembers + " metaclip members to recycle bin");
                    sql.close();
                    return MOVED_TO_TRASH;
                }
                // not using a recycle bin, so delete the clips
                createTmpClipsTable(sql);
                sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                   "SELECT id FROM clip WHERE catalogID = " + catalogID);
                // remove event/catalog linkages as well
                sql.executeUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+ catalogID);
                sql.close();
                return MARKED_FOR_DELETION;
            }
        };
        int action = tx.execute();
        if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) {
            String result = deleteSelectedClips(true, false, refNumClips);
            if (action == MARKED_FOR_DELETION)
                msg.append("Deleted " + catalogName + ": " + result);
            else
                msg.append("Empty recycle bin: " + result);
        }
        else if (action == MOVED_TO_TRASH) {
            maybeCleanRecycleBin();            
        }
        if (action == MARKED_TRASH_FOR_DELETION)
            // 0 is the catalogID of the recycle bin
            logAction(0, refNumClips.value.intValue(), "Emptied recycle bin", null, 3);
        else { 
            UpdateTransaction tx2 = new UpdateTransaction("deleteCatalog") {
                protected void updateTransaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    sql.executeUpdate("DELETE FROM catalog WHERE id=" + catalogID);
                    sql.close();
                }
            };
            tx2.execute();
            logAction(catalogID, refNumClips.value.intValue(), "Delete catalog", catalogName.toString(), 3);
        }
        return msg.toString();
    }
    
    /**
     * Deletes an array of clip ids. If recycle bin is active, attempts to move the clips to the recycle bin
     * and deletes those currently in the bin if allowed. Returns the number of clip ids that couln't be deleted.
     */
    public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash) {
        Transaction<int[]> tx = new Transaction<int[]>("deleteClips") {
            protected int[] transaction() throws SQLException {
                ArrayList<Integer> toDelete = new ArrayList<Integer>();
                StringBuffer toRecycle = new StringBuffer();
                int numFailed = 0;
                Statement sql = dbConn.createStatement();
                
                for (int i=0; i<clipIDs.length; i++) {
                    int clipID = clipIDs[i];
                    ResultSet rset = sql.executeQuery("SELECT catalogID FROM clip WHERE id=" + clipID);
                    if (!rset.next())
                        numFailed++;
                    else {
                         int catalogID = rset.getInt(1);
                         if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash)
                             numFailed++;
                         else if (useRecycleBin && catalogID != 0) {
                             if (toRecycle.length() > 0)
                                 toRecycle.append(",");
                             toRecycle.append(clipID);
                         }
                         else 
                             toDelete.add(clipID);
                    }  
                    rset.close();
                }
                if (toRecycle.length() > 0) {
                    String clipList = "(" + toRecycle + ")";
                    int numClips = sql.executeUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate=" + System.currentTimeMillis() + 
                            " WHERE id IN " + clipList);
                    // we need to clean up some related data
                    int metaclipMembers = sql.executeUpdate(
                            "UPDATE metaclip SET catalogID=0 WHERE metaclipID IN " + clipList);
                    int numClipUsages = sql.executeUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN " + clipList);
                    System.out.println("deleteClips: moved " + numClips +" clips, " + numClipUsages +" usages and " + metaclipMembers +" metaclip members to recycle bin");
                }
                if (toDelete.size() > 0) {
                    createTmpClipsTable(sql);
                    PreparedStatement insertStmt = 
                        dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");
                    for (Integer clipID : toDelete) {
                        insertStmt.setInt(1, clipID);
                        insertStmt.executeUpdate();
                    }
                    insertStmt.close();
                }
                sql.close();
                return new int[] {toDelete.size(), numFailed};
            }
        };
        int[] txResult = tx.execute();
        int numToDelete = txResult[0];
        int numFailed = txResult[1];
        if (numToDelete > 0) {
            String result = deleteSelectedClips(false, false, null);
            System.out.println("deleteClips: " + result);
        }
        return numFailed;
    }
    

    public synchronized int deleteMetaclipMembers(final int metaclipID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMetaclipMembers") {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                int count = sql.executeUpdate("DELETE FROM metaclip WHERE metaclipID=" + metaclipID);
                sql.close();
                return count;
            }
        };
        return tx.execute().intValue();
    }
    
    protected String performHousekeeping() {
        final long ONEDAY = 24*3600*1000;
        System.out.println("Performing housekeeping...");
        // remove clips in the recycle bin older than two weeks and clips whose catalog no longer exists
        UpdateTransaction tx = new UpdateTransaction("performHousekeeping") {
           protected void updateTransaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                createTmpClipsTable(sql);
                int marked = sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                    "SELECT id FROM clip" + 
                    " WHERE (catalogID = 0  AND modifyDate < " + (System.currentTimeMillis()-ONEDAY*14) + ") " + 
                    " OR catalogID NOT IN (SELECT id FROM catalog)");
                sql.close();
                System.out.println("Marked " + marked + " clips for removal");
            }
        };
        tx.execute();
        ByRef<Integer> numClips = new ByRef<Integer>(0);
        String msg = deleteSelectedClips(true, true, numClips);
        logAction(-1, numClips.value.intValue(), "Housekeeping", msg, 3);
        return msg;
    }

    private String deleteSelectedClips(boolean deleteMedia, boolean performCleanup, final ByRef<Integer> refNumClips) {
        assertNotInATransaction();
        boolean verbose = deleteMedia || performCleanup;
        int numUserData = deleteSelectedRows("userData", "clipID");
        if (verbose)
            System.out.println("Removed " + numUserData + " user data items");
        int numClipUsages = deleteSelectedRows("clipUsage", "seqID"); 
        numClipUsages += deleteSelectedRows("clipUsage", "srcClipID");
        if (verbose)
            System.out.println("Removed " + numClipUsages + " clip usages");
        int numMetaClipMembers = deleteSelectedRows("metaclip", "metaclipID");
        numMetaClipMembers += deleteSelectedRows("metaclip", "subclipID");
        if (verbose)
            System.out.println("Removed " + numMetaClipMembers + " meta-clip members");
        if (deleteMedia) {
            UpdateTransaction tx1 = new UpdateTransaction("deleteSelectedClips/deleteMedia") {
                protected void updateTransaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    createTmpIDsTable(sql);
                    int numSMRefs = sql.executeUpdate(
                            "INSERT INTO " + tempIDsTable +
                            " SELECT C.sourceMediaID FROM clip C INNER JOIN " + 
                            tempClipsTable + " T ON T.clipID = C.id");
                    System.out.println("Identified "+numSMRefs+" potentially unreferenced source media");
                    sql.close();
                }
            };
            tx1.execute();
        }

        int numClips = deleteSelectedRows("clip", "id");
        if (verbose)
            System.out.println("Removed " + numClips + " clips");
        if (!deleteMedia && !performCleanup) {
            if (numClips == 0)
                return "Nothing to remove";
            return "Removed " + numClips + " clips, " + numUserData + " user data items, " + numMetaClipMembers +
                " metaclip members, " + numClipUsages + " clip usages";
        }
        int numImportSources = deleteMatchingRows("importSource", "id",
                "SELECT id FROM importSource WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)");
        if (verbose)
            System.out.println("Removed " + numImportSources + " import sources");

        int nullUserData = deleteMatchingRows("userData", "clipID", 
                "SELECT clipID FROM userData WHERE value IS NULL");
        if (verbose)
            System.out.println("Removed " + nullUserData + " null user data items");

        String selectItemsForDeletion;
        int numThumbnails;
        int numSourceMedia;

        if (useMySQLdelete && !useInnoDBDelete) {
            // Delete thumbnails 
            Transaction<int[]> tx2 = new Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
                protected int[] transaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    
                    // Source media referenced by any clip directly or through its poster
                    // thumbnail, or by any clip usage. Thumbnails and media in this set are kept.
                    Set<Integer> referencedSourceMedia = new HashSet<Integer>();
                    // build a set of all source media still referenced by clips, their poster thumbnails and clip usages
                    ResultSet rs = sql.executeQuery("SELECT C.sourceMediaID, T.sourceMediaID FROM clip C LEFT JOIN thumbnail T ON (C.posterID = T.id)"
                        + " UNION ALL SELECT srcMediaID, NULL FROM clipUsage");
                    // If a thumbnail or clip is based on one of those source media, the thumbnail must not be deleted.
                    while (rs.next()) {
                        Integer sourceMediaID = getInteger(rs, 1);
                        if (sourceMediaID != null)
                            referencedSourceMedia.add(sourceMediaID);
                        sourceMediaID = getInteger(rs, 2);
                        if (sourceMediaID != null)
                            referencedSourceMedia.add(sourceMediaID);                            
                    }
                    rs.close();
                    
                    createTmpClipsTable(sql);
                    PreparedStatement insertStmt = 
                        dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");

                    int thumbnailID;
                    Integer sourceMediaID;
                    rs = sql.executeQuery("SELECT id, sourceMediaID FROM thumbnail " + 
                        (performCleanup ? "" : " WHERE sourceMediaID IN (SELECT id FROM " + tempIDsTable + ")"));
                    while (rs.next()) {
                        thumbnailID = getInt(rs, 1);
                        sourceMediaID = getInteger(rs,2);
                        if (!referencedSourceMedia.contains(sourceMediaID)) {
                            insertStmt.setInt(1, thumbnailID);
                            insertStmt.executeUpdate();
                        }
                    }
                    rs.close();
                    insertStmt.close();
                    
                    int numThumbnails = sql.executeUpdate("DELETE thumbnail FROM thumbnail, " + tempClipsTable + 
                        " WHERE thumbnail.id = " + tempClipsTable + ".clipID");
                    dbConn.commit();
                    if (verbose)
                        System.out.println("Removed " + numThumbnails + " thumbnails"); 
    
                    // delete source media
                    createTmpClipsTable(sql);
                    insertStmt = dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");
                    rs = sql.executeQuery("SELECT id FROM sourceMedia " + 
                        (performCleanup ? "" : " WHERE id IN (SELECT id FROM " + tempIDsTable + ")") );         
                    while (rs.next()) {
                        sourceMediaID = getInteger(rs, 1);
                        // in case we've got clips or thumbnails pointing at the source media, don't delete it
                        if (!referencedSourceMedia.contains(sourceMediaID)) {
                            insertStmt.setInt(1, sourceMediaID);
                            insertStmt.executeUpdate();
                        }
                    }
                    rs.close();
                    insertStmt.close();

                    // the temp clips table now lists the source media to delete
                    int numSourceMedia = sql.executeUpdate("DELETE sourceMedia FROM sourceMedia, " + tempClipsTable + 
                            " WHERE sourceMedia.id = " + tempClipsTable + ".clipID");
                    if (verbose)
                        System.out.println("Removed " + numSourceMedia + " source media");
                    sql.close();
                    return new int[] {numThumbnails, numSourceMedia}; 
                }
            };
            int[] nums = tx2.execute();
            numThumbnails = nums[0];
            numSourceMedia = nums[1];
        }
        else {
            // delete thumbnails, then source media
            selectItemsForDeletion = 
                "SELECT thumbnail.id FROM thumbnail WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID) " +
                "AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id) " +
                "AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) " +
                (performCleanup ? "" : "AND thumbnail.sourceMediaID IN (SELECT id FROM " + tempIDsTable + ")");
            numThumbnails = deleteMatchingRows("thumbnail", "id", selectItemsForDeletion);
            if (verbose)
                System.out.println("Removed " + numThumbnails + " thumbnails");
    
            selectItemsForDeletion = "SELECT sourceMedia.id FROM sourceMedia WHERE " + 
                "NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID) " + 
                "AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id) " + 
                "AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) " + 
                (performCleanup ? "" : "AND sourceMedia.id IN (SELECT id FROM " + tempIDsTable + ")");
            numSourceMedia = deleteMatchingRows("sourceMedia", "id", selectItemsForDeletion);
            if (verbose)
                System.out.println("Removed " + numSourceMedia + " source media");
        }
        if (refNumClips != null)
            refNumClips.value = numClips;
        if (numClips == 0 && numUserData == 0 && numImportSources == 0 && numClipUsages == 0 &&
            numSourceMedia == 0 && numThumbnails == 0 && numMetaClipMembers == 0)
            return "Nothing to remove";

        return "Removed " + numClips + " clips, " + numImportSources + " import sources, " +
            numSourceMedia + " media, " + numThumbnails + " thumbnails, " + numClipUsages +
            " usages, " + numMetaClipMembers + " metaclip members";
    }

    private int deleteMatchingRows(final String table, final String foreignKey, final String selectQuery) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMatchingRows."+table) {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                createTmpClipsTable(sql);
                sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + selectQuery);
                sql.close();
                return deleteSelectedRows(table, foreignKey);
            }
        };
        return tx.execute();
    }

    private int deleteSelectedRows(final String table, final String key) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteSelectedRows."+table) {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                try {
                    if (useInnoDBDelete) {
                        PreparedStatement deleteStmt = dbConn.prepareStatement("DELETE FROM " + table + " WHERE " + key + " = ?");
                        int numItems = 0;
                        ResultSet rs = sql.executeQuery("SELECT clipID FROM " + tempClipsTable);
                        while (rs.next()) {
                            deleteStmt.setInt(1, getInteger(rs, 1));
                            deleteStmt.executeUpdate();
                            numItems++;
                            if (numItems % 1000 == 0)
                                dbConn.commit();
                        }
                        rs.close();
                        return numItems;
                    }
                    if (useMySQLdelete) {
                        return sql.executeUpdate("DELETE " + table + " FROM " + table + "," + tempClipsTable +
                            " WHERE " + table + "." + key + " = " + tempClipsTable + ".clipID");
                    }
                    return sql.executeUpdate("DELETE FROM " + table + " WHERE " + key + " IN (SELECT clipID FROM " + tempClipsTable + ")");
                }
                finally {
                    sql.close();                        
                }
            }
        };
        return tx.execute();
    }
	
//-------------------------------------------------------------

	protected void validateRoles() {
		try{
			Statement stmt = dbConn.createStatement();
			ArrayList<Integer> usersWithoutRole = new ArrayList<Integer>();
			ResultSet rset = stmt.executeQuery("SELECT id FROM c_user WHERE roleID IS NULL OR roleID<0");
			while(rset.next()){
				int userID = rset.getInt(1);
				usersWithoutRole.add(userID);
			}
			if (usersWithoutRole.size()==0){
				stmt.close();
				return;
			}
			System.out.println("Synthesize roles...");
			Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
			int newRoles=0;
			rset = stmt.executeQuery("SELECT * FROM c_roleperm ORDER BY roleID,groupID");
			int lastRoleID = -1;
			StringBuffer buff = new StringBuffer();
			while(rset.next()){
				int roleID  = rset.getInt(1),
					groupID = rset.getInt(2),
					perms   = rset.getInt(3);
				if (lastRoleID != roleID && buff.length()>0){
					permsToRoles.put(buff.toString(), lastRoleID);
					System.out.println("Existing: "+buff+" -> "+lastRoleID);
					buff.setLength(0);
				}
				lastRoleID = roleID;
				buff.append(groupID).append("=").append(perms).append(",");
			}
			if (buff.length() > 0){
				permsToRoles.put(buff.toString(), lastRoleID);
				System.out.println("Existing: "+buff+" -> "+lastRoleID);
			}
			for(int i=0; i<usersWithoutRole.size(); i++){
				int userID = usersWithoutRole.get(i);
				rset = stmt.executeQuery("SELECT groupID,perms FROM c_permission WHERE userID="+userID+" ORDER BY groupID");
				buff.setLength(0);
				boolean isSysAdmin = false, isGroupAdmin = false;
				while(rset.next()){
					int groupID = rset.getInt(1),
						perms   = rset.getInt(2);
					if ((perms & 0x100) != 0){
						isGroupAdmin = true;
						if (groupID == 0)
							isSysAdmin = true;
					}
					buff.append(groupID).append("=").append(perms).append(",");
				}
				
				String permSignature = buff.toString();
				
				Integer roleID = permsToRoles.get(permSignature);
				if (roleID == null){
					roleID = getNextID();
					int index=permsToRoles.size();
					String name;
					while(true){
						name = "## ";
						name += (isSysAdmin ? "SYSADMIN" : (isGroupAdmin ? "GROUPADMIN" : "OTHER"));
						name += "-"+index+" ##";
						rset = stmt.executeQuery("SELECT 1 FROM c_role WHERE name='"+name+"'");
						if (!rset.next())
							break;
						System.out.println(name +" already exists, skipping");
						index++;
					}
					stmt.executeUpdate("INSERT INTO c_role VALUES("+roleID+",'"+name+"',NULL,NULL)");
					
					permsToRoles.put(permSignature, roleID);
					System.out.println("Generated: "+permSignature+" -> "+roleID+" '"+name+"'");
					
					String[] perms = Util.split(permSignature, ',');
					for(int j=0; j<perms.length-1; j++){
						int eqPos = perms[j].indexOf('=');
						int groupID = Integer.parseInt(perms[j].substring(0,eqPos));
						int value = Integer.parseInt(perms[j].substring(eqPos+1));
						stmt.executeUpdate("INSERT INTO c_roleperm VALUES(" +
												roleID+","+groupID+","+value+")");
					}
					newRoles++;
				}
				//--update user with role id
				stmt.executeUpdate("UPDATE c_user SET roleID="+roleID+" WHERE id="+userID);
			}
			stmt.close();
			logAction(-1, -1, "Migrate Roles", "Auto-generated "+newRoles+" role(s) for "+usersWithoutRole.size()+" user(s)", 5);
		}
		catch(SQLException se){
			throw reportError(se, "validateRoles");
		}
	}

	protected void maybeCleanRecycleBin() {
		final long ONEHOUR = 60 * 60 * 1000;
		if (!useRecycleBin)
			return;
		System.out.println("Maybe clean recycle bin...");
		Transaction<Boolean> tx = new Transaction<Boolean>("maybeCleanRecycleBin"){
			@Override
			protected Boolean transaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
				rset.next();
				int totalCount = rset.getInt(1);
				if (totalCount > 5000){
					long cutoff = System.currentTimeMillis() - (ONEHOUR * 2);
					int toDelete = totalCount - 5000;
					createTmpClipsTable(sql);
					int numCandidates = sql.executeUpdate(
								"INSERT INTO " +tempClipsTable+" (clipID) "+
								" SELECT "+(useTop ? "TOP "+toDelete :"")+" id "+
								" FROM clip WHERE catalogID=0 AND modifyDate < "+cutoff+
								" ORDER BY modifyDate "+
								(useTop ? "" : " LIMIT "+toDelete));
					sql.close();
					return (numCandidates > 0);
				}
				sql.close();
				return false;
			}};
		boolean deleteSelectedClips = tx.execute();
		if (deleteSelectedClips){
			ByRef<Integer> numClips = new ByRef<Integer>(0);
			String result = deleteSelectedClips(true, false, numClips);
			System.out.println("Clean recycle bin: "+result);
			if (numClips.value > 0)
				logAction(-1, numClips.value, "Recycle bin", "Cleaned "+numClips.value+" clips", 3);
		}
	}

	protected void cleanRecycleBin() {
		final long ONEDAY = 24 * 60 * 60 * 1000;
		if (!useRecycleBin)
			return;
		System.out.println("Clean recycle bin...");
		UpdateTransaction tx = new UpdateTransaction("cleanRecycleBin - mark"){
			@Override
			protected void updateTransaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				createTmpClipsTable(sql);
				sql.executeUpdate(
						"INSERT INTO "+tempClipsTable+" (clipID) "+
						" SELECT id FROM clip "+
						" WHERE catalogID=0 AND modifyDate < "+(System.currentTimeMillis() - ONEDAY*14));
				sql.close();
			}};
		tx.execute();
		ByRef<Integer> numClips = new ByRef<Integer>(0);
		String result = deleteSelectedClips(true, false, numClips);
		if (numClips.value  == 0)
			logAction(-1, 0, "Recycle bin", "Nothing to do", 3);
		else{
			System.out.println("Cleaned Recycle Bin: "+result);
			logAction(-1, numClips.value, "Recycle bin", "Cleaned "+numClips.value+" clips", 3);
		}
	}

	public synchronized void prepareSearchById(final int[] clipIds) {
		UpdateTransaction tx = new UpdateTransaction("prepareSearchById"){
			@Override
			protected void updateTransaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				createTmpClipsTable(sql);
				
				for(int i=0; i<clipIds.length; i++)
					sql.executeUpdate("INSERT INTO "+tempClipsTable+" VALUES ("+clipIds[i]+", NULL)");
				
				sql.close();
			}};
		tx.execute();
	} 
	
	protected class QueryColumn{
		public static final int STRING = 1;
		public static final int BOOLEAN = 2;
		public static final int BIG = 4;
		public static final int FULL_TEXT_INDEX = 8;
		public static final int HAS_INDEX_COLUMN = 16;
		public static final int DATE = 32;
		
		public static final int TEXT = STRING | BIG;
		public static final int USERID = 64;
		
		final String name;
		final int flags;
		
		public QueryColumn(String name){
			this.name = name;
			this.flags = 0;
		}
		public QueryColumn(String name, int flags){
			this.name = name;
			this.flags = flags;
		}
		
		public boolean isString(){
			return (flags & STRING) != 0;
		}
		
		public boolean isBoolean(){
			return (flags & BOOLEAN) != 0;
		}
		
		public boolean isDate(){
			return (flags & DATE) != 0;
		}
		
		public boolean isBig(){
			return (flags & BIG) != 0;
		}
		
		public boolean isUserID(){
			return (flags & USERID) != 0;
		}
		
		public boolean isFullText(){
			return ((flags & FULL_TEXT_INDEX) != 0) && hasFulltextIndexes;
		}

		public boolean hasIndexColumn() {
			return ((flags & HAS_INDEX_COLUMN) != 0) && !hasPartialIndexes;
		}
		
		@Override
		public String toString(){
			return name;
		}
	}
	
	private static class CatalogNotFoundException extends Exception
	{
	}
	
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
							s += " AND clip.hidden=" + (useTrueFalse ? "false" : "0");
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
						List<Object> orParams = new ArrayList<Object>(), andParams = new ArrayList<Object>();
						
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
									column = new QueryColumn("clip.name", QueryColumn.STRING);
									break;
								case 2:
									column = new QueryColumn("clip.tape", QueryColumn.STRING);
									break;
								case 3:
									column = new QueryColumn("clip.notes", QueryColumn.TEXT);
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
									column = new QueryColumn("clip.bin", QueryColumn.STRING);
									break;
								case 11:
									column = new QueryColumn("clip.good", QueryColumn.STRING);
									break;
								case 12:
									column = new QueryColumn(sqlMax("clip.recDate", "clip.dvRecdate"), QueryColumn.DATE);
									break;
								case 13:
									column = new QueryColumn("clip.error", QueryColumn.TEXT);
									break;
								case 14:
									column = new QueryColumn("clip.type");
									break;
								case 15:
									column = new QueryColumn("clip.seqNum", QueryColumn.STRING);
									break;
								case 16:
									column = new QueryColumn("clip.transition", QueryColumn.STRING);
									break;
								case 17:
									column = new QueryColumn("clip.modifyDate", QueryColumn.DATE);
									break;
								case 18:
									column = new QueryColumn("clip.gmtDate", QueryColumn.DATE);
									break;
								case 19:
									column = new QueryColumn("clip.mark", QueryColumn.BOOLEAN);
									break;
								case 20:
									explicitHiddenQuery = true;
									column = new QueryColumn("clip.hidden", QueryColumn.BOOLEAN);
									break;
								case 21:
									column = new QueryColumn("clip.format", QueryColumn.STRING);
									break;
								case 23:
									column = null;
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columns = new QueryColumn[] {
											new QueryColumn("clip.name", QueryColumn.STRING),
											new QueryColumn("clip.notes", QueryColumn.TEXT),
											new QueryColumn("catalog." + quote("comment"), QueryColumn.TEXT),
										};
									}
									else
									{
										columns = new QueryColumn[] {
											new QueryColumn("clip.name", QueryColumn.STRING),
											new QueryColumn("clip.notes", QueryColumn.TEXT),
										};
									}
									break;
								case 24:
									column = new QueryColumn("clip.clockAdjust", QueryColumn.STRING);
									break;
								case 25:
									column = new QueryColumn("clip.tapeInfo", QueryColumn.STRING);
									break;
								case 26:
									column = new QueryColumn("clip.id");
									break;
								case 27:
									column = new QueryColumn("clip.clipref", QueryColumn.STRING);
									break;
								case 28:
									column = null;
									break;
								case 29:
									column = new QueryColumn("clip.status", QueryColumn.STRING);
									break;
								case 30:
									column = new QueryColumn("clip.history", QueryColumn.TEXT);
									break;
								case 31:
									joinFolders = true;
									column = new QueryColumn("folderMember.folderID");
									break;
								case 32:
									column = new QueryColumn("clip.events", QueryColumn.TEXT);
									break;
								case 33:
									column = new QueryColumn("clip.bigNotes", QueryColumn.TEXT);
									break;
								case 34:
									column = new QueryColumn("clip.userID", QueryColumn.USERID);
									break;
								case 35:
									column = new QueryColumn("clip.rating");
									break;
								case 100:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.userData", QueryColumn.TEXT);
									break;
								case 101:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.mtime", QueryColumn.DATE);
									break;
								case 102:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.audio", QueryColumn.STRING);
									break;
								case 103:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.video", QueryColumn.STRING);
									break;
								case 104:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.importer", QueryColumn.STRING);
									break;
								case 105:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.tracks", QueryColumn.STRING);
									break;
								case 106:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.fileName", QueryColumn.STRING);
									break;
								case 107:
									joinMedia = true;
									column = new QueryColumn(sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName"), QueryColumn.STRING);
									break;
								case 108:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING);
									break;
								case 109:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.id");
									break;
								case 110:
									joinMedia = true;
									column = new QueryColumn("sourceMedia.archiveStatus", QueryColumn.STRING);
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
									column = new QueryColumn("catalog.name", QueryColumn.STRING);
									break;
								case 201:
									joinCatalog = true;
									column = new QueryColumn("catalog." + quote("comment"), QueryColumn.TEXT);
									break;
								case 202:
									joinCatalog = true;
									column = new QueryColumn("catalog.userID", QueryColumn.USERID);
									break;
								case 203:
									joinCatalog = true;
									column = new QueryColumn("catalog.groupID");
									break;
								case 204:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenCreated", QueryColumn.DATE);
									break;
								case 205:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenExtended", QueryColumn.DATE);
									break;
								case 206:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenSaved", QueryColumn.DATE);
									break;
								case 207:
									joinCatalog = true;
									column = new QueryColumn("catalog.whenPublished", QueryColumn.DATE);
									break;
								case 208:
									joinCatalog = true;
									column = new QueryColumn("catalog.id");
									break;
								case 250:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.description", QueryColumn.TEXT);
									break;
								case 251:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.notes", QueryColumn.TEXT);
									break;
								case 252:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.location", QueryColumn.STRING);
									break;
								case 253:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.format", QueryColumn.STRING);
									break;
								case 254:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.history", QueryColumn.TEXT);
									break;
								case 255:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.reelNumber", QueryColumn.STRING);
									break;
								case 256:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.videographer", QueryColumn.STRING);
									break;
								case 257:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.project", QueryColumn.STRING);
									break;
								case 258:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.status", QueryColumn.STRING);
									break;
								case 259:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.subject", QueryColumn.STRING);
									break;
								case 260:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.media", QueryColumn.STRING);
									break;
								case 261:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenCreated", QueryColumn.DATE);
									break;
								case 262:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenLogged", QueryColumn.DATE);
									break;
								case 263:
									joinTapeInfo = true;
									column = new QueryColumn("tapeInfo.whenModified", QueryColumn.DATE);
									break;
								case 300:
									joinImportSource = true;
									column = new QueryColumn("importSource.userData", QueryColumn.TEXT);
									break;
								case 301:
									joinImportSource = true;
									column = new QueryColumn("importSource." + quote("file"), QueryColumn.STRING);
									break;
								case 302:
									joinImportSource = true;
									column = new QueryColumn("importSource.imported", QueryColumn.DATE);
									break;
								case 303:
									joinImportSource = true;
									column = new QueryColumn("importSource.id");
									break;
								case 350:
									joinEvent = true;
									column = new QueryColumn("event.name", QueryColumn.STRING);
									break;
								case 351:
									joinEvent = true;
									column = new QueryColumn("event.notes", QueryColumn.TEXT);
									break;
								case 352:
									joinEvent = true;
									column = new QueryColumn("event.metadata", QueryColumn.TEXT);
									break;
								case 353:
									joinEvent = true;
									column = new QueryColumn("event.history", QueryColumn.TEXT);
									break;
								case 354:
									joinEvent = true;
									column = new QueryColumn("event.startTime", QueryColumn.DATE);
									break;
								case 355:
									joinEvent = true;
									column = new QueryColumn("event.endTime", QueryColumn.DATE);
									break;
								case 998:
								{
									// any clip text column or any user field
									column = null;
									numUserFields++;
									String qf = "U" + numUserFields;
									userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID ");
									columnList = new ArrayList<QueryColumn>();
									columnList.add(new QueryColumn(qf + ".value", QueryColumn.STRING | QueryColumn.FULL_TEXT_INDEX | QueryColumn.HAS_INDEX_COLUMN));
									columnList.add(new QueryColumn("clip.name", QueryColumn.STRING));
									columnList.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.bigNotes", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.events", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.bin", QueryColumn.STRING));
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columnList.add(new QueryColumn("catalog." + quote("comment"), QueryColumn.TEXT));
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
									columnList.add(new QueryColumn(qf + ".value", QueryColumn.STRING | QueryColumn.FULL_TEXT_INDEX | QueryColumn.HAS_INDEX_COLUMN));
									columnList.add(new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING));
									columnList.add(new QueryColumn("sourceMedia.fileName", QueryColumn.STRING));
									columnList.add(new QueryColumn("sourceMedia.userData", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.name", QueryColumn.STRING));
									columnList.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.bigNotes", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.events", QueryColumn.TEXT));
									columnList.add(new QueryColumn("clip.bin", QueryColumn.STRING));
									columnList.add(new QueryColumn("clip.tape", QueryColumn.STRING));
									if (query.findCatalogs)
									{
										joinCatalog = true;
										columnList.add(new QueryColumn("catalog." + quote("comment"), QueryColumn.TEXT));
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
										column = new QueryColumn(qf + ".value", QueryColumn.STRING | QueryColumn.FULL_TEXT_INDEX | QueryColumn.HAS_INDEX_COLUMN);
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
								// the column compared with one value, which the statement takes as a parameter
								Matcher m = COMPARISON.matcher(term.params);
								if (column == null || !m.matches())
								{
									throw new RuntimeException("Bad comparison (" + term.params + ")");
								}
								expr = "(" + column + " " + m.group(1) + " ?)";
								(term.logicalOR ? orParams : andParams).add(m.group(2) != null ? m.group(2).replace("''", "'") : new BigDecimal(m.group(3)));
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
											userFieldJoin.append(" LEFT JOIN userData " + qf + " ON clip.id=" + qf + ".clipID" + (term.attributeID >= 1000 ? " AND " + qf + ".idx=" + (term.attributeID - 1000) : ""));
											col = new QueryColumn(qf + ".value", QueryColumn.STRING | QueryColumn.FULL_TEXT_INDEX | QueryColumn.HAS_INDEX_COLUMN);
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
							andTerms.addElement("clip.hidden=" + (useTrueFalse ? "false" : "0"));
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
						// the WHERE clause holds the AND terms before the OR terms, and so do the parameters
						andParams.addAll(orParams);
						PreparedStatement stmt = dbConn.prepareStatement(sqlQuery);
						for (int i = 0; i < andParams.size(); i++)
						{
							stmt.setObject(i + 1, andParams.get(i));
						}
						int count = stmt.executeUpdate();
						stmt.close();
				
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
			    	if (sql != null)
			    	{
			    		sql.close();
			    	}
			    	throw ex;
			    }
			    catch(SQLException se)
			    {
			    	if (sql != null)
			    	{
			    		sql.close();
			    	}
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

	/** Op 152's comparison: an operator, then a quoted text ('' for a quote) or a number. */
	private static final Pattern COMPARISON = Pattern.compile("\\s*(=|<>|!=|<=|>=|<|>|(?:NOT\\s+)?LIKE)\\s*(?:'((?:[^']|'')*)'|([-+]?[0-9]+(?:\\.[0-9]+)?))\\s*",
		Pattern.CASE_INSENSITIVE);

	/**
	 * Convert a user string query into a SQL clause.
	 * 
	 * @param term the query term to turn into SQL
	 * @param column the column to compare against
	 * @return the prepared string expression, in SQL syntax
	 */
	private String prepareQueryExpression(QueryTerm term, QueryColumn column) {
		String val = term.params;

		boolean ignoreCase = term.ignoreCase && column.isString();

		// The "#" substitution runs before escaping, so valEnquoted, valForLike and the split
		// values below all see the user id.
		if (column.isUserID() && val != null)
			val = Util.replace(val, "#", Integer.toString(clientUserID)); // support the "#" shorthand for the current user id.
		String valEnquoted = sqlEscape(val, false);
		String valForLike = sqlEscape(val, true);
		String[] values = Util.split(val);

		String fieldAccessor = column.name;
		String idxFieldAccessor = column.hasIndexColumn() ? column.name + "Idx" : null;

		if (column.isBig())
			fieldAccessor = convertToChars(column.name);

		fieldAccessor = uc(fieldAccessor, ignoreCase);
		idxFieldAccessor = uc(idxFieldAccessor, ignoreCase);

		if (term.isTime() && term.op != 36) {
			// relative timecode like 25:00-50:00 is specified in frames, 
			// so we must first lookup the frame rate and convert values to seconds
			short tcFmt = Short.parseShort(values[0]);
			if (tcFmt <= 0)
				throw new RuntimeException("bad tcfmt " + tcFmt);

			double fps = (tcFmt==3000 ? 29.97 :
												(tcFmt==6000 ? 59.94 :
												(tcFmt > 100 ? tcFmt/100.0 : tcFmt)));
			if (values.length > 1)
				values[0] = Double.toString(Integer.parseInt(values[1]) / fps);
			if (values.length > 2)
				values[1] = Double.toString(Integer.parseInt(values[2]) / fps);
		}
		if (term.isDate() && !column.isDate() && term.op != 21)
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
				if (column.hasIndexColumn()) { // a string based field
					if (valEnquoted.length() <= INDEX_FIELD_LENGTH) {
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
								+ sqlStringLiteral(Util.truncate(valEnquoted, INDEX_FIELD_LENGTH), ignoreCase)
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
				if (column.hasIndexColumn()) { // a string based field
					if (valEnquoted.length() < INDEX_FIELD_LENGTH) {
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
								+ sqlStringLiteral(Util.truncate(valEnquoted, INDEX_FIELD_LENGTH), ignoreCase)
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
				if (values.length == 0) {
					throw new RuntimeException("'Is one of' needs to have some values to compare with");
				}
				StringBuffer buff = new StringBuffer();
				buff.append(" (");
				for (int j = 0; j < values.length; j++) {
					if (j > 0)
						buff.append(" OR ");
					if (column.hasIndexColumn()) { // a string based field
						String value = sqlEscape(values[j], false);
						if (value.length() <= INDEX_FIELD_LENGTH) {
							// eq search by 12 char index only
							buff.append(idxFieldAccessor).append("=").append(sqlStringLiteral(value, ignoreCase));
						}
						else {
							buff.append("(").append(idxFieldAccessor).append("=").append(sqlStringLiteral(Util.truncate(value, INDEX_FIELD_LENGTH), ignoreCase));
							buff.append(" AND ").append(uc(convertToChars(column.name), ignoreCase)).append("=").append(sqlStringLiteral(value, ignoreCase)).append(")");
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
				expr = sqlRegExp(column, valEnquoted, false, term.ignoreCase);
				break;

			case 8: // contains all of the words
				StringBuffer buff = new StringBuffer();
				buff.append("(");
				if (!column.isFullText()) {
					for (int j = 0; j < values.length; j++) {
						if (j > 0)
							buff.append(" AND ");
						buff.append(fieldAccessor).append(" LIKE ").append(binary).append(likeClause("%" + sqlEscape(values[j], true) + "%", ignoreCase));
					}
				}
				else {
					buff.append(fulltextCompare(column.name, values));
				}
				buff.append(")");
				expr = buff.toString();
				break;

			case 10: { // regular expression matched per line
				expr = sqlRegExp(column, valEnquoted, true, term.ignoreCase);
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
						+ "*1000";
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
				long cutoff = System.currentTimeMillis() - 1000L * Long.parseLong(values[1]);
				expr =
					term.op == 22
						? fieldAccessor + "<" + cutoff
						: fieldAccessor + ">=" + cutoff;
				break;

			case 59:
			case 66:
				// The cases from here on compare column's string form rather than
				// fieldAccessor, so the uc, big-column and date conversions above don't apply.
				expr = column + " IS NULL";
				break;

			case 32:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = column + "=" + assertNumeric(values[0]);
				break;

			case 33:
			case 57:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = column + "<" + assertNumeric(values[0]);
				break;

			case 34:
			case 56:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				expr = column + ">=" + assertNumeric(values[0]);
				break;

			case 35:
			case 58:
				if (values.length < 2)
					throw new RuntimeException("missing argument");
				expr = "("+column + ">=" + assertNumeric(values[0])+" AND "+column+"<"+assertNumeric(values[1])+")";
				break;

			case 36:
				expr = "(" + column + "=-1 OR " + fieldAccessor + "=0 OR " + fieldAccessor + " IS NULL)";
				break;

			case 48:
				expr = column + (useTrueFalse ? "=true" : "<>0");
				break;

			case 49:
				expr = column + (useTrueFalse ? "=false" : "=0");
				break;
				
			case 65:
				expr = column + " IN ("+assertNumeric(val)+")";
				break;
				
			case 64:
				if (values.length == 0)
					throw new RuntimeException("missing argument");
				if (column.isString())
					throw new RuntimeException("Bad op for string column");
				if (column.isBoolean() && useTrueFalse)
					expr = column + "=" + (Integer.parseInt(assertNumeric(val)) == 0? "false":"true");
				else
					expr = column + "=" + assertNumeric(values[0]);
				break;
				
			default :
				throw new RuntimeException("Unsupported op");
		}
		return expr;
	}

	/** Returns an expression reading the column as characters; unchanged by default. */
	protected String convertToChars(String column) {
		return column;
	}

	protected void clearTable(Statement sql, String tmpTable) throws SQLException {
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
			if (c == '-' && i > 0 && num.charAt(i - 1) == '-') {
				throw new RuntimeException("Expected a number but got '" + num + "'");
			}
		}
		return num;
	}

	/** Hook to upper-case an expression for case-insensitive comparison; unchanged by default. */
	protected String uc(String text, boolean ignoreCase) {
		return text;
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
					String subq = cutoff <= 0 ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR "+tempClipsTable+".modifyDate IS NULL)";
					String q = "SELECT userData.* from userData JOIN " + tempClipsTable + " ON userData.clipID=" + tempClipsTable + ".clipID" + subq + " ORDER BY userData.idx DESC";
					if (Boolean.getBoolean("catdv.nouserfields")) {
						System.out.println("NOT fetching user fields!");
					} else {
						ResultSet rset = sql.executeQuery(q);
						
						if (DEBUG)
							System.out.println("fetching user fields...");
						while (rset.next()) {
							Integer clipID = rset.getInt(1);
							short idx = rset.getShort(2);
		
							String[] userFields = userFieldArrays.get(clipID);
		  					if (userFields == null) {
		  						userFields = new String[idx+1];
		  						userFieldArrays.put(clipID, userFields);
		  					}
							userFieldCount++;  
			  						
		  					userFields[idx] = getString(rset, 3);
						}
							
		  				if (DEBUG)
		  					System.out.println("got " + userFieldCount + " user fields");
					}
					
					ResultSet rset = sql.executeQuery("SELECT clip.* from clip JOIN " + tempClipsTable + " ON clip.id=clipID" + subq);
					while (rset.next()) {
						SClip clip = getClip(rset);
						Integer clipID = clip.ID;
						
						clip.userFields = userFieldArrays.get(clipID);
		  			results.add(clip);
					}
					sql.close();
					
					long t0 = System.currentTimeMillis();
					Collections.sort(results, new Comparator<SClip>() {
						public int compare(SClip o1, SClip o2) {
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
				ResultSet rset = sql.executeQuery("SELECT * from " + tempClipsTable + " WHERE modifyDate<=" + cutoff);
				while (rset.next()) {
					// A placeholder SClip holding only the ID and modify date.
					SClip clip = new SClip(0);
					clip.ID = rset.getInt(1);
					clip.modifyDate = rset.getLong(2);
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


	public synchronized List<SSourceMedia> getSourceMediaForSequence(final int sequenceId)
	{
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getSourceMediaForSequence")
		{
			@Override protected List<SSourceMedia> transaction() throws SQLException
			{
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();
				PreparedStatement stmt = dbConn.prepareStatement("SELECT DISTINCT sourceMedia.* "
					+ " FROM sourceMedia "
					+ " INNER JOIN clipUsage ON (clipUsage.srcMediaID = sourceMedia.id)"
					+ " WHERE clipUsage.seqID = ?");
				stmt.setInt(1, sequenceId);
				ResultSet rset = stmt.executeQuery();
				while (rset.next())
				{
					SSourceMedia media = getSourceMedia(rset);
					results.add(media);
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
				String subq = cutoff <= 0 ? "" : " WHERE (" + tempClipsTable + ".modifyDate > " + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				String q = "SELECT DISTINCT tapeInfo.* FROM tapeInfo INNER JOIN clip ON (tapeInfo.tapeName=clip.tapeInfo) INNER JOIN " + tempClipsTable + " ON (clip.id = " + tempClipsTable + ".clipID) " + subq + " ORDER BY tapeInfo.seq";
				ResultSet rset = sql.executeQuery(q);
				while (rset.next())
				{
					STapeInfo tapeInfo = getTapeInfo(rset);
					results.add(tapeInfo);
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
					if (query.catalogName.length() > 255)
					{
						sql.close();
						throw new RuntimeException("Bad catalog name");
					}
					q += "catalog.name='" + sqlEscape(query.catalogName, false) + "'";
					if (query.catalogGroup >= 0)
						q += " AND catalog.groupID=" + query.catalogGroup;
				}
				else
				{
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

	public synchronized List<SCatalog> getQuerySummary()
	{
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
				Map<String, STapeInfo> infoByName = new HashMap<String, STapeInfo>(tapes.size());
				for (int i = 0; i < tapes.size(); i++)
				{
					STapeInfo info = tapes.get(i);
					infoByName.put(info.tapeName, info);
				}

				Statement sql = dbConn.createStatement();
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
						int p = format.indexOf(' ');
						String t = (p < 0) ? "" : format.substring(0, p);
						if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR"))
						{
							type = t;
						}
						else if (t.equals("Still"))
						{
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
							if (remainder.startsWith(type) && (remainder.length() == l || remainder.charAt(l) == ' '))
							{
								alreadyThere = true;
								break;
							}
							if (remainder.compareTo(type) >= 0)
								break;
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

	public synchronized List<SSourceMedia> getQuerySourceMedias(final long cutoff) {
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getQuerySourceMedias") {
			protected List<SSourceMedia> transaction() throws SQLException {
				String subq = (cutoff <= 0) ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				Statement sql = dbConn.createStatement();
				createTmpIDsTable(sql);
				Set<Integer> mediaIDs = new HashSet<Integer>();
				int count1 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT clip.sourceMediaID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq);
				int count2 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT thumbnail.sourceMediaID FROM thumbnail,clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID AND thumbnail.id=clip.posterID" + subq);
				int count3 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT clipUsage.srcMediaID FROM clipUsage,"+tempClipsTable+" WHERE clipUsage.seqID="+tempClipsTable+".clipID" + subq);
				if (DEBUG) {
					ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM "+tempIDsTable);
					rset.next();
					System.out.println("" + tempIDsTable + " has " + rset.getInt(1) + " rows");
				}

				String query;
				if (hasSubSelects)
					query = "SELECT * FROM sourceMedia WHERE id IN (SELECT DISTINCT id FROM "+tempIDsTable+") ORDER BY sourceMedia.id";
				else
					query = "SELECT sourceMedia.* FROM sourceMedia,"+tempIDsTable + 
								" WHERE sourceMedia.id="+tempIDsTable+".id";
				ResultSet rset = sql.executeQuery(query);
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();
				while (rset.next()) {
					Integer id = rset.getInt(1);
					if (mediaIDs.add(id)) { // avoid duplicates
						SSourceMedia sourceMedia = getSourceMedia(rset);
						results.add(sourceMedia);
					}
				}
				if (DEBUG)
					System.out.println("Found "+count1+"+"+count2+"+"+count3+" -> "+results.size()+" distinct medias");

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SThumbnail> getQueryThumbnails(final boolean fetchAll, final boolean fetchData,
																final long cutoff) {
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getQueryThumbnails") {
			protected List<SThumbnail> transaction() throws SQLException {
				List<SThumbnail> results = new ArrayList<SThumbnail>();
				HashSet<Integer> thumbIDs = new HashSet<Integer>();
				Statement sql = dbConn.createStatement();
				String subq = (cutoff <= 0) ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				int count1 = 0;
				int count2 = 0;
				int count3 = 0;

				String columns;
				
				if (fetchData)
					columns = "thumbnail.*";
				else
					columns = "thumbnail.id, thumbnail.sourceMediaID, thumbnail.mediaFrame, thumbnail.orientation, "
								+sqlNull("BLOB")+", thumbnail.recDate, thumbnail.tcFrame, thumbnail.tcFmt, thumbnail.dvInfo";
				if (fetchAll) {
					String query;
					if (hasSubSelects)
						query = "SELECT "+columns+" FROM thumbnail WHERE sourceMediaID IN (SELECT sourceMediaID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq + ")";
					else
						query = "SELECT "+columns+" FROM thumbnail,clip,"+tempClipsTable+" WHERE thumbnail.sourceMediaID=clip.sourceMediaID AND clip.id="+tempClipsTable+".clipID" + subq;
					ResultSet rset = sql.executeQuery(query);
					while (rset.next()) {
						count1++;
						Integer id = rset.getInt(1); // Id of thumbnail
						if (thumbIDs.add(id)) { // avoid duplicates
							SThumbnail thumbnail = getThumbnail(rset);
							results.add(thumbnail);
						}
					}
				
					if (hasSubSelects)
						query = "SELECT "+columns+" FROM thumbnail WHERE sourceMediaID IN (SELECT srcMediaID FROM clipUsage,"+tempClipsTable+" WHERE clipUsage.seqID="+tempClipsTable+".clipID" + subq + ")";
					else
						query = "SELECT "+columns+" FROM thumbnail,clipUsage,"+tempClipsTable+" WHERE thumbnail.sourceMediaID=clipUsage.srcMediaID AND clipUsage.seqID="+tempClipsTable+".clipID" + subq;
					rset = sql.executeQuery(query);
					while (rset.next()) {
						count2++;
						Integer id = rset.getInt(1); // Id of thumbnail
						if (thumbIDs.add(id)) { // avoid duplicates
							SThumbnail thumbnail = getThumbnail(rset);
							results.add(thumbnail);
						}
					}
				}

				String query;
				if (hasSubSelects)
					query = "SELECT "+columns+" FROM thumbnail WHERE id IN (SELECT posterID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq + ")";
				else
					query = "SELECT "+columns+" FROM thumbnail,clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID AND thumbnail.id=clip.posterID" + subq;
				if (DEBUG)
					System.out.println(query);

				ResultSet rset = sql.executeQuery(query);
				while (rset.next()) {
					count3++;
					Integer id = rset.getInt(1); // Id of thumbnail
					if (thumbIDs.add(id)) { // avoid duplicates
						SThumbnail thumbnail = getThumbnail(rset);
						results.add(thumbnail);
					}
				}
				System.out.println("Got "+count1+"+"+count2+"+"+count3+" -> "+results.size()+" thumbnails");

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SThumbnail> getAllThumbnails(final String tape, final int mediaID, final int inFrame, final int outFrame, final int posterID) {
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getAllThumbnails") {
			protected List<SThumbnail> transaction() throws SQLException {
				List<SThumbnail> results = new ArrayList<SThumbnail>();
				Statement sql = dbConn.createStatement();

				String query = "SELECT * FROM thumbnail WHERE ";
				if (posterID != -1)
					query += " id="+posterID+" OR ";
				query += "(";
				if (inFrame != -1 || outFrame != -1)
					query += "tcFrame >= "+inFrame+" AND tcFrame < "+outFrame+" AND ";
				query += "(sourceMediaID="+mediaID;
				if (tape != null && tape.length() > 0)
					query += " OR sourceMediaID IN (SELECT id FROM sourceMedia WHERE tape='"+sqlEscape(tape,false)+"')";
				query += ")) ORDER BY mediaFrame";	
				if (DEBUG)
					System.out.println(query);

				ResultSet rset = sql.executeQuery(query);
				while (rset.next()) {
					SThumbnail thumbnail = getThumbnail(rset);
					results.add(thumbnail);
				}

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	private int setCatalog(PreparedStatement stmt, SCatalog catalog, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, catalog.seqNo);
		setInt(stmt, index++, catalog.userID);
		setInt(stmt, index++, catalog.groupID);
		setString(stmt, index++, catalog.name);
		setString(stmt, index++, catalog.whoCreated);
		setString(stmt, index++, catalog.whoSaved);
		setString(stmt, index++, catalog.owner);
		setString(stmt, index++, catalog.comment);
		stmt.setLong(index++, catalog.whenCreated);
		stmt.setLong(index++, catalog.whenExtended);
		stmt.setLong(index++, catalog.whenSaved);
		stmt.setLong(index++, catalog.whenPublished);
		stmt.setBoolean(index++, catalog.readOnly);
		stmt.setBoolean(index++, catalog.readProtected);
		stmt.setInt(index++, catalog.password);
		setString(stmt, index++, catalog.version);
		return index;
	}

	private SCatalog getCatalog(ResultSet rset) throws SQLException {
		SCatalog catalog = new SCatalog(0);
		int index = 1;
		catalog.ID = rset.getInt(index++);
		catalog.seqNo = rset.getInt(index++);
		catalog.userID = getInt(rset, index++);
		catalog.groupID = getInt(rset, index++);
		catalog.name = getString(rset, index++);
		catalog.whoCreated = getString(rset, index++);
		catalog.whoSaved = getString(rset, index++);
		catalog.owner = getString(rset, index++);
		catalog.comment = getString(rset, index++);
		catalog.whenCreated = rset.getLong(index++);
		catalog.whenExtended = rset.getLong(index++);
		catalog.whenSaved = rset.getLong(index++);
		catalog.whenPublished = rset.getLong(index++);
		catalog.readOnly = rset.getBoolean(index++);
		catalog.readProtected = rset.getBoolean(index++);
		catalog.password = rset.getInt(index++);
		catalog.version = getString(rset, index++);
		if (catalog.userID > 0 && isEnterprise)
			catalog.userName = getUserName(catalog.userID);
		if (catalog.groupID > 0 && isEnterprise)
			catalog.groupName = getGroupName(catalog.groupID);
		return catalog;
	}

	public synchronized String getUserName(int userID) {
		checkEnterprise();
		if (userCache == null) {
			userCache = new HashMap<Integer,String>();
			UpdateTransaction tx = new UpdateTransaction("loadUserCache") {
				protected void updateTransaction() throws SQLException {
					Statement sql = dbConn.createStatement();
					ResultSet rset = sql.executeQuery("SELECT id, name FROM c_user");
					while (rset.next()) {
						userCache.put(rset.getInt(1), getString(rset,2));
					}
					sql.close();
				}
			};
			tx.execute();
		}

		String userName = userCache.get(userID);
		if (userName == null)
			return "Unknown User " + userID;
		return userName;
	}

	private String getGroupName(int groupID) {
		loadGroupCache();
		
		String groupName = groupCache.get(groupID);
		if (groupName == null) {
			// not cached, so reload the group cache and look again
			groupCache = null;
			loadGroupCache();
			groupName = groupCache.get(groupID);
			if (groupName == null)
				return "Unknown Group " + groupID;
		}
		return groupName;
	}
	
	public int getGroupID(String groupName) {
		if (groupName == null)
			return -1;
		loadGroupCache();
		Iterator<Map.Entry<Integer, String>> iter = groupCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			if (groupName.equals(entry.getValue()))
				return entry.getKey().intValue();
		}
		return -1;
	}

	private void loadGroupCache() {
		checkEnterprise();
		if (groupCache == null) {
			groupCache = new HashMap<Integer,String>();
			UpdateTransaction tx = new UpdateTransaction("loadGroupCache") {
				protected void updateTransaction() throws SQLException {
					Statement sql = dbConn.createStatement();
					ResultSet rset = sql.executeQuery("SELECT id, name FROM c_group");
					while (rset.next()) {
						groupCache.put(rset.getInt(1), getString(rset,2));
					}
					sql.close();
				}
			};
			tx.execute();
		}
	}
	
	private void setImportSource(PreparedStatement stmt, SImportSource is, int index) throws SQLException {
		setString(stmt, index++, is.file);
		stmt.setLong(index++, is.mtime);
		stmt.setLong(index++, is.size);
		stmt.setLong(index++, is.imported);
		setString(stmt, index++, is.userData);
	}

	private SImportSource getImportSource(ResultSet rset) throws SQLException {
		SImportSource is = new SImportSource(0);
		int index = 1;
		is.ID = rset.getInt(index++);
		is.file = getString(rset, index++);
		is.mtime = rset.getLong(index++);
		is.size = rset.getLong(index++);
		is.imported = rset.getLong(index++);
		is.userData = getString(rset, index++);
		return is;
	}

	private int setEvent(PreparedStatement stmt, SEvent ev, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, ev.seqNo);
		setInt(stmt, index++, ev.groupID);
		setInt(stmt, index++, ev.userID);
		setInt(stmt, index++, ev.catalogID);
		stmt.setLong(index++, ev.startTime);
		stmt.setLong(index++, ev.endTime);
		setString(stmt, index++, ev.name);
		setString(stmt, index++, ev.notes);
		setString(stmt, index++, ev.metadata);
		setString(stmt, index++, ev.history);
		return index;
	}

	private SEvent getEvent(ResultSet rset) throws SQLException {
		SEvent ev = new SEvent(0);
		int index = 1;
		ev.ID = rset.getInt(index++);
		ev.seqNo = rset.getInt(index++);
		ev.groupID = getInt(rset, index++);
		ev.userID = getInt(rset, index++);
		ev.catalogID = getInt(rset, index++);
		ev.startTime = rset.getLong(index++);
		ev.endTime = rset.getLong(index++);
		ev.name = getString(rset, index++);
		ev.notes = getString(rset, index++);
		ev.metadata = getString(rset, index++);
		ev.history = getString(rset, index++);
		return ev;
	}

	private int setTapeInfo(PreparedStatement stmt, STapeInfo info, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, info.seqNo);
		setString(stmt, index++, info.tapeName);
		stmt.setInt(index++, info.groupID);
		setString(stmt, index++, info.description);
		setString(stmt, index++, info.notes);
		setString(stmt, index++, info.location);
		setString(stmt, index++, info.format);
		setString(stmt, index++, info.history);
		setString(stmt, index++, info.reelNumber);
		setString(stmt, index++, info.videographer);
		setString(stmt, index++, info.project);
		setString(stmt, index++, info.status);
		setString(stmt, index++, info.subject);
		setString(stmt, index++, info.media);
		stmt.setLong(index++, info.whenCreated);
		stmt.setLong(index++, info.whenLogged);
		stmt.setLong(index++, info.whenModified);
		return index;
	}

	private STapeInfo getTapeInfo(ResultSet rset) throws SQLException {
		STapeInfo info = new STapeInfo(-1);
		int index = 1;
		info.ID = rset.getInt(index++);
		info.seqNo = rset.getInt(index++);
		info.tapeName = getString(rset, index++);
		info.groupID = rset.getInt(index++);
		info.description = getString(rset, index++);
		info.notes = getString(rset, index++);
		info.location = getString(rset, index++);
		info.format = getString(rset, index++);
		info.history = getString(rset, index++);
		info.reelNumber = getString(rset, index++);
		info.videographer = getString(rset, index++);
		info.project = getString(rset, index++);
		info.status = getString(rset, index++);
		info.subject = getString(rset, index++);
		info.media = getString(rset, index++);
		info.whenCreated = rset.getLong(index++);
		info.whenLogged = rset.getLong(index++);
		info.whenModified = rset.getLong(index++);
		return info;
	}

	protected String[] splitPath(String path) {
		if (path == null || path.length() == 0)
			return new String[] { null, null };

		// make an educated guess at path separator
		boolean isWindows = path.startsWith("\\\\")
				|| (path.length() > 3 && path.charAt(1) == ':' && path.charAt(2) == '\\');

		char separator = isWindows ? '\\' : '/';

		int p = path.lastIndexOf(separator);
		if (p < 0)
			return new String[] { null, path };

		String dir = path.substring(0, p + 1);
		String file = path.substring(p + 1);

		return new String[] { dir, file };
	}

	protected String joinPath(String dir, String file) {
		if (dir == null || dir.length() == 0)
			return file;

		if (!dir.endsWith("/") && !dir.endsWith("\\"))
			return dir + "/" + file;
		return dir + file;
	}

	private int setSourceMedia(PreparedStatement stmt, SSourceMedia sm, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, sm.seqNo);
		
		String[] dirAndFile = splitPath(sm.file);
		setString(stmt, index++, dirAndFile[0]);
		setString(stmt, index++, dirAndFile[1]);
		
		stmt.setLong(index++, sm.mtime);
		stmt.setLong(index++, sm.size);
		setString(stmt, index++, sm.tape);
		stmt.setShort(index++, sm.tcFmt);
		stmt.setInt(index++, sm.start);
		stmt.setInt(index++, sm.end);
		setString(stmt, index++, sm.video);
		setString(stmt, index++, sm.audio);
		setString(stmt, index++, trunc255(sm.tracks));
		setString(stmt, index++, sm.importer);
		stmt.setBoolean(index++, sm.still);
		stmt.setInt(index++, sm.dataRate);
		setString(stmt, index++, sm.userData);
		setString(stmt, index++, sm.omfRef);
		stmt.setInt(index++, sm.movieStart);
		stmt.setInt(index++, sm.movieDuration);
		stmt.setInt(index++, sm.movieFrames);
		stmt.setInt(index++, sm.startFrame);
		stmt.setInt(index++, sm.qttc);
		setFloat(stmt, index++, sm.aspectRatio);
		setString(stmt, index++, sm.archiveStatus);

		return index;
	}

	private SSourceMedia getSourceMedia(ResultSet rset) throws SQLException {
		SSourceMedia sm = new SSourceMedia(0);
		int index = 1;
		sm.ID = rset.getInt(index++);
		sm.seqNo = rset.getInt(index++);
		
		String fileDir = getString(rset, index++);
		String fileName = getString(rset, index++);
		sm.file = joinPath(fileDir, fileName);

		sm.mtime = rset.getLong(index++);
		sm.size = rset.getLong(index++);
		sm.tape = getString(rset, index++);
		sm.tcFmt = rset.getShort(index++);
		sm.start = rset.getInt(index++);
		sm.end = rset.getInt(index++);
		sm.video = getString(rset, index++);
		sm.audio = getString(rset, index++);
		sm.tracks = getString(rset, index++);
		sm.importer = getString(rset, index++);
		sm.still = rset.getBoolean(index++);
		sm.dataRate = rset.getInt(index++);
		sm.userData = getString(rset, index++);
		if (sm.userData == null) sm.userData = "";
		sm.omfRef = getString(rset, index++);
		sm.movieStart = rset.getInt(index++);
		sm.movieDuration = rset.getInt(index++);
		sm.movieFrames = rset.getInt(index++);
		sm.startFrame = rset.getInt(index++);
		sm.qttc = rset.getInt(index++);
		sm.aspectRatio = getFloat(rset, index++);
		sm.archiveStatus = getString(rset, index++);
		return sm;
	}
	
	protected int setThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException {
		stmt.setInt(index++, tb.mediaID);
		stmt.setInt(index++, tb.mediaFrame);
		stmt.setShort(index++, tb.orientation);
		stmt.setBytes(index++, tb.jpegData);
		stmt.setLong(index++, tb.recDate);
		stmt.setInt(index++, tb.tcFrame);
		stmt.setShort(index++, tb.tcFmt);
		setString(stmt, index++, trunc255(tb.dvInfo));
		return index;
	}
    
	protected SThumbnail getThumbnail(ResultSet rset) throws SQLException {
		SThumbnail tb = new SThumbnail(0);
		int index = 1;
		tb.ID = rset.getInt(index++);
		tb.mediaID = rset.getInt(index++);
		tb.mediaFrame = rset.getInt(index++);
		tb.orientation = rset.getShort(index++);
		tb.jpegData = rset.getBytes(index++);
		tb.recDate = rset.getLong(index++);
		tb.tcFrame = rset.getInt(index++);
		tb.tcFmt = rset.getShort(index++);
		tb.dvInfo = getString(rset,index++);
		return tb;
	} 

    private int setClip(PreparedStatement stmt, SClip clip, int index, int pos) throws SQLException {
        stmt.setInt(index++,clip.seqNo);
        stmt.setInt(index++,clip.catalogID);
        setInt(stmt,index++,clip.userID);
        setInt(stmt,index++,pos);
        setString(stmt,index++,clip.clipref);
        setString(stmt,index++,clip.name);
        setString(stmt,index++,clip.tape);
        setString(stmt,index++,clip.tapeInfo);
        setString(stmt,index++,clip.bin);
        stmt.setInt(index++,clip.inFrame);
        stmt.setInt(index++,clip.outFrame);
        stmt.setInt(index++,clip.in2Frame);
        stmt.setInt(index++,clip.out2Frame);
        stmt.setFloat(index++,clip.tcFmt==3000?-29.97f:
                            clip.tcFmt==6000?-59.94f:
                            clip.tcFmt>100?((float)clip.tcFmt/100):clip.tcFmt);
        setInt(stmt,index++,clip.importSourceID);
        stmt.setShort(index++,clip.typeID>0?clip.typeID:getTypeID(clip.type));
        setString(stmt,index++,clip.seqNum);
        setString(stmt,index++,clip.transition);
        stmt.setLong(index++,clip.modifyDate);
        setString(stmt,index++,clip.notes);
        stmt.setLong(index++,clip.recDate);
        setString(stmt,index++,clip.error);
        setString(stmt,index++,trunc255(clip.dvInfo));
        stmt.setLong(index++,clip.dvRecdate);
        stmt.setInt(index++,clip.dvtc);
        setInt(stmt,index++,clip.sourceMediaID);
        if (clip.posterID < -1) {
            System.out.println("** Discarding bad poster id "+clip.posterID+" for clip "+clip.ID);
            clip.posterID = -1;
        }
        setInt(stmt,index++,clip.posterID);
        stmt.setBoolean(index++,clip.mark);
        stmt.setBoolean(index++,clip.hidden);
        stmt.setShort(index++,clip.orientation);
        setString(stmt,index++,clip.good!=0?new String(new char[]{clip.good}):null);
        setString(stmt,index++,clip.clockAdjust);
        stmt.setLong(index++,clip.gmtDate);
        setString(stmt,index++,clip.format);
        setString(stmt,index++,clip.status);
        setString(stmt,index++,clip.history);
        setString(stmt,index++,clip.events);
        setString(stmt,index++,clip.bigNotes);
        setInt(stmt,index++,clip.eventID);
        stmt.setShort(index++,clip.rating);
        stmt.setInt(index++,clip.protection);
        return index;
    }
    
	
	protected int getInt(ResultSet rset, int index) throws SQLException {
		int val = rset.getInt(index);
		if (rset.wasNull())
			return -1;
		return val;
	}
	
	protected void setInt(PreparedStatement stmt, int index, int val) throws SQLException {
		if (val==-1)
			stmt.setNull(index,java.sql.Types.INTEGER);
		else
			stmt.setInt(index,val);
	}

    protected float getFloat(ResultSet rset, int index) throws SQLException {
        float val = rset.getFloat(index);
        if (rset.wasNull())
            return Float.NaN;
        return val;
    }
    
    protected void setFloat(PreparedStatement stmt, int index, float val) throws SQLException {
        if (Float.isNaN(val))
            stmt.setNull(index,java.sql.Types.FLOAT);
        else
            stmt.setFloat(index,val);
    }
    
    protected Integer getInteger(ResultSet rset, int index) throws SQLException {
        int val = rset.getInt(index);
        return rset.wasNull()?null:Integer.valueOf(val);
    }
    
    private SClip getClip(ResultSet rset) throws SQLException {
        SClip clip = new SClip(0);
        int index = 1;
        clip.ID = rset.getInt(index++);
        clip.seqNo = rset.getInt(index++);
        clip.catalogID = rset.getInt(index++);
        clip.userID = getInt(rset,index++);
        clip.pos = rset.getInt(index++);
        clip.clipref = getString(rset,index++);
        clip.name = getString(rset,index++);
        clip.tape = getString(rset,index++);
        clip.tapeInfo = getString(rset,index++);
        clip.bin = getString(rset,index++);
        clip.inFrame = rset.getInt(index++);
        clip.outFrame = rset.getInt(index++);
        clip.in2Frame = rset.getInt(index++);
        clip.out2Frame = rset.getInt(index++);
        int fps = (int)(rset.getFloat(index++)*100+0.5f);
        clip.tcFmt = fps==-5993||fps==-5994?(short)6000:fps==-2996||fps==-2997?(short)3000:fps==2997||fps==2398||fps==5994?(short)fps:(short)(fps/100);
        clip.importSourceID = getInt(rset,index++);
        clip.typeID = rset.getShort(index++);
        clip.type = getTypeName(clip.typeID);
        clip.seqNum = getString(rset,index++);
        clip.transition = getString(rset,index++);
        clip.modifyDate = rset.getLong(index++);
        clip.notes = getString(rset,index++);
        clip.recDate = rset.getLong(index++);
        clip.error = getString(rset,index++);
        clip.dvInfo = getString(rset,index++);
        clip.dvRecdate = rset.getLong(index++);
        clip.dvtc = rset.getInt(index++);
        clip.sourceMediaID = getInt(rset,index++);
        clip.posterID = getInt(rset,index++);
        clip.mark = rset.getBoolean(index++);
        clip.hidden = rset.getBoolean(index++);
        clip.orientation = rset.getShort(index++);
        String good = getString(rset,index++);
        clip.good = (good==null||good.length()==0)?0:good.charAt(0);
        clip.clockAdjust = getString(rset,index++);
        clip.gmtDate = rset.getLong(index++);
        clip.format = getString(rset,index++);
        clip.status = getString(rset,index++);
        clip.history = getString(rset,index++);
        clip.events = getString(rset,index++);
        clip.bigNotes = getString(rset,index++);
        clip.eventID = getInt(rset,index++);
        clip.rating = rset.getShort(index++);
        clip.protection = rset.getInt(index++);
        return clip;
    }
   
    private int setUser(PreparedStatement stmt, SUser user, int index) throws SQLException {
        setString(stmt,index++,user.name);
        setString(stmt,index++,user.notes);
        setInt(stmt,index++,user.password);
        setInt(stmt,index++,user.roleID);
        return index;
    }
    
    private SUser getUser(ResultSet rset) throws SQLException {
        SUser user = new SUser(0);
        int index = 1;
        user.ID = rset.getInt(index++);
        user.name = getString(rset,index++);
        user.notes = getString(rset,index++);
        user.password = rset.getInt(index++);
        user.roleID = getInt(rset,index++);
        return user;
    }

    private int setGroup(PreparedStatement stmt, SGroup group, int index) throws SQLException {
        setString(stmt,index++,group.name);
        setString(stmt,index++,group.notes);
        setInt(stmt,index++,group.defaultPerms);
        return index;
    }
    
    private SGroup getGroup(ResultSet rset) throws SQLException {
        SGroup group = new SGroup(0);
        int index = 1;
        group.ID = rset.getInt(index++);
        group.name = getString(rset,index++);
        group.notes = getString(rset,index++);
        group.defaultPerms = rset.getInt(index++);
        return group;
    }

    private SPermission getPermission(ResultSet rset) throws SQLException {
        SPermission perm = new SPermission();
        int index = 1;
        perm.userID = rset.getInt(index++);
        perm.groupID = rset.getInt(index++);
        perm.permissions = rset.getInt(index++);
        return perm;
    }
    
    private SAuditLog getAuditLog(ResultSet rset) throws SQLException {
        SAuditLog log = new SAuditLog();
        int index = 1;
        log.timestamp = rset.getLong(index++);
        log.userID = getInt(rset,index++);
        log.logUser = getString(rset,index++);
        log.logHost = getString(rset,index++);
        log.action = getString(rset,index++);
        log.details = getString(rset,index++);
        log.type = rset.getShort(index++);
        log.catalogID = getInt(rset,index++);
        log.numClips = getInt(rset,index++);
        return log;
    }
    
    private SClipUsage getClipUsage(ResultSet rset) throws SQLException {
        SClipUsage usage = new SClipUsage();
        int index = 1;
        usage.seqID = rset.getInt(index++);
        usage.catalogID = rset.getInt(index++);
        usage.name = getString(rset,index++);
        usage.srcTape = getString(rset,index++);
        usage.destInFrame = rset.getInt(index++);
        usage.destOutFrame = rset.getInt(index++);
        usage.srcClipID = getInt(rset,index++);
        usage.srcInFrame = rset.getInt(index++);
        usage.srcOutFrame = rset.getInt(index++);
        usage.srcTcFmt = rset.getShort(index++);
        usage.srcMediaID = getInt(rset,index++);
        usage.track = getInt(rset,index++);
        return usage;    
    }
    
    private int setClipUsage(PreparedStatement stmt, SClipUsage usage) throws SQLException {
        int index = 1;
        stmt.setInt(index++, usage.seqID);
        stmt.setInt(index++, usage.catalogID);
        setString(stmt,index++,usage.name);
        setString(stmt,index++,usage.srcTape);
        stmt.setInt(index++,usage.destInFrame);
        stmt.setInt(index++,usage.destOutFrame);
        setInt(stmt,index++,usage.srcClipID);
        stmt.setInt(index++,usage.srcInFrame);
        stmt.setInt(index++,usage.srcOutFrame);
        stmt.setShort(index++,usage.srcTcFmt);
        setInt(stmt,index++,usage.srcMediaID);
        setInt(stmt,index++,usage.track);
        return index;
    }
    
    public synchronized void insertSettings(final SSettings settings) {
    	checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("insertSettings") {
    		protected void updateTransaction() throws SQLException {
    			if (DEBUG)
    				System.out.println("insert "+settings);
    			PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO settings VALUES (?,?,?,?,?,?,?,?)");
    			insertStmt.setInt(1, settings.ID);
    			setSettings(insertStmt, settings, 2);
    			insertStmt.executeUpdate();
    			insertStmt.close();
    			logAction(settings.ID, -1, "Create settings", settings.name+" (type="+settings.type+", group="+settings.groupID+")", 5);
    		}
    	};
    	tx.execute();
    }

	public synchronized SSettings replaceSettings(final SSettings settings) {
		checkEnterprise();
		if (DEBUG)
			System.out.println("replace "+settings);
		Transaction <SSettings> tx = new Transaction<SSettings>("replaceSettings") {
			protected SSettings transaction() throws SQLException {
				SSettings oldSettings = getSettings(settings.ID);
				if (oldSettings == null)
					throw new RuntimeException("No such settings id="+settings.ID);
				if (oldSettings.seqNo!=settings.seqNo)
					return oldSettings;
	    		settings.seqNo++;
    			PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE settings SET seq=?, type=?, name=?, value=?, userID=?, groupID=?, modified=? WHERE id=? AND seq=?");
    			int pos = setSettings(replaceStmt, settings, 1);
    			replaceStmt.setInt(pos++, settings.ID);
    			replaceStmt.setInt(pos++, settings.seqNo-1);
    			int success = replaceStmt.executeUpdate();
    			replaceStmt.close();
    			if (success!=1)
    				throw new SQLException("update failed");
				logAction(settings.ID, -1, "Update settings", settings.name+" (type="+settings.type+", group="+settings.groupID+")", 5);
    			return null;
			};
		}; 
		return tx.execute();
	}
	
	public synchronized List<SSettings> getSettings(final short type, final String key, final int groupID) {
		checkEnterprise();
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettings") {
    		protected List<SSettings> transaction() throws SQLException {
    	        ArrayList<SSettings> results = new ArrayList<SSettings>();
    	        Statement stmt = dbConn.createStatement();
    	    	String sql = "SELECT * FROM settings";
    	    	String where = null;
    	    	if (key!=null) 
    	    		where = "name='"+sqlEscape(key,false)+"'";
    	    	if (type>=0)
    	    		where = where==null?"type="+type:where+" AND type="+type;
    	    	if (groupID>=0)
    	    		where = where==null?"groupID="+groupID:where+" AND groupID="+groupID;
    	    	if (where!=null)
    	    		sql += " WHERE "+where;
    	    	sql += " ORDER BY name";
    	        ResultSet rset = stmt.executeQuery(sql);
    	        while (rset.next()) {
    	            SSettings settings = getSettings(rset);
    	            results.add(settings);
    	        }
    	        stmt.close();
    	        return results;
    		};
    	};
    	return tx.execute();
	}

	public synchronized List<SSettings> getSettingsBrief() {
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettingsBrief") {
    		protected List<SSettings> transaction() throws SQLException {
    	        ArrayList<SSettings> results = new ArrayList<SSettings>();
    	        if (!isEnterprise)
    	        	return results; // No settings in standard edition
    	        Statement stmt = dbConn.createStatement();
    	    	String sql = "SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings";
    	        ResultSet rset = stmt.executeQuery(sql);
    	        while (rset.next()) {
    	            SSettings settings = getSettings(rset);
    	            results.add(settings);
    	        }
    	        stmt.close();
    	        return results;
    		};
    	};
    	return tx.execute();
	}

	public synchronized SSettings getSettingsBrief(final int settingsID) {
		checkEnterprise();
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettingsBrief") {
    		protected SSettings transaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			ResultSet rset = sql.executeQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings WHERE id="+settingsID);
    			SSettings settings = null;
    			if (rset.next()) {
    				settings = getSettings(rset);
    			}
   	    	    sql.close();
    	        return settings;
    		};
    	};
    	return tx.execute();
	}

	public synchronized SSettings getSettings(final int settingsID) {
		checkEnterprise();
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettings") {
    		protected SSettings transaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			ResultSet rset = sql.executeQuery("SELECT * FROM settings WHERE id="+settingsID);
    			SSettings settings = null;
    			if (rset.next()) {
    				settings = getSettings(rset);
    			}
   	    	    sql.close();
    	        return settings;
    		};
    	};
    	return tx.execute();
	}
	
	public synchronized void deleteSettings(final int settingsID) {
		checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("deleteSettings") {
    		protected void updateTransaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			sql.executeUpdate("DELETE FROM settings WHERE id="+settingsID);
    			sql.close();
    			logAction(settingsID, -1, "Delete settings", null, 5);
    		}
    	};
    	tx.execute();
	}
	
	protected int setSettings(PreparedStatement stmt, SSettings s, int index) throws SQLException {
		stmt.setInt(index++,s.seqNo);
		stmt.setShort(index++,s.type);
		setString(stmt,index++,trunc255(s.name));
		stmt.setBytes(index++, s.value);
		stmt.setInt(index++,s.userID);
		setInt(stmt,index++,s.groupID);
		stmt.setLong(index++,s.modified);
		return index;
	}
	
	protected SSettings getSettings(ResultSet rset) throws SQLException {
		SSettings s = new SSettings(0);
		int index = 1;
		s.ID = rset.getInt(index++);
		s.seqNo = rset.getInt(index++);
		s.type = rset.getShort(index++);
		s.name = getString(rset,index++);
		s.value = rset.getBytes(index++);
		s.userID = rset.getInt(index++);
		s.groupID = getInt(rset,index++);
		s.modified = rset.getLong(index++);
		return s;
	}

    public synchronized SFolder[] getFolders(final int catalogID, final int groupID, final int userID, final boolean getMembers) {
    	if (!isEnterprise)
    		return null; // No folders in standard edition
    	checkEnterprise();
        Transaction<SFolder[]> tx = new Transaction<SFolder[]>("getFolders") {
    		protected SFolder[] transaction() throws SQLException {
		        List<SFolder> tmp = new ArrayList<SFolder>();
		        Map<Integer,SFolder> byID = getMembers?new HashMap<Integer,SFolder>():null;
		        Statement stmt = dbConn.createStatement();
		        String sql = "SELECT * FROM folder";
		        String where = null;
		        if (catalogID>0)
		        	where = "catalogID="+catalogID;
		        else if (catalogID==0)
		        	where = "catalogID IS NULL";
		    	if (groupID>=0)
		    		where = where==null?"groupID="+groupID:where+" AND groupID="+groupID;
		    	if (userID>=0)
		    		where = where==null?"userID="+userID:where+" AND userID="+userID;
		    	if (where!=null)
		    		sql += " WHERE "+where;
		        ResultSet rset = stmt.executeQuery(sql);
		    	while (rset.next()) {
		    		SFolder folder = getFolder(rset);
		    		tmp.add(folder);
		    		if (byID!=null)
		    			byID.put(folder.ID, folder);
		    	}
		    	if (getMembers) {
		    		sql = "SELECT folderMember.* FROM folderMember,folder WHERE folderMember.folderID=folder.id";
		    		if (where!=null)
			    		sql += " AND "+where;
			    	sql += " ORDER BY folderMember.folderID, folderMember.pos";
			    	rset = stmt.executeQuery(sql);
		    		List<Integer> members = null;
		    		int currentFolderID = -1;
		    		// one extra pass after the last row flushes the final folder's members
		    		for (boolean finished=!rset.next(); true; finished=!rset.next()) {
		    			int folderID = finished?-1:rset.getInt(1);
		    			if (folderID!=currentFolderID) {
		    				if (members!=null) { 
		    					SFolder folder = byID.get(currentFolderID);
			    				folder.clipIDs = new int[members.size()];
			    				for (int i=0; i<folder.clipIDs.length; i++)
			    					folder.clipIDs[i] = members.get(i).intValue();
		    				}
		    				members = null;
		    				currentFolderID = folderID;
		    			}
		    			if (finished)
		    				break;
		    			if (members==null)
		    				members = new ArrayList<Integer>();
		    			members.add(rset.getInt(3));
		    		}
		    	}
		        stmt.close();
		        SFolder[] results = new SFolder[tmp.size()];
		        tmp.toArray(results);
		        return results;
		    };
    	};
    	return tx.execute();
    }

    public synchronized SFolder getFolder(final int folderID) {
    	checkEnterprise();
    	Transaction<SFolder> tx = new Transaction<SFolder>("getFolder") {
    		protected SFolder transaction() throws SQLException {
		        Statement sql = dbConn.createStatement();
		        ResultSet rset = sql.executeQuery("SELECT * FROM folder WHERE id="+folderID);
		        SFolder folder = null;
				if (rset.next()) {
					folder = getFolder(rset);
					List<Integer> members = new ArrayList<Integer>();
					rset = sql.executeQuery("SELECT clipID FROM folderMember WHERE folderID="+folderID+" ORDER BY pos");
			    	while (rset.next()) 
		    			members.add(rset.getInt(1));
			    	folder.clipIDs = new int[members.size()];
		    		for (int i=0; i<folder.clipIDs.length; i++)
		    			folder.clipIDs[i] = members.get(i).intValue();
				}
		        sql.close();
		        return folder;
		    };
    	};
    	return tx.execute();
    }

    public synchronized void insertFolder(final SFolder folder) {
    	checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("insertFolder") {
    		protected void updateTransaction() throws SQLException {
    			PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO folder VALUES (?,?,?,?,?,?,?,?)");
    			insertStmt.setInt(1, folder.ID);
    			setFolder(insertStmt, folder, 2);
    			insertStmt.executeUpdate();
    			insertStmt.close();
    			if (folder.clipIDs!=null) {
    				Statement sql = dbConn.createStatement();
    				for (int i=0; i<folder.clipIDs.length; i++)
    	    			sql.executeUpdate("INSERT INTO folderMember VALUES("+folder.ID+","+i+","+folder.clipIDs[i]+")");
    				sql.close();
    			}
    			logAction(folder.ID, folder.clipIDs==null?-1:folder.clipIDs.length, "Insert folder", folder.name, 3);
    		}
    	};
    	tx.execute();
    }

	// ************************************* folders *********************************
	
	public synchronized SFolder replaceFolder(final SFolder folder) {
		
		Transaction<SFolder> tx = new Transaction<SFolder>("getFolder") {

			@Override
			protected SFolder transaction() throws SQLException {
		
				Statement sql = dbConn.createStatement();
		
				// get the previous version of the folder
		
				ResultSet rset = sql.executeQuery("SELECT * FROM folder WHERE id=" + folder.ID);
		
				rset.next();
				SFolder oldFolder = getFolder(rset);
				sql.close();
		
				// check that the seqNo is correct
		
				if (oldFolder.seqNo != folder.seqNo)
					return oldFolder;
		
				// do the update
		
				folder.seqNo++;
		
				PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE folder SET seq=?,name=?,notes=?,userID=?,groupID=?,catalogID=?,modified=? "
						+ "WHERE id=? AND seq=?");
		
				// populate the field values
				int pos = setFolder(replaceStmt, folder, 1);
				// add the WHERE conditions
				replaceStmt.setInt(pos++, folder.ID);
				replaceStmt.setInt(pos++, oldFolder.seqNo);
		
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
		
				if (success != 1)
					throw new SQLException("update failed");
		
				// add the clips to the folder
				if (folder.clipIDs != null) {
					sql = dbConn.createStatement();
		
					sql.executeUpdate("DELETE FROM folderMember WHERE folderID=" + folder.ID);
		
					for (int i = 0; i < folder.clipIDs.length; i++) {
						sql.executeUpdate("INSERT INTO folderMember VALUES(" + folder.ID + ","
								+ i + "," + folder.clipIDs[i] + ")");
					}
		
					sql.close();
				}
		
				logAction(folder.ID, folder.clipIDs == null ? -1 : folder.clipIDs.length,
						"Update folder", folder.name, 3);
				return null;
			}
		};
		 return tx.execute();
	}

	public synchronized void deleteFolder(final int folderID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {
	
				// remove the clip mapping information, then the folder
				Statement sql = dbConn.createStatement();
				int count = sql.executeUpdate("DELETE FROM folderMember WHERE folderID=" + folderID);
				sql.executeUpdate("DELETE FROM folder WHERE id=" + folderID);
				sql.close();
		
				logAction(folderID, count, "Delete folder", null, 3);
			}
		};
		tx.execute();
	}

	protected SFolder getFolder(ResultSet rset) throws SQLException {
		SFolder f = new SFolder(0);
		int index = 1;
		f.ID = rset.getInt(index++);
		f.seqNo = rset.getInt(index++);
		f.name = getString(rset, index++);
		f.notes = getString(rset, index++);
		f.userID = getInt(rset, index++);
		f.groupID = getInt(rset, index++);
		f.catalogID = getInt(rset, index++);
		f.modified = rset.getLong(index++);
		return f;
	}

	protected int setFolder(PreparedStatement stmt, SFolder f, int index)
			throws SQLException {
		stmt.setInt(index++, f.seqNo);
		setString(stmt, index++, f.name);
		setString(stmt, index++, f.notes);
		setInt(stmt, index++, f.userID);
		setInt(stmt, index++, f.groupID);
		setInt(stmt, index++, f.catalogID);
		stmt.setLong(index++, f.modified);
		return index;
	}

	// ************************************* smart folders *********************************

	public synchronized SSmartFolder[] getSmartFolders(final boolean accessibleOnly) {

		// enterprise edition only
		if (!isEnterprise)
			return null;

		// anonymous users cannot use this feature
		if (!allowAnonymous && clientUserID < 0)
			return new SSmartFolder[0];
	
		Transaction<SSmartFolder[]> tx = new Transaction<SSmartFolder[]>("getSmartFolders") {

			@Override
			protected SSmartFolder[] transaction() throws SQLException {

				List<SSmartFolder> smartFolderList = new ArrayList<SSmartFolder>();
		
				Statement stmt = dbConn.createStatement();
		
				String sql = "SELECT * FROM smartFolder";
		
				if (accessibleOnly) {
					String where;
					if (clientUserID < 0)
						where = " userID IS NULL AND groupID=0";
					else {
						List<SGroup> groups = getGroups(clientUserID);
						where = "userID=" + clientUserID + " OR (userID IS NULL AND groupID IN (";
						for (int i = 0; i < groups.size(); i++) {
							if (i > 0)
								where += ",";
							where += Integer.toString(groups.get(i).ID);
						}
						where += (groups.isEmpty() ? "-1" : "") + "))";
					}
					sql += " WHERE " + where;
				}
		
				ResultSet rset = stmt.executeQuery(sql);
		
				while (rset.next()) {
					SSmartFolder folder = getSmartFolder(rset);
					smartFolderList.add(folder);
				}
		
				stmt.close();
		
				return smartFolderList.toArray(new SSmartFolder[smartFolderList.size()]);
			}
			
		};
		return tx.execute();
	}

	public synchronized SSmartFolder getSmartFolder(final int folderID) {
		
		checkEnterprise();
		
		Transaction<SSmartFolder> tx = new Transaction<SSmartFolder>("getSmartFolder") {

			@Override
			protected SSmartFolder transaction() throws SQLException {
				Statement sql = dbConn.createStatement();
		
				ResultSet rset = sql.executeQuery("SELECT * FROM smartFolder WHERE id="
						+ folderID);
		
				SSmartFolder folder;
				if (rset.next()) {
					folder = getSmartFolder(rset);
				} else
					folder = null;
		
				sql.close();
		
				return folder;
			}
		};
		return tx.execute();
	}
	
	public synchronized void insertSmartFolder(final SSmartFolder folder) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertSmartFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {

				PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO smartFolder VALUES (?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, folder.ID);
				setSmartFolder(insertStmt, folder, 2);

				insertStmt.executeUpdate();
				insertStmt.close();

				logAction(folder.ID, -1, "Insert smart folder", folder.name, 3);
			}
		};
		tx.execute();
	}

	public synchronized SSmartFolder replaceSmartFolder(final SSmartFolder folder) {
		
		Transaction<SSmartFolder> tx = new Transaction<SSmartFolder>("replaceSmartFolder") {
			
			@Override
			protected SSmartFolder transaction() throws SQLException {
		
				// get the previous version of the folder
		
				Statement sql = dbConn.createStatement();
		
				ResultSet rset = sql.executeQuery("SELECT * FROM smartFolder WHERE id="
						+ folder.ID);
		
				rset.next();
				SSmartFolder oldFolder = getSmartFolder(rset);
				sql.close();
		
				// check that the seqNo is correct
		
				if (oldFolder.seqNo != folder.seqNo)
					return oldFolder;
		
				// do the update
		
				folder.seqNo++;
		
				PreparedStatement replaceStmt = dbConn
						.prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? "
								+ "WHERE id=? AND seq=?");
		
				// populate the field values
				int pos = setSmartFolder(replaceStmt, folder, 1);
				// add the WHERE conditions
				replaceStmt.setInt(pos++, folder.ID);
				replaceStmt.setInt(pos++, oldFolder.seqNo);
		
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
		
				if (success != 1)
					throw new SQLException("update failed");
		
				logAction(folder.ID, -1, "Update smart folder", folder.name, 3);
	
				return null;
			}
		};
		return tx.execute();
	}

	public synchronized void deleteSmartFolder(final int folderID) {
		
		checkEnterprise();

		UpdateTransaction tx = new UpdateTransaction("deleteSmartFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement sql = dbConn.createStatement();
				sql.executeUpdate("DELETE FROM smartFolder WHERE id=" + folderID);
				sql.close();
		
				logAction(folderID, -1, "Delete smart folder", null, 3);
			}
		};
		tx.execute();
	}

	protected SSmartFolder getSmartFolder(ResultSet rset) throws SQLException {
		SSmartFolder f = new SSmartFolder(0);
		int index = 1;
		f.ID = rset.getInt(index++);
		f.seqNo = rset.getInt(index++);
		f.name = getString(rset, index++);
		f.notes = getString(rset, index++);
		f.userID = getInt(rset, index++);
		f.groupID = getInt(rset, index++);
		f.modified = rset.getLong(index++);
		f.query = getString(rset, index++);

		if (f.groupID > 0 && isEnterprise)
			f.groupName = getGroupName(f.groupID);

		return f;
	}

	protected int setSmartFolder(PreparedStatement stmt, SSmartFolder f, int index)
			throws SQLException {
		stmt.setInt(index++, f.seqNo);
		setString(stmt, index++, f.name);
		setString(stmt, index++, f.notes);
		setInt(stmt, index++, f.userID);
		setInt(stmt, index++, f.groupID);
		stmt.setLong(index++, f.modified);
		setString(stmt, index++, f.query);
		return index;
	}

	// *********************************** roles ********************************
	
	public synchronized void insertRole(final SRole role) {

		checkEnterprise();

		UpdateTransaction tx = new UpdateTransaction("insertRole") {
			@Override
			protected void updateTransaction() throws SQLException {

				PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_role VALUES (?,?,?,?)");
				insertStmt.setInt(1, role.ID);
				setRole(insertStmt, role, 2);

				insertStmt.executeUpdate();
				insertStmt.close();

				groupCache = null;
				logAction(role.ID, -1, "Insert role", role.name, 5);
			}
		};

		tx.execute();
	}
	
	protected int setRole(PreparedStatement stmt, SRole role, int index)
			throws SQLException {
		setString(stmt, index++, role.name);
		setString(stmt, index++, role.notes);
		setString(stmt, index++, role.settings);
		return index;
	}

	private SRole getRole(ResultSet rset) throws SQLException {
		SRole role = new SRole(0);
		int index = 1;
		role.ID = rset.getInt(index++);
		role.name = getString(rset, index++);
		role.notes = getString(rset, index++);
		role.settings = getString(rset, index++);
		return role;
	}
	
	public synchronized void replaceRole(final SRole role) {

		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("replaceRole") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_role SET name=?, notes=?, settings=? WHERE id=?");
				
				int pos = setRole(replaceStmt, role, 1);
				replaceStmt.setInt(pos, role.ID);
		
				replaceStmt.executeUpdate();
				replaceStmt.close();

				groupCache = null;
				logAction(role.ID, -1, "Update role", role.name, 5);
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteGroup(final int groupID) {

		checkEnterprise();
		if (groupID == 0)
			throw new RuntimeException("Can't delete system group");

		UpdateTransaction tx = new UpdateTransaction("deleteGroup") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				stmt.executeUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
				stmt.executeUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_permission WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_roleperm WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM settings WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_group WHERE id=" + groupID);
				stmt.close();
		
				groupCache = null;
				logAction(groupID, -1, "Delete group", null, 5);
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteRole(final int roleID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("deleteRole") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT COUNT(*) FROM c_user WHERE roleID=" + roleID);
				rset.next();
				if (rset.getInt(1) > 0) {
					stmt.close();
					throw new RuntimeException("You can't delete role while users have that role");
				}
		
				stmt.executeUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID);
				stmt.executeUpdate("DELETE FROM c_role WHERE id=" + roleID);
				stmt.close();
		
				groupCache = null;
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteUser(final int userID) {

		checkEnterprise();
		UpdateTransaction tx = new UpdateTransaction("deleteUser") {
			
			@Override
			protected void updateTransaction() throws SQLException {

				Statement stmt = dbConn.createStatement();
				stmt.executeUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
				stmt.executeUpdate("DELETE FROM c_permission WHERE userID=" + userID);
				stmt.executeUpdate("DELETE FROM c_user WHERE id=" + userID);

				userCache = null;
				logAction(userID, -1, "Delete user", null, 5);
			}
		};
		tx.execute();
	}

	public synchronized List<SRole> getRoles(final int groupID) {
		checkEnterprise();
		Transaction<List<SRole>> tx = new Transaction<List<SRole>>("getRoles") {

			@Override
			protected List<SRole> transaction() throws SQLException {
				ArrayList<SRole> results = new ArrayList<SRole>();
				Statement stmt = dbConn.createStatement();

				String sql = "SELECT r.* FROM c_role r";
				if (groupID >= 0)
					sql += ",c_roleperm p WHERE r.id=p.roleID AND p.groupID="
							+ groupID;

				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) {
					SRole role = getRole(rset);
					results.add(role);
				}
				stmt.close();

				return results;
			}
		};
		return tx.execute();
	}

	public synchronized SRole getRole(final int roleID) {
		
		checkEnterprise();
		
		Transaction<SRole> tx = new Transaction<SRole>("getRole") {

			@Override
			protected SRole transaction() throws SQLException {

				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_role WHERE id=" + roleID);
				SRole role = null;
				if (rset.next())
					role = getRole(rset);
		
				stmt.close();
		
				return role;
			}
		};
		return tx.execute();
	}

	// **************************** role permissions ********************************
	
	public synchronized void deleteRolePermission(final int roleID, final int groupID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("deleteRolePermission") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				if (roleID < 0 && groupID < 0)
					throw new IllegalArgumentException("Bad parameters (role=" + roleID
							+ ",group=" + groupID + ")");
		
				Statement stmt = dbConn.createStatement();
		
				String sql = "DELETE FROM c_roleperm WHERE ";
				if (roleID >= 0)
					sql += "roleID=" + roleID;
				if (groupID >= 0) {
					if (roleID >= 0)
						sql += " AND ";
					sql += "groupID=" + groupID;
				}
		
				stmt.executeUpdate(sql);
		
				stmt.close();
			}
			
		};
		tx.execute();
	}

	public synchronized void saveRolePermission(final int roleID, final int groupID,
			final int permission) {
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("saveRolePermission") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				int oldPerm = 0;
		
				// does a row already exist?
				ResultSet rset = stmt.executeQuery("SELECT perms FROM c_roleperm WHERE roleID="
						+ roleID + " AND groupID=" + groupID);
		
				if (rset.next()) {
		
					// update the row if necessary
					oldPerm = rset.getInt(1);
					if (oldPerm == permission) {
						stmt.close();
						return;
					}
		
					stmt.executeUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID
							+ " AND groupID=" + groupID);
				}
		
				stmt.executeUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID
						+ "," + permission + ")");
				stmt.close();
		
				// 0x100 is the group administrator permission
				if ((permission & 0x100) != 0
						&& (oldPerm & 0x100) == 0) {
					logAction(roleID, -1, "Edit role", "Role " + roleID
							+ " is administrator for group " + groupID, 5);
				} else {
					logAction(roleID, -1, "Edit role", "Role " + roleID
							+ " has new permissions 0x" + Integer.toHexString(permission)
							+ " in group " + groupID, 5);
				}
			}
			
		};
		tx.execute();
	}

	private SRolePermission getRolePermission(ResultSet rset) throws SQLException {
		SRolePermission perm = new SRolePermission();
		int index = 1;
		perm.roleID = rset.getInt(index++);
		perm.groupID = rset.getInt(index++);
		perm.permissions = rset.getInt(index++);
		return perm;
	}
	
	public synchronized List<SRolePermission> getRolePermissions(final int roleID, final int groupID) {
		checkEnterprise();

		Transaction<List<SRolePermission>> tx = new Transaction<List<SRolePermission>>("getRolePermissions") {

			@Override
			protected List<SRolePermission> transaction() throws SQLException {
				ArrayList<SRolePermission> results = new ArrayList<SRolePermission>();
				Statement stmt = dbConn.createStatement();

				String sql = "SELECT * FROM c_roleperm";
				if (roleID >= 0 || groupID >= 0)
					sql += " WHERE ";
				if (roleID >= 0)
					sql += "roleID=" + roleID;
				if (roleID >= 0 && groupID >= 0)
					sql += " AND ";
				if (groupID >= 0)
					sql += "groupID=" + groupID;

				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) {
					SRolePermission perm = getRolePermission(rset);
					results.add(perm);
				}
				stmt.close();

				return results;
			}
		};
		return tx.execute();
	}


	private void dumpTable(Statement sql, String table) {
		try {
			ResultSet rs = sql.executeQuery("SELECT * FROM " + table);
			System.out.println("Dump Table: " + table);
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			int len = 0;
			for (int i = 1; i <= cols; i++) {
				System.out.print((i > 1 ? "|" : "")
						+ pad(rsmd.getColumnName(i), rsmd.getColumnDisplaySize(i)));
				len += rsmd.getColumnDisplaySize(i);
			}
			System.out.println("");
			for (int i = 0; i < len + cols - 1; i++)
				System.out.print("-");
			System.out.println("");
			while (rs.next()) {
				for (int i = 1; i <= cols; i++)
					System.out.print((i > 1 ? "|" : "")
							+ pad(getString(rs, i), rsmd.getColumnDisplaySize(i)));
				System.out.println("");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private String pad(String value, int size) {
		String padded = value;
		for (int i = 0; i < size - value.length(); i++)
			padded += " ";
		return padded;
	}


	// ***************************************************************************

	/** hook for quoting column names; returns the name unchanged by default */
	protected String quote(String string) {
		return string;
	}

	private void assertNotInATransaction() {
		try {
			if (!dbConn.getAutoCommit())
				throw new Error("Method must not be called inside a transaction");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wrapper for PreparedStatement.setString().
	 */
	protected void setString(PreparedStatement stmt, int parameterIndex, String value)
			throws SQLException {
		stmt.setString(parameterIndex, value);
	}

	/**
	 * Wrapper for ResultSet.getString().
	 */
	protected String getString(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	protected String sqlStringLiteral(String string, boolean ignoreCase) {
		return uc("'" + string + "'", ignoreCase && string.length() > 0);
	}
	
	// ******************************* database-specific SQL ***********************************
	
	protected abstract void createTmpClipsTable(Statement sql) throws SQLException;
	protected abstract void createTmpClips2Table(Statement sql) throws SQLException;
	protected abstract void createTmpIDsTable(Statement sql) throws SQLException;
	protected abstract String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst);
	protected abstract String sqlEscape(String value, boolean isLike);
	protected abstract String sqlMax(String column1, String column2);
	protected abstract String sqlConcat(String column1, String column2);
	protected abstract String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase);
	protected abstract String sqlCase(String condition, String then, String els);
	protected abstract String sqlDateToMillis(String column);
	/**
	 * Defaults that subclasses may override. sqlNull ignores its type, and likeClause falls back
	 * to a plain string literal.
	 */
	protected String fulltextCompare(String column, String[] terms) { return null; }
	protected String sqlNull(String type) { return " NULL "; }
	protected String likeClause(String string, boolean ignoreCase) { return sqlStringLiteral(string, ignoreCase); }
}
