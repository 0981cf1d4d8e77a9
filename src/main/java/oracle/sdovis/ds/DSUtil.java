/*
 * Hands out JDBC connections from data sources registered in DSManager and takes them back, tying
 * each session to a web user when the data source asks for it. getDBConnection always turns
 * autocommit off, then either opens a proxy session for the user or calls the data source's PL/SQL
 * package set_user. closeDBConnection undoes this with clear_user, ends any proxy session and
 * closes the connection, so both should be called with the same data source name. The rest makes
 * sure three SQL collection types exist and resolves array descriptors for them.
 */
package oracle.sdovis.ds;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.UserIdentity;
import oracle.sql.ArrayDescriptor;

public class DSUtil {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * These names are not final, but the DDL strings below copy them once at class load, so a later
   * change alters what getArrayDescriptor looks up without altering what createArrayTypes creates.
   */
  public static String STRING_TABLE_TYPE = "MV_STRINGLIST";
  public static String NUMBER_TABLE_TYPE = "MV_NUMBERLIST";
  public static String DATE_TABLE_TYPE = "MV_DATELIST";

  /**
   * Every path that yields a connection turns autocommit off, so callers must commit their own
   * work. A missing data source throws. A null context, a null identity or no name for the data
   * source's web user type all fall back to a plain connection with no user set.
   */
  public static final Connection getDBConnection(String dsName,
                                                 VisContext loginCtx) throws SQLException {
    Connection dbc = null;

    // If a data source of another kind is registered under this name, the cast throws
    // ClassCastException.
    DBDataSource ds = (DBDataSource) DSManager.get(dsName);
    if (ds == null) {
      throw new SQLException("data-src object not found.");
    }

    if (loginCtx == null) {
      dbc = ds.getConnection();
      if (dbc != null)
        dbc.setAutoCommit(false);
      return dbc;
    }

    UserIdentity userIdentity = loginCtx.getUserIdentity();
    if (userIdentity == null) {
      dbc = ds.getConnection();
      if (dbc != null)
        dbc.setAutoCommit(false);
      return dbc;
    }

    // The identity holds names per web user type, and the data source's own type selects which
    // name applies here.
    String userName = (String) userIdentity.getUserNames().
      get(ds.getWebUserType());
    if (userName == null) {
      dbc = ds.getConnection();
      if (dbc != null)
        dbc.setAutoCommit(false);
      return dbc;
    };

    // On the proxy path the user is carried by the PROXY_USER_NAME property and set_user is never
    // called.
    if (ds.useProxySession()) {
      Properties prop = new Properties();
      prop.put("PROXY_USER_NAME", userName);
      dbc = ds.getProxyConnection(ds.getProxyType(), prop);
      if (dbc != null)
        dbc.setAutoCommit(false);
      return dbc;
    }

    dbc = ds.getConnection();
    if (dbc != null)
      dbc.setAutoCommit(false);

    String packageName = ds.getUserInfoPackageName();
    // set_user runs only when a package is configured and the data source has it marked valid;
    // otherwise the plain connection is returned as is.
    if (packageName != null && userName != null) {
      if (!ds.isUserIfnoPackageValid()) {
        // the package specified by the data source is invalid
        return dbc;
      }

      try {
        // The package name is spliced into the JDBC escape syntax, so a package P gives {CALL
        // P.set_user(?)}.
        String plsqlStr = "{CALL " + packageName + ".set_user(?)}";
        CallableStatement cs = dbc.prepareCall(plsqlStr);
        try {
          cs.setString(1, userName);
          cs.executeUpdate();
        } finally {
          cs.close();
        }
        // Because autocommit is off, this commit ends the transaction opened by set_user before
        // the connection reaches the caller.
        dbc.commit();
        log.finest("package " + packageName +
                   ".set_user called for :" + userName + ".");
      } catch (Exception e) {
        // A failure here is only logged; the caller still gets the connection, just without the
        // user set.
        log.log(Level.WARNING,
                "Error setting web user info in the database.", e);
      }
    }

    return dbc;
  }

  /**
   * A null connection throws at once, and a null name closes the connection first and then throws.
   * Otherwise clear_user runs when the package is valid, any proxy session is closed, and the
   * finally block closes the connection whatever failed before.
   */
  public static final void closeDBConnection(Connection dbc,
                                             String dsName) {
    if (dbc == null) {
      throw new IllegalArgumentException("Null connection found.");
    }
    if (dsName == null) {
      try {
        dbc.close();
      } catch (Exception exp) {
      }
      throw new IllegalArgumentException("Null data source found.");
    }

    try {
      DBDataSource ds = (DBDataSource) DSManager.get(dsName);
      if (ds != null) {
        String packageName = ds.getUserInfoPackageName();
        // only clear the user when the package specified by the data source is valid
        if (packageName != null && ds.isUserIfnoPackageValid()) {
          try {
            String plsqlStr = "{CALL " + packageName + ".clear_user()}";
            CallableStatement cs = dbc.prepareCall(plsqlStr);
            cs.executeUpdate();
            cs.close();
            log.finest("package " + packageName + ".clear_user called.");
          } catch (Exception exp) {
            log.log(Level.WARNING,
                    "Error clearing web user info in the database.", exp);
          }
        }
      }
      if (dbc instanceof OracleConnection) {
        OracleConnection oc = (OracleConnection) dbc;
        // The proxy session is closed with the PROXY_SESSION flag before the physical close in the
        // finally block.
        if (oc.isProxySession()) {
          oc.close(OracleConnection.PROXY_SESSION);
        }
      }
    } catch (Exception exp) {
      log.log(Level.WARNING, exp.getMessage());
    } finally {
      try {
        dbc.close();
      } catch (Exception exp) {
      }
    }
  }

  /**
   * Probes a package by really calling its clear_user: it returns true when the call completes and
   * false, after logging, on any exception.
   */
  public static boolean validPLSQLPackage(Connection dbc, String packageName) {
    if (dbc == null)
      throw new IllegalArgumentException("invalid/null connection.");

    try {
      String plsqlStr = "{CALL " + packageName + ".clear_user()}";
      CallableStatement cs = dbc.prepareCall(plsqlStr);
      try {
        cs.executeUpdate();
      } finally {
        cs.close();
      }
      log.finest("package " + packageName +
                 ".clear_user called. The package is valid.");
      return true;
    } catch (Exception exp) {
      log.log(Level.WARNING,
              "Error clearing web user info in the database.", exp);
      return false;
    }

  }

  /**
   * Built once at class load from the type names above; the same text is run by createArrayTypes
   * and printed in warnings for manual use.
   */
  static String arrayDDL1 =
    "CREATE or REPLACE type " + STRING_TABLE_TYPE + " as TABLE of VARCHAR2(1000)";
  static String arrayDDL2 =
    "CREATE or REPLACE type " + NUMBER_TABLE_TYPE + " as TABLE of NUMBER";
  static String arrayDDL3 =
    "CREATE or REPLACE type " + DATE_TABLE_TYPE + " as TABLE of DATE";

  /**
   * Lookups go through getArrayDescriptor with warnings suppressed, and if all three types resolve
   * nothing is run. Each missing type then gets its own try block, so one failed DDL does not stop
   * the others. schemaName is used only in the log advice.
   */
  public static void createArrayTypes(Connection dbCon,
                                      String schemaName) {
    ArrayDescriptor ad1 = null;
    ArrayDescriptor ad2 = null;
    ArrayDescriptor ad3 = null;

    ad1 = getArrayDescriptor(dbCon, "string", true);
    ad2 = getArrayDescriptor(dbCon, "number", true);
    ad3 = getArrayDescriptor(dbCon, "date", true);
    if (ad1 != null && ad2 != null && ad3 != null)
      return;

    Statement stmt = null;

    try {
      stmt = dbCon.createStatement();
    } catch (Exception exp) {
      log.log(Level.SEVERE, "Cannot create a statement.", exp);
    }

    try {
      if (ad1 == null) {
        stmt.executeUpdate(arrayDDL1);
        log.info("SQL array type created by MapViewer: " + STRING_TABLE_TYPE);
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE,
              "Cannot create SQL array type " + STRING_TABLE_TYPE + ".", exp);
      log.log(Level.WARNING,
              "Make sure you run the following in the schema of " + schemaName +
              ":\n " + arrayDDL1);
    }
    try {
      if (ad2 == null) {
        stmt.executeUpdate(arrayDDL2);
        log.info("SQL array type created by MapViewer: " + NUMBER_TABLE_TYPE);
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE,
              "Cannot create SQL array type " + NUMBER_TABLE_TYPE + ".", exp);
      log.log(Level.WARNING,
              "Make sure you run the following in the schema of " + schemaName +
              ":\n " + arrayDDL2);
    }
    try {
      if (ad3 == null) {
        stmt.executeUpdate(arrayDDL3);
        log.info("SQL array type created by MapViewer: " + DATE_TABLE_TYPE);
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE,
              "Cannot create SQL array type " + DATE_TABLE_TYPE + ".", exp);
      log.log(Level.WARNING,
              "Make sure you run the following in the schema of " + schemaName +
              ":\n " + arrayDDL3);
    }

    try {
      stmt.close();
    } catch (Exception exp) {}
  }

  /**
   * elementType is matched case-insensitively against string, number and date; any other value
   * warns and returns null even when suppressWarning is true. The connection's descriptor cache is
   * tried first, then createDescriptor. Any exception, including one from a connection that is not
   * an OracleConnection, yields null.
   */
  public static ArrayDescriptor getArrayDescriptor(Connection dbc,
                                                   String elementType,
                                                   boolean suppressWarning) {
    String tyname = "";

    if ("STRING".equalsIgnoreCase(elementType))
      tyname = STRING_TABLE_TYPE;
    else if ("NUMBER".equalsIgnoreCase(elementType))
      tyname = NUMBER_TABLE_TYPE;
    else if ("DATE".equalsIgnoreCase(elementType))
      tyname = DATE_TABLE_TYPE;
    else {
      log.warning("Invalid array element type: " + elementType);

      return null;
    }

    try {
      OracleConnection oc = (OracleConnection)dbc;
  	  ArrayDescriptor ad = (ArrayDescriptor)oc.getDescriptor(tyname);
  	  if (ad == null) {
  	    ad = ArrayDescriptor.createDescriptor(tyname, dbc);
      }
  	  return ad;
    } catch (Exception exp) {
      if (!suppressWarning) {
        log.warning("Unable to get or create SQL array type: " + tyname);
        log.warning("Make sure you have created the 3 SQL types in your database:\n" +
                    arrayDDL1 + "\n" +
                    arrayDDL2 + "\n" +
                    arrayDDL3 + "\n");
      }
      return null;
    }
  }


}
