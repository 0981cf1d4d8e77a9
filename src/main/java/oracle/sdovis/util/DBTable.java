package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.ds.DSManager;

/**
 * Base of the classes that keep one kind of metadata in a database table of
 * a data source (themes, base maps, tile layers, edit sessions). A subclass
 * holds one row in its fields: query(...) runs a select, next() moves to the
 * next row and copies it into the fields through updateLocalData(), and
 * insert, update and delete write the fields back through the statements the
 * subclass prepares.
 */
public abstract class DBTable
{
  protected String mDataSource;
  protected String mTableName;
  /** The data source's owner (schema user), or null when it has none. */
  protected String mUser;
  protected Connection mConnection;
  protected ResultSet mResultSet;
  protected PreparedStatement mInsertStatement;
  protected PreparedStatement mUpdateStatement;
  protected PreparedStatement mDeleteStatement;
  /** The statement query(String) opened, closed by closeQuery(). */
  private Statement mQueryStatement;

  public DBTable(String dataSourceName, String tableName)
  {
    mDataSource = dataSourceName;
    mTableName = tableName;
    DataSourceI ds = DSManager.get(dataSourceName);
    mUser = (ds == null) ? null : ds.getOwner();
  }

  public abstract int insert() throws SQLException;

  public abstract int update() throws SQLException;

  public abstract int delete() throws SQLException;

  protected abstract void initInsertStatement() throws SQLException;

  protected abstract void initUpdateStatement() throws SQLException;

  protected abstract void initDeleteStatement() throws SQLException;

  /** Copies the current row of mResultSet into the subclass's fields. */
  protected abstract void updateLocalData() throws SQLException;

  /** Runs a select on the table's data source; a connection is taken when none is open. */
  protected void query(String sql) throws SQLException
  {
    if (mConnection == null || mConnection.isClosed())
      mConnection = DSUtil.getDBConnection(mDataSource, null);
    mQueryStatement = mConnection.createStatement();
    mResultSet = mQueryStatement.executeQuery(sql);
  }

  /** Runs a prepared select; the statement stays the caller's to close. */
  protected void query(PreparedStatement s) throws SQLException
  {
    mResultSet = s.executeQuery();
  }

  /**
   * Moves to the next row of the last query and copies it into the fields.
   * @return false when there is no further row
   */
  protected boolean next() throws SQLException
  {
    if (mResultSet == null || !mResultSet.next())
      return false;
    updateLocalData();
    return true;
  }

  /**
   * Deletes the row of the (upper-cased) name on a new connection and leaves the delete
   * uncommitted, for an insert on that connection to commit with its row or roll back.
   */
  protected void deleteUncommitted(String name) throws SQLException
  {
    mConnection = DSUtil.getDBConnection(mDataSource, null);
    try
    {
      initDeleteStatement();
      mDeleteStatement.setString(1, name);
      mDeleteStatement.executeUpdate();
    }
    catch (SQLException | RuntimeException e)
    {
      close();
      throw e;
    }
  }

  /** Closes the last query's result set and statement, and the connection. */
  protected void closeQuery() throws SQLException
  {
    try
    {
      if (mResultSet != null)
        mResultSet.close();
      if (mQueryStatement != null)
        mQueryStatement.close();
    }
    finally
    {
      mResultSet = null;
      mQueryStatement = null;
      closeConnection();
    }
  }

  /** Closes the prepared statements, any open query and the connection. */
  public void close() throws SQLException
  {
    try
    {
      if (mInsertStatement != null)
        mInsertStatement.close();
      if (mUpdateStatement != null)
        mUpdateStatement.close();
      if (mDeleteStatement != null)
        mDeleteStatement.close();
    }
    finally
    {
      mInsertStatement = null;
      mUpdateStatement = null;
      mDeleteStatement = null;
      closeQuery();
    }
  }

  private void closeConnection() throws SQLException
  {
    Connection c = mConnection;
    mConnection = null;
    if (c != null && !c.isClosed())
      c.close();
  }
}
