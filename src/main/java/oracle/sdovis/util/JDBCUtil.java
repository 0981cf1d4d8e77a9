/*
 * Moves spatial data and schema changes between Java code and an Oracle Spatial database over
 * JDBC, using only static methods. Readers turn result-set columns into Java objects: SDO_GEOMETRY
 * structs, WKB blobs, annotation text, topology faces, edges and nodes, topology feature
 * descriptors, and metadata records. Writers build SQL strings or PL/SQL blocks to create and drop
 * tables, indexes, sequences, topologies and spatial metadata, and assemble insert, update and
 * delete statements for edited features. Several readers first cast a driver object straight to
 * its Oracle type; when the driver hands back a wrapper instead, they call the wrapper's unwrap
 * method by reflection and cache that Method in one of four static fields shared by every caller.
 * Most methods that write save the caller's auto-commit mode, switch it off, and restore it in a
 * finally block, and statements and result sets are closed in finally blocks that ignore errors on
 * close.
 */
package oracle.sdovis.util;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.AttributeGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.FieldArray;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.mapviewer.share.TopologyRelation;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.type.SdoTglObject;
import oracle.spatial.type.SdoTglObjectArray;
import oracle.spatial.type.SdoTopoGeometry;
import oracle.spatial.type.SdoTopoObject;
import oracle.spatial.type.SdoTopoObjectArray;
import oracle.spatial.util.WKB;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Utility class to handle JDBC operations, mostly related to DB DDL.
 */
public class JDBCUtil {
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/**
	 * Holds the reflective unwrap(Class) method for STRUCT wrappers. It is looked up once, from
	 * the class of the first object that fails the direct cast, and is then reused by
	 * loadGeometry, getOracleSTRUCT and loadAnnotationText on later calls.
	 */
	private static Method struct_unwrap = null;
	/**
	 * Holds the cached unwrap(Class) method used by safeCastCLOB, found the first time a Clob
	 * fails the direct cast to oracle.sql.CLOB.
	 */
	private static Method clob_unwrap = null;
	/**
	 * Holds the cached unwrap(Class) method used by safeCastBLOB, found the first time a Blob
	 * fails the direct cast to oracle.sql.BLOB.
	 */
	private static Method blob_unwrap = null;
	/**
	 * Holds the cached unwrap(Class) method used by safeCastARRAY, found the first time an object
	 * fails the direct cast to oracle.sql.ARRAY.
	 */
	private static Method array_unwrap = null;

	/**
	 * Load geometry object from JDBC ResultSet object. If the "asBinary" flag is set the
	 * geometry is loaded from the binary column. If the "asBinary" flag is turned off, the
	 * geometry is loaded from the STRUCT column containing the SDO_GEOMETRY object.
	 * 
	 * @param rs JDBC ResultSet object containing data
	 * @param columnIndex geometry column index
	 * @param asBinary geometry is loaded from binary column
	 * @return JSDOGeometry representing loaded geometry, null if geometry object is null
	 * @throws Exception
	 */
	public static JSDOGeometry loadGeometry (ResultSet rs, int columnIndex,   boolean asBinary) throws Exception{
		Object tempGeom;
		STRUCT sdoGeom;
		JSDOGeometry jgeom;
		byte[] sdoGeomBlob = null;

		jgeom = null;
		tempGeom = null;
		sdoGeom = null;
		// In binary mode the column is read as raw bytes through OracleResultSet, so rs must be an
		// Oracle driver result set or the cast throws ClassCastException.
		if (asBinary) {
			sdoGeomBlob = ((OracleResultSet) rs).getBytes(columnIndex);
			// A SQL NULL and a zero-length byte array are both treated as "no geometry", and the
			// method returns null before JSDOGeometry.loadFromDB is called.
			if (sdoGeomBlob == null || sdoGeomBlob.length == 0) 
				return null;
			else
				jgeom = JSDOGeometry.loadFromDB(  sdoGeomBlob );
		}
		else {
			// In struct mode the driver object is fetched untyped so that a wrapper object can
			// still be handled when it is not an oracle.sql.STRUCT.
			tempGeom = rs.getObject(columnIndex);
			if (tempGeom == null)
				return null;
			// The direct cast succeeds when the driver returns oracle.sql.STRUCT itself. A
			// connection from a pool or container can hand back a wrapper object, and that wrapper
			// fails the cast, which sends control into the reflective path below.
			try {
				sdoGeom = (STRUCT) tempGeom;
			}
			catch(java.lang.ClassCastException e){
				//If not an Oracle connection, it can be a WebLogic connection:
				//look up the JDBC unwrap method through introspection and call it
				if (struct_unwrap == null) {
					//Try to use unwrap on the STRUCT
					struct_unwrap = tempGeom.getClass().getMethod("unwrap", new Class[] { Class.class });
					// Class.getMethod throws NoSuchMethodException when the wrapper class has no
					// public unwrap(Class). That exception leaves the method, and the
					// ClassCastException is not seen by the caller.
					if (struct_unwrap != null)
						log.fine("Got WLS unwrap method for STRUCT through introspect.");
				}
				// unwrap is called with STRUCT.class as its argument, so the wrapper returns the
				// underlying Oracle STRUCT that it holds.
				if (struct_unwrap != null)
					sdoGeom = (STRUCT) struct_unwrap.invoke(tempGeom, new Object[] { STRUCT.class});
				else
					throw e;
			}
			// The STRUCT comes either from the direct cast or from unwrap, and in both cases the
			// same SDO_GEOMETRY decoder builds the result.
			jgeom = JSDOGeometry.loadFromDB(  sdoGeom );
		}

		return jgeom;
	}

	/**
	 * Return a STRUCT SQL object from a JDBC ResultSet object
	 * @param rs JDBC ResultSet object
	 * @param columnIndex geometry column index
	 * @return STRUCT representing SQL object
	 * @throws Exception
	 */
	public static STRUCT getOracleSTRUCT(ResultSet rs, int columnIndex) throws Exception{
		STRUCT sdoObject = null;
		// A SQL NULL in the column yields null here, and the method returns null before any cast
		// is tried.
		Object tempObject = rs.getObject(columnIndex);

		if (tempObject == null)
			return null;

		// This uses the same cast-then-unwrap sequence as loadGeometry and the same cached
		// struct_unwrap, but it returns the raw STRUCT of any object type instead of decoding it.
		try {
			sdoObject = (STRUCT)tempObject;
		}
		catch(java.lang.ClassCastException e){
			if (struct_unwrap == null) {
				//Try to use unwrap on the STRUCT
				struct_unwrap = tempObject.getClass().getMethod("unwrap", new Class[] { Class.class });
				if (struct_unwrap != null)
					log.fine("Got WLS unwrap method for STRUCT through introspect.");
			}
			// unwrap is called on the wrapper object with STRUCT.class as the target type, and the
			// object it returns is the result.
			if (struct_unwrap != null)
				sdoObject= (STRUCT) struct_unwrap.invoke(tempObject, new Object[] { STRUCT.class});
			else
				throw e;
		}

		return sdoObject;
	}
	/**
	 * Safe cast for CLOB object
	 * @param oracleClob
	 * @return
	 * @throws Exception
	 */
	public static CLOB safeCastCLOB (Clob oracleClob) throws Exception {
		CLOB clob = null;

		// A null argument casts without error and the method returns null. A non-null
		// oracle.sql.CLOB is returned as the same reference.
		try {
			//If Oracle connection this works fine
			clob = (CLOB)oracleClob;
		} catch (ClassCastException e) {
			// Unlike the STRUCT readers, this catch never rethrows the ClassCastException. The
			// only way out of the method by exception is through the reflective lookup or the
			// invoke call.
			if (clob_unwrap == null) {
				//Try to use unwrap on the CLOB
				clob_unwrap = oracleClob.getClass().getMethod("unwrap", new Class[] { Class.class });
				if (clob_unwrap != null)
					log.fine("Got WLS unwrap method for CLOB through introspect.");
			}
			// unwrap is called with CLOB.class, so a container wrapper returns the Oracle CLOB
			// that it holds.
			if (clob_unwrap != null)
				clob = (CLOB)clob_unwrap.invoke(oracleClob, new Object[] { CLOB.class});
		}


		return clob;
	}

	/**
	 * Safe cast for BLOB object, handles possible use of proxies for connections
	 * @param oracleblob
	 * @return oracleObject
	 * @throws Exception
	 */
	public static BLOB safeCastBLOB (Blob oracleblob) throws Exception {
		BLOB blob = null;

		// A null argument yields null. The BLOB path works the same way as safeCastCLOB but keeps
		// its own cached Method, so a CLOB wrapper class and a BLOB wrapper class never share one
		// lookup.
		try {
			//If Oracle connection this works fine
			blob = (BLOB)oracleblob;
		} catch (ClassCastException e) {
			if (blob_unwrap == null) {
				//Try to use unwrap on the BLOB
				blob_unwrap = oracleblob.getClass().getMethod("unwrap", new Class[] { Class.class });
				if (blob_unwrap != null)
					log.fine("Got WLS unwrap method for BLOB through introspect.");
			}
			// unwrap is called with BLOB.class, so a wrapper returns the Oracle BLOB that it
			// holds.
			if (blob_unwrap != null)
				blob = (BLOB)blob_unwrap.invoke(oracleblob, new Object[] { BLOB.class});
		}

		return blob;
	}

	/**
	 * Loads annotation text object from an annotation text column in a table
	 * @param rs
	 * @param columnName
	 * @return
	 * @throws Exception
	 */
	public static AnnotationText loadAnnotationText(ResultSet rs, String columnName) throws Exception{
		Object tempText = null;
		STRUCT annotationGeom = null;
		AnnotationText annotationText = null;

		// The column is looked up by name, unlike loadGeometry, which takes an index. The value is
		// expected to be an annotation text object type, handed over as a STRUCT.
		tempText = rs.getObject(columnName);
		if (tempText == null)
			return null;
		try {
			// This shares struct_unwrap with the geometry readers, so whichever of them first
			// meets a wrapper also sets up the unwrap Method that the others use.
			annotationGeom = (STRUCT) tempText;
		}
		catch(java.lang.ClassCastException e){
			//If not an Oracle connection, it can be a WebLogic connection:
			//look up the JDBC unwrap method through introspection and call it
			if (struct_unwrap == null) {
				//Try to use unwrap on the STRUCT
				struct_unwrap = tempText.getClass().getMethod("unwrap", new Class[] { Class.class });
				if (struct_unwrap != null)
					log.fine("Got WLS unwrap method for STRUCT through introspect.");
			}
			if (struct_unwrap != null)
				annotationGeom = (STRUCT) struct_unwrap.invoke(tempText, new Object[] { STRUCT.class});
			else
				throw e;
		}
		// AnnotationText.load decodes the STRUCT. A null column has already returned null before
		// this point.
		annotationText = AnnotationText.load(annotationGeom);

		return annotationText;
	}

	/**
	 * Safe cast for SQL ARRAY object, it handles JDBC proxies too.
	 * @param arrayObject
	 * @return oracleObject
	 * @throws Exception
	 */
	public static ARRAY safeCastARRAY (Object arrayObject) throws Exception {
		ARRAY array = null;

		// arrayObject is typed Object, so any value can be passed. A null yields null, and a
		// non-ARRAY object that is not a wrapper makes the reflective lookup throw.
		try {
			//If Oracle connection this works fine
			array = (ARRAY)arrayObject;
		} catch (ClassCastException e) {
			if (array_unwrap == null) {
				//Try to use unwrap on the ARRAY
				array_unwrap = arrayObject.getClass().getMethod("unwrap", new Class[] { Class.class });
				if (array_unwrap != null)
					log.fine("Got WLS unwrap method for ARRAY through introspect.");
			}
			if (array_unwrap != null)
				array = (ARRAY)array_unwrap.invoke(arrayObject, new Object[] { ARRAY.class});
		}

		return array;
	}

	/**
	 * Builds an Oracle SQL collection from an ArrayParameter so that it can be bound to a
	 * statement. The ArrayDescriptor, which describes the collection type, is cached in the table
	 * shared through ArrayParameter.getDescriptorTable, but only when the parameter names a data
	 * source. For example, data source DS1 and type NUM_LIST are cached under the key
	 * "DS1:NUM_LIST". When the data source is null, a new descriptor is created on every call.
	 */
	public static ARRAY createSQLArray(ArrayParameter p, Connection connection) throws SQLException{
		Object value = null;
		String typeName = null;
		String dataSource = null;
		ARRAY sqlArray = null;
		ArrayDescriptor ad = null;
		Hashtable descriptorTable = null;

		dataSource = p.getDataSource();
		descriptorTable =  ArrayParameter.getDescriptorTable();
		typeName = p.getTypeName();
		value = p.getValue();

		if (dataSource != null){
			// Including the data source in the key keeps descriptors made on connections to
			// different databases from being mixed up when the type names are the same.
			ad = (ArrayDescriptor)descriptorTable.get(dataSource + ":" + typeName);
			if (ad == null){
				// createDescriptor asks the database to describe the named collection type, so a
				// type name that is unknown to the connection's schema fails here with
				// SQLException.
				ad = ArrayDescriptor.createDescriptor(typeName, connection);
				descriptorTable.put(dataSource + ":" + typeName, ad);
			}
		}
		else
			ad = ArrayDescriptor.createDescriptor(typeName, connection);

		// The ARRAY constructor converts the Java value, normally a Java array, into the SQL
		// collection laid out by the descriptor, and it does so against the given connection.
		sqlArray = new ARRAY(ad, connection, value);

		return sqlArray;
	}

	/**
	* Loads JGeometry object from a JDBC Connection for JavaDB stored spatial data
	* @param rs JDBC ResultSet object
	* @param columnIndex  JDBC ResultSet column index for the geometry object
	* @return JSDOGeometry associated with the column index,  null if not present or on any error.
	* @throws Exception
	*/
	public static JSDOGeometry loadGeometryFromJavaDB(ResultSet rs,  int columnIndex) throws Exception {
		JSDOGeometry jgeom = null;
		byte[] sdoWkb = null;
		WKB wkb = null;
		Blob sdoWKBBlob = null;
		JGeometry geometry = null;

		// Here the geometry is stored as a Blob of well-known binary. A SQL NULL skips parsing and
		// leaves the result null.
		sdoWKBBlob = rs.getBlob(columnIndex);
		if (sdoWKBBlob != null) {
			wkb = new WKB();
			//Try to get geometry
			try
				{
				// Blob positions start at 1, so this reads the whole Blob. The length is cast to
				// int, which limits a read to about two gigabytes.
				sdoWkb = sdoWKBBlob.getBytes(1,  (int)sdoWKBBlob.length());
				if (sdoWkb == null )
					return null;
				// The WKB parser builds a JGeometry, and JSDOGeometry.recast then turns it into
				// the type this package works with.
				geometry = wkb.toJGeometry(sdoWkb);
				if (geometry != null)
					jgeom = JSDOGeometry.recast(geometry);
				else
					jgeom = null;
			}catch(Exception e){
				//No geometry in the column
				jgeom = null;
			}
		}

		return jgeom;
	}


	/**
	 * Get all non-null attributes.
	 * @param connection database connection
	 * @param tableName table name
	 * @return array of non null attributes, null if no attributes.
	 * @throws Exception
	 */
	public static String[] getNonNullAttributes(Connection connection, String tableName) throws Exception {
		String sqlQuery = null;
		PreparedStatement upstatement = null;
		ResultSet urs = null;
		ResultSetMetaData rsmd = null;
		String[] nonNullAttributes = null;
		Vector vector = new Vector();
		String nullAttribute =  null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");

		try{
			// The condition "rownum < 1" is never true, so the query returns no rows. It is still
			// parsed, so the result-set metadata describes every column of the table without
			// reading any data.
			sqlQuery = "select * from " + tableName + " where rownum < 1";
			upstatement = connection.prepareStatement(sqlQuery);
			urs = upstatement.executeQuery();
			rsmd = urs.getMetaData();
			int columns = rsmd.getColumnCount();
			for (int j = 1; j <= columns; j++) {
				rsmd.getColumnTypeName(j);
				nullAttribute = rsmd.getColumnName(j);
				// Only columns reported as columnNoNulls are kept. A column whose nullability the
				// driver reports as unknown is treated as nullable and left out.
				if (rsmd.isNullable(j) == ResultSetMetaData.columnNoNulls)
					vector.add(nullAttribute);
			}

		}catch(Exception e) {
			log.severe(sqlQuery + "\n" + e);
			// The list is cleared before the exception is rethrown, so no partial result survives
			// the failure.
			vector.clear();
			throw e;
		}finally {
			if (urs != null) try { urs.close();} catch(Exception e){}
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
		}

		// An empty result is returned as null, not as an empty array. The names that are returned
		// follow the table's column order.
		if (vector.size() == 0)
			return null;

		nonNullAttributes = new String [vector.size()];
		nonNullAttributes = (String [])vector.toArray(nonNullAttributes);

		return  nonNullAttributes;
	}
	/**
	 * Get primary key column names if any.
	 * @param connection database connection
	 * @param tableName table name
	 * @return array of primary key columns, null if no primary key columns.
	 * @throws Exception
	 */
	public static String[] getPrimaryKeyColumns (Connection connection, String tableName) throws Exception{
		String[] primaryColumns = null;
		ArrayList pkArray = null;
		ResultSet pkRS = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");

		pkArray = new ArrayList();
		try {
			// Oracle stores unquoted identifiers in upper case, so the name is upper-cased to
			// match. A table created with a quoted mixed-case name will not be found. Column 4 of
			// the getPrimaryKeys result is the column name.
			pkRS = connection.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase());
			while(pkRS.next()) pkArray.add(pkRS.getString(4));
		}catch (Exception e){
			log.severe(e.getMessage());
			pkArray.clear();
			throw e;
		}
		finally {
			if (pkRS != null) try { pkRS.close(); } catch(Exception ignore){}
		}

		if (pkArray.size() == 0)
			return null;
		else {
		    // The names are sorted alphabetically, not in key sequence. A composite key declared
		    // as (ZONE, ID) is returned as [ID, ZONE].
		    if (pkArray.size() > 0) Collections.sort(pkArray);
			primaryColumns = new String[pkArray.size()];
			primaryColumns =  (String[])pkArray.toArray(primaryColumns);
		}

		return primaryColumns;
	}

	/**
	 * Create a table as a result of a select subquery, the same that calling the SQL:<BR>
	 * "create table <b>tableName</b> as select * from <b>templateTableName</b> where rownum < 1<BR>
	 * Where :<BR>
	 * <b>tableName</b> is the new table name <BR>
	 * <b>templateTableName</b> the table from which table defintion will be copied.<BR>
	 * @param conn database connection
	 * @param tableName new table name
	 * @param templateTableName template table name
	 * @return true if table created
	 * @throws Exception
	 */
	public static boolean createTable  (Connection conn, String tableName, String templateTableName) throws Exception
	{
		String sqlStatement = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (tableName == null)
			throw new Exception("Table name name is null.");
		if (templateTableName == null)
			throw new Exception("Template table name is null.");

		try{
			// The copy query returns no rows, so the new table gets the template's column names
			// and types but no data. In Oracle, DDL also commits any transaction already open on
			// the connection.
			sqlStatement = "create table " + tableName + " as select * from " + templateTableName + " where rownum < 1";
			ps = conn.prepareStatement(sqlStatement);
			ps.execute();
		}catch(Exception e) {
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		// The method never returns false. It either returns true or throws the exception from the
		// create statement.
		return true;
	}
	/**
	 * Create a table, the same than calling SQL: <BR>
	 * "create table <b>tableName</b>(<b>tableColumns, ...</b>)<BR>
	 * Where tableName is the name of the new table a table column statement <table column name> <table column type> <BR>
	 * This should be send along with the new table attributes.<BR>
	 * @param connection database connection
	 * @param tableName new table name
	 * @param attrName table column names
	 * @param attrType table column types
	 * @param attrNotNull table column not null constraint
	 * @param primaryKeyColumns primary key column names
	 * @return true if table is created.
	 * @throws Exception
	 */
	public static boolean createTable(Connection connection,
			String tableName,
			String[] attrName,
			String[] attrType,
			boolean[] attrNotNull,
			String primaryKeyColumns) throws Exception
	{
		PreparedStatement ups = null;
		ResultSet upsrs = null;
		String sqlStatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (tableName == null)
			throw new Exception("New Table name is null.");
		// All three arrays must be non-empty and of equal length, because column i is built from
		// attrName[i], attrType[i] and attrNotNull[i].
		if ((attrName == null || attrName.length == 0) ||
				(attrType == null || attrType.length == 0) ||
				(attrNotNull == null || attrNotNull.length == 0) )
			throw new Exception("Column names, types, and non null parameters must be defined.");
		if (attrName.length != attrType.length || attrName.length != attrNotNull.length)
			throw new Exception("Column names, types, and non null parameters must have same size.");

		try{

			// For example, names {ID, NAME}, types {NUMBER, VARCHAR2(20)}, not-null {true, false}
			// and key "ID" give "create table T(\nID NUMBER NOT NULL,\nNAME VARCHAR2(20),\n
			// PRIMARY KEY (ID)\n)".
			sqlStatement = "create table " + tableName +"(\n";

			for (int index = 0; index < attrName.length; index++){
				if (index > 0)
					sqlStatement = sqlStatement + ",\n";
				sqlStatement = sqlStatement + attrName[index] + " " + attrType[index];
				if (attrNotNull[index])
					sqlStatement = sqlStatement + " NOT NULL";
			}
			// primaryKeyColumns is inserted exactly as given, so a composite key is passed as one
			// comma-separated string such as "A, B".
			if (primaryKeyColumns != null)
				sqlStatement = sqlStatement + ",\n PRIMARY KEY (" + primaryKeyColumns + ")\n)";
			else sqlStatement = sqlStatement + "\n)";
			ups = connection.prepareStatement(sqlStatement);
			ups.execute();

		}catch(Exception e) {
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (upsrs != null) try { upsrs.close();} catch(Exception e){}
			if (ups != null) try { ups.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Create a topology. This call:<BR>
	 * <pre>
     * begin
     *   sdo_topo.create_topology('topologyName',tolerance,srid);
     *   sdo_topo.initialize_metadata('topologyName');
     * end;
     * 
     * Insert the "universe" face to the "_FACE$ table by calling:<BR>
     * insert into topologyName_FACE$ (face_id) values (-1);<BR>
	 * </pre>
	 * See Oracle Spatial Topology and Network Data Models Developer's Guide.
	 * @param connection database connection
	 * @param topologyName new topology name
	 * @param tolerance topology tolerance
	 * @param srid SRID
	 * @return true if topology is created.
	 * @throws Exception
	 */
	public static boolean createTopology(Connection connection,
			String topologyName,
			double tolerance,
			int srid) throws Exception{
		CallableStatement csCreateTopo = null;
		CallableStatement csInitializeTopo = null;
		PreparedStatement sqlInsertUniverse = null;
		String sqlStatement = null;
		boolean wasAutoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");

		// The caller's auto-commit mode is saved here so that the finally block can put it back no
		// matter how the method exits.
		wasAutoCommit = connection.getAutoCommit();
		try{
			connection.setAutoCommit(false);

			// The tolerance is placed in the text through Java's double-to-string conversion. For
			// example, 0.005 becomes "0.005" and 0.0001 becomes "1.0E-4".
			sqlStatement = "declare\nbegin\n" +
			"sdo_topo.create_topology('" + topologyName + "'," + tolerance + "," + srid + ");\n" +
			"end;\n";
			csCreateTopo = connection.prepareCall(sqlStatement);
			csCreateTopo.execute();
			// The first callable statement is closed as soon as it has run. The finally block
			// closes it again, and that close is guarded.
			csCreateTopo.close();

			sqlStatement = "declare\nbegin\n" +
			"sdo_topo.initialize_metadata('" + topologyName + "'" +  ");\n" +
			"end;\n";
			csInitializeTopo = connection.prepareCall(sqlStatement);
			csInitializeTopo.execute();

			// The universe face gets face_id -1 in the topology's _FACE$ table.
			// getTopoUniverseFaceInfo later looks up exactly that row.
			sqlInsertUniverse = connection.prepareStatement("insert into " + topologyName + "_face$ (face_id) values (-1)");
			sqlInsertUniverse.executeUpdate();

			// A commit happens only when the caller had auto-commit on. Otherwise the insert stays
			// in the caller's open transaction, to be committed or rolled back by the caller.
			if (wasAutoCommit)
				connection.commit();
		}catch(Exception e) {
			// A rollback likewise happens only in the auto-commit case. After that the error is
			// logged and rethrown.
			if (wasAutoCommit)
			try{connection.rollback();}catch(Exception _e){}
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (csCreateTopo != null) try { csCreateTopo.close();} catch(Exception e){}
			if (csInitializeTopo != null) try { csInitializeTopo.close();} catch(Exception e){}
			if (sqlInsertUniverse != null) try { sqlInsertUniverse.close();} catch(Exception e){}
			// Restoring auto-commit runs even on failure. Going from false back to true commits
			// any pending work, because that is what JDBC does when the mode changes.
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Adds a feature table to a topology as a topo geometry layer. This calls
	 * <pre>
     * begin
     *    sdo_topo.add_topo_geometry_layer(
     *    '%s',    ||
     *    '%s',    ||
     *    '%s',    ||
     *    '%s', null, %d);
     * end;
	 * 
	 * Where:
	 * <b>%s</b> is the topology name
	 * <b>%s</b> is the topology table
	 * <b>%s</b> is the topology column name
	 * <b>%s</b> is the topology feature type
	 * <b>%d</b> is the layer id, only added when greater than 0
	 * </pre>
	 * See Oracle Spatial Topology and Network Data Models Developer's Guide for 
	 * the full method signature and the list of possible values.
	 * 
	 * @param connection database connection
	 * @param topologyName topology name
	 * @param featureTableName feature table for the topology
	 * @param topoColumnName column for topology geometry
	 * @param featureType topology feature type
	 * @param layerId topology layer id
	 * @return true if relationship is set between the feature table and topology.
	 * @throws Exception
	 */
	public static boolean relateFeatureTableWithTopology(Connection connection,
			String topologyName,
			String featureTableName,
			String topoColumnName,
			String featureType,
			int layerId) throws Exception {

		boolean wasAutoCommit = true;
		CallableStatement stmt = null;
		String sqlStatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");
		if (featureTableName == null)
			throw new Exception("Feature table name is null.");
		if (topoColumnName == null)
			throw new Exception("Topology column name is null");
		if (featureType == null)
			throw new Exception("Topology feature type is null");
		wasAutoCommit = connection.getAutoCommit();
		try {
			connection.setAutoCommit(false);
			// All four names are upper-cased before they are put inside quotes, so each reaches
			// the PL/SQL call as an upper-case string literal.
			sqlStatement = "declare\nbegin\n" +
			"sdo_topo.add_topo_geometry_layer('" +
			topologyName.toUpperCase() + "'," +
			"'" + featureTableName.toUpperCase() + "'," +
			"'" + topoColumnName.toUpperCase() + "'," +
			"'" + featureType.toUpperCase() + "'";
			// With a positive layerId, ",null," plus the id is appended, so null is passed for the
			// argument before it. For example, layerId 3 gives "...,'POLYGON',null,3);". With zero
			// or a negative id, only four arguments are sent.
			if (layerId > 0)
			sqlStatement = sqlStatement + ",null," + layerId;
			sqlStatement = sqlStatement +
			");\nend;\n";
			stmt = connection.prepareCall(sqlStatement);
			stmt.execute();
			// This method commits no matter what mode the caller was in, unlike createTopology. On
			// failure it does not roll back, but only logs, restores auto-commit and rethrows.
			connection.commit();
		}catch(Exception e) {
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (stmt != null) try { stmt.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Creates the metadata for a topology feature table geometry.
	 * @param connection database connection
	 * @param newTable topology feature table for which the metadata is created
	 * @param templateTable topology feature table to use as a template
	 * @param templateColumn column to use as a template
	 * @return true if metadata is created
	 * @throws Exception
	 */
	public static boolean createGeometryMetadata (Connection connection, String newTable, String templateTable, String templateColumn) throws Exception {
		String sqlStatement = null;
		PreparedStatement upstatement = null;
		ResultSet rs = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (newTable == null)
			throw new Exception("New table name is null.");

		// A template is required, because the metadata row is copied, not built from parameters.
		if (templateTable == null || templateColumn == null){
			log.warning("Template table, and template geometry column must be defined.");
			throw new Exception("Template table, and template geometry column must be defined.");
		}
		try{
			// This insert-select copies column_name, diminfo and srid from the template's row and
			// uses the new table name as a literal, so the new row keeps the template's column
			// name. If the template has no row, nothing is inserted and the method still returns
			// true.
			sqlStatement =
				"insert into user_sdo_geom_metadata" +
				" select '" + newTable.toUpperCase() + "', column_name, diminfo,srid from " +
				" user_sdo_geom_metadata where table_name = :1 and " +
				" column_name = :2";

			upstatement = connection.prepareStatement(sqlStatement);
			// Template table and column are bound upper-cased, which matches how the metadata view
			// stores unquoted names.
			upstatement.setString(1, templateTable.toUpperCase());
			upstatement.setString(2, templateColumn.toUpperCase());
			upstatement.execute();
		}catch(Exception e){
			log.info("SQL: " + sqlStatement +
					"\nTemplate Table: " + templateTable.toUpperCase() + "\nTemplate Column: " + templateColumn.toUpperCase());
			log.severe("Exception: " + e.getMessage());
			throw e;
		}
		finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Create metadata for a spatial table geometry.
	 * @param connection database connection
	 * @param table table name
	 * @param column column geometry name
	 * @param dimNames array containing the geometry dimension names
	 * @param dimLowerBounds array containing lower bounds for each dimensions
	 * @param dimUpperBounds array containing upper bounds for each dimensions
	 * @param dimTolerances array containing each dimension tolerance
	 * @param srid geometry SRID
	 * @return true is metadata is created
	 * @throws Exception
	 */
	public static boolean createGeometryMetadata (Connection connection,
			String table,
			String column,
			String dimNames[],
			double dimLowerBounds[],
			double dimUpperBounds[],
			double dimTolerances[],
			long srid) throws Exception {
		String sqlStatement = null;
		PreparedStatement upstatement = null;
		ResultSet rs = null;
		int dim = -1;


		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Geometry column name is null.");
		if ((dimNames == null || dimNames.length == 0) ||
				(dimLowerBounds == null || dimLowerBounds.length == 0) ||
				(dimUpperBounds == null || dimUpperBounds.length == 0) ||
				(dimTolerances == null || dimTolerances.length == 0) )
			throw new Exception("Dimension array elements must be defined.");
		if (dimLowerBounds.length != dimNames.length  ||
				dimLowerBounds.length != dimUpperBounds.length ||
				dimLowerBounds.length != dimTolerances.length )
			throw new Exception("Dimension array elements must be of same size.");

		dim = dimLowerBounds.length;
		try{
			//Create metadata
			sqlStatement = "insert into user_sdo_geom_metadata values (\n";
			sqlStatement = sqlStatement + "'" + table.toUpperCase() + "',\n";
			sqlStatement = sqlStatement + "'" + column.toUpperCase() + "',\n";
			sqlStatement = sqlStatement + "MDSYS.SDO_DIM_ARRAY(\n";
			for (int index = 0; index < dim; index++) {
				if (index > 0)
					sqlStatement = sqlStatement + ",\n";
				// Each bound is placed in the text through Java's double-to-string conversion. For
				// example, name X, -180, 180 and 0.05 give "MDSYS.SDO_DIM_ELEMENT('X',-180.0,
				// 180.0, 0.05)".
				sqlStatement = sqlStatement + "MDSYS.SDO_DIM_ELEMENT('" + dimNames[index] + "',"
				+ dimLowerBounds[index] + ", " + dimUpperBounds[index] + ", " + dimTolerances[index] + ")" ;
			}
			sqlStatement = sqlStatement + "\n),\n";
			// An srid of 0 is written as SQL NULL, meaning no coordinate system. Any other value,
			// such as 8307, is written as a number.
			sqlStatement = sqlStatement + (srid == 0 ? "null" : srid ) + "\n)";
			upstatement = connection.prepareStatement(sqlStatement);
			upstatement.execute();
		}catch(Exception e){
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Create annotation text metadata for a spatial table.
	 * @param connection database connection
	 * @param table table name
	 * @param column column annotation text name
	 * @param mapBaseScale base scale
	 * @param textExpression text expression
	 * @param textAttributes text attributes.
	 * @return true is metadata is created
	 * @throws Exception
	 */
	public static boolean createAnnotationTextMetadata(Connection connection,
			String table,
			String column,
			Double mapBaseScale,
			String textExpression,
			String textAttributes) throws Exception {

		String sqlStatement = null;
		PreparedStatement upstatement = null;


		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null || textAttributes == null)
			throw new Exception("Annotation text column, and graphic attributes must be defined.");

		try{
			//Create metadata
			sqlStatement = "insert into user_annotation_text_metadata values(\n:1,\n:2,\n:3,:4,\n:5)";
			upstatement = connection.prepareStatement(sqlStatement);
			// Table and column are upper-cased, and the other values are bound exactly as passed.
			upstatement.setString(1, table.toUpperCase());
			upstatement.setString(2, column.toUpperCase());
			// mapBaseScale must not be null, because these checks unbox it. NaN, infinite, zero
			// and negative scales are all stored as SQL NULL.
			if (!Double.isNaN(mapBaseScale) && !Double.isInfinite(mapBaseScale) && mapBaseScale > 0)
				upstatement.setDouble(3, mapBaseScale);
			else
				upstatement.setObject(3, null);

			upstatement.setString(4, textExpression);
			upstatement.setString(5, textAttributes);
			upstatement.execute();
		}catch(Exception e){
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Delete geometry metadata for a spatial table.
	 * @param connection database connection
	 * @param table table name
	 * @param column column geometry name
	 * @return true is metadata is deleted
	 * @throws Exception
	 */
	public static boolean deleteGeometryMetadata (Connection connection, String table, String column) throws Exception {
		String sqlStatement = null;
		PreparedStatement upstatement = null;
		boolean wasAutoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Spatial column name is null.");

		// The delete runs in its own transaction and is committed before auto-commit is restored.
		// On error there is no explicit rollback before the exception is rethrown.
		wasAutoCommit = connection.getAutoCommit();
		try{
			connection.setAutoCommit(false);
			//Delete metadata
			sqlStatement = "delete from user_sdo_geom_metadata where table_name = :1 and column_name = :2";
			upstatement = connection.prepareStatement(sqlStatement);
			upstatement.setString(1, table.toUpperCase());
			upstatement.setString(2, column.toUpperCase());
			// The row count is not checked, so deleting metadata that does not exist still returns
			// true.
			upstatement.executeUpdate();
			connection.commit();
		}catch(Exception e){
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Delete annotation text metadata for a spatial table.
	 * @param connection database connection
	 * @param table table name
	 * @param column annotation text column
	 * @return true if metadata is deleted
	 * @throws Exception
	 */
	public static boolean deleteAnnotationTextMetadata(Connection connection,
			String table,
			String column) throws Exception {

		String sqlStatement = null;
		PreparedStatement upstatement = null;
		boolean wasAutoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Spatial column name is null.");

		wasAutoCommit = connection.getAutoCommit();
		try{
			// This works the same way as deleteGeometryMetadata: auto-commit off, delete by
			// upper-cased table and column, commit, restore the mode in finally.
			connection.setAutoCommit(false);
			//Delete metadata
			sqlStatement = "delete from user_annotation_text_metadata where table_name = :1 and column_name = :2";
			upstatement = connection.prepareStatement(sqlStatement);
			upstatement.setString(1, table.toUpperCase());
			upstatement.setString(2, column.toUpperCase());
			upstatement.executeUpdate();
			connection.commit();
		}catch(Exception e){
			log.severe(sqlStatement + "\n" +  e);
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Creates a spatial index for a spatial column.
	 * @param connection database connection
	 * @param indexName index name
	 * @param table table name
	 * @param column column geometry name
	 * @return
	 * @throws Exception
	 */
	public static boolean createSpatialIndex (Connection connection, String indexName, String table, String column) throws Exception {
		boolean wasAutoCommit = false;
		PreparedStatement upstatement = null;
		String sqlString = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (indexName == null)
			throw new Exception("Index name is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Spatial column name is null.");

		wasAutoCommit = connection.getAutoCommit();
		try{
			connection.setAutoCommit(false);
			// Only the index name is upper-cased. Table and column go into the DDL exactly as
			// given. The indextype clause makes Oracle build a spatial index on the column.
			sqlString = 	"create index " + indexName.toUpperCase() +
			" on " + table + "(" + column + ")" +
			" indextype is mdsys.spatial_index";

			upstatement = connection.prepareStatement(sqlString);
			upstatement.execute();
			// The commit follows the DDL, which Oracle also commits implicitly. Auto-commit is
			// restored in finally either way.
			connection.commit();
		}catch(Exception e){
			log.severe(sqlString + "\n" + e.getMessage());
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Drop the table from the database.
	 * @param connection database connection
	 * @param table table name
	 * @return true if table is dropped
	 * @throws Exception
	 */
	public static boolean dropTable(Connection connection, String table)
	throws Exception
	{

		String sqlString = null;
		PreparedStatement upstatement = null;
		boolean wasAutoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");

		try{
			// Here auto-commit is read inside the try block. The other methods read it before the
			// try.
			wasAutoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			sqlString = "Drop table " + table.toUpperCase();
			upstatement = connection.prepareStatement(sqlString);
			upstatement.executeUpdate();
			connection.commit();
		}catch(Exception e){
			log.severe(sqlString + "\n" + e.getMessage());
			// Unlike the other DDL helpers, a failed drop is logged and reported as false instead
			// of being thrown. The finally block still closes the statement and restores
			// auto-commit.
			return false;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Drop index from the database.
	 * @param connection database connection
	 * @param indexName index name
	 * @return true if the index is dropped
	 * @throws Exception
	 */
	public static boolean dropIndex(Connection connection, String indexName)
	throws Exception
	{
		String sqlString = null;
		PreparedStatement upstatement = null;
		boolean wasAutoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (indexName == null)
			throw new Exception("Index name is null.");

		wasAutoCommit = connection.getAutoCommit();
		try{
			connection.setAutoCommit(false);
			// The index name is upper-cased before it is concatenated, so a quoted mixed-case
			// index name cannot be dropped through this method.
			sqlString = "Drop index " + indexName.toUpperCase();
			upstatement = connection.prepareStatement(sqlString);
			upstatement.executeUpdate();
			connection.commit();
		}catch(Exception e){
			log.severe(sqlString + "\n" +  e.getMessage());
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
			connection.setAutoCommit(wasAutoCommit);
		}

		return true;
	}

	/**
	 * Get geometry extent from a geometry column from the spatial metadata.
	 * @param connection database connection
	 * @param owner column owner
	 * @param table table name
	 * @param column column geometry name
	 * @param spatialType spatial type
	 * @return bounding box value if any of the right dimension and srid, null otherwise
	 * @throws Exception
	 */
	public static SpatialColumnExtent getSpatialColumnExtent(Connection connection, String owner, String table, String column, String spatialType) throws Exception {
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		String sqlQuery = null;
		Rectangle2D mbr = null;
		SpatialColumnExtent columnExtent = null;
		String tempOwner = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Spatial column name is null.");


		tempOwner = owner;
		// With no owner given, the connection's user name from the driver metadata is used.
		if (tempOwner == null)
			tempOwner = connection.getMetaData().getUserName();
		try {
			// The query joins the index, spatial index and geometry metadata views, so it finds an
			// extent only for a column that has both a geometry metadata row and a spatial index.
			sqlQuery =
				"select s.sdo_root_mbr, s.sdo_index_geodetic, g.srid " +
				"from user_indexes i, user_sdo_index_metadata s, user_sdo_geom_metadata g where " +
				"s.sdo_index_name = i.index_name and " +
				"g.table_name = i.table_name and " +
				"i.table_owner = :1 and " +
				"i.table_name = :2 and " +
				"g.column_name = :3 and " +
				"s.sdo_column_name = :4";
			pstatement = connection.prepareStatement(sqlQuery);
			pstatement.setString(1, tempOwner.toUpperCase());
			pstatement.setString(2, table.toUpperCase());

			// Annotation columns are indexed through an attribute of the object. The geometry
			// metadata names it COL.PRIVATEENVELOPE, while the index metadata uses the quoted form
			// "COL"."PRIVATEENVELOPE". Georaster columns use SPATIALEXTENT the same way, and plain
			// geometry uses COL and "COL".
			if (spatialType != null && spatialType.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE)){
				pstatement.setString(3, column.toUpperCase() + ".PRIVATEENVELOPE");
				pstatement.setString(4, "\"" + column.toUpperCase() + "\".\"PRIVATEENVELOPE\"");
			}
			else if (spatialType != null && spatialType.equalsIgnoreCase(SpatialTableMetadata.GEORASTER_TYPE)){
				pstatement.setString(3, column.toUpperCase() + ".SPATIALEXTENT");
				pstatement.setString(4, "\"" + column.toUpperCase() + "\".\"SPATIALEXTENT\"");
			}else{
				pstatement.setString(3, column.toUpperCase());
				pstatement.setString(4, "\"" + column.toUpperCase() + "\"");
			}

			rs = pstatement.executeQuery();
			// Only the first matching row is used. When no row matches, the method returns null.
			if (rs.next()){
				// The first selected column is the stored root bounding geometry of the index, and
				// it is decoded with the same STRUCT reader used for geometry columns.
				JSDOGeometry mbrGeometry = loadGeometry(rs, 1, false);
				if (mbrGeometry != null){
					// The geodetic flag is stored as the text TRUE or FALSE and is passed to
					// Util.geom2MBR as a boolean, so that the rectangle is worked out the right
					// way for geodetic data.
					mbr = Util.geom2MBR(mbrGeometry, rs.getString("sdo_index_geodetic").equalsIgnoreCase("TRUE"));
					columnExtent = new SpatialColumnExtent();
					columnExtent.setTableName(table);
					columnExtent.setColumnName(column);
					// The extent is stored as {minX, minY, maxX, maxY}. For example, a rectangle
					// from (1, 2) to (5, 9) becomes {1, 2, 5, 9}.
					columnExtent.setExtent(new double[]{mbr.getMinX() , mbr.getMinY(), mbr.getMaxX(), mbr.getMaxY()});
					columnExtent.setSRID(rs.getInt("srid"));
				}

			}
		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return columnExtent;
	}

	/**
	 * Check if rowid exists for a table.
	 * @param connection database connection
	 * @param table table name
	 * @param column column geometry name
	 * @param value value
	 * @return true if value exists.
	 * @throws Exception
	 */
	public static boolean tableValueExists (Connection connection, String table, String column, String value) throws Exception {
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		String sqlStatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Column name is null.");
		if (value == null)
			throw new Exception("Value is null.");
		try {
			// Table and column are upper-cased and placed into the SQL text. The value is bound as
			// a string, so Oracle converts it when the column is numeric.
			sqlStatement = "select rowid from " + table.toUpperCase() + " where " + column.toUpperCase() + " = :1";
			pstatement = connection.prepareStatement(sqlStatement);
			pstatement.setString(1, value);
			rs = pstatement.executeQuery();
			// The first row found is enough to return true, and at most one row is fetched.
			if (rs.next())
				return true;
		}catch(Exception e){
			log.severe(sqlStatement + "\n" +  e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return false;
	}

	/**
	 * Get the spatial index name from a spatial column in a table.
	 * @param connection database connection
	 * @param table table name
	 * @param column column geometry name
	 * @return index name if any index created, null otherwise
	 * @throws Exception
	 */
	public static String getSpatialIndex (Connection connection, String table, String column) throws Exception {
		String indexName = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		String owner = null;
		String tableName = table;
		String sqlStatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (column == null)
			throw new Exception("Spatial column name is null.");


		try {
			owner = connection.getMetaData().getUserName();
			// Only the first dot is used to split the name. For example, "OWNER1.ROADS" gives
			// owner OWNER1 and table ROADS, and without a dot the connection's user name is the
			// owner.
			int index = table.indexOf(".");
			if (index > -1){
				owner = table.substring(0, index);
				tableName = table.substring(index  + 1, table.length());
			}

			sqlStatement = "select index_name from all_sdo_index_info where table_name = :1 and column_name = :2 and table_owner = :3";
			pstatement = connection.prepareStatement(sqlStatement);
			pstatement.setString(1, tableName.toUpperCase());
			pstatement.setString(2, column.toUpperCase());
			pstatement.setString(3, owner.toUpperCase());
			rs = pstatement.executeQuery();
			// When the column has more than one spatial index, whichever index row comes back
			// first is returned.
			if (rs.next()){
				indexName = rs.getString(1);
			}
		}catch(Exception e){
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return indexName;
	}

	/**
	 * Prepares the insert statement for an edited feature, binding the spatial
	 * value (if any) and the attribute values.
	 * @param connection
	 * @param spatialType
	 * @param attributes
	 * @param spatialAttribute
	 * @param baseTable
	 * @param spatialColumn
	 * @param baseTablePKColumn
	 * @return
	 * @throws Exception
	 */
	public static PreparedStatement prepareEditInsertStatement (Connection connection,
			String spatialType,
			Field[] attributes,
			Object spatialAttribute,
			String baseTable,
			String spatialColumn,
			String baseTablePKColumn) throws Exception
	{
		String insertSQL = null;
		String spatialColumnInsert = null;
		String spatialValueInsert = null;
		String pkValue = "?";
		Field[] nonGeomAttributes = null;
		Object geometry = null;
		PreparedStatement psInsertStatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");

		if (spatialType == null)
			throw new Exception("Spatial type name is null.");
		if (baseTable == null)
			throw new Exception("Base table name is null.");
		if (spatialColumn == null)
			throw new Exception("Spatial column is null.");
		if (baseTablePKColumn == null)
			throw new Exception("Data Set key column is null.");
		// Only geometry, annotation and topology feature types are accepted. Georaster or any
		// other type is rejected before SQL is built.
		if (!(spatialType.equalsIgnoreCase(SpatialTableMetadata.GEOMETRY_TYPE) ||
				spatialType.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE) ||
				spatialType.equalsIgnoreCase(SpatialTableMetadata.TOPOFEATURE_TYPE)))
			throw new Exception ("Invalid spatial type.");

		spatialColumnInsert = spatialColumn;
		spatialValueInsert = "?";
		pkValue = "?";
		geometry = spatialAttribute;
		// With no spatial value, the spatial column is left out of the statement completely. It is
		// not bound to NULL.
		if (geometry == null){
			spatialColumnInsert = null;
			spatialValueInsert = null;
		}
		nonGeomAttributes = attributes;

		insertSQL = "insert into " + baseTable + "\n(";
		if (spatialColumnInsert != null)
			insertSQL = insertSQL + spatialColumnInsert;
		// Column names go in the order given by the attributes. The spatial column comes first
		// when it is present, so bind position 1 belongs to the geometry.
		if (nonGeomAttributes != null && nonGeomAttributes.length > 0){
			for (int index = 0; index < nonGeomAttributes.length; index++){
				//no leading comma when there is no spatial column
				if (index == 0 && spatialColumnInsert == null)
					insertSQL = insertSQL + nonGeomAttributes[index].getName();
				else insertSQL = insertSQL + "," + nonGeomAttributes[index].getName();
				// The key value is collected only so it can appear in the trace log. It does not
				// affect the SQL.
				if (baseTablePKColumn.equalsIgnoreCase(nonGeomAttributes[index].getName()) &&
						nonGeomAttributes[index].getValue() != null)
					pkValue = nonGeomAttributes[index].getValue().toString();
			}
		}

		// For example, geometry plus attributes NAME and ID give "insert into T\n(GEOM,NAME,ID)
		// \nvalues\n(?,?,?)". Without geometry the same attributes give "(NAME,ID)" and "(?,?)".
		insertSQL = insertSQL + ") \nvalues\n(";
		if (spatialValueInsert != null)
			insertSQL = insertSQL + spatialValueInsert;
		if (nonGeomAttributes != null && nonGeomAttributes.length > 0){
			for (int index = 0; index < nonGeomAttributes.length; index++){
				//no leading comma when there is no spatial value
				if (index == 0 && spatialValueInsert == null)
					insertSQL = insertSQL + "?";
				else insertSQL = insertSQL + ",?";
			}
		}
		insertSQL = insertSQL + ")";
		log.finest("Insert sql for feature: " + pkValue + "\n" + insertSQL);

		try {
			psInsertStatement = connection.prepareStatement(insertSQL);
			if (psInsertStatement == null)
				return null;

			//if there is geometry pass it
			int bindCount = 2;
			// bindCount is the position of the first attribute. It is 2 when the geometry takes
			// position 1 and 1 when there is no geometry, so attribute i goes to position i plus
			// bindCount.
			if (geometry != null)
				setBindingVariable (connection, psInsertStatement, geometry, 1);
			else
				bindCount = 1; //not geometry

			if (nonGeomAttributes != null && nonGeomAttributes.length > 0){
				for (int index = 0; index < nonGeomAttributes.length; index++){
					setBindingVariable(connection, psInsertStatement, nonGeomAttributes[index], index + bindCount);
				}
			}
		}catch(Exception e) {
			// On a binding failure the half-prepared statement is closed before the exception is
			// rethrown. On success the caller owns the returned statement and must close it.
			if (psInsertStatement != null) try{psInsertStatement.close();}catch(Exception _e){}
			throw e;
		}

		return psInsertStatement;
	}

	/**
	 * Prepares the update statement for an edited feature, the feature is
	 * identified by the key column value.
	 * 
	 * @param connection
	 * @param spatialType
	 * @param attributes
	 * @param spatialAttribute
	 * @param baseTable
	 * @param spatialColumn
	 * @param baseTablePKColumn
	 * @return
	 * @throws Exception
	 */
	public static PreparedStatement prepareEditUpdateStatement (Connection connection,
			String spatialType,
			Field[] attributes,
			Object spatialAttribute,
			String baseTable,
			String spatialColumn,
			String baseTablePKColumn) throws Exception
	{
		String updateSQL = null;
		String spatialColumnInsert = null;
		Field[] nonGeomAttributes = null;
		Object geometry = null;
		PreparedStatement psUpdateStatement = null;
		Field pkField = null;
		boolean appendComma = false;
		String pkValue = null;

		if (connection == null)
			throw new Exception("Connection is null.");

		if (spatialType == null)
			throw new Exception("Spatial type name is null.");
		if (baseTable == null)
			throw new Exception("Base table name is null.");
		if (spatialColumn == null)
			throw new Exception("Spatial column is null.");
		if (baseTablePKColumn == null)
			throw new Exception("Key column attribute is null.");
		if (!(spatialType.equalsIgnoreCase(SpatialTableMetadata.GEOMETRY_TYPE) ||
				spatialType.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE) ||
				spatialType.equalsIgnoreCase(SpatialTableMetadata.TOPOFEATURE_TYPE)))
			throw new Exception ("Invalid spatial type.");

		spatialColumnInsert = spatialColumn;
		geometry = spatialAttribute;

		//There is at least one field, that is the PK
		if (attributes == null || attributes.length == 0)
			throw new Exception("At least key column must be part of the attribute list.");
		// The first attribute whose name matches the key column, ignoring case, supplies the WHERE
		// value. An update without a non-null key value is refused.
		for (int index = 0; index < attributes.length; index++){
			//Get the primary key Field
			if (attributes[index].getName().equalsIgnoreCase(baseTablePKColumn)){
				pkField = attributes[index];
				pkValue =  pkField.getValue() == null ? null : pkField.getValue().toString();
				break;
			}
		}
		//checks for pk definition
		if (pkField == null || pkValue == null)
			throw new Exception("Key column is not defined or key value is null.");

		nonGeomAttributes = attributes;

		// Spatial and key column names are used exactly as given, while other attribute names are
		// upper-cased. For example, geometry, ID (the key) = 7 and NAME give "update T set GEOM =
		// ?, NAME = ? where ID = ?".
		updateSQL = "update " + baseTable + " set ";
		appendComma = false;
		// appendComma tracks whether a SET item has been written yet, so that the first item gets
		// no leading comma whether or not there is a geometry.
		if (geometry != null){
			updateSQL = updateSQL + spatialColumnInsert + " = ?";
			appendComma = true;
		}
		// The key column is skipped in SET and appears only in WHERE. When geometry is null and
		// the key is the only attribute, the SET list is empty.
		for (int index = 0; index < attributes.length; index++){
			if (!attributes[index].getName().equalsIgnoreCase(baseTablePKColumn)) {
				if (!appendComma) updateSQL = updateSQL + attributes[index].getName().toUpperCase() + " = ?";
				else updateSQL = updateSQL + ", " + attributes[index].getName().toUpperCase() + " = ?";
				appendComma = true;
			}
		}

		//table pk column
		updateSQL = updateSQL + " where " + baseTablePKColumn + " = ?";
		log.finest("Update sql for feature: " + pkValue + "\n" + updateSQL);

		try {
			psUpdateStatement = connection.prepareStatement(updateSQL);
			if (psUpdateStatement == null)
				return null;

			// Positions are given out in the same order the SQL was written: geometry first if
			// present, then each attribute that is not the key, and last the key field for the
			// WHERE clause.
			int bindCount = 1;
			//assign binding variables
			if (geometry != null)
				setBindingVariable (connection, psUpdateStatement, geometry, bindCount++);

			// This loop must skip exactly the same attributes as the SQL-building loop above, or
			// the placeholders and the values will fall out of step.
			for (int index = 0; index < attributes.length; index++) {
				if (!attributes[index].getName().equalsIgnoreCase(baseTablePKColumn)) {
					setBindingVariable(connection, psUpdateStatement, attributes[index], bindCount++);
				}
			}

			//bind the key value of the where clause
			setBindingVariable(connection, psUpdateStatement, pkField, bindCount++);
		}catch(Exception e) {
			if (psUpdateStatement != null) try{psUpdateStatement.close();}catch(Exception _e){}
			throw e;
		}

		return psUpdateStatement;
	}

	/**
	 * Deletes features by key column value
	 * @param connection
	 * @param baseTable
	 * @param baseTablePKColumn
	 * @param deleted
	 * @throws Exception
	 */
	public static void deleteEditFeatures(Connection connection,
			String baseTable,
			String baseTablePKColumn,
			String[] deleted) throws Exception
	{
		PreparedStatement deletePS = null;
		if (connection == null)
			throw new Exception("Connection is null.");
		if (baseTable == null)
			throw new Exception("Base table name is null.");
		if (baseTablePKColumn == null)
			throw new Exception("Key column name is null.");
		// A null or empty list is not an error. The method logs and returns without touching the
		// database.
		if (deleted == null || deleted.length == 0){
			log.info("There no features to be deleted.");
			return;
		}

		try{
			log.finest("Deleting features...");
			String deleteFeaurureSQL = "delete from " + baseTable + " where " + baseTablePKColumn + " = ?";
			log.finest(deleteFeaurureSQL);
			deletePS = connection.prepareStatement(deleteFeaurureSQL);
			for (int index = 0; index < deleted.length; index++){
				log.finest("Deleting feature: " + deleted[index]);
				// Each key string is bound to the single placeholder and added to the batch, so
				// one statement deletes every listed key in one round trip.
				setBindingVariable(connection, deletePS, deleted[index], 1);
				deletePS.addBatch();
			}
			if (deletePS != null)
				((OraclePreparedStatement)deletePS).executeBatch();
			log.finest("Done with deleting features.");
		}catch(Exception e){
			throw e;
		}finally{
			if (deletePS != null) try{ deletePS.close();}catch(Exception ignore){}
		}
	}

	/**
	 * Saves edit operations in the database
	 * @param connection
	 * @param spatialType
	 * @param inserted
	 * @param updated
	 * @param deleted
	 * @param baseTable
	 * @param spatialColumn
	 * @param baseTablePKColumn
	 * @throws Exception
	 */
	public static void saveEditedData(Connection connection,
			String spatialType,
			AttributeGroup[] inserted,
			AttributeGroup[] updated,
			String[] deleted,
			String baseTable,
			String spatialColumn,
			String baseTablePKColumn
			) throws Exception
	{
		PreparedStatement insertPS = null;
		PreparedStatement deletePS = null;
		PreparedStatement updatePS = null;
		boolean autoCommit = false;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (baseTable == null)
			throw new Exception("Base table name is null.");
		if (spatialColumn == null)
			throw new Exception("Spatial column name is null.");
		if (baseTablePKColumn == null)
			throw new Exception("Base table name is null.");

		autoCommit = connection.getAutoCommit();
		try{
			connection.setAutoCommit(false);
			//Insert features
			if (inserted != null && inserted.length > 0){
				// Inserts run before updates, and updates before deletes. A key that is inserted
				// and then listed as deleted in the same call therefore ends up removed.
				for (int index = 0; index < inserted.length; index++){
					// Each inserted group gets its own statement, because the column list depends
					// on which attributes and geometry that group carries.
					insertPS = prepareEditInsertStatement(connection,
							spatialType,
							inserted[index].getNonComplexAttributes(),
							inserted[index].getSpatialAttribute(),
							baseTable,
							spatialColumn,
							baseTablePKColumn);
					if (insertPS != null){
						insertPS.executeUpdate();
						insertPS.close();
					}
				}
			}
			// Updated groups run one at a time. Each is matched by its key value, and it fails
			// early if its attributes lack a non-null key.
			if (updated != null && updated.length > 0){
				for (int index = 0; index < updated.length; index++){
					updatePS = prepareEditUpdateStatement(connection,
							spatialType,
							updated[index].getNonComplexAttributes(),
							updated[index].getSpatialAttribute(),
							baseTable,
							spatialColumn,
							baseTablePKColumn);
					if (updatePS != null) {
						updatePS.executeUpdate();
						updatePS.close();
					}
				}
			}
			// Deletes go through deleteEditFeatures, which batches them on one statement and
			// leaves committing to this method.
			if (deleted != null && deleted.length > 0){
				deleteEditFeatures(connection, baseTable, baseTablePKColumn, deleted);
			}
			// All inserts, updates and deletes are committed together, but only when the caller
			// had auto-commit on. Otherwise they stay in the caller's transaction.
			if (autoCommit)
				connection.commit();
		}catch(Exception e){
			log.severe(e.getMessage());
			// Rollback is likewise limited to the auto-commit case, so a caller managing its own
			// transaction decides whether the work done so far is kept.
			if (autoCommit) {
				try {
					log.warning("Rolling back any previous changes.");
					connection.rollback();
				}catch(Exception _e){}
			}
			throw e;
		}finally{
			// Auto-commit is restored before the statements are closed. The insert and update
			// statements have normally been closed already in the loops, and closing them again is
			// guarded.
			connection.setAutoCommit(autoCommit);
			if (insertPS != null) try{ insertPS.close();}catch(Exception ignore){}
			if (updatePS != null) try{ updatePS.close();}catch(Exception ignore){}
			if (deletePS != null) try{ deletePS.close();}catch(Exception ignore){}
		}
	}

	/**
	 * Set the value for bind variable into the PreparedStatement
	 * at the right bind variable position
	 * @param connection
	 * @param ps
	 * @param value
	 * @param bindPosition
	 * @throws SQLException
	 * @throws IllegalArgumentException
	 */
	public static void setBindingVariable (Connection connection, PreparedStatement ps, Object value, int bindPosition) throws SQLException, IllegalArgumentException
	{
		// A connection is required even for scalar values, because array, geometry, annotation and
		// topology values are converted into database objects through it.
		if (connection == null)
			throw new IllegalArgumentException("Connection object is null.");
		// The value's runtime class chooses the setter, checked in this order. A null value
		// matches no branch and reaches the final else, where value.getClass() throws
		// NullPointerException instead of binding SQL NULL.
		if (value instanceof String)
			ps.setString(bindPosition, (String)value);
		else if (value instanceof Integer)
			ps.setInt(bindPosition, ((Integer)value).intValue());
		else if (value instanceof Double)
			ps.setDouble(bindPosition, ((Double)value).doubleValue());
		else if (value instanceof Float)
			ps.setFloat(bindPosition, ((Float)value).floatValue());
		else if (value instanceof Long)
			ps.setLong(bindPosition, ((Long)value).longValue());
		else if (value instanceof Short)
			ps.setShort(bindPosition, ((Short)value).shortValue());
		else if (value instanceof Byte)
			ps.setByte(bindPosition, ((Byte)value).byteValue());
		else if (value instanceof java.math.BigDecimal)
			ps.setBigDecimal (bindPosition, (java.math.BigDecimal)value);
		else if (value instanceof byte[])
			ps.setBytes(bindPosition,(byte[]) value);
		else if (value instanceof java.sql.Date)
			ps.setDate(bindPosition,(java.sql.Date) value);
		else if (value instanceof java.sql.Time)
			ps.setTime(bindPosition,(java.sql.Time) value);
		else if (value instanceof java.sql.Timestamp)
			ps.setTimestamp (bindPosition, (java.sql.Timestamp)value);
		else if (value instanceof ArrayParameter)
			ps.setArray(bindPosition,  JDBCUtil.createSQLArray ((ArrayParameter)value, connection));
		else if (value instanceof Field){
			// A Field that reports itself as an array is cast to FieldArray, so any Field with
			// isArray true must actually be a FieldArray.
			if (((Field) value).isArray()){
				String[] stringArray = ((FieldArray)value).toStringArray();
				// The array elements are turned into strings and wrapped in an ArrayParameter
				// carrying the field's SQL type name. With no data source set, createSQLArray
				// builds a new descriptor each time.
				ps.setObject(bindPosition, JDBCUtil.createSQLArray(new ArrayParameter(((FieldArray)value).getSQLfieldType(), stringArray), connection));
			}
			else ps.setString(bindPosition, (String)((Field)value).getValue());
		} else if (value instanceof JGeometry) {
			// A JGeometry is turned into an SDO_GEOMETRY STRUCT using descriptors that
			// Util.createDBGeomDescriptors gets from the connection.
			JGeometry geom = (JGeometry)value;
			STRUCT stObject = null;
			stObject = JGeometry.store(geom, connection, Util.createDBGeomDescriptors(connection));
			ps.setObject(bindPosition, stObject);
		} else if (value instanceof AnnotationText) {
			AnnotationText aText = (AnnotationText)value;
			STRUCT stObject = null;
			// Annotation text is stored the same way, through descriptors fetched for its own
			// database type.
			stObject = aText.store (connection, AnnotationText.getDBDescriptors(connection));
			ps.setObject(bindPosition, stObject);
		} else if (value instanceof TopoFeatureDescriptor){
			// The topology descriptor becomes an SdoTopoGeometry, and toDatum turns it into a
			// STRUCT that the statement can bind.
			ps.setObject (bindPosition,
					(STRUCT)createSdoTopoGeometryObject(connection, (TopoFeatureDescriptor)value).toDatum(connection));
		}
		else
			throw new IllegalArgumentException("Binding data type not supported: " +  value.getClass().toString());
	}

	/**
	 * Creates a SdoTopoGeometry object from a TopoFeatureDescriptor, either from
	 * its primitives or from its child features.
	 * @param connection
	 * @param descriptor
	 * @return
	 */
	private static SdoTopoGeometry createSdoTopoGeometryObject(Connection connection, TopoFeatureDescriptor descriptor) throws SQLException {
		// A null connection or descriptor returns null. The caller in setBindingVariable calls
		// toDatum on the result without checking it.
		if (connection == null || descriptor == null)
			return null;

		// The feature type is passed to the database object unchanged. Value 4 is the one case
		// that changes how primitives are ordered.
		int topoFeatureType = descriptor.getTopoFeatureType();
		TopoPrimitiveDescriptor[] primitives = descriptor.getPrimitives();
		TopoChildFeatureDescriptor[] children = descriptor.getChildFeatures();
		SdoTopoObject[] oracleTopoObjectArray = null;
		SdoTopoObjectArray sdoTopoObjectArray = null;

		// Primitives take precedence. Child features are used only when the descriptor has no
		// primitives at all.
		if (primitives != null && primitives.length > 0){
			//feature type 4 is a collection
			if (topoFeatureType != 4){
				// For a feature that is not a collection, each primitive keeps the order it has in
				// the descriptor and is sent as an (id, type) pair.
				oracleTopoObjectArray = new SdoTopoObject[primitives.length];
				for (int index = 0; index < primitives.length; index++){
					oracleTopoObjectArray[index] = new SdoTopoObject( new NUMBER(primitives[index].getTopoId()), new NUMBER(primitives[index].getTopoType()));
				}
				sdoTopoObjectArray = new SdoTopoObjectArray(oracleTopoObjectArray);
			}
			else {
				//Geometry collection, order the primitives by topo type
				oracleTopoObjectArray = new SdoTopoObject[primitives.length];
				int arrayIndexPointer = 0;
				// For a collection, primitives are grouped by topo type 1, 2 and 3 in that order.
				// For example, types [3, 1, 2, 1] are sent as node, node, edge, face, with each
				// type keeping its original relative order.
				for (int typeIndex = 1; typeIndex <= 3; typeIndex++){
					for (int primitiveIndex = 0; primitiveIndex < primitives.length; primitiveIndex++){
						// Only primitives whose type is 1, 2 or 3 are copied.
						if (primitives[primitiveIndex].getTopoType() == typeIndex){
							oracleTopoObjectArray[arrayIndexPointer++] =
								new SdoTopoObject ( new NUMBER(primitives[primitiveIndex].getTopoId()), new NUMBER(typeIndex));
						}
					}
				}
				sdoTopoObjectArray = new SdoTopoObjectArray(oracleTopoObjectArray);
			}

			// An SdoTopoGeometry instance is created only to call its sdoTopoGeometry method, and
			// the object that call returns replaces it. A one-element array holding a fresh
			// instance is passed as the last argument.
			SdoTopoGeometry sdoTopoGeometry = new SdoTopoGeometry(connection);
			SdoTopoGeometry[] inputCollection = new SdoTopoGeometry[1];
			inputCollection[0] = new SdoTopoGeometry(connection);
			// Topology, feature table and topo column are upper-cased CHAR values in the default
			// character set, next to the feature type and the primitive array.
			sdoTopoGeometry =  sdoTopoGeometry.sdoTopoGeometry(
					new CHAR(descriptor.getTopology().toUpperCase(), CHAR.DEFAULT_CHARSET),
					new CHAR(descriptor.getFeatureTable().toUpperCase(),CHAR.DEFAULT_CHARSET),
					new CHAR(descriptor.getTopoColumn().toUpperCase(), CHAR.DEFAULT_CHARSET),
					new NUMBER(topoFeatureType),
					sdoTopoObjectArray,
					inputCollection);
			return sdoTopoGeometry;
		}
		else if (children != null && children.length > 0){
			// Child features of a layer in a hierarchy are sent as (layer id, feature id) pairs
			// instead of primitives.
			SdoTglObject[] oracleTglObjectArray = new SdoTglObject[children.length];
			for (int index = 0; index < children.length; index++){
				oracleTglObjectArray[index] = new SdoTglObject (new NUMBER(children[index].getLayerId()), new NUMBER(children[index].getFeatureId()));
			}
			SdoTglObjectArray sdoTglObjectArray = new SdoTglObjectArray(oracleTglObjectArray);

			SdoTopoGeometry sdoTopoGeometry = new SdoTopoGeometry(connection);
			SdoTopoGeometry[] inputCollection = new SdoTopoGeometry[1];
			inputCollection[0] = new SdoTopoGeometry(connection);
			sdoTopoGeometry =  sdoTopoGeometry.sdoTopoGeometry(
					new CHAR(descriptor.getTopology().toUpperCase(), CHAR.DEFAULT_CHARSET),
					new CHAR(descriptor.getFeatureTable().toUpperCase(),CHAR.DEFAULT_CHARSET),
					new CHAR(descriptor.getTopoColumn().toUpperCase(), CHAR.DEFAULT_CHARSET),
					new NUMBER(topoFeatureType),
					sdoTglObjectArray,
					inputCollection);
			return sdoTopoGeometry;
		}

		// When the descriptor has neither primitives nor children, there is nothing to build and
		// null is returned.
		return null;
	}

	/**
	 * Checks edit session name for an editor
	 * @param connection
	 * @param editor
	 * @return
	 * @throws Exception
	 */
	public static String[] getEditorSessionNames (Connection connection, String editor) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;
		String[] names = null;
		ArrayList nameList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");
		if (editor == null)
			throw new Exception("Editor name is null.");

		try{
			sql = "select name from user_sdo_edit_sessions where editor = ? order by name";
			ps = connection.prepareStatement(sql);
			// The editor name is upper-cased before it is bound. Names come back sorted by the
			// query, and the method returns null when the editor has no sessions.
			ps.setString(1, editor.toUpperCase());
			rs = ps.executeQuery();
			while(rs.next()) nameList.add(rs.getString(1));
		}catch(Exception e){
			log.severe(sql + "\n" + e);
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		if (nameList == null || nameList.size() == 0)
			return null;

		names = new String[nameList.size()];
		names =  (String[])nameList.toArray(names);
		return names;
	}

	/**
	 * Gets the list of MDSYS.SDO_GEOMETRY columns for a database table
	 * @param connection
	 * @param table
	 * @return
	 * @throws Exception
	 */
	public static String[] getGeometryAttributes(Connection connection, String table) throws Exception {
		String productName = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;
		String[] spatialAttributes = null;
		ArrayList list = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");

		try{
			// The database product name picks the method: describing the table's columns on
			// Oracle, or reading the geometry metadata view on any other database.
			productName = connection.getMetaData().getDatabaseProductName();
			if (productName.toUpperCase().indexOf("ORACLE") > -1){
				// The query returns no rows and is used only for column metadata, so it lists
				// every column, including object types.
				sql = "select * from " + table + " where rownum < 1";
				ps = connection.prepareStatement(sql);
				rs = ps.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();
				for (int index = 1; index <= count; index++){
					int sqlType = rsmd.getColumnType(index);
					String columnTypeName = rsmd.getColumnTypeName(index);
					String columnName = rsmd.getColumnName(index);
					// Plain SDO_GEOMETRY and ST geometry columns are listed by name. Georaster is
					// listed through its SPATIALEXTENT attribute.
					if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_GEOMETRY"))
						list.add(columnName);
					else if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_GEORASTER"))
						list.add(columnName + ".SPATIALEXTENT");
					else if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_CART_TEXT"))
					{
						// A cartographic text column gives three entries, one for each geometry
						// attribute it holds: LOCATION, LEADER_LINE and ENVELOPE.
						list.add(columnName + ".LOCATION");
						list.add(columnName + ".LEADER_LINE");
						list.add(columnName + ".ENVELOPE");
					}
					else if (Util.isSTGeometryType(columnTypeName))
						list.add(columnName);
					else if (sqlType == Types.STRUCT){
						// Any other object-typed column is searched one level deep for geometry
						// attributes. For example, column ADDR of a type with a geometry attribute
						// SHAPE gives "ADDR.SHAPE".
						String[] sdoGeomAttributes = getSpatialAttributes(connection, columnTypeName, columnName, "SDO_GEOMETRY");
						if (sdoGeomAttributes != null){
							for (int geomIndex = 0; geomIndex < sdoGeomAttributes.length; geomIndex++)
								list.add(sdoGeomAttributes[geomIndex]);
						}
					}
				}
			}
			else {
				// On a database that is not Oracle, the table name is bound exactly as given, not
				// upper-cased, so it must match the case stored in the metadata.
				sql = "select column_name from user_sdo_geom_metadata where table_name = ?";
				ps = connection.prepareStatement(sql);
				ps.setString(1, table);
				rs = ps.executeQuery();
				while(rs.next()) list.add(rs.getString(1));
			}
		}catch(Exception e){
			log.severe(sql + "\n" + e.getMessage());
			list.clear();
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		if (list.size() == 0)
			return null;
		else
		{
			// The result is sorted alphabetically, so columns do not keep the table's order and
			// the expanded attribute names are mixed in among them.
			Collections.sort(list);
			spatialAttributes = new String[list.size()];
			spatialAttributes =  (String[])list.toArray(spatialAttributes);
		}

		return spatialAttributes;

	}

	/**
	 * Method to extract the spatial attributes of a given spatial type from an Object Type.
	 * For SDO_GEOMETRY also georaster and annotation text attributes are returned.
	 * @param connection
	 * @param type
	 * @param baseColumn
	 * @param spatialType
	 * @return
	 * @throws SQLException
	 */
	public static String[] getSpatialAttributes (Connection connection, String type, String baseColumn, String spatialType) throws SQLException{
		// Without a spatial type to search for, nothing is described and null is returned.
		if (spatialType == null)
			return null;

		String[] sdoGeomAttributes = null;
		ArrayList geomList = new ArrayList();
		StructDescriptor sd = null;
		// createDescriptor asks the database to describe the object type, so every call costs a
		// round trip and fails with SQLException when the type is unknown.
		sd = StructDescriptor.createDescriptor(type,connection);
		java.sql.ResultSetMetaData rsmd = sd.getMetaData();
		// Attributes are read through the descriptor's metadata, whose column positions start at
		// 1, so index i maps to position i plus 1.
		int length = sd.getLength();
		for (int index = 0; index < length; index++) {
			int sqlType = 0;
			String columnName = null;
			columnName=rsmd.getColumnName(index+1);
			sqlType = rsmd.getColumnType(index+1);
			String columnTypeName = rsmd.getColumnTypeName(index+1);

			// An attribute matches when its type name equals the spatial type or contains it. For
			// example, "SDO_GEOMETRY" matches "MDSYS.SDO_GEOMETRY".
			if (columnTypeName.equalsIgnoreCase(spatialType) ||
					columnTypeName.indexOf(spatialType) > -1){
				// Matched attributes come back upper-cased as BASE.ATTR. For example, base "loc"
				// and attribute SHAPE give "LOC.SHAPE".
				geomList.add((baseColumn + "." + columnName).toUpperCase());
			}
			else if (sqlType == Types.STRUCT && spatialType.indexOf("SDO_GEOMETRY") > -1){
				if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_GEORASTER") ||
						columnTypeName.indexOf("SDO_GEORASTER") > -1)
					geomList.add(baseColumn + "." + columnName + ".SPATIALEXTENT");
				else if (columnTypeName.equalsIgnoreCase("MDSYS.ST_ANNOTATION_TEXT") ||
						columnTypeName.indexOf("ST_ANNOTATION_TEXT") > -1) {
					geomList.add(baseColumn + "." + columnName + ".PRIVATEENVELOPE");
				}
			}
		}

		// Nested object types are not searched further, so a geometry buried two levels down is
		// not found. An empty result returns null.
		if (geomList.size() == 0)
			return null;

		sdoGeomAttributes = new String[geomList.size()];
		sdoGeomAttributes = (String[])geomList.toArray(sdoGeomAttributes);

		return sdoGeomAttributes;
	}

	/**
	 * Gets the list of non complex attributes from a database table
	 * @param connection
	 * @param table
	 * @return  array list of non complex attribute
	 * @throws Exception
	 */
	public static String[] getNonComplexAttributes (Connection connection, String table, boolean disambiguateStruct) throws Exception  {
		PreparedStatement ps = null;
		ResultSet rs = null;
		DatabaseMetaData dmd = null;
		String sql = null;
		String[] disambiguateObjectTypes = null;
		ArrayList nameList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");

		try{
			dmd = connection.getMetaData();

			//handle oracle and non-oracle differently
			if (dmd.getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1){
				// The query returns no rows and is used only to read the column types of the
				// Oracle table.
				sql = "select * from " + table + " where rownum < 1";
				ps = connection.prepareStatement(sql);
				rs = ps.executeQuery();
				ResultSetMetaData rsMeta = rs.getMetaData();
				int columns = rsMeta.getColumnCount();
				String connectionType = Util.getDBName(connection);
				for (int j = 1; j <= columns; j++) {
					String type = rsMeta.getColumnTypeName(j);
					int dataType = rsMeta.getColumnType(j);
					String columnName = rsMeta.getColumnName(j);
					// Any column that is complex or an object type is kept out of the plain list.
					// An object column may still add its own scalar attributes below.
					if (isComplexAttribute(dataType, connectionType) ||
							dataType == Types.STRUCT){
						if (dataType == Types.STRUCT && disambiguateStruct){
							// When disambiguation is requested, an object column adds its scalar
							// attributes as COLUMN.ATTR, one level deep, through the overload
							// below.
							disambiguateObjectTypes = getNonComplexAttributes(connection, type, columnName);
							if (disambiguateObjectTypes != null){
								for (int objectIndex = 0 ; objectIndex < disambiguateObjectTypes.length; objectIndex++)
									nameList.add(disambiguateObjectTypes[objectIndex]);
							}
						}
					}
					else
						nameList.add(columnName);
				}
			}
			else {
				// On other databases, DatabaseMetaData.getColumns is called with a null schema, so
				// a table with the same name in more than one schema can report each column more
				// than once.
				rs = dmd.getColumns (null, null, table, null);
				while (rs.next()) {
					if (!isComplexAttribute(rs.getInt("DATA_TYPE"), dmd.getDatabaseProductName())){
						//skip duplicate column names
						String colName = rs.getString("COLUMN_NAME");
						// A name is added only once, so those repeated columns collapse into one
						// entry.
						if (!nameList.contains(colName))
							nameList.add(colName);
					}
				}
			}
		}catch(Exception e){
			log.severe(sql + "\n" + e.getMessage());
			nameList.clear();
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		if (nameList.size() == 0)
			return null;

		// The names are sorted alphabetically, with any expanded object attributes mixed in. An
		// empty result returns null.
		Collections.sort(nameList);
		String[] attributes = new String[nameList.size()];
		attributes =  (String[])nameList.toArray(attributes);

		return attributes;
	}

	/**
	 * Disambiguates non complex attributes in Object types.
	 * @param connection
	 * @param type object type from which to extract the attributes
	 * @param prefix prefix to add to the attribute
	 * @return array of attributes for the object type
	 * @throws SQLException
	 */
	public static String[] getNonComplexAttributes(Connection connection,
			String type,
			String prefix) throws SQLException {

		StructDescriptor sd = null;
		int sqlType = 0;
		String columnName = null;
		ArrayList nonComplexAttributes = new ArrayList();
		String[] disambiguateObjectTypes = null;

		// This reads the object type's attributes through a StructDescriptor, which costs a
		// database round trip per call.
		sd = StructDescriptor.createDescriptor(type, connection);

		java.sql.ResultSetMetaData rsmd = sd.getMetaData();
		int length = sd.getLength();
		String connectionType = Util.getDBName(connection);
		for (int index = 0; index < length; index++) {
			columnName = rsmd.getColumnName(index+1);
			sqlType = rsmd.getColumnType(index+1);
			rsmd.getColumnTypeName(index+1);
			// Nested object and complex attributes are skipped, so only one level of scalar
			// attributes is returned.
			if (!(isComplexAttribute(sqlType, connectionType) ||
					sqlType == Types.STRUCT)){
				// Names are upper-cased as PREFIX.ATTR. For example, prefix "addr" and attribute
				// CITY give "ADDR.CITY".
				nonComplexAttributes.add((prefix + "." + columnName).toUpperCase());
			}
		}

		if (nonComplexAttributes.size() == 0)
			return null;

		disambiguateObjectTypes = new String[nonComplexAttributes.size()];
		disambiguateObjectTypes = (String[])nonComplexAttributes.toArray(disambiguateObjectTypes);

		return disambiguateObjectTypes;
	}

	/**
	 * Returns false for the listed scalar JDBC types and true for every other type. When dbType is
	 * null or contains ORACLE, the list also treats 999 as scalar. For example, 999 with dbType
	 * "PostgreSQL" gives true, while 999 with null gives false. Types.BLOB and Types.BOOLEAN give
	 * true in both cases.
	 */
	public static boolean isComplexAttribute (int dataType, String dbType) {
		// This first switch has no default case, so an unlisted type falls through to the final
		// return true.
		if (dbType != null && dbType.toUpperCase().indexOf("ORACLE") <= -1)
			switch(dataType){
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return false;
			}
		else switch(dataType){
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case 999: //Oracle fixed CHAR
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return false;
		}

		// Reached by every type that is not on the scalar list for the chosen database kind.
		return true;
	}

	/**
	 * Extract spatial table metadata information from the "user" spatial metadata,
	 * All metadata in user_sdo_geom_metadata, user_sdo_topo_metadata is returned.
	 * @param connection
	 * @return spatial tables metadata array
	 * @throws Exception
	 */
	public static SpatialTableMetadata[] getGeometryTablesMetadata (Connection connection) throws Exception {
		SpatialTableMetadata[] tablesMetadata = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList tableList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");

		try{
			String userName = connection.getMetaData().getUserName();
			String sql = null;
			// The newer query is used only from release 10g on, because it reads topology and
			// annotation metadata views.
			if (Util.is10gOrAfter(connection)){
				// MINUS removes topology columns and annotation envelope columns from the geometry
				// list. A row is removed only when table, column, owner and srid all match, which
				// is why the annotation branch adds .PRIVATEENVELOPE and looks up that entry's
				// srid. MINUS also removes duplicate rows.
				sql =
					"select table_name, column_name, owner, srid from (" +
					"  select table_name, column_name, owner, srid from all_sdo_geom_metadata where owner = ? " +
					"   minus " +
					"  select table_name, column_name, table_owner, srid from all_sdo_topo_metadata where table_owner = ? " +
					"   minus " +
					"  select table_name, column_name||'.PRIVATEENVELOPE', owner, " +
					" ( " +
					"   select srid from all_sdo_geom_metadata gmd where " +
					"      gmd.table_name = atmd.table_name and " +
					"      gmd.column_name = atmd.column_name||'.PRIVATEENVELOPE' and " +
					"      gmd.owner = atmd.owner " +
					" ) " +
					"from all_annotation_text_metadata atmd where owner = ?)" +
					" order by table_name";

				log.finest("Query to load geometry metadata for user [" + userName.toUpperCase() + "]:\n" + sql);
				ps = connection.prepareStatement(sql);
				ps.setString(1, userName.toUpperCase());
				ps.setString(2, userName.toUpperCase());
				ps.setString(3, userName.toUpperCase());
			}else{
				sql =
					"select table_name, column_name, owner, srid from all_sdo_geom_metadata " +
					" where owner = ? " +
					" order by table_name";
				log.finest("Query to load geometry metadata for user [" + userName.toUpperCase() + "]:\n" + sql);
				ps = connection.prepareStatement(sql);
				ps.setString(1, userName.toUpperCase());
			}

			rs = ps.executeQuery();
			while(rs.next()){
				String tableName = rs.getString(1);
				String columnName = rs.getString(2);
				String owner = rs.getString(3);
				// A SQL NULL srid is read as 0. Exceptions from this method are not logged and
				// pass straight to the caller.
				int srid = rs.getInt(4);
				SpatialTableMetadata tableMetadata = new SpatialTableMetadata();
				tableMetadata.setType(SpatialTableMetadata.GEOMETRY_TYPE);
				tableMetadata.setName(tableName);
				tableMetadata.setSpatialColumn(columnName);
				tableMetadata.setOwner(owner);
				tableMetadata.setSRID(srid);
				tableList.add(tableMetadata);
			}
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		if (tableList.size() == 0)
			return null;
		else {
			tablesMetadata = new SpatialTableMetadata[tableList.size()];
			tablesMetadata = (SpatialTableMetadata[])tableList.toArray(tablesMetadata);
		}

		return tablesMetadata;
	}

	/**
	 * Get user annotation text metadata.
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static AnnotationTextMetadata[] getAnnotationTextMetadata (Connection connection) throws Exception {
		AnnotationTextMetadata[] tableMetadata = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList tableList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");

		try{
			String userName = connection.getMetaData().getUserName();
			String sql = null;
			// The srid comes from the geometry metadata row of the annotation column's
			// PRIVATEENVELOPE attribute. When no such row exists, the subquery gives NULL, which
			// getInt reads as 0.
			sql =
				"select table_name, column_name, owner," +
				"(  select srid from all_sdo_geom_metadata gmd where " +
				"    gmd.table_name = atmd.table_name and " +
				"    gmd.column_name = atmd.column_name||'.PRIVATEENVELOPE' and " +
				"    gmd.owner = atmd.owner) " +
				"from all_annotation_text_metadata atmd where owner = ?" +
				"order by table_name";
			log.finest("Query to load annotext metadata for user [" + userName.toUpperCase() + "]:\n" + sql);
			ps = connection.prepareStatement(sql);
			ps.setString(1, userName.toUpperCase());
			rs = ps.executeQuery();
			while(rs.next()){
				String tableName = rs.getString(1);
				String columnName = rs.getString(2);
				String owner = rs.getString(3);
				int srid = rs.getInt(4);
				AnnotationTextMetadata annoTextMetadata = new AnnotationTextMetadata();
				annoTextMetadata.setName(tableName);
				annoTextMetadata.setSpatialColumn(columnName);
				annoTextMetadata.setOwner(owner);
				annoTextMetadata.setSRID(srid);
				tableList.add(annoTextMetadata);
			}
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		if (tableList.size() == 0)
			return null;
		else {
			tableMetadata = new AnnotationTextMetadata[tableList.size()];
			tableMetadata = (AnnotationTextMetadata[])tableList.toArray(tableMetadata);
		}

		return tableMetadata;
	}

	/**
	 * Extract topology tables information from the user topology spatial metadata
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static SpatialTableMetadata[] getTopologyTablesMetadata (Connection connection) throws Exception {
		SpatialTableMetadata[] topoMetadata = null;
		SpatialTableMetadata tableMetadata = null;
		SpatialTableMetadata ltTableMetaData = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList tableList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");

		try{
			String userName = connection.getMetaData().getUserName();
			String sql = null;
			// Before 10g nothing is queried, so the method returns null.
			if (Util.is10gOrAfter(connection)){
				sql =
					"select a.table_name, a.column_name, a.owner, a.srid " +
					"  from all_sdo_geom_metadata a, all_sdo_topo_metadata b " +
					"  where a.table_name = b.table_name and " +
					"       a.column_name = b.column_name and " +
					"       a.owner = ? and " +
					"       b.table_owner = ?";
				log.finest("Query to load topology metadata for user [" + userName.toUpperCase() + "]:\n" + sql);
				ps = connection.prepareStatement(sql);
				ps.setString(1, userName.toUpperCase());
				ps.setString(2, userName.toUpperCase());

				rs = ps.executeQuery();
				while(rs.next()){
					String tableName = rs.getString(1);
					String columnName = rs.getString(2);
					String owner = rs.getString(3);
					int srid = rs.getInt(4);
					tableMetadata = new SpatialTableMetadata();
					tableMetadata.setType(SpatialTableMetadata.TOPOFEATURE_TYPE);
					//add both the _LT and the base table name, so either one matches
					if (tableName.toUpperCase().endsWith("_LT")){
						ltTableMetaData = new SpatialTableMetadata();
						ltTableMetaData.setType(SpatialTableMetadata.TOPOFEATURE_TYPE);
						// A table whose name ends in _LT also gets an entry under the base name,
						// so that lookups by either name find it. For example, ROADS_LT gives
						// entries ROADS and ROADS_LT, and the base name is added first.
						ltTableMetaData.setName(tableName.substring(0, tableName.toUpperCase().indexOf("_LT")));
						ltTableMetaData.setSpatialColumn(columnName);
						ltTableMetaData.setOwner(owner);
						ltTableMetaData.setSRID(srid);
						tableList.add(ltTableMetaData);
					}
					tableMetadata.setName(tableName);
					tableMetadata.setSpatialColumn(columnName);
					tableMetadata.setOwner(owner);
					tableMetadata.setSRID(srid);
					tableList.add(tableMetadata);
				}
			}
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}
		if (tableList.size() == 0)
			return null;
		else {
			topoMetadata =  new SpatialTableMetadata[tableList.size()];
			topoMetadata = (SpatialTableMetadata[])tableList.toArray(topoMetadata);
		}

		return topoMetadata;

	}

	/**
	 * Extracts the spatial tables metadata, including geometry, topology, and annotation text metadata.
	 * @param connection
	 * @return
	 */
	public static SpatialTableMetadata[] getSpatialTablesMetadata (Connection connection) throws Exception {
		SpatialTableMetadata[] tablesMetadata = null;
		ArrayList tableList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");

		//Geometry
		SpatialTableMetadata[] geomTablesMetadata = getGeometryTablesMetadata(connection);
		// The lists are joined in this order: geometry, then annotation text, then topology. No
		// duplicates are removed across them.
		if (geomTablesMetadata != null && geomTablesMetadata.length > 0){
			for (int index = 0; index < geomTablesMetadata.length; index++)
				tableList.add(geomTablesMetadata[index]);
		}
		//Annotation text
		AnnotationTextMetadata[] annoTextTablesMetadata = getAnnotationTextMetadata(connection);
		if (annoTextTablesMetadata != null && annoTextTablesMetadata.length > 0){
			for (int index = 0; index < annoTextTablesMetadata.length; index++)
				tableList.add(annoTextTablesMetadata[index]);
		}
		//Topology
		SpatialTableMetadata[] topoTablesMetadata = getTopologyTablesMetadata(connection);
		if (topoTablesMetadata != null && topoTablesMetadata.length > 0){
			for (int index = 0; index < topoTablesMetadata.length; index++)
				tableList.add(topoTablesMetadata[index]);
		}

		// When all three sources are empty, the method returns null, not an empty array.
		if (tableList.size() == 0)
			return null;
		else {
			tablesMetadata =  new SpatialTableMetadata[tableList.size()];
			tablesMetadata = (SpatialTableMetadata[])tableList.toArray(tablesMetadata);
		}

		return tablesMetadata;
	}

	/**
	 * Gets all the topology names from the user metadata
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static String[] getTopologyNames (Connection connection) throws Exception {
		String[] names = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList nameList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");
		try{
			String userName = connection.getMetaData().getUserName();
			String sql = null;
			// Before 10g the query is skipped and the method returns null. Otherwise it returns
			// the distinct topology names in sorted order, leaving out null names.
			if (Util.is10gOrAfter(connection)){
				sql =
					"select distinct topology from all_sdo_topo_metadata " +
					"  where owner = ? order by topology";
				ps = connection.prepareStatement(sql);
				ps.setString(1, userName.toUpperCase());
				rs = ps.executeQuery();
				while(rs.next()){
					String tableName = rs.getString(1);
					if (tableName != null)
					nameList.add(tableName);
				}
			}
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		if (nameList.size() == 0)
			return null;
		else{
			names = new String[nameList.size()];
			names =  (String[])nameList.toArray(names);
		}

		return names;
	}

	/**
	 * Get SRID for a spatial column from the spatial metadata.
	 * If no spatial metadata is defined for the column, 0 is returned.
	 * @param conn
	 * @param table
	 * @param column
	 * @param spatialType
	 * @return SRID id exists for column, 0 otherwise
	 * @throws Exception
	 */
	public static long getSRID (Connection conn, String table, String column, String spatialType) throws Exception {
		String columnCheck = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sqlQuery = "";
		String owner = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Base table name is null.");
		if (column == null)
			throw new Exception("Spatial column is null.");
		if (spatialType == null)
			throw new Exception("Spatial type name is null.");

		owner = null;
		columnCheck = column;
		try{
			owner = conn.getMetaData().getUserName();
			String tableName = table;
			// A qualified name such as OWNER1.ROADS gives owner OWNER1 and table ROADS. Without a
			// dot, the connection's user is the owner.
			int index = table.indexOf(".");
			if (index > -1){
				owner = table.substring(0, index);
				tableName = table.substring(index  + 1, table.length());
			}
			sqlQuery = "select srid from all_sdo_geom_metadata where table_name = ? and column_name = ? and owner = ?";
			// Annotation and georaster columns are recorded in the metadata under an attribute
			// path. For example, column ANNO becomes ANNO.PRIVATEENVELOPE and column IMG becomes
			// IMG.SPATIALEXTENT.
			if (spatialType != null && spatialType.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE))
				columnCheck = columnCheck + ".PRIVATEENVELOPE";
			else if (spatialType != null && spatialType.equalsIgnoreCase(SpatialTableMetadata.GEORASTER_TYPE))
				columnCheck = columnCheck + ".SPATIALEXTENT";

			ps = conn.prepareStatement(sqlQuery);
			ps.setString(1, tableName.toUpperCase());
			ps.setString(2, columnCheck.toUpperCase());
			ps.setString(3, owner.toUpperCase());
			rs = ps.executeQuery();
			// A metadata row with a NULL srid reads as 0, the same value returned when no row
			// exists, so the two cases look the same to the caller.
			if (rs.next()){
				return rs.getLong(1);
			}

		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		return 0;
	}

	/**
	 * Gets the WKT definition for a SRID from the cs_srs table
	 * @param connection
	 * @param srid
	 * @return
	 * @throws Exception
	 */
	public static String getWKT (Connection connection, long srid) throws Exception {
		if (connection == null)
			throw new Exception("Connection is null.");

		PreparedStatement ps = null;
		ResultSet rs = null;
		String wkt = null;
		// The SRID is bound as a long. A missing SRID returns null, and a row whose WKT is null
		// also gives null.
		String sql = "select wktext from cs_srs where srid = :1";

		try {
			ps = connection.prepareStatement(sql);
			ps.setLong(1, srid);
			rs = ps.executeQuery();
			if (!rs.next())
				return null;
			wkt = rs.getString("wktext");
		}catch(Exception e){
			log.severe(sql + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		return wkt;
	}

	/**
	 * Verifies does if a SRID is for geodetic data.
	 * @param connection
	 * @param srid
	 * @return
	 * @throws Exception
	 */
	public static boolean isGeodeticSRID (Connection connection, long srid) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");

		// An SRID counts as geodetic when its WKT text starts with GEOGCS, the keyword for a
		// geographic coordinate system.
		sql = "SELECT srid FROM MDSYS.cs_srs where srid = ? and WKTEXT like 'GEOGCS%'";
		try{
			ps = connection.prepareStatement(sql);
			ps.setLong(1, srid);
			rs = ps.executeQuery();
			if (rs.next())
				return true;
		}catch(Exception e){
			log.severe(sql + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		return false;
	}

	/**
	 * Gets the Java type names for the attributes of a table, including the spatial column.
	 * @param connection
	 * @param table
	 * @param column
	 * @return
	 * @throws Exception
	 */
	public static Hashtable<String, String> getAttributesAndJavaTypes(Connection connection, String table, String column) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Data set base table is null.");
		if (column == null)
			throw new Exception("Data set spatial column is null.");

		Hashtable<String, String> javaTypes = new Hashtable<String, String>();
		// The query returns no rows and is run only to describe the table's columns.
		sql = "select * from " + table + " where rownum < 1";
		try{
			ps = connection.prepareStatement(sql);
			rs =ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int count = rsmd.getColumnCount();
			for (int index = 1; index <= count; index++){
				int sqlType = rsmd.getColumnType(index);
				String columnTypeName = rsmd.getColumnTypeName(index);
				String columnName = rsmd.getColumnName(index);
				// The spatial column is matched by name, ignoring case, and mapped by its database
				// type. A spatial column of any other type is left out of the table.
				if (columnName.equalsIgnoreCase(column)){
					if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_GEOMETRY"))
						javaTypes.put(columnName, "JGeometry");
					else if (columnTypeName.equalsIgnoreCase("MDSYS.ST_ANNOTATION_TEXT"))
						javaTypes.put(columnName, "AnnotationText");
					else if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_TOPO_GEOMETRY"))
						javaTypes.put(columnName, "SdoTopoGeometry");
				}
				else if (!(isComplexAttribute(sqlType, null) || sqlType == Types.STRUCT)){
					String javaType = getJavaTypeFromOracleType(sqlType);
					if (javaType != null)
						javaTypes.put(columnName, javaType);
				}
				else if (columnTypeName.equalsIgnoreCase("MDSYS.SDO_LIST_TYPE")){
					javaTypes.put(columnName, "FieldArray");
				}
			}

		}catch(Exception e){
			// The error message goes to standard output, not to the logger, before the exception
			// is rethrown.
			System.out.println(e.getMessage());
			throw e;
		}finally{
			if (rs != null) try {rs.close();} catch(Exception ignore){}
			if (ps != null) try {ps.close();} catch(Exception ignore){}
		}

		return javaTypes;
	}

	/**
	 * Gets Java type for an Oracle database type
	 * @param oracleType
	 * @return
	 */
	private static String getJavaTypeFromOracleType (int oracleType) {
		// The result is a Java type name as text. For example, a column reported as NUMERIC maps
		// to "Double" even when it holds only whole numbers, and any type not listed maps to null.
		switch(oracleType){
		case Types.SMALLINT:
		case Types.TINYINT:
			return "Short";
		case Types.INTEGER:
			return "Integer";
		case Types.BIGINT:
			return "Long";
		case Types.FLOAT:
		case Types.REAL:
			return "Float";
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
			return "Double";
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case 999: //Oracle fixed CHAR
			return "String";
		case Types.DATE:
			return "Date";
		case Types.TIME:
			return "Time";
		case Types.TIMESTAMP:
			return "Timestamp";
		default:
			return null;
		}
	}

	/**
	 * Returns the Java type information for an attribute
	 * @param oracleType
	 * @return
	 */
	private static Field getFieldFromOracleType (int oracleType) {
		// This returns a template Field for a column type, holding "0" as its value and the
		// lower-case type name. Text types get an empty-string Field. getTopoFeatureDescriptors
		// names each template and adds it to the caller's field list.
		switch(oracleType){
		case Types.SMALLINT:
		case Types.TINYINT:
			return Field.createField("0", "short");
		case Types.INTEGER:
			return Field.createField("0", "integer");
		case Types.BIGINT:
			return Field.createField("0", "long");
		case Types.FLOAT:
		case Types.REAL:
			return Field.createField("0", "float");
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
			return Field.createField("0", "double");
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case 999: //Oracle fixed CHAR
			return new Field("");
		case Types.DATE:
			return Field.createField("0", "date");
		case Types.TIME:
			return Field.createField("0", "time");
		case Types.TIMESTAMP:
			return Field.createField("0", "timestamp");
		default:
			return null;
		}
	}

	/**
	 * Wraps the value of one result-set column in a Field, choosing the constructor by the value's
	 * runtime class. Dates, times and timestamps become epoch milliseconds, a BigDecimal becomes a
	 * double, and a ROWID becomes its string form. SQL NULL and any class not listed, such as a
	 * STRUCT or a byte array, give null.
	 */
	private static Field getFieldFromResultSet (ResultSet rs, int columnIndex) throws Exception {
		Field field = null;

		Object value = rs.getObject(columnIndex);
		if (value == null)
			return null;
		if (value instanceof String)
			field = new Field ((String)value);
		else if (value instanceof Integer)
			field =  new Field(((Integer)value).intValue());
		else if (value instanceof Double)
			field =  new Field(((Double)value).doubleValue());
		else if (value instanceof Float)
			field =  new Field(((Float)value).floatValue());
		else if (value instanceof Long)
			field =  new Field(((Long)value).longValue());
		else if (value instanceof Short)
			field =  new Field(((Short)value).shortValue());
		// A BigDecimal, which is how the Oracle driver normally returns NUMBER values, is narrowed
		// to double, so digits beyond double precision are lost.
		if (value instanceof java.math.BigDecimal)
			field =  new Field(((java.math.BigDecimal)value).doubleValue());
		else if (value instanceof java.sql.Date)
			field =  new Field(((java.sql.Date)value).getTime());
		else if (value instanceof java.sql.Time)
			field =  new Field(((java.sql.Time)value).getTime());
		else if (value instanceof java.sql.Timestamp)
			field =  new Field(((java.sql.Timestamp)value).getTime());
		else if (value instanceof ROWID)
			field =  new Field(value.toString());

		return field;
	}

	/**
	 * Loads the annotation text metadata parameters
	 * @param connection
	 * @param table
	 * @param columnName
	 * @return
	 * @throws Exception
	 */
	public static AnnotationTextMetadata getAnnotationTextMetadata (Connection connection, String table, String columnName) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		AnnotationTextMetadata metadata = null;
		String owner = null;
		String tableName = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (columnName == null)
			throw new Exception("Column name is null.");


		owner = connection.getMetaData().getUserName();
		tableName = table;
		// A qualified name gives owner and table. Without a dot, the connection's user name is the
		// owner.
		int index = table.indexOf(".");
		if (index > -1){
			owner = table.substring(0, index);
			tableName = table.substring(index + 1, table.length());
		}

		sql = "select * from all_annotation_text_metadata where table_name = ? " +
		" and column_name = ? " +
		" and owner = ?";

		metadata = new AnnotationTextMetadata();
		try{
			ps = connection.prepareStatement(sql);
			ps.setString(1, tableName.toUpperCase());
			ps.setString(2, columnName.toUpperCase());
			ps.setString(3, owner.toUpperCase());
			rs = ps.executeQuery();
			// A missing metadata row counts as an error here: it is logged as a warning and
			// thrown, and it is never returned as null.
			if (!rs.next()){
				log.warning("Unable to load Annotation metadata for Table Name " + tableName +
						", Column Name " + columnName +
						", Annotation Owner " + owner);
				throw new Exception("Unable to load Annotation metadata for Table Name " + tableName +
						", Column Name " + columnName +
						", Annotation Owner " + owner);
			}
			else{
				// The owner is stored exactly as given or reported, without upper-casing, while
				// table and column are stored upper-cased.
				metadata.setOwner(owner);
				metadata.setName(tableName.toUpperCase());
				metadata.setSpatialColumn(columnName.toUpperCase());
				metadata.setTextExpression(rs.getString("text_expression"));
				metadata.setTextAttributes(rs.getString("text_attributes"));
				// The map base scale is set only when the column is not NULL, so a metadata object
				// without a scale keeps its own default.
				if (rs.getObject("map_base_scale") != null)
					metadata.setMapBaseScale(rs.getDouble("map_base_scale"));
			}
		}catch(Exception e){
			log.severe("Annotation load metadata Exception: " + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		return metadata;
	}

	/**
	 * Updates the annotation text metadata for a table and column name.
	 * @param connection
	 * @param table
	 * @param columnName
	 * @param mapBaseScale
	 * @param textExpression
	 * @param textAttributes
	 * @return
	 * @throws Exception
	 */
	public static boolean updateAnnotationTextMetadata (Connection connection,
			String table,
			String columnName,
			double mapBaseScale,
			String textExpression,
			String textAttributes) throws Exception {

		String sqlStatement = null;
		PreparedStatement upstatement = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Table name is null.");
		if (columnName == null)
			throw new Exception("Column name is null.");

		//only the current user metadata can be updated
		if (table.indexOf(".") > -1) {
			// The update goes through the user's own metadata view, so a name qualified with a
			// schema is refused instead of being looked up under the current user.
			throw new Exception("Update of annotation text metadata for cross schema user is not allowed.");
		}

		sqlStatement = "update user_annotation_text_metadata set\n" +
		"map_base_scale = :1,\n" +
		"text_expression = :2,\n" +
		"text_attributes = :3\n" +
		"where \n" +
		"table_name = :4 and\n" +
		"column_name = :5";
		try{
			upstatement = connection.prepareStatement(sqlStatement);
			// A scale that is NaN, zero or negative is written as SQL NULL. The update's row count
			// is not checked, so a missing row still returns true.
			if (!Double.isNaN(mapBaseScale) && mapBaseScale > 0)
				upstatement.setDouble(1, mapBaseScale);
			else upstatement.setObject(1, null);

			upstatement.setString(2, textExpression);
			upstatement.setString(3, textAttributes);
			upstatement.setString(4, table.toUpperCase());
			upstatement.setString(5, columnName.toUpperCase());
			upstatement.executeUpdate();
		}catch(Exception e){
			log.severe(sqlStatement + "\n" + e.getMessage());
			throw e;
		}finally{
			if (upstatement != null) try { upstatement.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Load network metadata from the appropiate network metadata, either user_sdo_network_metadata
	 * or all_sdo_network_metadata. If a fully qualified name is sent all_sdo_network_metadata is queried
	 * @param connection
	 * @param networkName
	 * @return
	 * @throws Exception
	 */
	public static NetworkMetadata getNetworkMetadata (Connection connection, String networkName) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String owner = null;
		String sql = null;
		String name = null;
		NetworkMetadata metadata = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (networkName == null)
			System.out.println("Network name is null.");
		if (networkName == null)
			throw new Exception("Network name is null.");

		// An unqualified name is looked up in the current user's view. A qualified name switches
		// the lookup to the all-users view, filtered by owner.
		sql = "select * from user_sdo_network_metadata where network = ?";
		metadata = new NetworkMetadata();
		try{
			owner = connection.getMetaData().getUserName();
			//a fully qualified name has the owner before the network name
			int nameIndex = networkName.indexOf(".");
			// Only the first dot splits the name. For example, "OWNER1.ROADNET" gives owner OWNER1
			// and network ROADNET, and both are upper-cased when bound.
			if (nameIndex > -1){
				owner = networkName.substring(0, nameIndex);
				name = networkName.substring(nameIndex + 1, networkName.length());
				sql = "select * from all_sdo_network_metadata where network = ?" +
				" and owner = ?";
			}

			ps = connection.prepareStatement(sql);
			if (nameIndex > -1){
				ps.setString(1, name.toUpperCase());
				ps.setString(2, owner.toUpperCase());
			}
			else
				ps.setString(1, networkName.toUpperCase());
			rs = ps.executeQuery();
			if (!rs.next())
				throw new Exception("Unable to load Network " + networkName);
			else{
				// For a qualified name, the owner comes from the row. Otherwise the
				// driver-reported user name is stored, which the query only matched implicitly.
				if (nameIndex > -1)
					owner = rs.getString("owner");
				metadata.setNetworkOwner(owner);
				metadata.setNetworkName(rs.getString("network"));
				metadata.setNetworkId(rs.getInt("network_id"));
				metadata.setNetworkCategory(rs.getString("network_category"));
				metadata.setGeometryType(rs.getString("geometry_type"));
				metadata.setNetworkType(rs.getString("network_type"));
				metadata.setNumberOfHierarchyLevels(rs.getInt("no_of_hierarchy_levels"));
				metadata.setLRSTable(rs.getString("lrs_table_name"));
				metadata.setLRSGeometryColumn(rs.getString("lrs_geom_column"));
				metadata.setNodeTable(rs.getString("node_table_name"));
				metadata.setNodeGeometryColumn(rs.getString("node_geom_column"));
				metadata.setNodeCostColumn(rs.getString("node_cost_column"));
				metadata.setLinkTable(rs.getString("link_table_name"));
				metadata.setLinkGeometryColumn(rs.getString("link_geom_column"));
				metadata.setLinkDirection(rs.getString("link_direction"));
				metadata.setLinkCostColumn(rs.getString("link_cost_column"));
				metadata.setPathTable(rs.getString("path_table_name"));
				metadata.setPathGeometryColumn(rs.getString("path_geom_column"));
				metadata.setPathLinkTable(rs.getString("path_link_table_name"));
			}
		}catch(Exception e){
			log.severe(e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		return metadata;
	}

	/**
	 * Loads all network names of the current user
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static String[] getNetworkNames (Connection connection) throws Exception {
		String[] names = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList nameList = new ArrayList();

		if (connection == null)
			throw new Exception("Connection is null.");
		try{
			String userName = connection.getMetaData().getUserName();
			String sql = null;
			// This works the same way as getTopologyNames: only from 10g on, distinct names in
			// sorted order, null when there are none.
			if (Util.is10gOrAfter(connection)){
				sql =
					"select distinct network from all_sdo_network_metadata " +
					"  where owner = ? order by network";
				ps = connection.prepareStatement(sql);
				ps.setString(1, userName.toUpperCase());
				rs = ps.executeQuery();
				while(rs.next()){
					String networkName = rs.getString(1);
					if (networkName != null)
					nameList.add(networkName);
				}
			}
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (ps != null) try { ps.close();} catch(Exception ignore){}
		}

		if (nameList.size() == 0)
			return null;
		else{
			names = new String[nameList.size()];
			names =  (String[])nameList.toArray(names);
		}

		return names;
	}

	/**
	 * Load topology metadata from the appropiate topology metadata, either user_sdo_topo_metadata
	 * or all_sdo_topo_metadata. If a fully qualified name is sent all_sdo_topo_metadata is queried
	 * @param connection
	 * @param topologyName
	 * @return
	 * @throws Exception
	 */
	public static TopologyMetadata getTopologyMetadata (Connection connection, String topologyName, String topoTable, String topoColumn) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String owner = null;
		String tableName = null;
		String columnTable = null;
		String columnOwner = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Feature Table name is null.");

		String userName = connection.getMetaData().getUserName();
		owner = userName;
		tableName = topologyName;
		// The topology name may be qualified with its owner, such as OWNER1.CITY_TOPO. Otherwise
		// the topology's owner is the connection user.
		int index = topologyName.indexOf(".");
		if (index > -1){
			owner = tableName.substring(0, index);
			tableName = tableName.substring(index + 1, tableName.length());
		}

		columnTable = null;
		columnOwner = userName;
		// A feature table and column must both be given to select a single layer's row. With
		// either one missing, only topology-level values are read, from the first row of the
		// topology.
		if (topoTable != null && topoColumn != null){
			columnTable = topoTable;
			columnOwner = userName;
			index = columnTable.indexOf(".");
			if (index > -1){
				columnOwner = columnTable.substring(0, index);
				columnTable = columnTable.substring(index + 1, columnTable.length());
			}
			sql = "select * from all_sdo_topo_metadata where topology = ? " +
			" and table_name = ? " +
			" and column_name = ? " +
			" and table_owner = ? " +
			" and owner = ?";
		}else{
			sql = "select * from all_sdo_topo_metadata where topology = ? " +
			" and owner = ?";
		}

		TopologyMetadata metadata = new TopologyMetadata();
		try{
			// When isVersionedTable reports the feature table as versioned, the query uses its _LT
			// table instead. For example, ROADS becomes ROADS_LT, because that is the name
			// recorded in the topology metadata.
			if (columnTable != null && !columnTable.endsWith("_LT")  && ORAWorkspaceJDBCUtil.isVersionedTable(connection, null, columnTable))
				columnTable = columnTable + "_LT";
			ps = connection.prepareStatement(sql);
			if (columnTable != null){
				ps.setString(1, tableName.toUpperCase());
				ps.setString(2, columnTable.toUpperCase());
				ps.setString(3, topoColumn.toUpperCase());
				ps.setString(4, columnOwner.toUpperCase());
				ps.setString(5, owner.toUpperCase());
			}else {
				ps.setString(1, tableName.toUpperCase());
				ps.setString(2, owner.toUpperCase());
			}

			rs = ps.executeQuery();
			// A missing row is an error and is never returned as null. When several rows match,
			// only the first is used.
			if (!rs.next()){
				throw new Exception("Unable to load Topology " + tableName + ", Table Name " + topoTable + ", Column Name " + topoColumn);
			}
			else{

				metadata.setTopologyOwner(rs.getString("owner"));
				metadata.setTopology(rs.getString("topology"));
				metadata.setTopologyId(rs.getInt("topology_id"));
				metadata.setTolerance(rs.getDouble("tolerance"));
				metadata.setSrid(rs.getLong("srid"));
				metadata.setNodeSequence(rs.getString("node_sequence"));
				metadata.setEdgeSequence(rs.getString("edge_sequence"));
				metadata.setFaceSequence(rs.getString("face_sequence"));
				metadata.setTopoGeometrySequence(rs.getString("tg_sequence"));
				metadata.setDigitsRightOfDecimal(rs.getInt("digits_right_of_decimal"));
				// Layer values are filled only when a feature table was given, because the
				// topology-only query can match any of the topology's layers.
				if (columnTable != null){
					metadata.setFeatureTable(rs.getString("table_name"));
					metadata.setTopoColumn(rs.getString("column_name"));
					metadata.setTopoLayerId(rs.getInt("tg_layer_id"));
					metadata.setTopoLayerType(rs.getString("tg_layer_type"));
					metadata.setTopoLayerLevel(rs.getInt("tg_layer_level"));
					metadata.setChildLayerId(rs.getInt("child_layer_id"));
					metadata.setFeatureTableOwner(rs.getString("table_owner"));
				}
			}
		}catch(Exception e){
			log.severe("Topology load metadata Exception: " + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		return metadata;
	}


	/**
	 * Load the metadata of all the layers of a topology, ordered by layer level.
	 * If a fully qualified name is sent the owner is taken from the name.
	 * @param connection
	 * @param topologyName
	 * @return
	 * @throws Exception
	 */
	public static TopologyMetadata[] getTopologyLayersMetadata (Connection connection, String topologyName) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String owner = null;
		String tableName = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Feature Table name is null.");

		owner = connection.getMetaData().getUserName();
		tableName = topologyName;
		int index = topologyName.indexOf(".");
		if (index > -1){
			owner = tableName.substring(0, index);
			tableName = tableName.substring(index + 1, tableName.length());
		}

		TopologyMetadata metadata = null;
		ArrayList topologyLayers = new ArrayList();
		// Rows are ordered by layer level, so base layers come before the layers built on them.
		// The method returns null when the topology has no layers.
		sql = "select * from all_sdo_topo_metadata where topology = ? and owner = ? order by tg_layer_level";
		try{
			ps = connection.prepareStatement(sql);
			ps.setString(1, tableName.toUpperCase());
			ps.setString(2, owner.toUpperCase());
			rs = ps.executeQuery();
			while(rs.next()){
				metadata = new TopologyMetadata();
				metadata.setTopologyOwner(rs.getString("owner"));
				metadata.setTopology(rs.getString("topology"));
				metadata.setTopologyId(rs.getInt("topology_id"));
				metadata.setTolerance(rs.getDouble("tolerance"));
				metadata.setSrid(rs.getLong("srid"));
				metadata.setNodeSequence(rs.getString("node_sequence"));
				metadata.setEdgeSequence(rs.getString("edge_sequence"));
				metadata.setFaceSequence(rs.getString("face_sequence"));
				metadata.setTopoGeometrySequence(rs.getString("tg_sequence"));
				metadata.setDigitsRightOfDecimal(rs.getInt("digits_right_of_decimal"));
				metadata.setFeatureTable(rs.getString("table_name"));
				metadata.setTopoColumn(rs.getString("column_name"));
				metadata.setTopoLayerId(rs.getInt("tg_layer_id"));
				metadata.setTopoLayerType(rs.getString("tg_layer_type"));
				metadata.setTopoLayerLevel(rs.getInt("tg_layer_level"));
				metadata.setChildLayerId(rs.getInt("child_layer_id"));
				metadata.setFeatureTableOwner(rs.getString("table_owner"));
				topologyLayers.add(metadata);
			}

		}catch(Exception e){
			log.severe("Topology load metadata Exception: " + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		if (topologyLayers.size() == 0)
			return null;

		TopologyMetadata[] returnLayers = new TopologyMetadata[topologyLayers.size()];
		returnLayers = (TopologyMetadata[])topologyLayers.toArray(returnLayers);

		return returnLayers;
	}

	/**
	 * Get topology related tables from the topology metadata
	 * @param connection
	 * @param table
	 * @param column
	 * @return
	 * @throws Exception
	 */
	public static String[] getFeatureTableTopologyNames (Connection connection, String table, String column) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String owner = null;
		String tableName = null;
		String sql = null;

		if (connection == null)
			throw new Exception("Connection is null.");
		if (table == null)
			throw new Exception("Feature Table name is null.");
		if (column == null)
			throw new Exception("Topology column name is null.");

		owner = connection.getMetaData().getUserName();
		tableName = table;
		int index = table.indexOf(".");
		if (index > -1){
			owner = table.substring(0, index);
			tableName = table.substring(index + 1, table.length());
		}

		String[] topoNames = null;
		String ownerTemp = null;
		String topoName = null;
		ArrayList nameList = new ArrayList();
		sql = "select owner, topology " +
		"from all_sdo_topo_metadata where table_name = ? " +
		" and column_name = ? " +
		" and table_owner = ?";
		try{
			ps = connection.prepareStatement(sql);
			ps.setString(1, tableName.toUpperCase());
			ps.setString(2, column.toUpperCase());
			ps.setString(3, owner.toUpperCase());
			rs = ps.executeQuery();
			while(rs.next()){
				ownerTemp = rs.getString("owner");
				topoName = rs.getString("topology");
				// Each entry is qualified as OWNER.TOPOLOGY, ready to pass back to
				// getTopologyMetadata, which splits on the first dot.
				nameList.add(ownerTemp + "." + topoName);
			}
		}catch(Exception e){
			log.severe("Topology names load Exception: " + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (ps != null) try { ps.close();} catch(Exception e){}
		}

		if (nameList.size() == 0)
			return null;
		else
		{
			topoNames = new String[nameList.size()];
			topoNames =  (String[])nameList.toArray(topoNames);
		}

		return topoNames;
	}

	/**
	 * Load the next sequence value
	 * @param conn
	 * @param sequence
	 * @return
	 * @throws Exception
	 */
	public static long getSequenceNextValue (Connection conn, String sequence) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;

		if (conn == null)
			throw new Exception ("Connection is null.");
		if (sequence == null)
			throw new Exception("Sequence name is null.");

		// nextval moves the sequence forward by one step on every call, even when the caller's
		// transaction later rolls back.
		sqlQuery = "select " + sequence + ".nextval from dual";
		try {
			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			if (rs.next()){
				return rs.getLong(1);
			}
			else {
				throw new Exception("unable to query sequence [" + sequence + "].");
			}
		}catch(Exception e) {
			log.severe(e.getMessage());
			throw e;
		}
		finally {
			try{
				if (rs != null) rs.close();
				if (pstatement != null) pstatement.close();
			}catch(Exception e) {
			}
		}
	}

	/**
	 * Get sequence current value
	 * @param conn
	 * @param sequence
	 * @return
	 * @throws Exception
	 */
	public static long getSequenceCurrentValue (Connection conn, String sequence) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;

		if (conn == null)
			throw new Exception ("Connection is null.");
		if (sequence == null)
			throw new Exception("Sequence name is null.");

		// currval is defined only after nextval has been called in the same database session.
		// Before that, Oracle raises an error, which is logged and rethrown here.
		sqlQuery = "select " + sequence + ".currval from dual";
		try {
			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			if (rs.next()){
				return rs.getLong(1);
			}
			else {
				throw new Exception("unable to query sequence [" + sequence + "].");
			}
		}catch(Exception e) {
			log.severe(e.getMessage());
			throw e;
		}
		finally {
			try{
				if (rs != null) rs.close();
				if (pstatement != null) pstatement.close();
			}catch(Exception e) {
			}
		}
	}

	/**
	 * gets MAX(entityId) value for a network entity
	 * @param conn
	 * @param networkName
	 * @param entityName
	 * @return
	 * @throws Exception
	 */
	public static long getNetworkEntityMaxIdValue (Connection conn, String networkName, String entityName) throws Exception {
		String entityField = null;
		String entityTable = null;
		String sqlQuery = null;
		long entityMaxID = 0;
		PreparedStatement pstatement = null;
		ResultSet rs = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (networkName == null)
			throw new Exception("Newtork name is null.");
		if (entityName == null)
			throw new Exception("Network entity (must be NODE or LINK) is null.");
		if (!(entityName.equalsIgnoreCase("node") || entityName.equalsIgnoreCase("link")))
			throw new Exception("Invalid network entity name (must be NODE or LINK).");

		entityMaxID = 0;
		entityField = null;
		entityTable = null;

		// The table name is built from the network name and the entity. For example, ROADNET and
		// "link" give "select max(link_id) from ROADNET_link$".
		if (entityName.equalsIgnoreCase("node")){
			entityField = "max(node_id)";
			entityTable = networkName + "_node$";
		}else{
			entityField = "max(link_id)";
			entityTable = networkName + "_link$";
		}
		sqlQuery = " select " + entityField + " from " + entityTable;
		try {
			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			if (rs.next()){
				// An empty table makes MAX return NULL, which getLong reads as 0, so the method
				// returns 0 when no entities exist yet.
				entityMaxID = rs.getLong(1);
			}
			rs.close();
		}catch(Exception e) {
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}
		finally {
			if (rs != null) try { rs.close(); } catch(Exception e) {}
			if (pstatement != null) try { pstatement.close();}catch(Exception e) {}
		}

		return entityMaxID;
	}

	/**
	 * Creates a sequence
	 * @param conn
	 * @param sequence
	 * @param start
	 * @param cache
	 * @return
	 * @throws Exception
	 */
	public static boolean createSequence(Connection conn, String sequence, long start, int cache) throws Exception {
		String sqlQuery = null;
		ResultSet rs = null;
		PreparedStatement pstatement = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (sequence == null)
			throw new Exception("Sequence name is null.");

		sqlQuery = null;
		// A cache below 2 leaves out the CACHE clause so that the database default applies. For
		// example, start 100 and cache 50 give "create sequence S start with 100 cache 50".
		if (cache < 2)
			sqlQuery = "create sequence " + sequence + " start with " + start;
		else
			sqlQuery = "create sequence " + sequence + " start with " + start + " cache " + cache;

		try {
			pstatement = conn.prepareStatement(sqlQuery);
			pstatement.execute();
		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();}catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Check for the existense of a sequence name
	 * @param conn
	 * @param sequence
	 * @return
	 * @throws Exception
	 */
	public static boolean sequenceExists (Connection conn,String sequence) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (sequence == null)
			throw new Exception("Sequence name is null.");

		sqlQuery = "select sequence_name from user_sequences where sequence_name = ?";
		try {
			pstatement = conn.prepareStatement(sqlQuery);
			// The name is upper-cased before the lookup, and only sequences in the current user's
			// schema are found.
			pstatement.setString(1, sequence.toUpperCase());
			rs = pstatement.executeQuery();
			if (rs.next()){
				return true;
			}

		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();}catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return false;
	}

	/**
	 * Gets an array of Sequence objects from the database.
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public static Sequence[] getSequences (Connection connection) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		ArrayList sequenceList = new ArrayList();
		Sequence[] sequencesObjects = null;
		Sequence seqObject = null;

		if (connection == null)
			throw new Exception("Connection is null.");


		sqlQuery = "select * from user_sequences order by sequence_name";
		try {
			pstatement = connection.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			while(rs.next()){
				seqObject = new Sequence();
				seqObject.setName(rs.getString("sequence_name"));
				// Bounds are read as double because Oracle sequence limits can go beyond the range
				// of a long. Very large bounds lose exact digits.
				seqObject.setMinValue(rs.getDouble("min_value"));
				seqObject.setMaxValue(rs.getDouble("max_value"));
				seqObject.setIncrementBy(rs.getInt("increment_by"));
				sequenceList.add(seqObject);
			}

		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		if (sequenceList.size() == 0)
			return null;

		sequencesObjects = new Sequence[sequenceList.size()];
		sequencesObjects =  (Sequence[])sequenceList.toArray(sequencesObjects);

		return sequencesObjects;
	}

	/**
	 * Return the information for the universe face
	 * @param conn
	 * @param faceTable
	 * @return
	 * @throws Exception
	 */
	public static Hashtable getTopoUniverseFaceInfo (Connection conn, String faceTable) throws Exception {
		Connection internalConnection = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		String loadUniverseFaceSQL = null;
		String owner = null;
		String tableName = null;
		Hashtable universeFaceInfo = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (faceTable == null)
			throw new Exception("Feature Table name is null.");

		owner = conn.getMetaData().getUserName();
		tableName = faceTable;
		int index = tableName.indexOf(".");
		if (index > -1){
			owner = tableName.substring(0, index);
			tableName = tableName.substring(index + 1, tableName.length());
		}

		universeFaceInfo = null;
		internalConnection = conn;
		// faceTable here is the topology name, to which _FACE$ is added. The row searched for is
		// the universe face, which has id -1, as inserted by createTopology.
		loadUniverseFaceSQL = "select * from " + faceTable + "_FACE$ where face_id = ?";
		try{
			pstatement = internalConnection.prepareStatement(loadUniverseFaceSQL);
			//the universe face id is -1
			pstatement.setInt(1, -1);
			rs = pstatement.executeQuery();
			if (!rs.next()) return null;
			else{
				universeFaceInfo = new Hashtable();
				int faceId = rs.getInt("FACE_ID");
				universeFaceInfo.put("FACE_ID", new Integer (faceId));
				// Keys are added only for values that are present. BOUNDARY_EDGE_ID is missing
				// when the column is NULL, and each island list is missing when it is NULL or
				// empty.
				if (rs.getObject("BOUNDARY_EDGE_ID") != null){
					long boundaryEdgeId = rs.getLong("BOUNDARY_EDGE_ID");
					universeFaceInfo.put("BOUNDARY_EDGE_ID", new Long(boundaryEdgeId));
				}
				// The island lists are cast straight to oracle.sql.ARRAY, so this path needs the
				// Oracle driver's own objects and not wrapped ones.
				ARRAY oracleArray = (ARRAY)rs.getObject("ISLAND_EDGE_ID_LIST");
				if (oracleArray != null){
					long[] edges = oracleArray.getLongArray();
					// Island ids are copied into a Vector of Long values, one element for each
					// array entry, in array order.
					if (edges != null && edges.length > 0){
						Vector edgeList = new Vector();
						for (int edgeIndex = 0; edgeIndex < edges.length; edgeIndex++) edgeList.add(new Long(edges[edgeIndex]));
						universeFaceInfo.put("ISLAND_EDGE_ID_LIST", edgeList);
					}
				}
				oracleArray = (ARRAY)rs.getObject("ISLAND_NODE_ID_LIST");
				if (oracleArray != null){
					long[] nodes = oracleArray.getLongArray();
					if (nodes != null && nodes.length > 0){
						Vector nodeList = new Vector();
						for (int nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) nodeList.add(new Long(nodes[nodeIndex]));
						universeFaceInfo.put("ISLAND_NODE_ID_LIST", nodeList);
					}
				}
			}
		}catch(Exception e){
			log.severe("Topology universe face information Exception: " + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		return universeFaceInfo;
	}

	/**
	 * Loads the topo feature descriptors and its associated attributes
	 * @param conn
	 * @param topologyName
	 * @param featureTable
	 * @param topoColumn
	 * @param mbr
	 * @param features
	 * @param fieldList
	 * @return
	 */
	public static TopologyMetadata getTopoFeatureDescriptors (Connection conn, String topologyName, String featureTable, String topoColumn, Rectangle2D mbr, Vector<TopoFeatureDescriptor> features, Vector<Field> fieldList) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		int topoId = 0;
		int topoType = 0;
		int previousFeature = -1;
		TopoFeatureDescriptor topoFeatureDescriptor = null;
		TopologyMetadata topoMetadata = null;
		int layerLevel = 0;
		int layerId = 0;
		String filterExpression = "";

		if (conn == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Feature Table name is null.");
		if (featureTable == null)
			throw new Exception("Feature Table name is null.");
		if (topoColumn == null)
			throw new Exception("Topology column name is null.");
		if (features == null)
			throw new Exception("Features vector is null.");

		// The layer's metadata supplies its level and id. The level decides whether relation rows
		// are read as primitives or as child features.
		topoMetadata = getTopologyMetadata(conn,
				topologyName,
				featureTable,
				topoColumn);
		if (topoMetadata == null)
			throw new Exception("Unable to load metadata for topology [" + topologyName + "]" +
					", feature table [" + featureTable + "]" +
					", topo column [" + topoColumn + "].");

		layerLevel = topoMetadata.getTopoLayerLevel();
		layerId = topoMetadata.getTopoLayerId();


		sqlQuery = null;
		// The area filter is added only when an MBR is given. Without one, every feature of the
		// layer is loaded.
		if (mbr != null){
			//add filter expression only if area is defined
			filterExpression = "SDO_FILTER(a." + topoColumn + ", " + "MDSYS.SDO_GEOMETRY(2003, ";
			if (topoMetadata.getSrid() == 0)
				filterExpression = filterExpression + "NULL";
			else filterExpression = filterExpression + topoMetadata.getSrid();
			double x1 = mbr.getMinX();
			double x2 = mbr.getMaxX();
			double y1 = mbr.getMinY();
			double y2 = mbr.getMaxY();
			// The rectangle is written as an optimized SDO polygon from two corners. For example,
			// the MBR (0,0)-(10,5) gives ordinates (0.0,0.0,10.0,5.0), and an srid of 0 becomes
			// NULL.
			filterExpression = filterExpression + ", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" + x1 + "," + y1 + "," + x2 + "," + y2 + ")) " +
			") = 'TRUE'";
		}

		// The feature table is joined to the topology's _RELATION$ table on layer id and topology
		// geometry id, so one feature produces one row for each primitive or child it references.
		sqlQuery = "select a." + topoColumn + ".tg_id, b.topo_id,b.topo_type, a.* " +
		" from " + featureTable + " a, " + topologyName + "_RELATION$ b" +
		" where a." + topoColumn + ".tg_layer_id=b.tg_layer_id and" +
		" a." + topoColumn + ".tg_id=b.tg_id";
		//add filter expression only if area is defined
		if (mbr != null)
			sqlQuery = sqlQuery + " and " + filterExpression;
		// Ordering by tg_id keeps all rows of a feature next to each other. The grouping loop
		// below depends on that, and without it one feature would be split into several
		// descriptors.
		sqlQuery = sqlQuery + " order by a." + topoColumn + ".tg_id";

		log.finest("Topology query: " + sqlQuery);

		try{
			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();

			//Get column metadata from ResultSet to avoid calling DESC on the table
			ResultSetMetaData rsMeta = rs.getMetaData();
			int columns = rsMeta.getColumnCount();

			//for each column
			String attrName;
			int jdbcType;
			// The first three selected columns are tg_id, topo_id and topo_type. The table's own
			// columns start at position 4.
			for (int j = 4; j <= columns; j++) { //columns 1 to 3 are tg_id, topo_id and topo_type
				attrName = rsMeta.getColumnName(j);
				jdbcType = rsMeta.getColumnType(j);
				//add only simple attributes to the list
				if (!isComplexAttribute(jdbcType, null)){
					Field attributeField = null;
					// Template fields are added to fieldList once, before any row is read, so the
					// caller gets the attribute layout even when no features match.
					attributeField = getFieldFromOracleType(jdbcType);
					if (attributeField != null){
						attributeField.setName(attrName);
						fieldList.add(attributeField);
					}
				}
			}

			//-1: no feature read yet
			int featureTopoId = -1;
			previousFeature =  -1;
			// A new descriptor starts whenever tg_id changes. For example, rows with tg_id 5, 5, 8
			// give two descriptors, the first holding two references.
			while(rs.next()){
				featureTopoId = rs.getInt(1);
				// previousFeature starts at -1 so that the first row always opens a descriptor.
				if (previousFeature != featureTopoId){
					//create a new topo descriptor for each feature
					topoFeatureDescriptor = new TopoFeatureDescriptor();
					topoFeatureDescriptor.setFeatureId(featureTopoId);
					topoFeatureDescriptor.setLayerId(layerId);
					previousFeature = featureTopoId;
					features.add(topoFeatureDescriptor);
					
					
					// Attribute values are copied only from the first row of each feature, because
					// the feature table columns repeat on every relation row of that feature.
					for (int j = 4; j <= columns; j++) { //columns 1 to 3 are tg_id, topo_id and topo_type
						if (!isComplexAttribute(rsMeta.getColumnType(j), null)){
							Field attributeField = null;
							attributeField = getFieldFromResultSet(rs, j);
							if (attributeField != null){
								attributeField.setName(rsMeta.getColumnName(j));
								topoFeatureDescriptor.addAttribute(attributeField);
							}
						}
					}
				}
				//add topology levels objects
				topoId = rs.getInt(2);
				topoType = rs.getInt(3);

				// For a layer above level 0, each relation row's topo_id and topo_type name a
				// feature in a child layer, so it is stored as a child. At level 0 they name a
				// node, edge or face.
				if (layerLevel > 0)
					topoFeatureDescriptor.addChildFeature(new TopoChildFeatureDescriptor(topoId, topoType));
				else topoFeatureDescriptor.addPrimitive(new TopoPrimitiveDescriptor(topoId, topoType));
			}

		}catch(Exception  e){
			log.finest("Query: " + sqlQuery);
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (pstatement != null) try { pstatement.close();} catch(Exception ignore){}
		}

		return topoMetadata;
	}

	/**
	 * Loads all feature tables associated with a topology
	 * @param conn
	 * @param topology
	 * @return
	 * @throws Exception
	 */
	public static String[] getTopologyFeatureTables(Connection conn, String topology) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		ArrayList tableList = null;
		String[] tableNames = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (topology == null)
			throw new Exception("Feature Table name is null.");

		tableList = new ArrayList();
		// Each table is returned as SCHEMA.TABLE, from the current user's topology metadata only.
		// The topology name is upper-cased before it is bound.
		sqlQuery = "select table_schema, table_name from user_sdo_topo_metadata where topology = ?";
		try{
			pstatement = conn.prepareStatement(sqlQuery);
			pstatement.setString(1, topology.toUpperCase());
			rs = pstatement.executeQuery();

			while(rs.next()){
				String schema = rs.getString(1);
				String table = rs.getString(2);
				tableList.add(schema + "." + table);
			}

		}catch(Exception  e){
			log.finest("Query: " + sqlQuery);
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception ignore){}
			if (pstatement != null) try { pstatement.close();} catch(Exception ignore){}
		}
		if (tableList.size() == 0)
			return null;

		tableNames = new String[tableList.size()];
		tableNames = (String[])tableList.toArray(tableNames);

		return tableNames;
	}

	/**
	 * Load topology primitives from the topology data model.
	 * Faces are selected by the MBR, then edges and nodes are selected by the
	 * extent of the loaded faces and edges, or by the MBR when there is none.
	 * @return
	 */
	public static TopologyPrimitives getTopologyPrimitives (Connection conn, String topologyName, Rectangle2D mbr) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		TopologyPrimitives topologyPrimitives = null;
		TopologyFace topoFace = null;
		TopologyNode topoNode = null;
		TopologyEdge topoEdge = null;
		sqlQuery = null;
		topoFace = null;
		Rectangle2D internalExtent = null;
		TopologyMetadata topologyMetadata = null;


		if (conn == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");

		topologyPrimitives = new TopologyPrimitives();

		// Topology-level metadata is loaded only to get the SRID used in the spatial filters.
		topologyMetadata = getTopologyMetadata(conn,
				topologyName,
				null,
				null);
		if (topologyMetadata == null)
			throw new Exception("Unable to load metadata for topology [" +
					topologyName + "]");
		int srid = (int)topologyMetadata.getSrid();
		try {
			// Faces are filtered on their bounding geometry. A null MBR gives an empty filter, so
			// every face is read.
			sqlQuery = "select * from " + topologyName + "_FACE$" + getFilterExpression (mbr, srid, "mbr_geometry");
			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			while(rs.next()){
				topoFace = loadTopoFaceFromRS(rs);
				if (topoFace != null){
					topologyPrimitives.addFace(topoFace);
					Rectangle2D mbrTopoFace = topoFace.getMBR();
					if (mbrTopoFace != null){
						// The bounding boxes of the loaded faces are merged into one rectangle,
						// which then decides which edges and nodes are read.
						if (internalExtent == null)
							internalExtent = new Rectangle2D.Double();
						internalExtent.add(mbrTopoFace);
					}
				}
			}
			// The face statement is closed and the variables are set to null here, so the finally
			// block does not close them a second time.
			rs.close();
			pstatement.close();
			pstatement = null;
			rs = null;
			//now get all edges on MBR of faces, or on the mbr if mbr exists
			if (internalExtent != null){
				// Edges are filtered by the merged extent of the faces when any face had one.
				// Otherwise they are filtered by the caller's MBR, or not at all when the MBR is
				// null.
				sqlQuery = "select * from " + topologyName + "_EDGE$" + getFilterExpression (internalExtent, srid, "geometry");
			}else {
				sqlQuery = "select * from " + topologyName + "_EDGE$" + getFilterExpression (mbr, srid, "geometry");
			}

			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			while(rs.next()){
				topoEdge = loadTopoEdgeFromRS(rs);
				if (topoEdge != null){
					topologyPrimitives.addEdge(topoEdge);
					Rectangle2D mbrTopoEdge = topoEdge.getMBR();
					if (mbrTopoEdge != null){
						//this is for the nodes
						if (internalExtent == null)
							internalExtent = new Rectangle2D.Double();
						internalExtent.add(mbrTopoEdge);
					}
				}
			}
			rs.close();
			pstatement.close();
			pstatement = null;
			rs = null;

			// Nodes are filtered by the extent, which by now covers the loaded faces and edges, so
			// that the end points of edges lying partly outside the MBR are still picked up.
			if (internalExtent != null)
				//now get all nodes on the internaExtent box
				sqlQuery = "select * from " + topologyName + "_NODE$" + getFilterExpression (internalExtent, srid, "geometry");
			else {
				sqlQuery = "select * from " + topologyName + "_NODE$" + getFilterExpression (mbr, srid, "geometry");
			}

			pstatement = conn.prepareStatement(sqlQuery);
			rs = pstatement.executeQuery();
			while(rs.next()){
				topoNode = loadTopoNodeFromRS(rs);
				if (topoNode != null)
					topologyPrimitives.addNode(topoNode);
			}

		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		// When nothing at all was loaded, the method returns null instead of an empty object.
		if (topologyPrimitives.getNumberOfPrimitives() > 0)
			return topologyPrimitives;

		return null;
	}

	/**
	 * Gets topology primitives from an array of IDs. Face IDs, Edge IDs, and Node IDs can be bundled in the same
	 * selection.
	 * @param conn
	 * @param topologyName
	 * @param faceIds
	 * @param edgeIds
	 * @param nodeIds
	 * @return
	 */
	public static TopologyPrimitives getTopologyPrimitives (Connection conn, String topologyName, int[] faceIds, int[] edgeIds, int[] nodeIds) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		TopologyPrimitives topologyPrimitives = null;
		TopologyFace topoFace = null;
		TopologyNode topoNode = null;
		TopologyEdge topoEdge = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");
		// At least one of the three id arrays must be non-empty. Each array that is present is
		// queried independently of the others.
		if (faceIds == null || faceIds.length == 0)
			if (edgeIds == null || edgeIds.length == 0)
				if (nodeIds == null || nodeIds.length == 0)
					throw new Exception("At least one primitive must be defined.");

		topologyPrimitives = new TopologyPrimitives();
		try {
			if (faceIds != null && faceIds.length > 0){
				// The ids are written into an IN list as quoted strings. For example, {3, 7} gives
				// " where face_id in ('3','7')", which Oracle converts to numbers when it compares
				// them.
				String whereClause = " where face_id in (";
				for (int index = 0; index < faceIds.length; index++) {
					if (index > 0)
						whereClause = whereClause  + ",";
					whereClause = whereClause + "'" + faceIds[index] + "'";
				}
				whereClause = whereClause + ")";
				sqlQuery = "select * from " + topologyName + "_FACE$" + whereClause;
				pstatement = conn.prepareStatement(sqlQuery);
				rs = pstatement.executeQuery();
				while(rs.next()){
					topoFace = loadTopoFaceFromRS(rs);
					if (topoFace != null){
						topologyPrimitives.addFace(topoFace);
					}
				}
				rs.close();
				pstatement.close();
			}
			// Edges are loaded by id in the same way. Unknown ids simply match no rows.
			if (edgeIds != null && edgeIds.length > 0){
				String whereClause = " where edge_id in (";
				for (int index = 0; index < edgeIds.length; index++) {
					if (index > 0)
						whereClause = whereClause + ",";
					whereClause = whereClause + "'" + edgeIds[index] + "'";
				}
				whereClause = whereClause + ")";
				sqlQuery = "select * from " + topologyName + "_EDGE$" + whereClause;
				pstatement = conn.prepareStatement(sqlQuery);
				rs = pstatement.executeQuery();
				while(rs.next()){
					topoEdge = loadTopoEdgeFromRS(rs);
					if (topoEdge != null)
						topologyPrimitives.addEdge(topoEdge);
				}
				rs.close();
				pstatement.close();
			}
			// Nodes are loaded by id in the same way. The node result set is closed by the finally
			// block.
			if (nodeIds != null && nodeIds.length > 0){
				String whereClause = " where node_id in (";
				for (int index = 0; index < nodeIds.length; index++) {
					if (index > 0)
						whereClause = whereClause + ",";
					whereClause = whereClause + "'" + nodeIds[index] + "'";
				}
				whereClause = whereClause + ")";
				sqlQuery = "select * from " + topologyName + "_NODE$" + whereClause;
				pstatement = conn.prepareStatement(sqlQuery);
				rs = pstatement.executeQuery();
				while(rs.next()){
					topoNode = loadTopoNodeFromRS(rs);
					if (topoNode != null)
						topologyPrimitives.addNode(topoNode);
				}
			}
		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		if (topologyPrimitives.getNumberOfPrimitives() > 0)
			return topologyPrimitives;

		return null;
	}

	/**
	 * Returns every relation row that references one primitive, or null when none do. Edge ids are
	 * matched both as given and negated. For example, edge 12 matches rows whose topo_id is 12 or
	 * -12. Face and edge rows are ordered by layer and topology geometry id, while node rows come
	 * in no set order.
	 */
	public static TopologyRelation[] getRelationsForTopoPrimitive (Connection conn, String topologyName, int topoId, int topoType) throws Exception {
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		ArrayList topoRelations = null;
		TopologyRelation[] relations = null;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");
		//1: node, 2: edge, 3: face
		if (topoType < 1 || topoType > 3)
			throw new Exception("Invalid topology primitive type (must be 1,2, or 3)");


		// The topology name is placed into the SQL text. Each branch below adds its own _relation$
		// filter for the primitive's type.
		sqlQuery = " select * from " + topologyName;
		topoRelations = new ArrayList();
		try {
			if (topoType == 1){
				sqlQuery = sqlQuery + "_relation$ where topo_type=1 and topo_id=?";
				pstatement = conn.prepareStatement(sqlQuery);
				pstatement.setInt(1, topoId);
			}
			else if (topoType == 2){
				// Two placeholders carry topoId and -topoId, so that relation rows with either
				// sign of the edge id are found.
				sqlQuery = sqlQuery + "_relation$ where topo_type=2 and (topo_id=? or topo_id=?)" +
				" order by tg_layer_id, tg_id";
				pstatement = conn.prepareStatement(sqlQuery);
				pstatement.setInt(1, topoId);
				pstatement.setInt(2, -topoId);
			}
			else {
				sqlQuery = sqlQuery + "_relation$ where topo_type=3 and topo_id=? order by tg_layer_id, tg_id";
				pstatement = conn.prepareStatement(sqlQuery);
				pstatement.setInt(1, topoId);
			}
			rs = pstatement.executeQuery();
			while(rs.next()){
				topoRelations.add(new TopologyRelation(rs.getInt("tg_layer_id"),
						rs.getInt("tg_id"),
						rs.getInt("topo_id"),
						rs.getInt("topo_type")));
			}
		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		if (topoRelations.size() == 0)
			return null;

		relations = new TopologyRelation[topoRelations.size()];
		relations = (TopologyRelation[])topoRelations.toArray(relations);

		return relations;
	}

	/**
	 * Finds the relation rows in the parent layer that reference one feature of a child layer. It
	 * first looks up the layer whose child_layer_id is layerId, then selects relation rows in that
	 * layer where topo_id is the feature id and topo_type is the child layer id. It returns null
	 * when there is no parent layer or no such row.
	 */
	public static TopologyRelation[] getRelationsForTopoChildFeature (Connection conn,
			String topologyName,
			int fid,
			int layerId) throws Exception {
		String layerQuerySQL = "select tg_layer_id from user_sdo_topo_metadata where  topology = ? and child_layer_id = ?";
		String relationQuerySQL = null;
		String sqlQuery = null;
		PreparedStatement pstatement = null;
		ResultSet rs = null;
		ArrayList topoRelations = null;
		TopologyRelation[] relations = null;
		int tg_layer_id = 0;

		if (conn == null)
			throw new Exception("Connection is null.");
		if (topologyName == null)
			throw new Exception("Topology name is null.");


		relationQuerySQL = " select * from " + topologyName + "_relation$ " +
		"where tg_layer_id = ? and topo_id = ? and topo_type = ?";
		topoRelations = new ArrayList();
		try {
			// Step one reads the current user's topology metadata, so only topologies owned by the
			// connection user are resolved.
			sqlQuery = layerQuerySQL;
			pstatement = conn.prepareStatement(sqlQuery);
			pstatement.setString(1, topologyName.toUpperCase());
			pstatement.setInt(2, layerId);
			rs = pstatement.executeQuery();
			// Only the first parent layer found is used. With no parent layer, the method returns
			// null right away.
			if (rs.next()){
				tg_layer_id = rs.getInt(1);
			}
			else
				return null;

			rs.close();
			rs = null;
			pstatement.close();
			pstatement = null;

			// The first statement is closed before the second is prepared, so at most one
			// statement is open at a time.
			sqlQuery = relationQuerySQL;

			pstatement = conn.prepareStatement(sqlQuery);
			pstatement.setInt(1, tg_layer_id);
			pstatement.setInt(2, fid);
			// The child layer id is bound to topo_type, because a parent layer's relation rows
			// store the child layer id there and not a primitive type.
			pstatement.setInt(3, layerId);
			rs = pstatement.executeQuery();
			while(rs.next()){
				topoRelations.add(new TopologyRelation(rs.getInt("tg_layer_id"),
						rs.getInt("tg_id"),
						rs.getInt("topo_id"),
						rs.getInt("topo_type")));
			}
		}catch(Exception e){
			log.severe(sqlQuery + "\n" + e.getMessage());
			throw e;
		}finally{
			if (rs != null) try { rs.close();} catch(Exception e){}
			if (pstatement != null) try { pstatement.close();} catch(Exception e){}
		}

		if (topoRelations.size() == 0)
			return null;

		relations = new TopologyRelation[topoRelations.size()];
		relations = (TopologyRelation[])topoRelations.toArray(relations);

		return relations;
	}




	/**
	 * Builds a WHERE clause that keeps rows whose column's index rectangle intersects the given
	 * MBR. A null MBR or column gives an empty string, so callers that append it read the whole
	 * table. For example, MBR (1,2)-(3,4), srid 8307 and column geometry give " where
	 * MDSYS.SDO_FILTER(geometry,\n  MDSYS.SDO_GEOMETRY(2003,8307, NULL,
	 * MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(1.0,2.0,3.0,4.0)),
	 * 'querytype=WINDOW') = 'TRUE'".
	 */
	private static String getFilterExpression (Rectangle2D mbr, int srid, String column) {
		if (mbr == null || column == null)
			return "";
		String filterExpression = " where  MDSYS.SDO_FILTER(" + column + ",\n" +
		"  MDSYS.SDO_GEOMETRY(2003,";
		String queryType = ", 'querytype=WINDOW'";
		// An srid of 0 is written as NULL, so the query window has no coordinate system.
		if (srid == 0)
			filterExpression = filterExpression + "NULL";
		else filterExpression = filterExpression + srid;
		double x1 = mbr.getMinX();
		double y1 = mbr.getMinY();
		double x2 = mbr.getMaxX();
		double y2 = mbr.getMaxY();
		// Element info (1, 1003, 3) marks an optimized rectangle, so only the lower-left and
		// upper-right corners are needed as ordinates.
		filterExpression = filterExpression +
		", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" + x1 + "," + y1 + "," + x2 + "," + y2 + "))" + queryType +
		") = 'TRUE'";

		return filterExpression;
	}

	/**
	 * Maps one _EDGE$ row to a TopologyEdge. Id columns that are SQL NULL read as 0. The geometry
	 * is cast straight to STRUCT, so this needs the Oracle driver's own objects and not wrapped
	 * ones.
	 */
	private static TopologyEdge loadTopoEdgeFromRS (ResultSet rs) throws SQLException {
		TopologyEdge topoEdge = new TopologyEdge(rs.getInt("edge_id"));
		topoEdge.setOriginNode(rs.getInt("start_node_id"));
		topoEdge.setEndNode(rs.getInt("end_node_id"));
		topoEdge.setBoundedFaceL(rs.getInt("left_face_id"));
		topoEdge.setBoundedFaceR(rs.getInt("right_face_id"));
		topoEdge.setNextEdgeL(rs.getInt("next_left_edge_id"));
		topoEdge.setPrevEdgeL(rs.getInt("prev_left_edge_id"));
		topoEdge.setNextEdgeR(rs.getInt("next_right_edge_id"));
		topoEdge.setPrevEdgeR(rs.getInt("prev_right_edge_id"));
		// A NULL geometry leaves the edge without a geometry instead of failing.
		STRUCT geomSTRUCT = (STRUCT)rs.getObject("geometry");
		if (geomSTRUCT != null)
			topoEdge.setGeometry(JGeometry.load(geomSTRUCT));

		return topoEdge;
	}

	/**
	 * Maps one _FACE$ row to a TopologyFace, including its island edge and node lists. A NULL
	 * boundary edge reads as 0.
	 */
	private static TopologyFace loadTopoFaceFromRS (ResultSet rs) throws SQLException {
		TopologyFace topoFace = new TopologyFace (rs.getInt("face_id"));
		topoFace.setBoundaryEdge(rs.getInt("boundary_edge_id"));
		// getArray is cast straight to oracle.sql.ARRAY, and its values are read as int arrays, so
		// ids above the int range would not fit.
		ARRAY islandEdgeIDs = (ARRAY)rs.getArray("island_edge_id_list");
		if (islandEdgeIDs != null)
			topoFace.setIslandEdges(islandEdgeIDs.getIntArray());
		ARRAY islandNodeIDs = (ARRAY)rs.getArray("island_node_id_list");
		if (islandNodeIDs != null)
			topoFace.setIslandNodes(islandNodeIDs.getIntArray());
		STRUCT geomSTRUCT = (STRUCT)rs.getObject("mbr_geometry");
		if (geomSTRUCT != null)
			topoFace.setMBRGeometry(JGeometry.load(geomSTRUCT));

		return topoFace;
	}

	/**
	 * Maps one _NODE$ row to a TopologyNode, with its starting edge, containing face and point
	 * geometry. NULL ids read as 0.
	 */
	private static TopologyNode loadTopoNodeFromRS (ResultSet rs) throws SQLException {
		TopologyNode topoNode = new TopologyNode(rs.getInt("node_id"));
		topoNode.setStartEdge(rs.getInt("edge_id"));
		topoNode.setContainFace(rs.getInt("face_id"));
		STRUCT geomSTRUCT = (STRUCT)rs.getObject("geometry");
		if (geomSTRUCT != null)
			topoNode.setGeometry(JGeometry.load(geomSTRUCT));

		return topoNode;
	}

	/**
	 * Cast a connection, supports containers with connection wrap (proxy).
	 * @param connection
	 * @return
	 */
	public static OracleConnection castOracleConnection (Connection connection){
		// A null connection gives null. A connection that already is an OracleConnection is
		// returned as it is.
		OracleConnection returnConnection = null;
		if (connection == null)
			return null;
		else if (connection instanceof oracle.jdbc.OracleConnection)
			returnConnection = (oracle.jdbc.OracleConnection)connection;
		else {
			try{
				// Other connections go through the standard JDBC wrapper interface: unwrap is
				// called only when isWrapperFor confirms that an OracleConnection is inside.
				if (connection.isWrapperFor(oracle.jdbc.OracleConnection.class)){
					returnConnection = connection.unwrap(oracle.jdbc.OracleConnection.class);
				}
			}catch(Exception e){
				// A failed unwrap is only logged, so callers get null both for a connection that
				// is not Oracle and for one whose unwrap failed.
				log.warning("Attemp to unwrap a container connection failed. " + e.getMessage());
			}
		}

		return returnConnection;
	}

	/**
	 * Gets the index table name
	 * @param connection
	 * @param table
	 * @param indexOwner
	 * @param column
	 * @return
	 */
	public static String getIndexTableName(Connection connection, String table,
			String indexOwner, String column) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;

		// Any null argument gives null instead of an exception.
		if (connection == null || table == null || indexOwner == null || column == null)
			return null;

		String objectName = table;
		// Any owner prefix is removed from the table, and the separate indexOwner argument is the
		// owner that is queried.
		int dotIndex = objectName.indexOf(".");
		if (dotIndex > -1)
		objectName = table.substring(dotIndex+1,table.length());
		try {
			sql =
		"    select sdo_index_table\n" +
		"    from all_sdo_index_info\n" +
		"    where table_owner = ?\n" +
		"    and table_name = ?\n" +
		"    and column_name = ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, indexOwner.toUpperCase());
			ps.setString(2, objectName.toUpperCase());
			ps.setString(3, column.toUpperCase());
			rs = ps.executeQuery();
			if (rs.next()){
				// When the table was passed qualified, the index table name is qualified with the
				// upper-cased index owner. For example, OWNER1.ROADS gives OWNER1 followed by a
				// dot and the index table name. Errors are logged and give null.
				if (dotIndex > -1)
				return(indexOwner.toUpperCase() + "." + rs.getString(1));
				return rs.getString(1);
			}
		} catch (Exception exception) {
			log.severe(sql + "\n" + exception.getMessage());
		} finally{
			if (rs != null) try {rs.close();} catch(Exception ignore){}
			if (ps != null) try {ps.close();} catch(Exception ignore){}
		}

		return null;
	}
}
