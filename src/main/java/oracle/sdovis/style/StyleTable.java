/*
 * Holds one style row in its fields and writes it to the named table through insert, update or
 * delete. Each of these opens a connection from the data source and prepares its statement if none
 * is held yet. It then binds the fields, executes, commits when auto-commit is off, and closes in
 * a finally block. updateLocalData goes the other way, filling the fields from the current row of
 * mResultSet. Every write upper-cases the name, so a name must be set before insert, update or
 * delete is called.
 */
package oracle.sdovis.style;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;

/**
 * A table of styles (USER_SDO_STYLES or one of its kind) read and written a row at a time: name,
 * type, description, definition and image.
 */
public class StyleTable extends DBTable
{
  /**
   * The style name, kept here exactly as set, though every write stores it upper-cased.
   */
  String mName = null;
  /** The type's code (StyleUtils.getTypeCodeFromName). */
  int mType = 0;
  String mDescription = null;
  StringBuffer mDefinition = null;
  byte[] mImage = null;

  /**
   * @param dataSourceName the data source the table is in
   * @param tableName the table's name
   */
  public StyleTable(String dataSourceName, String tableName)
  {
    super(dataSourceName, tableName);
  }

  public String getName() { return mName; }
  public void setName(String name) { mName = name; }

  public int getType() { return mType; }
  /** @param type the type's name, e.g. COLOR or MARKER */
  public void setType(String type) { mType = StyleUtils.getTypeCodeFromName(type); }

  public String getDescription() { return mDescription; }
  public void setDescription(String description) { mDescription = description; }

  public StringBuffer getDefinition() { return mDefinition; }
  public void setDefinition(StringBuffer definition) { mDefinition = definition; }

  public byte[] getImageData() { return mImage; }
  public void setImage(byte[] image) { mImage = image; }

  /** Inserts the style held as a new row. */
  public int insert() throws SQLException
  {
    mConnection = DSUtil.getDBConnection(mDataSource, null);
    try {
      initInsertStatement();
      // Upper-casing here and in update and delete means a name set as c.red still matches the row
      // written as C.RED.
      mInsertStatement.setString(1, mName.toUpperCase());
      mInsertStatement.setString(2, StyleUtils.getTypeNameFromCode(mType));
      mInsertStatement.setString(3, mDescription);
      mInsertStatement.setString(4, mDefinition == null ? null : mDefinition.toString());
      // A missing image is bound as a typed SQL NULL of type BLOB.
      if (mImage == null)
        mInsertStatement.setNull(5, Types.BLOB);
      else
        mInsertStatement.setBytes(5, mImage);
      int count = mInsertStatement.executeUpdate();
      // JDBC rejects commit on an auto-commit connection, so commit is called only when
      // auto-commit is off.
      if (!mConnection.getAutoCommit())
        mConnection.commit();
      return count;
    }
    finally {
      // Runs even when binding or executing throws, so close() is reached on every path out of the
      // method.
      close();
    }
  }

  /** Deletes the row of the style held, and forgets the style. */
  public int delete() throws SQLException
  {
    mConnection = DSUtil.getDBConnection(mDataSource, null);
    try {
      initDeleteStatement();
      mDeleteStatement.setString(1, mName.toUpperCase());
      int count = mDeleteStatement.executeUpdate();
      if (!mConnection.getAutoCommit())
        mConnection.commit();
      // The fields are cleared only after the delete and commit succeed; an exception from
      // executeUpdate or commit skips this and leaves them as they were.
      mName = null;
      mType = 0;
      mDescription = null;
      mDefinition = null;
      mImage = null;
      return count;
    }
    finally {
      close();
    }
  }

  /** Writes the style held over the row of its name. */
  public int update() throws SQLException
  {
    mConnection = DSUtil.getDBConnection(mDataSource, null);
    try {
      initUpdateStatement();
      mUpdateStatement.setString(1, StyleUtils.getTypeNameFromCode(mType));
      mUpdateStatement.setString(2, mDescription);
      mUpdateStatement.setString(3, mDefinition == null ? null : mDefinition.toString());
      if (mImage == null)
        mUpdateStatement.setNull(4, Types.BLOB);
      else
        mUpdateStatement.setBytes(4, mImage);
      // The name binds the fifth placeholder, the one in the WHERE clause; a count of 0 means no
      // row had that name and nothing was written.
      mUpdateStatement.setString(5, mName.toUpperCase());
      int count = mUpdateStatement.executeUpdate();
      if (!mConnection.getAutoCommit())
        mConnection.commit();
      return count;
    }
    finally {
      close();
    }
  }

  protected void initInsertStatement() throws SQLException
  {
    // The statement is prepared once and reused while the field stays non-null; the table name is
    // concatenated because JDBC cannot bind identifiers.
    if (mInsertStatement == null)
      mInsertStatement = mConnection.prepareStatement(
        "INSERT INTO " + mTableName + " (NAME, TYPE, DESCRIPTION, DEFINITION, IMAGE) " +
        "VALUES (?, ?, ?, ?, ?)");
  }

  protected void initDeleteStatement() throws SQLException
  {
    if (mDeleteStatement == null)
      mDeleteStatement = mConnection.prepareStatement(
        "DELETE FROM " + mTableName + " WHERE name = ?");
  }

  protected void initUpdateStatement() throws SQLException
  {
    if (mUpdateStatement == null)
      mUpdateStatement = mConnection.prepareStatement(
        "UPDATE " + mTableName + " SET TYPE = ?, DESCRIPTION = ?, DEFINITION = ?, IMAGE = ? " +
        "WHERE name = ?");
  }

  /** Copies the current row of the query into the fields. */
  protected void updateLocalData() throws SQLException
  {
    mName = mResultSet.getString("NAME");
    mType = StyleUtils.getTypeCodeFromName(mResultSet.getString("TYPE"));
    mDescription = mResultSet.getString("DESCRIPTION");
    // Clob positions start at 1, so getSubString(1, length) reads the whole definition.
    Clob clob = mResultSet.getClob("DEFINITION");
    mDefinition = (clob == null) ? null :
                  new StringBuffer(clob.getSubString(1, (int)clob.length()));
    Blob blob = mResultSet.getBlob("IMAGE");
    // An empty BLOB reads back as null, the same as a missing image.
    mImage = (blob == null || blob.length() == 0) ? null : blob.getBytes(1, (int)blob.length());
  }
}
