/*
 * Serves map features from a SQL table through the SDataProvider callbacks. buildDataSet turns
 * runtime parameters, an optional view window, a where condition with bind values and an optional
 * key filter into one SELECT. It runs that query and turns each row's WKT geometry and typed
 * attribute columns into an SObject. Connections come first from a JNDI container data source, and
 * otherwise from the static dsrcPool cache of pooled data sources, which
 * addJDBCurlToConnectionPool builds by parsing the JDBC URL. getAttributeList and getSpatialTables
 * describe tables by querying the dbc.columns catalog, and clearCache empties the shared pool.
 */
package oracle.sdovis;

import com.teradata.jdbc.TeraConnectionPoolDataSource;

import java.awt.geom.Rectangle2D;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;

public class TeradataDataProvider implements SDataProvider {
    
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Shared by every instance and thread of this class, keyed by "jdbcURL:user:password". Entries
     * are added only by addJDBCurlToConnectionPool and removed only by clearCache. Each single
     * Hashtable call is synchronized.
     */
    private static Hashtable<String, TeraConnectionPoolDataSource> dsrcPool = new Hashtable<String, TeraConnectionPoolDataSource>();

    @Override
    public String[] getInitParameterNames() {
        // No init parameters are declared; every setting arrives per request in the runtime
        // Properties.
        return null;
    }

    @Override
    public String[] getRuntimeParameterNames() {
        // These are the keys buildDataSet reads. buildDataSet also reads nsdpkeycolumn and
        // nsdpkeyvalues, which this list does not include.
        return new String[]{"jdbcurl", "user", "password", "containerds", "basetable", "geomcolumn", "fetchsize"};
    }
    
    @Override
    public String getRuntimeParameterHintValue(String parameterName) {
        if(parameterName == null) {
            return null;
        }
        // Only jdbcurl gets a hint. Its template shows the comma-separated NAME=VALUE list after
        // the host that addJDBCurlToConnectionPool parses.
        if(parameterName.equals("jdbcurl")) {
            return "jdbc:teradata://<hostname>/DATABASE=<dbname>,DBS_PORT=1025,TMODE=ANSI,CHARSET=UTF8";
        }
        return null;
    }
    
    @Override
    public boolean init(Properties initParameters) {
        // Nothing to prepare here; connection pools are created lazily on the first request that
        // needs them.
        return true;
    }
    
    /**
     * Returns null instead of an empty set in every failure case: a missing parameter, a bind
     * count mismatch, no connection, any exception, or a query in which no row produced a
     * geometry.
     */
    @Override
    public SDataSet buildDataSet(Rectangle2D dataWindow, String[] extraAttributes, String whereCondition, Object[] binds, Properties dataSourceParameters) {        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet queryResult = null;
                
        String jdbcURL = dataSourceParameters.getProperty("jdbcurl");
        String containerDS = dataSourceParameters.getProperty("containerds");
        // Either source is enough, and a whitespace-only value counts as absent. user, password,
        // basetable and geomcolumn are still required even when only a container data source is
        // used. For them an empty string passes and only null is rejected.
        if(( (jdbcURL == null || jdbcURL.trim().length() == 0) && (containerDS == null || containerDS.trim().length() == 0) )) {
            log.warning("\"jdbcurl\" and \"containerds\" parameter are null. At least one must be defined.");
            return null;
        }
        String username = dataSourceParameters.getProperty("user");
        if(username == null) {
            log.warning("\"user\" parameter is null");
            return null;
        }   
        String password = dataSourceParameters.getProperty("password");
        if(password == null) {
            log.warning("\"password\" parameter is null");
            return null;
        }   
        String baseTable = dataSourceParameters.getProperty("basetable");
        if(baseTable == null) {
            log.warning("\"basetable\" parameter is null");
            return null;
        }
        String geomColumn = dataSourceParameters.getProperty("geomcolumn");
        if(geomColumn == null) {
            log.warning("\"geomcolumn\" parameter is null");
            return null;
        }
        // Default fetch size. A value that does not parse or is below 1 also falls back to 100:
        // "abc", "0" and "-5" all give 100, while "500" gives 500.
        int fetchSize = 100;
        String fetchSizeStr = dataSourceParameters.getProperty("fetchsize");
        if(fetchSizeStr != null)
        {
            try
            {
                fetchSize = Integer.parseInt(fetchSizeStr);
                if(fetchSize < 1)
                {
                    fetchSize = 100;
                }
            }
            catch(Exception e)
            {
                fetchSize  = 100;
            }
        }
        
        // A null window or one with any non-finite corner means no spatial filter, so the whole
        // table is read.
        boolean fullExtent = isFullExtent(dataWindow);
        SDataSet result = new SDataSet();
        // With geomcolumn "geom", the select list begins: select "geom" as "geom", CASE ... END as
        // "geom_inline". loadGeometry reads these two columns by exactly these names.
        String baseQuery = null;
        // Geometries whose WKT fits in 30000 characters are fetched inline as VARCHAR;
        // larger ones come back as NULL in the _inline column and are read from the CLOB.
        baseQuery = "select "+"\""+geomColumn+"\""+" as "+"\""+geomColumn+"\""+", "+
                 "CASE WHEN CHARACTERS(cast("+"\""+geomColumn+"\""+" as clob))"+" > 30000 "+
                 "THEN NULL ELSE CAST ("+"\""+geomColumn+"\""+" as VARCHAR(30000)) END as"+
                 " "+"\""+geomColumn+"_inline"+"\"";
        // Extra attributes are column expressions appended verbatim after the geometry columns.
        // Null or blank entries are skipped, so they add nothing to the query.
        if(extraAttributes != null && extraAttributes.length > 0)
        {
            for(int i = 0; i < extraAttributes.length; i++)
            {
                if(extraAttributes[i] != null && extraAttributes[i].trim().length() > 0)
                {
                    baseQuery += ","+extraAttributes[i];
                }
            }
        }
        // baseTable is appended unquoted, so it may carry a database prefix or any other table
        // expression.
        baseQuery += " from "+baseTable;
        
        String query = baseQuery;
                        
        // The window becomes a closed five-point ring, running minX minY, maxX minY, maxX maxY,
        // minX maxY and back to the start. For a window from (0,0) to (10,5) this gives POLYGON
        // ((0.0 0.0,10.0 0.0,10.0 5.0,0.0 5.0,0.0 0.0)), because doubles are concatenated with
        // Double.toString. A row passes when either of the two ST_RELATE pattern tests returns 1.
        // Here geomColumn is used unquoted, unlike in the select list.
        if(!fullExtent)
        {
            query += " where ("+geomColumn+".ST_RELATE("+"new ST_GEOMETRY('POLYGON (("+ 
                    dataWindow.getMinX()+" "+dataWindow.getMinY()+","+
                    dataWindow.getMaxX()+" "+dataWindow.getMinY()+","+
                    dataWindow.getMaxX()+" "+dataWindow.getMaxY()+","+
                    dataWindow.getMinX()+" "+dataWindow.getMaxY()+","+
                    dataWindow.getMinX()+" "+dataWindow.getMinY()+                                      
                    "))'),'T*F**F***') = 1 or "+geomColumn+".ST_RELATE("+"new ST_GEOMETRY('POLYGON (("+ 
                    dataWindow.getMinX()+" "+dataWindow.getMinY()+","+
                    dataWindow.getMaxX()+" "+dataWindow.getMinY()+","+
                    dataWindow.getMaxX()+" "+dataWindow.getMaxY()+","+
                    dataWindow.getMinX()+" "+dataWindow.getMaxY()+","+
                    dataWindow.getMinX()+" "+dataWindow.getMinY()+                                      
                    "))'),'TT*TT****') = 1)";
        }    
                       
        // Values are collected in bindingNames order and later bound to markers 1..n in that same
        // order.
        List<String> bindValues = new ArrayList<String>();
        if(whereCondition != null )
        {
            // if user use binding variables in where condition replace them with parameter markers
            String parsedCondition = whereCondition;
            // Bind values are used only when the condition contains binding names. If binds are
            // given but no names are found, the condition is used as written and nothing is bound.
            if(binds != null && binds.length > 0)
            {
                String []bindingNames = SharedUtils.getBindingVariablesNames(parsedCondition);
                if(bindingNames != null && bindingNames.length > 0) {
                    // Each entry of binds, including an ArrayParameter, counts as one binding
                    // name. A mismatch aborts the whole request.
                    if(binds.length != bindingNames.length) {
                        log.warning("Number of binding parameters not equal to binding parameters in query condition.");
                        return null;
                    } else {
                    	String value = "";
                        for(int n = 0; n < bindingNames.length; n++) {
                                value = "";
                                // An ArrayParameter expands to one marker per element. A
                                // three-element array becomes "?,?,?" and adds three values in
                                // element order. An empty array replaces the name with nothing.
                                if(binds[n] instanceof ArrayParameter) {                        		
                                        Object[] array = (Object[])  ((ArrayParameter)binds[n]).getValue();
                                        for(int col = 0; col < array.length; col++) {
                                                if(col >0) {
                                                        value += ",";
                                                }
                                                value += "?";
                                                bindValues.add(array[col].toString());
                                        }
                                } else {
                                        value = "?";
                                        bindValues.add(binds[n].toString());
                                }
                                // Only the first ":name" occurrence is replaced, so a name used
                                // twice needs two entries in binds. quoteReplacement keeps the
                                // marker text literal in the regex replacement.
                                parsedCondition = parsedCondition.replaceFirst(":"+bindingNames[n],Matcher.quoteReplacement(value));
                        }
                    }
                }
            }
            
            // With no spatial filter, the condition starts the WHERE clause. Otherwise it is ANDed
            // onto the window test.
            if(fullExtent)
            {
                query += " where "+parsedCondition;
            }
            else
            {
                query += " and ("+parsedCondition+")";
            }
        }
        
        log.finest("Base query: "+query);
        
        // add NSDP to the query if required
        String nsdpField = dataSourceParameters.getProperty("nsdpkeycolumn");
        String nsdpValues = dataSourceParameters.getProperty("nsdpkeyvalues") ; 
        
        if(nsdpField != null && nsdpValues != null) {
            // A WHERE already exists when there is a window filter or a where condition, so "and"
            // is used in those cases.
            if(fullExtent && whereCondition == null)
            {
                query += " where "+nsdpField+" in ("+nsdpValues+")";
            }
            else
            {
                query += " and ("+nsdpField+" in ("+nsdpValues+"))";
            }
            log.finest("NSDP filter added to base query: "+nsdpField+" in (?)");
            log.finest("NSDP key values: "+nsdpValues);
        }     
        
        try
        {  
            long start = System.currentTimeMillis();
            log.finest("Getting connection ...");  
            // The container data source is tried first. The JDBC URL pool is used only when that
            // yields no connection and jdbcURL is not null.
            if(containerDS != null && containerDS.trim().length() > 0)
            {                
                DataSource ds = getContainerDataSource(containerDS.trim());
                if(ds != null)
                {
                    conn = ds.getConnection();
                }
                if(conn == null)
                {
                    if(jdbcURL != null)
                    {
                        log.warning("Unable to get JDBC connection from container data source ["+containerDS+"]. "+
                                         "Will try from \"jdbcurl\" parameter.");
                    }
                    else
                    {
                        log.warning("Unable to get JDBC connection from container data source ["+containerDS+"].");
                        // This early return still runs the finally block, but no resources are
                        // open yet.
                        return null;
                    }
                }
                else
                {
                    log.finest("Got connection from container data source ["+containerDS+"].");
                }                
            }
            
            if(conn == null)
            {                          
                // A cached source is reused. Otherwise one is built, which opens and closes a test
                // connection before the source is cached.
                TeraConnectionPoolDataSource src = getJDBCurlFromConnectionPool(jdbcURL,username,password);
                if(src == null)
                {        
                    src = addJDBCurlToConnectionPool(jdbcURL,username,password);
                } 
                if(src != null)
                {
                    conn = src.getPooledConnection().getConnection();
                }       
            }  
            
            if(conn == null)
            {
                log.warning("Unable to get JDBC connection.");
                return null;
            }
            long end = System.currentTimeMillis();
            log.finest("Got connection in "+(end-start)+"ms");
            // The query text is final here; every value collected in bindValues is bound as a
            // string, with 1-based JDBC indexes.
            stmt = conn.prepareStatement(query);
            for(int b = 0; b < bindValues.size(); b++) {
                stmt.setString(b + 1, bindValues.get(b));
            }
            // The fetch size is only a hint to the driver for how many rows to transfer per round
            // trip.
            stmt.setFetchSize(fetchSize);
            queryResult = stmt.executeQuery();
                
            JGeometry geom;
            ResultSetMetaData md = queryResult.getMetaData();
            log.finest("Fetching records (fetch size="+fetchSize+")...");
            
            while(queryResult.next()) {
                geom = null;
                try {                
                    // A failed geometry parse is logged and only that row is skipped. The
                    // remaining rows are still read.
                    geom = loadGeometry(queryResult,geomColumn);
                } catch(Exception e) {
                    log.warning("Unable to load geometry: "+e.getMessage());
                }

                if(geom == null) {
                    continue; // skip rows whose geometry could not be loaded
                }

                // collect the extra attribute values
                ArrayList<Field> attributes = new ArrayList<Field>();
                // Attributes are gathered only when extra attributes were requested. Every result
                // column is then scanned, not just the requested names, with the two geometry
                // columns excluded by case-insensitive name.
                if(extraAttributes != null && extraAttributes.length > 0) {
                    // add the extra attributes to the dataset
                    // iterate through each attribute value 
                    for(int i=1; i<=md.getColumnCount(); i++) {
                        Field field = null;
                        String fldName = md.getColumnName(i);
                        if(!fldName.equalsIgnoreCase(geomColumn) && !fldName.equalsIgnoreCase(geomColumn+"_inline")) {
                                // map data type to java class
                            switch(md.getColumnType(i))
                            { 
                                case Types.INTEGER:
                                case Types.SMALLINT:
                                   // For SQL NULL, JDBC getInt returns 0, and likewise getLong,
                                   // getDouble and getFloat return 0. A null numeric value
                                   // therefore becomes 0.
                                   field = new Field(queryResult.getInt(fldName));
                                   break;                              
                                case Types.VARCHAR:
                                case Types.CHAR:
                                   field = new Field(queryResult.getString(fldName));
                                   break;
                                case Types.DECIMAL:
                                case Types.NUMERIC:
                                case Types.DOUBLE:
                                case Types.FLOAT:
                                   field = new Field(queryResult.getDouble(fldName));
                                   break;
                                case Types.REAL:
                                   field = new Field(queryResult.getFloat(fldName));
                                   break;
                                case Types.DATE:
                                   // DATE and BOOLEAN values are read as text and converted by
                                   // Field.createField according to the given type name.
                                   field = Field.createField(queryResult.getString(fldName),"date");                        
                                   break;
                                case Types.BOOLEAN:
                                   field = Field.createField(queryResult.getString(fldName),"boolean");                        
                                   break;
                                case Types.BIGINT:
                                   field = new Field(queryResult.getLong(fldName));
                                   break;
                            } 
                            if(field != null)
                            {
                                field.setName(fldName);
                                attributes.add(field);
                            }
                        }
                    }
                }
                // fields stays null, not an empty array, when no attribute was kept for the row.
                Field []fields = null;
                if(attributes.size() > 0) {
                    fields = attributes.toArray(new Field[attributes.size()]);
                }
                result.addObject(new SObject(geom, fields));
            }
        } catch(Exception e) {
            // Any SQL or driver error discards rows already collected and returns null.
            log.warning("Exception: "+e.getMessage());
            return null;
        } finally {
            if(queryResult != null)
            {
                try {queryResult.close();} catch(Exception e) {}
            }
            if(stmt != null)
            {
                try {stmt.close();} catch(Exception e) {}
            }
            if(conn != null)
            {
                try {conn.close();} catch(Exception e) {}
            }
        } 
        // A dataset with no objects is reported as null, the same as a failure.
        if(result.getSize() == 0) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Reads one row's geometry, preferring the VARCHAR _inline column. When that is NULL, because
     * the WKT is longer than 30000 characters or the geometry is NULL, the whole CLOB is read
     * instead. If reading _inline throws, for example when the column is absent, that error is
     * swallowed and the CLOB path is used. A NULL geometry gives a null Clob, so clob.length()
     * throws and buildDataSet skips the row.
     */
    private JGeometry loadGeometry(ResultSet rset, String geomColumn) throws Exception { 
        JGeometry geom = null;
        Clob clob = null;
        StringBuffer geomStr = null;
        String strGeom = null; 
        String inline = null;
        try
        {
            try
            {
                inline = rset.getString(geomColumn+"_inline");
            }
            catch(SQLException e)
            {
               
            }
            
            if(inline != null)
            {
                geomStr = new StringBuffer(inline);
            }
            else
            {
                clob = rset.getClob(geomColumn);
                // CLOB positions are 1-based, so getSubString(1, length) returns the full text.
                // The length is cast to int.
                geomStr = new StringBuffer(clob.getSubString(1,(int)clob.length()));
            }
            
            if(geomStr != null) {
                WKT wkt = new WKT();
                strGeom = geomStr.toString();
                // The WKT parser takes bytes, which come from the platform default charset.
                byte[] bytes = strGeom.getBytes();                                     
                if(bytes != null) {                     
                    geom = wkt.toJGeometry(bytes);
                }
            }

        } catch(Exception e) {
            throw e;        
        } 

        return geom;
    }

    /**
     * Lists typed attribute columns of basetable from the dbc.columns catalog. It needs the same
     * connection parameters as buildDataSet, but not geomcolumn.
     */
    @Override
    public Field[] getAttributeList(Properties dataSourceParameters) {
        String jdbcURL = dataSourceParameters.getProperty("jdbcurl");
        String containerDS = dataSourceParameters.getProperty("containerds");
        
        if(( (jdbcURL == null || jdbcURL.trim().length() == 0) && (containerDS == null || containerDS.trim().length() == 0) )) {
            log.warning("\"jdbcurl\" and \"containerds\" parameter are null. At least one must be defined.");
            return null;
        }

        String username = dataSourceParameters.getProperty("user");
        if(username == null) {
            log.warning("\"user\" parameter is null");
            return null;
        }   
        String password = dataSourceParameters.getProperty("password");
        if(password == null) {
            log.warning("\"password\" parameter is null");
            return null;
        }   
        String baseTable = dataSourceParameters.getProperty("basetable");
        if(baseTable == null) {
            log.warning("\"basetable\" parameter is null");
            return null;
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet res = null;
        ArrayList attributeListArr = new ArrayList();
        String databaseName = null;

        try
        {  
            long start = System.currentTimeMillis();

            log.finest("Getting connection ...");  
            if(containerDS != null && containerDS.trim().length() > 0)
            {                
                DataSource ds = getContainerDataSource(containerDS.trim());
                if(ds != null)
                {
                    conn = ds.getConnection();
                }
                // Unlike buildDataSet, this logs nothing when falling back to the jdbcURL pool.
                if(conn == null && jdbcURL == null)
                {
                    log.warning("Unable to get JDBC connection from container data source ["+containerDS.trim()+"].");
                    return null;
                }
            }
            
            if(conn == null)
            {                          
                TeraConnectionPoolDataSource src = getJDBCurlFromConnectionPool(jdbcURL,username,password);
                if(src == null)
                {        
                    src = addJDBCurlToConnectionPool(jdbcURL,username,password);
                }
                if(src != null)
                {
                    conn = src.getPooledConnection().getConnection();
                }
            }
            
            if(conn == null)
            {
                log.warning("Unable to get JDBC connection.");
                return null;
            }
            long end = System.currentTimeMillis();
            log.finest("Got connection in "+(end-start)+"ms");
            if(jdbcURL != null)
            {
                int pos = jdbcURL.indexOf("DATABASE=");
                if(pos > -1)
                {
                    int pos2 = jdbcURL.indexOf(",",pos+"DATABASE=".length());
                    if(pos2 > -1)
                    {
                        databaseName = jdbcURL.substring(pos+"DATABASE=".length(),pos2);
                    }
                    else
                    {
                        databaseName = jdbcURL.substring(pos+"DATABASE=".length());
                    }
                }
            }
            String query;
            // Both names are compared uppercased on each side, so the match ignores case.
            if(databaseName != null)
            {
                query = "select columnname, columntype from dbc.columns where "+
                                " upper(databasename) = ? and "+
                                "upper(tablename) = ?";              
                stmt = conn.prepareStatement(query);
                stmt.setString(1,databaseName.toUpperCase());
                stmt.setString(2,baseTable.toUpperCase());
            }
            else
            {
                // Without a database name, tables with this name in any database match, so columns
                // from several databases can be returned.
                query = "select columnname, columntype from dbc.columns where "+
                                "upper(tablename) = ?";
                stmt = conn.prepareStatement(query);
                stmt.setString(1,baseTable.toUpperCase());
           }
            log.finest("Table attribute query: "+query);                   
            
            res = stmt.executeQuery();

            // Column type codes not mapped below leave cls null and are skipped, so the geometry
            // column and any unlisted type are left out.
            while(res.next()) {
                String columnname = res.getString(1);
                String columntype = res.getString(2);
                Class cls = null;

                if(columntype != null)
                {
                    // The code is trimmed so a padded value such as "I " still matches "I".
                    columntype = columntype.trim();
                    if(columntype.equalsIgnoreCase("CF") || columntype.equalsIgnoreCase("CV"))
                    {
                        // CF: char , CV: varchar
                        cls = String.class;
                    }
                    else if(columntype.equalsIgnoreCase("I2") || columntype.equalsIgnoreCase("I"))
                    {
                        // I2: SmallInt, I: Integer
                        cls = Integer.class;
                    }
                    else if(columntype.equalsIgnoreCase("F") || columntype.equalsIgnoreCase("D"))
                    {
                        // F: Float, D: Decimal
                        cls = Double.class;
                    }
                    else if(columntype.equalsIgnoreCase("DA"))
                    {
                        // DA: Date
                        cls = Date.class;
                    }
                }
                if(cls != null)
                {
                    Field fld = new Field();
                    // Column names are trimmed the same way before being stored.
                    fld.setName(columnname.trim());
                    fld.setJavaType(cls);
                    attributeListArr.add(fld);
                }
            }
           
            log.finest("# of columns: "+attributeListArr.size());
        } catch(Exception e) {
            log.warning("Exception: "+e.getMessage());      
            return null;
        } finally {
           if(res != null)
            {
                try { res.close(); } catch(Exception e) {}
            }  
            
            if(stmt != null)
            {
                try { stmt.close(); } catch(Exception e) {}
            }

            if(conn != null)
            {
                try { conn.close(); } catch(Exception e) {}
            } 
        }
        // No mappable columns are reported as null rather than an empty array.
        if(attributeListArr.size() == 0) {
            return null;
        } else {
            return (Field[]) attributeListArr.toArray(new Field[attributeListArr.size()]);
        }
    }

    @Override
    public Rectangle2D getDataExtents(Properties dataSourceParameters) {
        // No extent is computed; null is returned for every input.
        return null;
    }

    @Override
    public boolean buildSpatialIndex(Properties params) {
        // Reports success without doing anything. canBuildSpatialIndex returns false for this
        // provider.
        return true;
    }

    /**
     * True for null or when any corner is infinite or NaN. Example: a rectangle with width
     * Double.POSITIVE_INFINITY has an infinite maxX and gives true. A zero-size finite window
     * gives false, so it is still filtered spatially.
     */
    private boolean isFullExtent(Rectangle2D viewExtent) {
        if(viewExtent == null)
        {
            return true;
        }
        
        double minX = viewExtent.getMinX();
        double minY = viewExtent.getMinY();
        double maxX = viewExtent.getMaxX();
        double maxY = viewExtent.getMaxY();   
        
        if(Double.isInfinite(minX) || Double.isNaN(minX) ||
           Double.isInfinite(minY) || Double.isNaN(minY) ||
           Double.isInfinite(maxX) || Double.isNaN(maxX) ||
           Double.isInfinite(maxY) || Double.isNaN(maxY))
        {
            return true;
        }
        
        return false;
    }
      
    /**
     * A new InitialContext is created per call. Any lookup or cast failure returns null, so
     * callers can fall back to the JDBC URL.
     */
    private DataSource getContainerDataSource(String jndiName) {       
        try
        {
            InitialContext ctx = new InitialContext();                   
            return (DataSource) ctx.lookup(jndiName);                   
        }
        catch(Exception e)
        {
            
        }
        return null;
    }

    /**
     * The key joins URL, user and password with ":". If any part is null, null is returned, and
     * addJDBCurlToConnectionPool then returns null as well.
     */
    private TeraConnectionPoolDataSource getJDBCurlFromConnectionPool(String jdbcURL, String user, String password) {
        if(jdbcURL == null || user == null || password == null)
        {
            return null;
        }
        return dsrcPool.get(jdbcURL+":"+user+":"+password);
    }

    private TeraConnectionPoolDataSource addJDBCurlToConnectionPool(String jdbcURL, String user, String password) {
        if(jdbcURL == null || user == null || password == null)
        {
            return null;
        }
        // The cache is checked again so an existing source is returned instead of building a
        // second one.
        TeraConnectionPoolDataSource src = dsrcPool.get(jdbcURL+":"+user+":"+password);
        if(src != null)
        {
            return src;
        }

        int pos = jdbcURL.indexOf("//");
        if(pos == -1)
        {
            return null;
        }
        int pos2 = jdbcURL.indexOf("/",pos+2);
        if(pos2 == -1)
        {
            return null;
        }
        
        String hostname = jdbcURL.substring(pos+2,pos2);
        List paramsArr = SharedUtils.splitBy(jdbcURL.substring(pos2+1),",");
        if(paramsArr == null || paramsArr.size() == 0)
        {
            return null;
        }
        
        String DATABASE = null;
        String DBS_PORT = null;
        String TMODE = null;
        String CHARSET = null;
        String FIELD_SEP = null;
        String LOB_TEMP_TABLE = null;
        String LOG = null;
        String TCP = null;
        String TNANO = null;
        String TSNANO = null;
        String TYPE = null;
        
        for(int i = 0; i < paramsArr.size(); i++)
        {
            String param = paramsArr.get(i).toString();
            pos = param.indexOf("=");
            // An entry without "=" is ignored. An entry with an empty name or value, such as "=x"
            // or "TMODE=", rejects the whole URL.
            if(pos == -1)
            {
                continue;
            }
            String param_name = param.substring(0,pos);
            String param_value = param.substring(pos+1);
            if(param_name == null || param_name.length() == 0 || param_value == null ||
                param_value.length() == 0)
            {
               return null;
            }
            // Names match case-sensitively, so "database=geo" is not recognized. Unknown names are
            // ignored.
            if(param_name.equals("DATABASE"))
            {
                DATABASE = param_value;
            }
            else if(param_name.equals("DBS_PORT"))
            {
                DBS_PORT = param_value;
            }
            else if(param_name.equals("TMODE"))
            {
                TMODE = param_value;
            }
            else if(param_name.equals("CHARSET"))
            {
                CHARSET = param_value;
            }
            else if(param_name.equals("FIELD_SEP"))
            {
                FIELD_SEP = param_value;
            }
            else if(param_name.equals("LOB_TEMP_TABLE"))
            {
                LOB_TEMP_TABLE = param_value;
            }
            else if(param_name.equals("LOG"))
            {
                LOG = param_value;
            }
            else if(param_name.equals("TCP"))
            {
                TCP = param_value;
            }
            else if(param_name.equals("TNANO"))
            {
                TNANO = param_value;
            }
            else if(param_name.equals("TSNANO"))
            {
                TSNANO = param_value;
            }
            else if(param_name.equals("TYPE"))
            {
                TYPE = param_value;
            }
        }
        
        // DATABASE is the only required URL parameter; every other recognized setting is applied
        // only when present.
        if(DATABASE == null)
        {
            return null;
        }
        TeraConnectionPoolDataSource src2 = new TeraConnectionPoolDataSource();
        src2.setDSName(hostname);
        src2.setDatabaseName(DATABASE);
        src2.setUser(user);
        src2.setPassword(password);
        if(DBS_PORT != null)
        {
            src2.setDBS_PORT(DBS_PORT);
        }
        if(TMODE != null)
        {
            src2.setTMODE(TMODE);
        }
        if(CHARSET != null)
        {
            src2.setCHARSET(CHARSET);
        }
        if(FIELD_SEP != null)
        {
            src2.setFIELD_SEP(FIELD_SEP);
        }
        if(LOB_TEMP_TABLE != null)
        {
            src2.setLOB_TEMP_TABLE(LOB_TEMP_TABLE);
        }
        if(LOG != null)
        {
            src2.setLOG(LOG);
        }
         if(TCP != null)
        {
            src2.setTCP(TCP);
        }
        if(TNANO != null)
        {
            src2.setTNANO(TNANO);
        }
        if(TSNANO != null)
        {
            src2.setTSNANO(TSNANO);
        }
        if(TYPE != null)
        {
            src2.setTYPE(TYPE);
        }
        // Each cached source asks the driver for an initial and minimum pool of three connections.
        src2.setInitialPoolSize(3);
        src2.setMinPoolSize(3);        
        
        // A test connection is opened and closed before caching, so a configuration that cannot
        // connect is never stored. Its error is logged as severe.
        Connection conn = null;
        try
        {
            conn = src2.getPooledConnection().getConnection();
        }
        catch(Exception e)
        {
            log.severe(e.getMessage());
            return null;
        }
        finally
        {
            if(conn != null)
            {
                try {conn.close();}catch(Exception e){}
            }
        }
                
        // Only a source that passed the test connection is stored.
        dsrcPool.put(jdbcURL+":"+user+":"+password,src2);
        return src2;
    }

    /**
     * Asks each cached source for a pooled connection, closes it, and then empties the cache. The
     * next request rebuilds its source through addJDBCurlToConnectionPool.
     */
    @Override
    public void clearCache() {       
        if(dsrcPool.size() == 0) {
            return;
        }
        Enumeration enumeration = dsrcPool.elements();
        TeraConnectionPoolDataSource src;
        while(enumeration.hasMoreElements()) {
            src = (TeraConnectionPoolDataSource)enumeration.nextElement();
            try {
                src.getPooledConnection().close();
            } catch(Exception e) {
            
            }
        }
        dsrcPool.clear();
    }

    @Override
    public boolean canBuildSpatialIndex() {
        return false;
    }
    
    @Override
    public String[] getParametersToQuerySpatialMetadata() {
        // getSpatialTables reads these three keys and no others.
        return new String[]{"jdbcurl","user","password"};
    }
    
    /**
     * Lists each column whose type name is ST_GEOMETRY in the URL's database, as {table, column}
     * pairs. A table with two such columns appears twice. Only jdbcurl is used; container data
     * sources are not consulted here.
     */
    @Override
    public String[][] getSpatialTables(Properties dataSourceParameters) {
        String jdbcURL = dataSourceParameters.getProperty("jdbcurl");
        if(jdbcURL == null) {
            log.warning("\"jdbcurl\" parameter is null");
            return null;
        }
        String username = dataSourceParameters.getProperty("user");
        if(username == null) {
            log.warning("\"user\" parameter is null");
            return null;
        }   
        String password = dataSourceParameters.getProperty("password");
        if(password == null) {
            log.warning("\"password\" parameter is null");
            return null;
        }   

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet res = null;
        ArrayList spatialTables = new ArrayList();
        String query;
        try
        {  
            TeraConnectionPoolDataSource src = getJDBCurlFromConnectionPool(jdbcURL,username,password);
            if(src == null)
            {        
                src = addJDBCurlToConnectionPool(jdbcURL,username,password);
            }
            if(src != null)
            {                
                conn = src.getPooledConnection().getConnection();
            }
            if(conn == null)
            {
                log.warning("Unable to get database connection");
                return null;
            }       
            String databaseName = null;
            int pos = jdbcURL.indexOf("DATABASE=");
            if(pos > -1)
            {
                int pos2 = jdbcURL.indexOf(",",pos+"DATABASE=".length());
                if(pos2 > -1)
                {
                    databaseName = jdbcURL.substring(pos+"DATABASE=".length(),pos2);
                }
                else
                {
                    databaseName = jdbcURL.substring(pos+"DATABASE=".length());
                }
            }
            // The database name is required here because the catalog query filters on it.
            if(databaseName == null)
            {
                log.warning("jdbcurl parameter must defined database name (...DATABASE=...)");
                return null;
            }
            query = "select tablename,columnname from dbc.columns where "+
                            " upper(databasename) = ? and upper(columnudtname) = ?";                            
            stmt = conn.prepareStatement(query);
            stmt.setString(1,databaseName.toUpperCase());      
            stmt.setString(2,"ST_GEOMETRY");
            res = stmt.executeQuery();
            while(res.next()) {
                String tablename = res.getString(1);
                String geomcolumn = res.getString(2);
                if(tablename != null)
                {
                    String []spatialTable = new String[2];
                    spatialTable[0] = tablename.trim();
                    // A null column name leaves the second slot null while still listing the
                    // table.
                    if(geomcolumn != null)
                    {
                        spatialTable[1] = geomcolumn.trim();
                    }
                    spatialTables.add(spatialTable);
                }
            }
        } catch(Exception e) {
            log.warning("Exception; "+e.getMessage());
            return null;            
        } finally {
            if(res != null)
            {
                try{res.close();}catch(Exception e){}
            }
            if(stmt != null)
            {
                try{stmt.close();}catch(Exception e){}
            }
            if(conn != null)
            {
                try{conn.close();}catch(Exception e){}
            }
        }
        // No geometry columns found is reported as null rather than an empty array.
        if(spatialTables.size() == 0) {
            return null;
        } else {
            String [][]result = new String[spatialTables.size()][];
            for(int i = 0; i < spatialTables.size(); i++)
            {
                result[i] = (String []) spatialTables.get(i);
            }
            return result;
        }
    }

   
}
