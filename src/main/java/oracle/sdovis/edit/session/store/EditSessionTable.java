/*
 * Stores edit session records in a database table and reads them back as EditSessionDescriptor
 * objects. A caller fills the record through the setters and then calls insert, update or delete.
 * Each of these takes a connection from the named data source, matches the row on the upper-cased
 * name and editor, commits and closes. getEditSession instead runs a lookup query and copies the
 * row's fields into a new descriptor. The m-prefixed fields are shared by all paths:
 * updateLocalData fills them from a result row, insert and update write them out, and a successful
 * delete clears them.
 */
package oracle.sdovis.edit.session.store;

import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.edit.session.EditSessionDescriptor;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class EditSessionTable extends DBTable implements EditSessionStore
{

    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    // Data
    private String mName = null;
    private String mDescription = null;
    private String mEditUser = null;
    /**
     * Null means no edit area; insert then binds an SQL NULL geometry, and update clears the
     * column.
     */
    private JGeometry mEditArea = null;
    private String mWorkspace = null;
    private String mStatus = null;
    /**
     * Kept in the DEFINITION CLOB rather than a plain column; updateLocalData sets it to null when
     * the CLOB cannot be read.
     */
    private String mDefinition = null;

    // Interface
    public EditSessionTable(String tableName, String dataSourceName)
    {
        super(tableName, dataSourceName);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setEditUser(String user)
    {
        mEditUser = user;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void setDefinition(String definition)
    {
        mDefinition = definition;
    }

    public void setEditArea(JGeometry editArea)
    {
        mEditArea = editArea;
    }

    public void setWorkspace(String workspace)
    {
        mWorkspace = workspace;
    }

    public void setStatus(String status)
    {
        mStatus = status;
    }

    /**
     * Returns null unless the data source, name and editor are all set and a matching row exists;
     * query errors are logged, not thrown. Both values are upper-cased and have their single
     * quotes doubled before being placed in the query text, so "o'neil" is matched as 'O''NEIL'.
     */
    public EditSessionDescriptor getEditSession(String name, String edit_user)
    {
        EditSessionDescriptor session = null;
        if(mDataSource != null && name != null && edit_user != null)
        {
            try
            {
                query("select * from user_sdo_edit_sessions where name = '" +
                      name.toUpperCase().replace("'", "''") + "' and editor = '" +
                      edit_user.toUpperCase().replace("'", "''") + "'");
                // The descriptor is built from the m-prefixed fields, the same ones
                // updateLocalData fills from a result row; only the first matching row is used.
                if(next())
                {
                    session = new EditSessionDescriptor(mName);
                    session.setDescription(mDescription);
                    session.setEditor(mEditUser);
                    session.setArea(mEditArea);
                    session.setWorkspace(mWorkspace);
                    session.setStatus(mStatus);
                    session.setDefinition(mDefinition);
                    return session;
                }
            }
            catch(Exception e)
            {
                log.severe(e.getMessage());
            }
            finally
            {
                // closeQuery runs on every path, including the early return, and its own failure
                // is ignored so it cannot replace the result.
                try
                {
                    closeQuery();
                }
                catch(Exception e)
                {
                };
            }
        }
        return session;
    }

    /**
     * Releases the table's resources through DBTable.close when the object is garbage-collected; a
     * close failure is ignored.
     */
    protected void finalize()
    {
        try
        {
            super.close();
        }
        catch(SQLException e)
        {
        };
    }

    // Delete
    protected void initDeleteStatement() throws SQLException
    {
        // Prepared once and reused while the field stays set; the table name is placed in the SQL
        // text, while name and editor are bound.
        if(this.mDeleteStatement == null)
        {
            this.mDeleteStatement =
                this.mConnection.prepareStatement("DELETE FROM " + 
                                                  this.mTableName + " WHERE name = ? and editor = ?");
        }
    }

    // Insert
    protected void initInsertStatement() throws SQLException
    {
        if(this.mInsertStatement == null)
        {
            // The definition starts as empty_clob() because its content is written afterwards
            // through a locator; the six bound values follow the column order name, description,
            // editor, area, workspace, status.
            this.mInsertStatement =
                this.mConnection.prepareStatement("INSERT INTO " + 
                                                  this.mTableName + "(name," +
                                                                   "description,editor," + 
                                                                   "area,workspace," + 
                                                                   "status,definition)" + 
                                                                   " VALUES(?, ?, ?, ?, ?, ?, empty_clob())");
        }
    }

    // Update
    protected void initUpdateStatement() throws SQLException
    {
        if(mUpdateStatement == null)
        {
            // The select list order fixes the indexes update() uses: 1 description, 2 area, 3
            // status, with definition read by name. The updatable cursor with FOR UPDATE lets the
            // row be changed through the result set and keeps it locked until commit.
            mUpdateStatement =
                this.mConnection.prepareStatement("select description, area, status, definition " + 
                                                  "from USER_SDO_EDIT_SESSIONS " + 
                                                  "where name = ? and editor = ? for update",
                                                  ResultSet.TYPE_SCROLL_SENSITIVE,
                                                  ResultSet.CONCUR_UPDATABLE);
        }
    }


    /**
     * The area is read by position 4 rather than by name, so it depends on the column order of the
     * queried table; a geometry that fails to load becomes null instead of an error.
     */
    protected void updateLocalData() throws SQLException
    {
        this.mName = this.mResultSet.getString("NAME");
        this.mDescription = this.mResultSet.getString("DESCRIPTION");
        this.mEditUser = this.mResultSet.getString("EDITOR");
        try
        {
            this.mEditArea =
                    JDBCUtil.loadGeometry(this.mResultSet, 4, false);
        }
        catch(Exception e)
        {
            this.mEditArea = null;
        }
        this.mWorkspace = this.mResultSet.getString("WORKSPACE");
        this.mStatus = this.mResultSet.getString("STATUS");
        CLOB definition = (CLOB) mResultSet.getObject("DEFINITION");
        try
        {
            // The whole CLOB is read in one getSubString call starting at 1, since CLOB positions
            // are 1-based; its length is cast to int, and an SQLException leaves the definition
            // null.
            StringBuffer sb =
                new StringBuffer(definition.getSubString(1, (int) definition.length()));
            mDefinition = sb.toString();
        }
        catch(SQLException e)
        {
            mDefinition = null;
        }
    }


    public int delete() throws SQLException
    {
        // Name and editor must be set, because both are upper-cased before binding. The connection
        // is closed on every exit, but the fields are cleared only after a successful delete, so
        // the object must be refilled before another write.
        this.mConnection =
                ((DBDataSource) DSManager.get(this.mDataSource)).getConnection();
        int rowsAffected = 0;
        try
        {
            initDeleteStatement();
            this.mDeleteStatement.setString(1, this.mName.toUpperCase());
            this.mDeleteStatement.setString(2, this.mEditUser.toUpperCase());
            rowsAffected = this.mDeleteStatement.executeUpdate();
            this.mConnection.commit();
        }
        finally
        {
            close();
        }
        mName = null;
        mDefinition = null;
        mEditUser = null;
        mEditArea = null;
        mWorkspace = null;
        mStatus = null;
        mDescription = null;
        return rowsAffected;
    }

    public int insert() throws SQLException
    {
        int rowsAffected = 0;
        STRUCT editAreaSTRUCT = null;
        PreparedStatement stmt = null;
        // Holds the connection's original auto-commit setting so the finally block can restore it
        // on every exit.
        boolean commit_mode = false;
        DBDataSource dataSource =
            (DBDataSource) DSManager.get(this.mDataSource);

        try
        {
            this.mConnection = dataSource.getConnection();
            commit_mode = this.mConnection.getAutoCommit();
            this.mConnection.setAutoCommit(false);
            initInsertStatement();

            this.mInsertStatement.setString(1, mName.toUpperCase());
            this.mInsertStatement.setString(2, mDescription);
            // The editor is required, since the follow-up select and delete upper-case it.
            if(mEditUser == null)
                throw new SQLException("No editor set for edit session " + mName);
            this.mInsertStatement.setString(3, mEditUser == null ? null : mEditUser.toUpperCase());

            // A geometry that JGeometry.store cannot convert is treated like a missing area, so
            // the row is still inserted, with a null area.
            try
            {
                if(mEditArea != null)
                    editAreaSTRUCT =
                            JGeometry.store(mEditArea, mConnection);
            }
            catch(Exception e)
            {
                editAreaSTRUCT = null;
            }

            // Binding a null object column needs its SQL type name, hence Types.STRUCT with
            // MDSYS.SDO_GEOMETRY.
            if(editAreaSTRUCT != null)
                this.mInsertStatement.setObject(4, editAreaSTRUCT);
            else
                this.mInsertStatement.setNull(4, Types.STRUCT,
                                              "MDSYS.SDO_GEOMETRY");
            this.mInsertStatement.setString(5, mWorkspace);
            this.mInsertStatement.setString(6, mStatus);

            rowsAffected = this.mInsertStatement.executeUpdate();

            // needed for updating the clob
            this.mConnection.commit();
            this.mConnection.setAutoCommit(false);

            // The row is read back by its key with FOR UPDATE to get the empty CLOB locator
            // inserted above and to lock the row while it is filled.
            String query =
                "SELECT definition FROM " + this.mTableName +
                " WHERE name=? and editor=? FOR UPDATE";
            stmt =
                    ((OracleConnection) this.mConnection).prepareStatement(query);
            stmt.setString(1, mName.toUpperCase());
            stmt.setString(2, mEditUser.toUpperCase());
            log.finest("Query: " + query);

            try
            {
                this.mResultSet = stmt.executeQuery();
            }
            catch(SQLException e)
            {
                // Auto-commit is restored and the connection closed before delete(), which opens
                // its own connection.
                log.severe(e.getMessage());
                this.mConnection.setAutoCommit(commit_mode);
                close();
                // remove the inserted row before rethrowing
                delete();
                throw e;
            }

            // Need the select for update cursor to populate the Clob
            if(!this.mResultSet.next())
            {
                // If the just-committed row cannot be found, it is deleted, and the method returns
                // delete()'s row count rather than the insert count, for example 0 when nothing
                // matched.
                log.severe("Cannot query " + this.mTableName +
                           "! The inserted row is deleted.");
                this.mConnection.setAutoCommit(commit_mode);
                close();
                return delete();
            }

            // The Oracle result set yields a writable locator for the locked row; the second
            // commit makes the written definition permanent.
            CLOB clob =
                ((OracleResultSet) (this.mResultSet)).getCLOB("DEFINITION");
            Util.putClobContents(clob, mDefinition);
            this.mConnection.commit();
        }
        catch(IOException e)
        {
            // The rollback undoes only the CLOB write, because the row itself was already
            // committed, so delete() is needed to remove it; the IOException is then rethrown
            // wrapped in an SQLException.
            log.severe(e.getMessage());
            this.mConnection.rollback();
            this.mConnection.setAutoCommit(commit_mode);
            close();
            // remove the inserted row before rethrowing
            delete();
            throw new SQLException(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
            }
            catch(Exception e)
            {
            };
            // Restores the saved auto-commit mode before closing, including on error paths that
            // already restored it.
            if(this.mConnection != null)
                this.mConnection.setAutoCommit(commit_mode);
            close();
        }
        return rowsAffected;
    }

    /**
     * Rewrites description, area, status and definition of the row matched by upper-cased name and
     * editor in one transaction through the updatable cursor; name, editor and workspace are not
     * changed.
     */
    public int update() throws SQLException
    {
        STRUCT editAreaSTRUCT = null;
        boolean commit_mode = false;
        ResultSet rs = null;
        DBDataSource dataSource =
            (DBDataSource) DSManager.get(this.mDataSource);
        try
        {
            this.mConnection = dataSource.getConnection();
            commit_mode = this.mConnection.getAutoCommit();
            this.mConnection.setAutoCommit(false);
            initUpdateStatement();
            this.mUpdateStatement.setString(1, mName.toUpperCase());
            this.mUpdateStatement.setString(2, mEditUser.toUpperCase());
            rs = this.mUpdateStatement.executeQuery();
            rs.next();

            rs.updateString(1, mDescription);
            try
            {
                if(mEditArea != null)
                    editAreaSTRUCT =
                            JGeometry.store(mEditArea, mConnection);
            }
            catch(Exception e)
            {
                editAreaSTRUCT = null;
            }

            // Passing null clears the stored area, so an unset or unconvertible edit area removes
            // any existing one.
            rs.updateObject(2, editAreaSTRUCT);
            rs.updateString(3, mStatus);

            // trim(0) empties the stored definition before the new one is written through the
            // locked row's locator, ahead of updateRow and commit.
            Clob clob = rs.getClob("definition");
            ((CLOB) clob).trim(0);
            Util.putClobContents(clob, mDefinition);
            rs.updateRow();
            this.mConnection.commit();
        }
        catch(IOException e)
        {
            // A failed CLOB write is rolled back and reported as an SQLException.
            this.mConnection.rollback();
            throw new SQLException(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.close();
            }
            catch(Exception e)
            {
            };

            // Restores the caller's auto-commit mode before the connection is closed, on success
            // and failure alike.
            if(this.mConnection != null)
                this.mConnection.setAutoCommit(commit_mode);
            close();
        }
        return 1;
    }
}
