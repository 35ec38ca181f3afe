package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.server.sql.proxy.ProxyConnection;

public abstract class SQLRepository implements IDGenerator {

  public static boolean DEBUG;
  public static boolean TXDEBUG;
  private static boolean allowAnonymous;
  private static boolean useRoles;
  private static boolean useInnoDBDelete;

  static {
    // catdv.jdbcdebug alone also turns on DEBUG, and DEBUG implies TXDEBUG.
    DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug") ;
    TXDEBUG = DEBUG || Boolean.getBoolean("catdv.txdebug");
  }

  /**
   * Counts live instances: raised in the constructor, lowered in finalize.
   */
  private static int instanceCount;

  public static final String SCHEMA = "3.26";

  protected boolean hasSubSelects;
  protected boolean hasPartialIndexes;
  protected boolean hasFulltextIndexes;
  protected boolean useBinaryForCaseCompare;
  protected boolean useTrueFalse;
  protected boolean useMySQLdelete;
  protected boolean useTop;
  protected boolean allowUnsafe;
  protected boolean useRecycleBin;

  protected String tempClipsTable = "tmpClips";
  protected String tempClipsTable2 = "tmpClips2";
  protected String tempIDsTable = "tmpIDs";

  protected Connection dbConn;
  private Connection _dbConn;
  private long lastUsed;
  private Throwable whereLocked; // used for debugging

  static {
    allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
    useRoles = Boolean.getBoolean("catdv.useRoles");
    useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
  }

  protected String logUser;
  protected String logHost;
  protected int clientUserID;
  protected int clientRoleID;
  protected boolean isClient;
  protected boolean hasAccessControl;
  protected boolean isEnterprise;

  protected volatile boolean queryMostRecentFirst;

  protected static short[] clipTypeIDs;
  protected static String[] clipTypeNames;

  protected String dbUrl;
  protected Properties props;
  protected String lastError;

  protected Map<Integer, String> groupCache;
  protected Map<Integer, String> userCache;

  // Chooses the database-specific repository from the JDBC URL
  public static SQLRepository newInstance(String dbUrl, String logUser, String logHost,
                                          boolean isClient, boolean isEnterprise) {
  if (DEBUG)
    System.out.println("SQLRepository url=" + dbUrl + " user=" + logUser);

  // The flag is static: once a non-enterprise instance is created, anonymous access stays on for
  // every instance in the JVM.
  if (!isEnterprise)
    allowAnonymous = true;

  SQLRepository repository;
  // H2 URLs get IFEXISTS=TRUE, so only an existing database is opened, never created. Any URL not
  // matched here is treated as MySQL.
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

  protected SQLRepository() {
  instanceCount++;
  }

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
    hasAccessControl = isEnterprise;
    clientUserID = -1;
    clientRoleID = -1;
    Class.forName(driverClass).newInstance();

    this.props = props;
    this.dbUrl = dbUrl;

    // Without the property, the recycle bin follows isClient. With it, only the value "true" (any
    // case) turns it on.
    if(System.getProperty("catdv.useRecycleBin")==null)
    	useRecycleBin = isClient; // override with "-Dcatdv.useRecycleBin=true|false"
    else
    	useRecycleBin = Boolean.getBoolean("catdv.useRecycleBin");

  } catch (Exception e) {
    e.printStackTrace();
    throw new RuntimeException(e.toString());
  }
  }

  public synchronized void connect() {
  try {
    lock();

    loadClipTypes();

    int numClips = -1;

    if (isClient)
    logAction(-1, numClips, "Connect", null, 6);

    unlock();
  } catch (Exception ex) {
    ex.printStackTrace();
    throw new RuntimeException(ex.toString());
  }
  }

  protected void checkEnterprise() {
  if (!isEnterprise)
    throw new RuntimeException("Not supported in 'Workgroup' edition");
  }

  public void setLogUser(String user, String host) {
  this.logUser = user;
  if (host != null) this.logHost = host;
  }

  public String getLogUser() {
  return logUser;
  }

  public int getUserID() {
  return clientUserID;
  }

  public void setUserDirect(int userID, int roleID) {
  clientUserID = userID;
  clientRoleID = roleID;
  }

    /**
     * If the user row is missing, clientUserID still holds userID, clientRoleID stays -1, and the
     * placeholder name is logged.
     */
    void setUser(int userID) {
        checkEnterprise();
        clientUserID = userID;
        clientRoleID = -1;
        String username;
        try {
            Statement sql = dbConn.createStatement();
            ResultSet rset = sql.executeQuery("SELECT name,roleID FROM c_user WHERE id=" + userID);
            rset.next();
            username = getString(rset, 1);
            clientRoleID = getInt(rset, 2);
            System.out.println("Set user id=" + clientUserID + " role=" + clientRoleID + " " + username);
            sql.close();
        } catch (Exception ex) {
            username = "** No such user " + userID + " **";
        }
        logAction(-1, -1, "Log in", username, 6);

    }

    /**
     * Does nothing outside enterprise. A userID of -1 clears the user and skips the lookup.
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
            getString(rset, 1);
            clientRoleID = getInt(rset, 2);
            sql.close();
        } catch (Exception ex) {
            System.out.println("** No such user " + userID + " **");
        }
    }

  public synchronized void setUser(String username) {

  if (!isEnterprise) return;

  // A null or empty name reverts to anonymous. An unknown name throws and leaves the previous IDs
  // in place.
  if (username == null || username.length() == 0) {
    clientUserID = -1;
    clientRoleID = -1;
  } else {
    UpdateTransaction tx = new UpdateTransaction("setUser") {
    protected void updateTransaction() throws SQLException {
      Statement sql = dbConn.createStatement();
      ResultSet rset = sql.executeQuery(
	  "SELECT id,roleID FROM c_user WHERE name='" +
	  sqlEscape(username, false) + "'");

      if (rset.next()) {
      clientUserID = rset.getInt(1);
      clientRoleID = getInt(rset, 2);
      } else {
      throw new RuntimeException("No such user '" + username + "'");
      }
      sql.close();
    }
    };
    tx.execute();

    if (isClient)
    logAction(-1, -1, "Log in", username, 6);

  }
  }

  public void disconnect() {
  try {
    if (_dbConn != null && !_dbConn.isClosed()) {
    // logAction writes a row only while dbConn is set, so outside lock/unlock this disconnect is
    // only printed.
    logAction(-1, -1, "Disconnect", null, 6);

    _dbConn.close();
    }
    _dbConn = null;
  } catch (SQLException se) {
    throw reportError(se, "disconnect");
  }
  }

  /**
   * A non-null dbConn marks the repository as locked. Locking twice releases the lock and throws;
   * when DEBUG is on, the cause is the earlier lock site.
   */
  public void lock() {
  if (dbConn != null) {
    lastError = "Lock called without unlock";
    unlock();
    throw new RuntimeException(lastError, whereLocked);
  }

  // Reconnects when more than five minutes (300000 ms) have passed since the last unlock. lastUsed
  // stays 0 until the first unlock, so a fresh instance never counts as idle.
  boolean oldConnection = (lastUsed > 0 &&
      System.currentTimeMillis() > lastUsed + (5 * 60 * 1000));

  if (_dbConn == null || oldConnection) {
    if (lastError != null)
    System.out.println("Re-connecting to db after error");
    else if (oldConnection)
    System.out.println("Re-connecting to db after idle connection");
    else
    System.out.println("Connecting to db");

    try {
    // Errors while closing the old connection are ignored, and a new connection is opened anyway.
    if (_dbConn != null) {
      _dbConn.close();
      onConnectionClosed();
    }
    _dbConn = null;
    } catch (Exception e) {}

    try {
    if (props != null)
      _dbConn = DriverManager.getConnection(dbUrl, props);
    else
      _dbConn = DriverManager.getConnection(dbUrl);

    // In debug mode every statement goes through ProxyConnection, tagged user@host.
    if (DEBUG) _dbConn = new ProxyConnection(_dbConn, logUser + "@" + logHost, Boolean.getBoolean("catdv.jdbcdebug"));
    dbConn = _dbConn;

    dbConn.setAutoCommit(true);

    if (lastError != null) {
      logAction(-1, -1, "Reconnect after error", lastError, 2);
    } else {
      System.out.println("Connected to: " + dbUrl);
    }

    lastError = null;
    } catch (Exception ex) {
    ex.printStackTrace();
    throw new RuntimeException("Failed to connect to database");
    }
  }
  // A reused connection is lent out here as well. Callers may use dbConn only between lock and
  // unlock.
  dbConn = _dbConn;
  if (DEBUG)
    whereLocked = new Throwable("Locked here");
  }

  public void unlock() {
  // A null dbConn with an open connection means unlock was called without a matching lock.
  if (dbConn == null && _dbConn != null) {
    throw new IllegalStateException();
  }
  // After an error the connection is dropped, so the next lock opens a new one and logs the
  // reconnect.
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

  // hook
  protected void onConnectionClosed() {}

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

  private static final int INDEX_FIELD_LENGTH = 12;

  private class NestedSQLException extends RuntimeException {
  private static final long serialVersionUID = 1L;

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
  private String name;

  public Transaction(String name) {
    this.name = name;
  }

  /**
   * With auto-commit on, this starts a real transaction and retries it after a rollback. With
   * auto-commit already off, it runs inside the caller's transaction.
   */
  public T execute() {
    try {

    if (dbConn.getAutoCommit()) {
      // not in a transaction - do transaction

      int retries = 0;
      while (true) {
      try {
        if (TXDEBUG) System.out.println("BEGIN TRANSACTION - '" + name + "'");
        // start a transaction
        dbConn.setAutoCommit(false);

        T ret = transaction();

        if (TXDEBUG) System.out.println("COMMIT TRANSACTION - '" + name + "'");
        dbConn.commit();
        return ret;

      } catch (NestedSQLException nestedException) {
        // nested transaction - rethrow exception
        if (TXDEBUG) System.out.println("Rethrow nested execption: " + nestedException.toString());
        // A failure from a nested call arrives here unwrapped. It skips the rollback and retry
        // below and goes straight to reportError.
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
        dbConn.rollback();
        // Only these SQLState values are retried. Any other SQLException is rolled back and
        // rethrown.
        if (sqlState != null && (
          sqlState.equals("40001") ||
            sqlState.equals("41000") ||
            sqlState.equals("HY000")
            )
          ) {
        // deadlock - retry
        System.out.println("Deadlock in '" + name+"' - pause and retry");
        try {
          // The pause grows by 200 ms per attempt (0 ms, then 200, then 400 and so on), and the
          // number of attempts has no upper limit.
          Thread.sleep(200 * retries++);
        } catch (InterruptedException ex1) {}
        continue;
        }
        // other exception - rethrow
        throw ex;
      } finally {
        // Runs on every pass, including a retry, so auto-commit is back on before the loop turns
        // it off again.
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
      T ret = transaction();
      // finish nested transaction
      if (TXDEBUG) System.out.println("END NESTED TRANSACTION - '" + name + "'");
      return ret;
      } catch (SQLException ex) {
      if (TXDEBUG) System.out.println("TRANSACTION '" + name + "' - throw nexted exception:" + ex.toString());
      // Wrapped so the outer execute can tell a nested failure from its own and rethrow it without
      // retrying.
      throw new NestedSQLException(ex);
      }
    }
    } catch (SQLException ex) {
    throw reportError(ex, name);
    }

  }

  protected abstract T transaction() throws SQLException;
  }

  /**
   * Transaction that returns no value.
   */
  private abstract class UpdateTransaction extends Transaction<Void> {

  public UpdateTransaction(String name) {
    super(name);
  }

  protected Void transaction() throws SQLException {
    updateTransaction();
    return null;
  }

  protected abstract void updateTransaction() throws SQLException;

  }

  private static final int ID_ALLOC_NUM = 25;

  /**
   * Hands out IDs from a block reserved in the maxId table, so only one call in ID_ALLOC_NUM goes
   * to the database. With maxId at 100 the table is moved to 125, this call returns 101, and the
   * next 24 calls return 102 to 125 from memory.
   */
  public int getNextID() {
  // Pre-decrement: a remainingIDs of 0 becomes -1 and a new block is reserved. This fast path runs
  // without the class lock.
  if (--remainingIDs >= 0)
    return ++nextID;

  // Serializes block reservation among all instances of the same subclass in this JVM. Other
  // processes are kept apart only by the conditional UPDATE.
  synchronized(getClass()) {
  assertNotInATransaction();

  Transaction<Integer> tx = new Transaction<Integer>("getNextID") {

    protected Integer transaction() throws SQLException {

    Statement sql = dbConn.createStatement();

    int retries = 0;
    while (true) {
      ResultSet rset = sql.executeQuery("SELECT maxId FROM maxId");
      rset.next();
      nextID = rset.getInt(1);

      // Compare-and-set: the row changes only if maxId still holds the value just read. A count of
      // 0 means another writer moved it first, and the read is repeated.
      int success = sql.executeUpdate("UPDATE maxId SET maxId=" +
        (nextID + ID_ALLOC_NUM) + " WHERE maxId=" + nextID);

      if (success == 1) {
      // no problem
      sql.close();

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
      // Commits before the retry so the next SELECT runs in a fresh transaction. After 100 failed
      // attempts the call gives up with a RuntimeException.
      dbConn.commit();
      }
    }
    }
  };
  int nid = tx.execute().intValue();
  return nid;
  }

  }

  public Integer getCurrentMaxID() {
  try {
    Statement sql = dbConn.createStatement();
    ResultSet rset = sql.executeQuery("SELECT maxId FROM maxId");
    rset.next();
    int maxId = rset.getInt(1);

    sql.close();

    return(new Integer(maxId));
  } catch (SQLException ex) {
    throw reportError(ex, "getCurrentMaxID");
  }
  }

  /**
   * Never throws. It returns false when called outside lock/unlock (dbConn null) or when the
   * insert fails, but the console line is always printed.
   */
  public boolean logAction(int catalogId, int numClips,
               String action, String name, int type) {
  try {
    System.out.println(action +
      (name == null ? "" : " \"" + name + "\"") +
      " (id=" + catalogId + ", numClips=" + numClips + ") " +
      logUser + " @ " + logHost);
  if (dbConn == null) return false; // not connected

    // No column list is given, so the nine values must follow the auditLog column order.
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

    // Inside a transaction, this commit also commits the caller's pending work.
    if (!dbConn.getAutoCommit()) {
      dbConn.commit();
    }

  } catch (Exception e) {
    System.out.println("** Failed to log event: " + e);
    return false;
  }

  return true;
  }

  /**
   * Returns -1 without access control and 0 when no permission row matches. isOwnClip, if given,
   * is a one-element array that is set only when a row is found.
   */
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

  /**
   * Same result rules as getClipPermission: -1 without access control, 0 when no row matches.
   */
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

  // Anonymous users (clientUserID below 0) pass only when anonymous access is allowed, the 0x80
  // bit is not requested, and no specific group is asked for.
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

}
