package oracle.sdovis.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * This class provides utility functions for Oracle Spatial Workspace Management support.
 */
public class ORAWorkspaceJDBCUtil
{
	private static final Logger log =
	    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/*
	 * Gets an array of strings that represents the list of the workspaces for a specified
	 * database user.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @return A string array of workspaces that can be null.
	 */
	public static String[] getWorkspaces(Connection connection, String userName)
	                                                                            throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select workspace from all_workspaces where owner = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());

			rs = pstmt.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		} catch (Exception e) {
			flushError(sql, e);
			al = null;
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		// If the list is null, then return null
		if (al == null)
			return null;

		// Sort the array list
		if (al.size() > 0)
			Collections.sort(al);

		return al.toArray(new String [ al.size() ]);
	}

	/*
	 * Gets an array of strings that represents the list of child workspaces for the specified
	 * workspace.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param parentWorkspace The name of the parent workspace whose child workspaces are to be retrieved.
	 * If this parameter is null then the LIVE workspace is used.
	 * @return A string array of child workspaces that can be null.
	 */
	public static String[] getChildWorkspaces(Connection connection, String userName,
	                                          String parentWorkspace)
	                                                                 throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		String owner = userName;
		String parent = "LIVE";
		if (parentWorkspace != null)
			parent = parentWorkspace;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select workspace from all_workspaces where owner = ? and parent_workspace = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, parent);

			rs = pstmt.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		} catch (Exception e) {
			flushError(sql, e);
			al = null;
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		// If the list is null, then return null
		if (al == null)
			return null;

		// Sort the array list
		if (al.size() > 0)
			Collections.sort(al);

		return al.toArray(new String [ al.size() ]);
	}

	/*
	 * Gets an array of strings that represents the list of child workspaces for the specified
	 * workspace for the given table.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param tableName The name of the table.
	 * @param parentWorkspace The name of the parent workspace whose child workspaces are to be retrieved.
	 * @return A string array of child workspaces that can be null.
	 */
	public static String[] getTableChildWorkspaces(Connection connection, String userName,
	                                               String tableName, String parentWorkspace)
	                                                                                        throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");
		if (parentWorkspace == null)
			throw new Exception("Parent workspace name is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

          //1. get child workspaces for input workspace
          //2. get workspaces that has modification in table_name
          //3. overlap both tables to derive the result

			sql = "select a.workspace from " +
          "(select workspace from all_workspaces where owner = ? and parent_workspace = ? ) a, " +
          "(select distinct(workspace), table_name from all_wm_modified_tables " +
          "where workspace != ? " +
          "and table_name = ? ) b " +
          "where a.workspace = b.workspace";

			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, parentWorkspace);
			pstmt.setString(3, parentWorkspace);
			pstmt.setString(4, owner.toUpperCase() + "." + tableName.toUpperCase());

			rs = pstmt.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		} catch (Exception e) {
			log.severe(sql + "\n" + e.getMessage());
			al = null;
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		// If the list is null, then return null
		if (al == null)
			return null;

		// Sort the array list
		if (al.size() > 0)
			Collections.sort(al);

		return al.toArray(new String [ al.size() ]);
	}

	/*
	 * Gets the parent workspace name for the specified child workspace name.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param childWorkspace The name of the child workspace whose parent workspace is to be retrieved.
	 * @return A string that represents the name of the parent workspace.
	 */
	public static String getParentWorkspace(Connection connection, String userName, String childWorkspace)
	                                                                                                      throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (childWorkspace == null)
			throw new Exception("Child workspace name is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select parent_workspace from all_workspaces where owner = ? and workspace = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, childWorkspace);

			rs = pstmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
			else
				return null;
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}
	}

	/*
	 * Gets an array of strings that represents the list of savepoints for the given workspace.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param workspace The name of the workspace of interest.
	 * @return A string array of workspace save points.
	 */
	public static String[] getWorkspaceSavepoints(Connection connection, String userName,
	                                              String workspace)
	                                                               throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select savepoint from all_workspaces_savepoints where owner = ? and workspace = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, workspace);

			rs = pstmt.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		} catch (Exception e) {
			flushError(sql, e);
			al = null;
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		// If the list is null, then return null
		if (al == null)
			return null;

		// Sort the array list
		if (al.size() > 0)
			Collections.sort(al);

		return al.toArray(new String [ al.size() ]);
	}

	/*
	 * Gets the primary key attribute name for a given versioned table. Returns null if there is
	 * no primary key defined for the given table.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param tableName The name of the table containing the primary key to be retrieved.
	 * @return The name of the primary key column, or null.
	 */
	public static String getVersionedTablePrimaryKey(Connection connection, String userName,
	                                                 String tableName) throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("table name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select column_name from all_wm_ind_columns where owner = ? and " +
			      "table_name = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, tableName.toUpperCase());

			rs = pstmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
			else
				return null;
		} catch (Exception e) {
			flushError(sql, e);
			al = null;
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}
	}

	/*
	 * Sets the primary key for the given table based on the specified key column. Returns true
	 * if successful.
	 * @param connection An active connection to the Oracle database that contains the objects
	 * of interest.
	 * @param tableName The name of the table containing the primary key to be set.
	 * @param keyColumnName The name of the column to be set as primary key.
	 * @return true if successful.
	 */
	public static boolean setTablePrimaryKey(Connection connection, String tableName, String keyColumnName)
	                                                                                                 throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");
		if (keyColumnName == null)
			throw new Exception("Key column name is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		try {
			sql = "alter table " + tableName + " add primary key (" + keyColumnName + ")";
			pstmt = connection.prepareStatement(sql);
			pstmt.execute();
		} catch (Exception e) {
			log.severe(sql + "\n" + e.getMessage());
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		return true;
	}

	/*
	 * Determines if the given table is already enabled for versioning. Returns true
	 * if the table is already enabled for versioning and false otherwise.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param userName The name of the user whose workspaces are to be retrieved. If this parameter
	 * is not specified or is null, then the workspaces are retrieved for the current connection
	 * user.
	 * @param tableName The name of the table to check versioning for.
	 * @return true if the table already enabled for versioning.
	 */
	public static boolean isVersionedTable(Connection connection, String userName, String tableName)
	                                                                                                throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		String owner = userName;
		try {
			if (owner == null)
				owner = connection.getMetaData().getUserName();

			sql = "select table_name from all_wm_versioned_tables where " +
			      " owner = ? and table_name = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, tableName.toUpperCase());

			rs = pstmt.executeQuery();
			if (rs.next())
				return true;
		} catch (Exception e) {
			log.severe(sql + "\n" + e.getMessage());
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		return false;
	}

	/*
	 * Enables the given table for versioning. Returns true if successful.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the table to be versioned.
	 * @param workspaceName The name of the workspace that will be created by versioned table. If
	 * no workspace specified, then "NONE" is used.
	 * @param keepChanges If is set to true, specifies that the existing table is to be retained with
	 * its data intact. If set to false and there is already an existing table with that name,
	 * the existing table is replaced with of new one.
	 * @param options A string that may be used to operate options in versioning process.
	 * @return true if the table versioning is enabled.
	 */
	public static boolean enableVersioning(Connection connection, String tableName,
	                                       String workspaceName, boolean keepChanges,
	                                       String options)
	                                                      throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Data name is null");

		// Workspace name
		String formattedWorkspaceName = "NONE";
		if (workspaceName != null)
			formattedWorkspaceName = workspaceName;

		// Keep changes
		String formattedKeepChanges = "FALSE";
		if (keepChanges)
			formattedKeepChanges = "TRUE";

		String formattedOptions = null;
		if (options != null)
			formattedOptions = options;


		// Specify the SQL command.
		CallableStatement cstmt = null;
		String sql = null;
		if (formattedOptions == null)
			sql = "declare\n" +
		          "begin\n" +
		          "dbms_wm.EnableVersioning(?,?," + formattedKeepChanges + ");\n" +
		          "end;\n";
		else
            sql = "declare\n" +
            "begin\n" +
            "dbms_wm.EnableVersioning(?,?," + formattedKeepChanges + ",?);\n" +
            "end;\n";

		try {
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, tableName);
			cstmt.setString(2, formattedWorkspaceName);
			if (formattedOptions != null)
				cstmt.setString(3, formattedOptions);
			cstmt.execute();
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/* Disables versioning for the given table. Returns true if successful.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the versioned table to disable versioning for.
	 * @param keepDataInLiveWorkspace This parameter specifies whether the table should be cleaned
	 * and be available to the LIVE workspace.
	 * @param soloMode This parameter specifies if the version-enabled table metadata is deleted.
	 * @param online This parameter specifies if the table is accessed concurrently during the
	 * dismantling of metadata.
	 * @return true if the table versioning is disabled.
	 */
	public static boolean disableVersioning(Connection connection, String tableName,
	        boolean keepDataInLiveWorkspace,
	        boolean soloMode,
	        boolean online)
	throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");

		String formattedKeepDataInLiveWorkspace = "FALSE";
		if (keepDataInLiveWorkspace)
			formattedKeepDataInLiveWorkspace = "TRUE";

		String formattedSoloMode = "FALSE";
		if (soloMode)
			formattedSoloMode = "TRUE";

		String formattedOnline = "FALSE";
		if (online)
			formattedOnline = "TRUE";


		// Specify the SQL command.
		CallableStatement cstmt = null;
		String sql = "declare\n" +
		             "begin\n" +
		             "dbms_wm.DisableVersioning(?," +
		             formattedKeepDataInLiveWorkspace + "," + formattedSoloMode + "," + formattedOnline + ");\n" +
		             "end;\n";

		try {
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, tableName);
			cstmt.execute();
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/* Creates a new workspace. Returns true if the workspace is created.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param parentWorkspace The name of the existing workspace that acts as a parent workspace.
	 * @param childWorkspace The name of the workspace that is to be created as the child.
	 * @return true if the workspace is created.
	 */
	public static boolean createWorkspace(Connection connection, String parentWorkspace,
	                                      String childWorkspace)
	                                                           throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (parentWorkspace == null)
			throw new Exception("Parent workspace name is null");
		if (childWorkspace == null)
			throw new Exception("Child workspace name is null");

		CallableStatement cstmt = null;
		String sql = "declare\n" +
		             "begin\n" +
		             "dbms_wm.CreateWorkspace(?,'" +
		             "VIEW_WO_OVERWRITE" + "');\n" +
		             "end;\n";

		String pWorkspace = "LIVE"; // Default parent workspace name is LIVE
		if (parentWorkspace != null)
			pWorkspace = parentWorkspace;

		try {
			// Change workspace to be parent
			Util.gotoWorkspace(connection, pWorkspace);

			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, childWorkspace);
			cstmt.execute();
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}

			// Change workspace back to LIVE
			if (connection != null)
				if (!pWorkspace.equals("LIVE"))
					try {
						Util.gotoWorkspace(connection, "LIVE");
					} catch (Exception e) { };
		}

		return true;
	}

	/* Removes an existing workspace. Returns true if the workspace is removed.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param workspace The name of the existing workspace to be removed.
	 * @return true if the workspace is removed successfully.
	 */
	public static boolean removeWorkspace(Connection connection, String workspace)
	                                                                              throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null");

		// Get the parent workspace
		String parentWorkspace = getParentWorkspace(connection, null, workspace);
		if (parentWorkspace == null)
			throw new Exception("Parent workspace of [" + workspace + "] is null.");

		CallableStatement cstmt = null;
		String sql = "declare\n" +
		             "begin\n" +
		             "dbms_wm.RemoveWorkspace(?);\n" +
		             "end;\n";

		try {
			// Need to move to parent workspace before removing the workspace
			Util.gotoWorkspace(connection, parentWorkspace);

			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, workspace);
			cstmt.execute();
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}

			// Change workspace back to LIVE
			if (connection != null)
				if (!parentWorkspace.equals("LIVE"))
					try {
						Util.gotoWorkspace(connection, "LIVE");
					} catch (Exception e) { };
		}

		return true;
	}

	/*
	 * Merges a particular table in the given child workspace into it's parent workspace.
	 * Returns true if the table is merged.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the versioned table to be merged.
	 * @param childWorkspace The name of the workspace to be merged.
	 * @return true if the table is merged.
	 */
	public static boolean mergeTable(Connection connection, String tableName,
	                                 String childWorkspace)
	                                                       throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");
		if (childWorkspace == null)
			throw new Exception("Child workspace name is null");

		CallableStatement cstmt = null;
		String sql = null;

		try {
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.MergeTable(?,?,'" +
			      "" + "',FALSE,FALSE,TRUE" + ");\n" +
			      "end;\n";
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, childWorkspace);
			cstmt.setString(2, tableName);
			cstmt.execute();

			log.finest("Merge table operation is completed.");

		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/*
	 * Merges all the data in the given child workspace into it's parent workspace.
	 * Returns true if the workspace is merged.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param childWorkspace The name of the workspace to be merged.
	 * @return true if the workspace is merged.
	 */
	public static boolean mergeWorkspace(Connection connection, String childWorkspace)
	                                                                                 throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (childWorkspace == null)
			throw new Exception("Child workspace name is null");

		CallableStatement cstmt = null;
		String sql = null;

		try {
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.MergeWorkspace(?);\n" +
			      "end;\n";
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, childWorkspace);
			cstmt.execute();

			log.finest("Merge workspace operation is completed.");

		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/*
	 * Locks the topology data in the given workspace within the given bounding rectangle.
	 * Returns true if the operation is a success.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param workspace The name of the workspace that contains the topology.
	 * @param topology The name of the topology to be locked.
	 * @param lockType The lock mode. If null, then E is used.
	 * @param minX The minimum x-extent value of the bounding rectangle.
	 * @param minY The minimum y-extent value of the bounding rectangle.
	 * @param maxX The maximum x-extent value of the bounding rectangle.
	 * @param maxY The maximum y-extent value of the bounding rectangle.
	 * @return true if the operation is successful.
	 */
	public static boolean lockTopologyRows(Connection connection, String workspace, String topology,
	                                       String lockType, double minX, double minY, double maxX,
	                                       double maxY)
	                                                   throws Exception
	{
		// Default lock type is E
		String lType = "E";

		String lScope = "";

		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null.");
		if (topology == null)
			throw new Exception("Topology name is null.");
		if (Double.isNaN(minX))
			throw new Exception("Invalid X minimum value.");
		if (Double.isNaN(minY))
			throw new Exception("Invalid Y minimum value.");
		if (Double.isNaN(maxX))
			throw new Exception("Invalid X maximum value.");
		if (Double.isNaN(maxY))
			throw new Exception("Invalid Y maximum value.");

		if (lockType != null)
			lType = lockType;

		CallableStatement cstmt = null;
		String sql = null;

		try {
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.LockRows(?,?,?,?," +
			      minX + "," + minY + "," + maxX + "," + maxY  + ");\n" +
			      "end;\n";

			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, workspace);
			cstmt.setString(2, topology);
			cstmt.setString(3, lScope);
			cstmt.setString(4, lType);
			cstmt.execute();

			log.finest("Lock topology workspace rows operation is completed.");
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/*
	 * Unlocks the topology data in the given workspace within the given bounding rectangle.
	 * Returns true if the operation is a success.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param workspace The name of the workspace that contains the topology.
	 * @param topology The name of the topology to be unlocked.
	 * @param lockType The lock mode. If null, then ES is used.
	 * @param lockOwner The lock owner. If null, then USER is used.
	 * @param minX The minimum x-extent value of the bounding rectangle.
	 * @param minY The minimum y-extent value of the bounding rectangle.
	 * @param maxX The maximum x-extent value of the bounding rectangle.
	 * @param maxY The maximum y-extent value of the bounding rectangle.
	 * @return true if the operation is successful.
	 */
	public static boolean unlockTopologyRows(Connection connection, String workspace, String topology,
	                                         String lockType, String lockOwner, double minX,
	                                         double minY, double maxX, double maxY)
	                                                                              throws Exception
	{
		// Default lock type is ES
		String lType = "ES";
		String lScope = "";
		String lOwner = "USER";

		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null.");
		if (topology == null)
			throw new Exception("Topology name is null.");
		if (Double.isNaN(minX))
			throw new Exception("Invalid X minimum value.");
		if (Double.isNaN(minY))
			throw new Exception("Invalid Y minimum value.");
		if (Double.isNaN(maxX))
			throw new Exception("Invalid X maximum value.");
		if (Double.isNaN(maxY))
			throw new Exception("Invalid Y maximum value.");

		if (lockType != null)
			lType = lockType;
		if (lockOwner != null)
			lOwner = lockOwner;

		CallableStatement cstmt = null;
		String sql = null;

		try {
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.UnlockRows(?,?,?,?,?," +
			      minX + "," + minY + "," + maxX + "," + maxY  + ");\n" +
			      "end;\n";

			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, workspace);
			cstmt.setString(2, topology);
			cstmt.setString(3, lScope);
			cstmt.setString(4, lOwner);
			cstmt.setString(5, lType);
			cstmt.execute();

			log.finest("Unlock topology workspace rows operation is completed.");
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/*
	 * This method gets the conflicts in a child workspace-table with respect to the parent workspace
	 * by querying _conf views of the version-enabled table. Returns all of the feature identifiers
	 * (key attribute value of the records that are found in the version-enabled table and in the
	 * _conf view) for which one or more attributes have different values between the parent
	 * workspace and the child work-space (that is, the value of an attribute for the record in the
	 * child workspace is different from the value for the same attribute in the parent workspace).
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the table to get the conflicts for.
	 * @param keyAttributeName The name of the key attribute.
	 * @param parentWorkspaceName The name of the parent workspace.
	 * @param childWorkspaceName The name of the child workspace.
	 * @return A vector of FeatureConflictDescriptors that includes the list of conflicts for the given workspace-table.
	 */
	public static Vector<FeatureConflictDescriptor> getFeatureConflicts(Connection connection,
	                                                                    String tableName, String keyAttributeName,
	                                                                    String parentWorkspaceName,
	                                                                    String childWorkspaceName)
	                                                                                             throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");
		if (keyAttributeName == null)
			throw new Exception("Key attribute name is null.");
		if (parentWorkspaceName == null)
			throw new Exception("Parent workspace name is null");
		if (childWorkspaceName == null)
			throw new Exception("Child workspace name is null");

		// Vector to include the list of conflicts
		Vector<FeatureConflictDescriptor> v = new Vector<FeatureConflictDescriptor>();

		String sql = "select * from " + tableName + "_conf where " +
		             "wm_workspace = ? or wm_workspace = ? " +
		             "order by " + keyAttributeName;

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// Hashtables to keep child and parent records for conflict table. Both the hashtable
		// keeps a ojbect array with the same size as the conflict table. Hashtable keys are the
		// feature id of the records. Values are the object arrays that include the values for
		// each record.
		Hashtable<String, Object[]> htChildRecords = new Hashtable<String, Object[]>();
		Hashtable<String, Object[]> htParentRecords = new Hashtable<String, Object[]>();

		try {
			// Change workspace to childworkspacename
			Util.gotoWorkspace(connection, childWorkspaceName);

			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, childWorkspaceName);
			pstmt.setString(2, parentWorkspaceName);
			rs = pstmt.executeQuery();

			ResultSetMetaData md = rs.getMetaData();
			int colCount = md.getColumnCount();

			int featureIdIndex = -1;
			int wmWorkspaceIndex = -1;
			int wmDeletedIndex = -1;

			// Find the indices of columns
			for (int i = 1; i <= colCount; i++) {
				String colName = md.getColumnName(i);
				if (colName.equalsIgnoreCase(keyAttributeName))
					featureIdIndex = i - 1;
				else if (colName.equalsIgnoreCase("WM_WORKSPACE"))
					wmWorkspaceIndex = i - 1;
                else if (colName.equalsIgnoreCase("WM_DELETED"))
	                wmDeletedIndex = i - 1;
			}

			// Process next
			while (rs.next()) {
				// Create a new object array
				Object[] recordAttrs = new Object[ colCount ];

				String wsname = null;
				String fid = null;

				// Fill it with the actual values.
				for (int i = 1; i <= colCount; i++) {
					String colName = md.getColumnName(i);
					recordAttrs[ i - 1 ] = rs.getObject(i);
					if (colName.equalsIgnoreCase(keyAttributeName))
						fid = recordAttrs[ i - 1 ].toString();
					else if (colName.equalsIgnoreCase("WM_WORKSPACE"))
						wsname = recordAttrs[ i - 1 ].toString();
				}

				if (wsname == null || fid == null)
					continue;

				// Get the feature id to use as a key in the hashtabel
				if (wsname.equalsIgnoreCase(childWorkspaceName)) // Child Record
					htChildRecords.put(fid, recordAttrs);
				else // Parent Record
					htParentRecords.put(fid, recordAttrs);
			}

			// Now try to resolve the conflicts.
			if (htChildRecords.size() > 0) {
				Enumeration<String> e = htChildRecords.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					Object [] childRec = htChildRecords.get(key);
					if (childRec == null)
						continue;
					Object [] parentRec = htParentRecords.get(key);
					if (parentRec == null)
						continue;

					// Consider all of the attributes and set of attributes.
					for (int i = 0; i < colCount; i++) {
						if (i == featureIdIndex || i == wmWorkspaceIndex || i == wmDeletedIndex)
							continue; // Skip feature_id, workspace and deleted attrs.
						if (childRec[ i ] == null && parentRec[ i ] == null)
							continue;
						else if ((childRec[ i ] != null &&
						          parentRec[ i ] == null) ||
						    (childRec[ i ] == null &&
						     parentRec[ i ] != null) ||
						    (!childRec[ i ].equals(parentRec[ i ])))  // Values are different.
						{
							Object childAttr = null;
							Object parentAttr = null;

							// Check if the attribute is a geometry
							if (md.getColumnTypeName(i + 1).equalsIgnoreCase("MDSYS.SDO_GEOMETRY")) {
								childAttr = JGeometry.load((STRUCT)childRec[ i ]);
								parentAttr = JGeometry.load((STRUCT)parentRec[ i ]);
							} else if (md.getColumnTypeName(i + 1).equalsIgnoreCase("MDSYS.ST_ANNOTATION_TEXT")) {
								childAttr = AnnotationText.load((STRUCT)childRec[ i ]);
								parentAttr = AnnotationText.load((STRUCT)parentRec[ i ]);
							} else {
								childAttr = childRec[ i ];
								parentAttr = parentRec[ i ];
							}

							// Add the conflicted record to the vector.
							v.add(new FeatureConflictDescriptor(key,
							                                    md.getColumnName(i + 1),
							                                    parentAttr,
							                                    childAttr,
							                                    parentRec[ wmDeletedIndex ].toString(),
							                                    childRec[ wmDeletedIndex ].toString(),
							                                    "child"));
						}
					}
				}
			}

		} catch (Exception e) {
			flushError(sql, e);
			v.clear();
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {}

			// Change workspace back to LIVE
			if (connection != null)
				try {
					Util.gotoWorkspace(connection, "LIVE");
				} catch (Exception e) {}
		}

		return v;
	}

	/*
	 * Gets an array of strings that represents the list of the workspaces it has
	 * modified the given version-enabled table.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the versioned table.
	 * @return A list of workspaces.
	 */
	public static String[] getTableWorkspaces(Connection connection, String tableName)
	                                                                                 throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		String sql = null;

		try {
			// Try to get the current user
			String userName = connection.getMetaData().getUserName();

			sql = "select distinct(workspace), table_name from all_wm_modified_tables where " +
			      "table_name = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userName.toUpperCase() + "." + tableName.toUpperCase());

			rs = pstmt.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		} catch (Exception e) {
            al = null;
            throw e;
            
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};
		}

		// If the list is null, then return null
		if (al == null)
			return null;

		// Sort the array list
		if (al.size() > 0)
			Collections.sort(al);

		return al.toArray(new String [ al.size() ]);
	}

	/*
	 * This method resolves the conflicts in the given workspace-table from the parent to the
	 * child by calling the ResolveConflicts procedure for all of the features included in the
	 * conflicts Vector.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the table to get the conflicts for.
	 * @param keyAttributeName The name of the key attribute.
	 * @param childWorkspaceName The name of the child workspace.
	 * @param conflicts A vector of FeatureConflictDescriptors that includes the list of conflicts for the given workspace-table.
	 * @return true if the conflicts are resolved.
	 */
	public static boolean resolveConflicts(Connection connection, String tableName,
	                                       String keyAttributeName,
	                                       String childWorkspaceName,
	                                       Vector<FeatureConflictDescriptor> conflicts)
	                                                                                  throws Exception
	{
		// Check the conflicts vector
		if (conflicts == null)
			throw new Exception ("Conflict list is null.");
		if (conflicts.size() == 0) {
			log.warning("There are no conflicts to be resolved. Conflict list is empty.");
			return true;
		}

		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");
		if (keyAttributeName == null)
			throw new Exception("Key attribute name is null.");
		if (childWorkspaceName == null)
			throw new Exception("Child workspace name is null.");

		boolean existsParentResolvedConflict = false;
		// Check the conflict list to check if we need to do parent-workspace
		// resolutions.
		for (int i = 0; i < conflicts.size(); i++)
			if (conflicts.get(i).getResolveWorkspace().equalsIgnoreCase("parent")) {
				existsParentResolvedConflict = true;
				break;
			}

		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		CallableStatement cstmt1 = null;
		ResultSet rs = null;
		boolean autoCommitFlag = false;

		// Child workspace name
		String workspaceName = childWorkspaceName;

		// Flag to control whether or not a connection rollback
		// should be performed or not.
		boolean rollbackConnection = true;

		// Flag to control whether or not a resolve conflict rollback
		// should be performed or not.
		boolean rollbackResolveConflict = false;

		String sql = null;
		try {
			// We will set connection autocommit mode to false.
			autoCommitFlag = connection.getAutoCommit();      // Save previous autocommit setting
			connection.setAutoCommit(false);

			// Change workspace to childworkspacename
			Util.gotoWorkspace(connection, workspaceName);

			if (existsParentResolvedConflict == true) {
				// First delete all of the child records that are deleted in the parent workspace
				// so that update operations are only done on existing values
				ArrayList<String> deletedRecords = new ArrayList<String>();

				// Find out if there are any records that are parent records. Those record will be
				// deleted immediately using DELETE FROM statement.
				for (int i = 0; i < conflicts.size(); i++) {
					FeatureConflictDescriptor conflict = conflicts.get(i);

					if (conflict.getResolveWorkspace().equalsIgnoreCase("parent") &&
					    conflict.isParentRecordDeleted())
						deletedRecords.add(conflict.getKey());
				}

				// Now loop through records and update the actual table
				for (int i = 0; i < conflicts.size(); i++) {
					FeatureConflictDescriptor conflict = conflicts.get(i);

					if (!conflict.getResolveWorkspace().equalsIgnoreCase("parent"))
						continue;

					String keyValue = conflict.getKey();
					String attributeName = conflict.getAttribute();
					Object attributeValue = conflict.getParentValue();

					// Check for the deleted records position
					if (deletedRecords.contains(keyValue))
						continue;

					// Update the attribute of the feature.
					sql = "update " + tableName + " set " + attributeName + " = ? " +
					      " where " + keyAttributeName + " = ?";
					pstmt2 = connection.prepareStatement(sql);

					// Set the attribute value
					setBindingVariable(connection, pstmt2, attributeValue, 1);

					// Set the key value
					setBindingVariable(connection, pstmt2, keyValue, 2);

					// Excute
					pstmt2.executeUpdate();

					pstmt2.close();
				}

				if (deletedRecords.size() > 0)
					for (int i = 0; i < deletedRecords.size(); i++) {
						pstmt1 = connection.prepareStatement("delete from " + tableName + " where " + keyAttributeName + " = ?");
						pstmt1.setString(1, deletedRecords.get(i).toString());
						pstmt1.execute();
						pstmt1.close();
					}

				// Commit. Up to this point, all parent workspace conflict resolution operations are committed.
				connection.commit();
			}

			// We will not rollback the connection. It will only rollback nrc resolutions.
			rollbackConnection = false;

			// Now loop through all conflicts and resolve them.
			// Set the conflict resolution workspace to the child workspace name,
			// which a method arguments.
			String currentKey = null;

			// Begin resolve
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.BeginResolve(?);\n" +
			      "end;\n";
			cstmt1 = connection.prepareCall(sql);
			cstmt1.setString(1, workspaceName);
			cstmt1.execute();
			cstmt1.close();

			// Set the flag to rollback resolve operation
			rollbackResolveConflict = true;

			for (int i = 0; i < conflicts.size(); i++) {
				FeatureConflictDescriptor conflict = conflicts.get(i);
				String key = conflict.getKey();

				// Check if the key is set or changed.
				if (key.equalsIgnoreCase(currentKey)) // Not changed, continue
					continue;
				else // Changed, change the current key to the current conflict's key.
					currentKey = key;


				sql = "declare\n" +
				      "begin\n" +
				      "dbms_wm.ResolveConflicts(?,?,?," +
				      "'" + "child" + "');\n" +
				      "end;\n";

				cstmt1 = connection.prepareCall(sql);
				cstmt1.setString(1, workspaceName);
				cstmt1.setString(2, tableName);
				cstmt1.setString(3, keyAttributeName + " = '" + key.replace("'", "''") + "'");
				cstmt1.execute();
				cstmt1.close();
			}

			// Commit opeartion that includes nrc resolutions.
			connection.commit();

			// Commit the resolution
			sql = "declare\n" +
			      "begin\n" +
			      "dbms_wm.CommitResolve(?);\n" +
			      "end;\n";

			cstmt1 = connection.prepareCall(sql);
			cstmt1.setString(1, workspaceName);
			cstmt1.execute();
			cstmt1.close();

		} catch (Exception e) {
			flushError(sql, e);

			// Rollback the operations that deletes parent resolve conflicts
			if (connection != null && rollbackConnection) {
				try {
					connection.rollback();
				} catch (Exception e1) {}
			}

			// Rollback conflict operations
			if (connection != null && rollbackResolveConflict) {
				try {
					// Rollback resolve conflict operation
					sql = "declare\n" +
					      "begin\n" +
					      "dbms_wm.RollbackResolve(?);\n" +
					      "end;\n";

					cstmt1 = connection.prepareCall(sql);
					cstmt1.setString(1, workspaceName);
					cstmt1.execute();
					cstmt1.close();
				} catch (Exception e1) {}
			}

			// Throw the error
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {}
			if (pstmt1 != null)
				try {
					pstmt1.close();
				} catch (Exception e) {}
			if (pstmt2 != null)
				try {
					pstmt2.close();
				} catch (Exception e) {}
			if (cstmt1 != null)
				try {
					cstmt1.close();
				} catch (Exception e) {}

			// Change workspace back to LIVE
			if (connection != null) {
				try {
					Util.gotoWorkspace(connection, "LIVE");
				} catch (Exception e) {}

				// Set the autocommit setting to previous
				connection.setAutoCommit(autoCommitFlag);
			}
		}

		return true;
	}

	/*
	 * Returns true if the given workspace has modifications the requested version-enabled table.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the versioned table.
	 * @param parentWorkspaceName The name of the parent workspace.
	 * @param childWorkspaceName The name of the workspace to be controlled.
	 * @return true if the workspace has modifications on the table.
	 */
	public static boolean isWorkspaceTableModified(Connection connection,
	                                               String tableName,
	                                               String parentWorkspaceName,
	                                               String childWorkspaceName)
	                                                                         throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");
		if (parentWorkspaceName == null)
			throw new Exception("Parent workspace name is null");
		if (childWorkspaceName == null)
			throw new Exception("Child workspace name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		CallableStatement cstmt = null;
		String sql = null;

		try {
			sql = "declare\n" +
			       "begin\n" +
			       "DBMS_WM.SetDiffVersions(?,?);\n" +
			       "end;\n";
			       
            cstmt = connection.prepareCall(sql);

			cstmt.setString(1, parentWorkspaceName);
			cstmt.setString(2, childWorkspaceName);
			cstmt.execute();

			String diffTableName = tableName + "_diff";

			sql = "select count(*) from " + diffTableName.toLowerCase() + " where " +
			      "WM_DIFFVER=? and WM_CODE in (?,?,?)";

			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, childWorkspaceName + ", LATEST");
			pstmt.setString(2, "U");
			pstmt.setString(3, "D");
			pstmt.setString(4, "I");

			rs = pstmt.executeQuery();
			if (!rs.next())
				return false;

			if (rs.getInt(1) > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e1) {}
		}
	}

	/*
	 * Returns all the workspaces in this schema that has any modification
	 * on the given version-enabled table.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param tableName The name of the version-enabled table.
	 * @return a string array of workspace names that has modification in the
	 *         given version-enabled table.
	 */
	public static String[] getModifiedWorkspacesForTable(Connection connection,
	                                              String tableName)
	                                                               throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		// Try to get the current user
		String userName = connection.getMetaData().getUserName();

		ArrayList<String> al = new ArrayList<String>();
		try {
			sql = "select workspace from all_wm_modified_tables where table_name = ?";
			pstmt = connection.prepareStatement(sql);

			// Convert table name to match versioned table format
			String tn = tableName;
			if (tn.indexOf(".") < 0)
				tn = userName + "." + tableName;

			pstmt.setString(1, tn.toUpperCase());

			rs = pstmt.executeQuery();
			while (rs.next()) {
				String ws = rs.getString(1);
				if (ws != null && !al.contains(ws))
					al.add(ws);
			}
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e1) {}
		}

		if (al.size() == 0)
			return null;

		return al.toArray(new String[ al.size() ]);
	}

	/*
     * Returns all the tables in this schema that has any modification
     * on the given workspace name.
     * @param connection A connection to the Oracle database that contains the objects of interest.
     * @param workspace The name of the workspace.
     * @return a string array of table names that have modifications in the
     *         given workspace.
	 */
	public static String[] getModifiedTablesForWorkspace(Connection connection,
	                                              String workspace)
	                                                               throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		// Try to get the current user
		String userName = connection.getMetaData().getUserName();

		ArrayList<String> al = new ArrayList<String>();
		try {
			sql = "select table_name from all_wm_modified_tables where workspace = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, workspace);

			rs = pstmt.executeQuery();
			String un = null;
			while (rs.next()) {
				// Remove user name
				String tn = rs.getString(1);
				int i = tn.indexOf(".");
				if (i > -1) {
					un = tn.substring(0, i);
					if (un.equalsIgnoreCase(userName))
						tn = tn.substring(i + 1, tn.length());
					else
						tn = null;
				}

				if (tn != null && !al.contains(tn))
					al.add(tn);
			}
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e1) {}
		}

		if (al.size() == 0)
			return null;

		return al.toArray(new String[ al.size() ]);
	}

	/*
	 * Returns all the workspaces in this schema that has any modification
	 * on the given topology data.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param topologyName Name of the topology.
	 * @return a string array of workspace names that has modification on the
	 *         given topology table.
	 */
	public static String[] getModifiedWorkspacesForTopology(Connection connection,
	                                              String topologyName)
	                                                               throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (topologyName == null)
			throw new Exception("Data name (table or topology) is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;

		// Try to get the current user
		String userName = connection.getMetaData().getUserName();

		ArrayList<String> al = new ArrayList<String>();
		try {
			// Create an IN statement.
            String tmpTNL = userName + "." + topologyName;
            sql = "select distinct workspace from all_wm_modified_tables where table_name in (" +
                  "?,?,?,?) or " +
                  "table_name in (select distinct table_name from all_sdo_topo_metadata " +
                  "where owner = ?)";

			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, (tmpTNL + "_NODE$").toUpperCase());
			pstmt.setString(2, (tmpTNL + "_EDGE$").toUpperCase());
			pstmt.setString(3, (tmpTNL + "_FACE$").toUpperCase());
			pstmt.setString(4, (tmpTNL + "_RELATION$").toUpperCase());
			pstmt.setString(5, userName.toUpperCase());

			rs = pstmt.executeQuery();
			while (rs.next()) {
				String ws = rs.getString(1);
				if (ws != null && !al.contains(ws))
					al.add(ws);
			}
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e1) {}
		}

		if (al.size() == 0)
			return null;

		return al.toArray(new String[ al.size() ]);
	}

    /*
     * Returns all the version-enabled tables names.
     * @param connection A connection to the Oracle database that contains the objects of interest.
     * @return A String array of table names.
     */
    public static String[] getVersionedTables(Connection connection)
                                                                    throws Exception
    {
        if (connection == null)
            throw new Exception ("Connection is null.");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null;

        // Try to get the current user
        String userName = connection.getMetaData().getUserName();

        ArrayList<String> al = new ArrayList<String>();
        try {
            sql = "select table_name from all_wm_versioned_tables where owner = ?";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, userName.toUpperCase());

            rs = pstmt.executeQuery();
            while (rs.next()) {
                String tn = rs.getString(1);
                if (tn != null)
                    al.add(tn);
            }
        } catch (Exception e) {
            flushError(sql, e);
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e1) {}
        }

        if (al.size() == 0)
            return null;

        return al.toArray(new String[ al.size() ]);
    }
	
	private static void flushError(String sql, Exception e) {
		if (e == null)
			return;
		if (sql != null)
			log.info("Action:\n" + sql);
		log.severe("Exception: " + e.getMessage());
	}

	/*
	 * Gets an attribute of the given record as an object.
	 * @param connection A connection to the Oracle database that contains the objects of interest.
	 * @param workspace The name of the workspace containing the table.
	 * @param tableName the name of the table that owns the record.
	 * @param keyAttribute The name of the key attribute.
	 * @param keyValue The value for the key that identifies the record.
	 * @param attributeName The name of the attribute to be retrieved.
	 * @return The attribute value.
	 */
	public static Object getTableAttributeAsObject(Connection connection, String workspace, String tableName,
	                                               String keyAttribute, String keyValue, String attributeName)
	                                                                                       throws Exception
	{
		if (connection == null)
			throw new Exception ("Connection is null.");
		if (workspace == null)
			throw new Exception("Workspace name is null");
		if (tableName == null)
			throw new Exception("Table name is null");
		if (keyAttribute == null)
			throw new Exception("Key attribute name is null");
		if (keyValue == null)
			throw new Exception("Key value is null");
		if (attributeName == null)
			throw new Exception("Attribute name is null");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

        Object returnObj = null;

		String sql = null;
		String workspaceToReturn = "LIVE";
		if (!workspace.equalsIgnoreCase(workspaceToReturn))
			workspaceToReturn = workspace;

		try {
			connection.getMetaData().getUserName();
			Util.gotoWorkspace(connection, workspace);
			sql = "select " + attributeName + " from " + tableName + " where " +
			      keyAttribute + " = ?";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, keyValue);

			rs = pstmt.executeQuery();
			if (rs.next())
				returnObj = rs.getObject(1);
			else
				returnObj = null;
		} catch (Exception e) {
			flushError(sql, e);
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {};

			// Check connection and change the current workspace to LIVE.
			if (connection != null)
				if (!workspaceToReturn.equals("LIVE"))
					try {
						Util.gotoWorkspace(connection, "LIVE");
					} catch (Exception e) { };
		}

        return returnObj;
	}


    /*
     * Helper method for setting the binding variables for the execution of the given statement using
     * a value and index. If the value is null or a String, then it calls the setString method of the
     * statement. If the value is a geometry or annotation text, then it is stored as a database
     * object. Other supported types are bound with the respective setXXX method of the statement.
     * @param dbconn The data-base connection used to create the stamement.
     * @param stmt The statement where the variable is to be set.
     * @param value The value to be set.
     * @param index The index (starts at 1, not 0) of the binding variable.
     * @throws SQLException
     * @throws IllegalArgumentException
     */
    private static void setBindingVariable (Connection dbconn,
                                            PreparedStatement stmt,
                                            Object value,
                                            int index)
                                        throws SQLException, IllegalArgumentException
    {
        if (dbconn == null)
            return;
        
        if (value == null || value instanceof String)
            stmt.setString(index, (String) value);
        else if (value instanceof Integer)
            stmt.setInt(index, ((Integer) value).intValue());
        else if (value instanceof Double)
            stmt.setDouble(index, ((Double) value).doubleValue());
        else if (value instanceof Float)
            stmt.setFloat(index, ((Float) value).floatValue());
        else if (value instanceof Long)
            stmt.setLong(index, ((Long) value).longValue());
        else if (value instanceof Short)
            stmt.setShort(index, ((Short) value).shortValue());
        else if (value instanceof Byte)
            stmt.setByte(index, ((Byte) value).byteValue());
        else if (value instanceof BigDecimal)
            stmt.setBigDecimal(index, (BigDecimal)value);
        else if (value instanceof byte[])
            stmt.setBytes(index, (byte[]) value);
        else if (value instanceof Date)
            stmt.setDate (index, (Date) value);
        else if (value instanceof Time)
            stmt.setTime (index, (Time)value);
        else if (value instanceof Timestamp)
            stmt.setTimestamp (index, (Timestamp)value);
        else if (value instanceof JGeometry) { // Geometry value
                JGeometry geom = (JGeometry) value;
                STRUCT dbstruct = null;
                dbstruct = JGeometry.store(geom, dbconn, Util.createDBGeomDescriptors(dbconn));
                stmt.setObject(index, dbstruct);
        }
        else if (value instanceof AnnotationText) {
            AnnotationText atext = (AnnotationText) value;
            STRUCT dbStruct = null;
            dbStruct = atext.store(dbconn, AnnotationText.getDBDescriptors(dbconn));
            stmt.setObject(index, dbStruct);
        }
        else // Not a known type. throw an exception
            throw new IllegalArgumentException("Binding data type not supported: " +
                                               value.getClass().toString());
    }
}
