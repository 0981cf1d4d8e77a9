/*
 * Builds and prepares the SQL for a predefined geometry theme. The constructor takes table,
 * geometry and key settings from the definition, qualifies them with an alias, and builds a
 * template query. The template holds three placeholders: #GEOMCOL#, #SDOOP# and #NSDPFLTROP#. For
 * each request, buildQueryString fills these in with the geometry expression, the spatial
 * predicate and any NSDP key filter. prepare then compiles the text and binds values in a set
 * order: spatial-operator variables, the NSDP key array, then each rule's condition variables.
 * prepare relies on the per-rule binding counts that createBaseQuery records.
 */
package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.mapviewer.share.ext.NsDpInfo;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.NsDpHandler;
import oracle.sdovis.VisContext;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.StylingRule;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class PredGeomThemeQueryHelper 
{
     private static Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);
     
     /**
      * Source of every setting read here; createBaseQuery throws IllegalArgumentException when it
      * is null.
      */
     transient PredGeomThemeDefinition def = null;
     String baseQuery = null;
     boolean is9i = false;
     boolean isPassThrough = false;
     int mSrid = 0;
     String mTable = null; 
     String mGeomColumn = null;
     String mKeyColumn = null;
     /**
      * Number of binding variables in each styling rule's feature condition, indexed like
      * def.getStylingRules(). totalBindingVariablesNum is their sum, and prepare uses both to
      * place caller values.
      */
     int[] bindingVaraiblesNumArray = null;
     int totalBindingVariablesNum = 0;
     boolean isSTgeometry = false;

     
     /**
      * #NSDPCOL# is replaced by the NSDP join column, and the named bind :NSDPVLIST receives the
      * Oracle ARRAY of keys from bindNsdpData.
      */
     static String NSDPFilter = " AND #NSDPCOL# IN (select * from TABLE (:NSDPVLIST) )";     
     
     public PredGeomThemeQueryHelper (PredGeomThemeDefinition def)
     {
          this.def = def;
          this.is9i = def.is9i();
          this.isPassThrough = def.isQueryPassThrough();          
          mSrid = def.getSrid(); 
          mTable = def.getBaseTable();
          mGeomColumn = def.getGeomColumn(); 
          mKeyColumn = def.getKeyColumn();
          // With an alias, the table becomes "TABLE ALIAS" and the geometry column is qualified as
          // "ALIAS.COL". Columns whose text contains "MDSYS." are left unqualified.
          if (def.getTableAlias() != null) 
          {
              mTable  = mTable + " " + def.getTableAlias();
              if (mGeomColumn.toUpperCase().indexOf("MDSYS.")==-1)
                 mGeomColumn = def.getTableAlias() + "." + mGeomColumn;
          } 
          this.isSTgeometry = oracle.sdovis.util.Util.isSTGeometryType(def.getBaseColumnType());
          // ST geometry without an alias gets the fixed alias st_mv_table, so the column can be
          // written as st_mv_table.COL. buildQueryString later appends ".geom" to it.
          if(isSTgeometry && def.getTableAlias() == null)
          {
              mTable  = def.getBaseTable() + " " + "st_mv_table";
              if (mGeomColumn.toUpperCase().indexOf("MDSYS.")==-1)
                 mGeomColumn = "st_mv_table" + "." + def.getGeomColumn();
          }
          // The template is built once here; calling createBaseQuery again rebuilds it and resets
          // the binding counts.
          createBaseQuery();
     } 
     
     public boolean isPassThrough()
     {
         return this.isPassThrough;
     }
     
     public String getGeomColumn()
     {
         return mGeomColumn;
     }

     public String getBaseQuery()
     {
          return baseQuery;
     }

     public void createBaseQuery()
     {
         if (def == null)
             throw new IllegalArgumentException("theme definition is null." );
         
         // Ordering comes only from the first rule and is appended after the whole UNION ALL, e.g.
         // " ORDER BY POP DESC ".
         StylingRule[] rules = def.getStylingRules();
         String orderBy = "";
         if (rules != null && rules.length > 0 && rules[0].getOrderByColumns() != null)
         {
             orderBy = " ORDER BY " + rules[0].getOrderByColumns() + " ";
             if (rules[0].getSortOrder() != null)
                 orderBy = orderBy + rules[0].getSortOrder() + " ";
         }
         
         // Collects distinct upper-cased column names, in first-seen order, from rule attribute
         // columns, style columns and sub-style columns. Every UNION branch receives the same
         // extra columns, so branch column lists stay aligned.
         ArrayList attrCols = new ArrayList(8);
         if (rules != null)
         {
             for (int i=0; i<rules.length; i++)
             {
                 String[] attrs = rules[i].getAttributeColumnsAsArray();
                 if (attrs != null)
                 {
                      for (int j=0; j<attrs.length; j++)
                      {
                          String attr = attrs[j].toUpperCase();
                          if (!attrCols.contains(attr))
                              attrCols.add(attr);
                      }
                 }
                 
                 RenderingRule[] rrs = rules[i].getRenderingRules();
                 if (rrs != null)
                 {
                     for(int j=0; j<rrs.length; j++)
                     {
                          String[] cols = rrs[j].getStyleColumns();
                          if (cols != null)
                          {
                              for (int k=0; k<cols.length; k++)
                              {
                                  String attr = cols[k].toUpperCase();
                                  if (!attrCols.contains(attr))  attrCols.add(attr);
                              }
                          } 
                          
                          // The returned value is discarded.
                          rrs[j].getSubStyleName();                          
                          cols = rrs[j].getSubStyleColumns();
                          if (cols != null)
                          {
                              for (int k=0; k<cols.length; k++)
                              {
                                  String attr = cols[k].toUpperCase();
                                  if (!attrCols.contains(attr))  attrCols.add(attr);
                              }
                          } 
                     }
                 }                 
             }
         }
    
         // Identifiable columns are appended by name as given, without upper-casing, when not
         // already present.
         if (def != null && def.getIdentifiableColumns() != null)
         {
             Field[] fields = def.getIdentifiableColumns();
             for (int i=0; i<fields.length; i++)
             {
                 if (attrCols.indexOf(fields[i].getName()) < 0)
                     attrCols.add(fields[i].getName());
             }
         }
         
         //construct what needs to be put between SELECT and XXX FROM
         String attrStr = "";
         // Each name is prefixed with ", ", so [A, B] becomes ", A, B", ready to follow the fixed
         // columns.
         for (int i=0; i<attrCols.size(); i++)
         {
             attrStr =  attrStr + ", " + attrCols.get(i);
         }
         
         //construct index hint if spatial index hint is enabled
         String hint = "";
         if (def.isSpatialIndexHintEnabled() && def.getRtreeIndexName() != null)
         {
             hint = "/*+ index(";
             if (def.getTableAlias() != null)
             {
                 hint = hint + def.getTableAlias();            
             }
             else
                 hint = hint + def.getBaseTable();
             hint = hint + " " + def.getRtreeIndexName() + ") */ ";
         }
         log.finest("Theme " + def.getName() + " uses index hint: " + hint);
         
         //construct theme base query
         if (rules == null || rules.length < 1 )
         {                     
              // With no rules there is a single SELECT: key, geometry, null style, null label
              // column, null label style, -1 label function, and the tag 'rule#-1'. This branch
              // has no #NSDPFLTROP# placeholder, so no NSDP filter is ever inserted, and it has no
              // condition variables.
              baseQuery = 
                 "SELECT " + hint + mKeyColumn + ", " + "#GEOMCOL#" + 
                 ", null, null, null, -1," + "\'rule#" + "-1\'" + 
                 attrStr + 
                 " FROM " + mTable;
              baseQuery = baseQuery + " WHERE #SDOOP#";
              
              bindingVaraiblesNumArray = new int[1];
              bindingVaraiblesNumArray[0] = 0;
              totalBindingVariablesNum = 0;
              log.finest("base-query: " + baseQuery); 
         }
         else // UNION ALL the fetch(styling) of various rules
         {     
              baseQuery = ""; 
              
              bindingVaraiblesNumArray = new int[rules.length];
              totalBindingVariablesNum = 0;
 
              for(int i=0; i<rules.length; i++)
              {
                 bindingVaraiblesNumArray[i] = 0;
                 StylingRule curRule = rules[i];
                 // Each rule yields a branch selecting key, geometry, the quoted feature style,
                 // the label column expression, the quoted label style, the label function and the
                 // tag 'rule#i'. The column positions match across branches, so UNION ALL can
                 // combine them.
                 String query_pt1 = 
                    "SELECT " + hint + mKeyColumn + ", " + "#GEOMCOL#" + ", \'" +
                    curRule.getFeatureStyleName() + "\', " + 
                    curRule.getLabelColumn() + ", \'" +
                    curRule.getLabelStyleName() + "\', " +
                    curRule.getLabelFunction() + ", \'rule#" + i + "\'" +
                    attrStr +   
                    " FROM " + mTable;
                 
                 // The NSDP filter follows the spatial predicate, and the rule condition follows
                 // both. This gives positional binds in the order prepare assigns them: spatial
                 // variables, NSDP, then condition variables.
                 String query_pt2 = query_pt1 + " WHERE #SDOOP# #NSDPFLTROP#"; //add NSDPFLTROP after SDOOP because of ordering               

                 String curCond = rules[i].getFeatureCond();
                 if (curCond != null)
                 { 
                     // The condition text is appended verbatim.
                     query_pt2 = query_pt2 + " AND " + curCond;     
                     
                     //re-calculate the number of binding variables
                     bindingVaraiblesNumArray[i] = SharedUtils.countBindingVariables(curCond);
                     // The count is derived from the condition text, e.g. "POP > ? AND TYPE = ?"
                     // records 2 for this rule.
                     totalBindingVariablesNum += bindingVaraiblesNumArray[i];
                 }

                 // A single rule needs no UNION ALL; its branch is the whole query.
                 if (rules.length == 1) //only one rule, org-query is just fine
                     baseQuery = query_pt2;
                 else
                 {
                     if (i > 0)
                         baseQuery = baseQuery + " UNION ALL ";
                     baseQuery = baseQuery + query_pt2;
                 }               
             }
             
             baseQuery = baseQuery + orderBy;            
             
             log.finest("Theme base-query [" + def.getName() + "]: " + baseQuery);             
         }
     }//(end) of createBaseQuery()
     
     /**
      * Returns executable SQL derived from baseQuery; baseQuery itself is never modified.
      */
     public String buildQueryString (boolean ignorePredicate, SpatialOp spatialOp, VisContext context)
     {
         // Pass-through themes always get the always-true predicate, so prepare binds no spatial
         // variables for them either.
         if (isPassThrough)
             ignorePredicate = true;
         
         String queryString = baseQuery;        

         boolean needsStransform = false;
         // A transform is added only when both SRIDs are positive and differ. For example, theme
         // 4326 with master 3857 transforms, while a theme SRID of 0 never does.
         if (def.getSrid()> 0 && context.getMasterSRID()> 0 )
         {
             if(def.getSrid() != context.getMasterSRID())
             {
                 needsStransform = true;
             }
         }
         
         boolean cacheGeom = false;//whether to cache geometry populated
         int cachingMode = def.getCachingMode();
         // Caching mode 2 selects null in place of the geometry, so no geometry is fetched from
         // the database.
         if (cachingMode == 2)
            cacheGeom = true;        
         String geomColumn = ""; 
         String preifix = "";
         
         if(isSTgeometry)
             preifix = ".geom";
         // Both paths append ".geom" for ST geometry. The transformed path ignores cacheGeom:
         // a reprojected theme is never served from the cache of native geometries.
         if (!needsStransform)
         {
             if (cacheGeom)
                geomColumn = "null";
             else
                geomColumn = mGeomColumn + preifix;
             queryString = queryString.replaceAll("#GEOMCOL#", geomColumn);
         }
         else
         {
             String transformedGeom = "sdo_cs.transform(" +
                 mGeomColumn + preifix + "," + context.getMasterSRID() +")";
             queryString = queryString.replaceAll("#GEOMCOL#", transformedGeom);
         }

         if (ignorePredicate)
             queryString = queryString.replaceAll("#SDOOP#", SDOBoxFilter.TRUE4EVER);
         else
         { 
             if (spatialOp != null)
                queryString = queryString.replaceAll("#SDOOP#", spatialOp.getSpatialPredicate());
             else
                 queryString = queryString.replaceAll("#SDOOP#", SDOBoxFilter.TRUE4EVER);

             //for getting rid of querytype=WINDOW in sdo_filter if data is ST geometry
             if(isSTgeometry && spatialOp != null)
                  queryString = queryString.replaceAll(", \'querytype=WINDOW\'" , "");
             
         }      
                    
         // Runs in every case, including ignored predicates. An empty result simply erases the
         // placeholder.
         queryString = queryString.replaceAll("#NSDPFLTROP#", buildNSDPFilter(context));           

         return queryString;
     }
     
     /**
      * queryString is expected to come from buildQueryString. Caller values in bindingVars are
      * consumed in rule order, and extra entries are ignored.
      */
     public PreparedStatement prepare (Connection dbConn, String queryString,
         SpatialOp spatialOp, Object[] bindingVars, VisContext context)
         throws SQLException, IllegalArgumentException
     {
         if (queryString == null)
             throw new IllegalArgumentException("query string is null!");
         // Throws when fewer values are supplied than the rule conditions need, e.g. 2 given when
         // totalBindingVariablesNum is 3.
         if ((bindingVars == null && totalBindingVariablesNum > 0) ||
             (bindingVars != null && bindingVars.length < totalBindingVariablesNum))
             throw new IllegalArgumentException("Not enough binding variables!");

         boolean applyNSDP = false; // whether NSDP filtering will be applied
         NsDpHandler nsdpHandler = getNsdpHandler(context);
         if (nsdpHandler != null) // got NSDP handler, check to see NSDP binding-var is present
         {
             // NSDP binding happens only when a handler matches this theme and the text still
             // contains :NSDPVLIST, i.e. buildNSDPFilter inserted the filter.
             if (queryString.indexOf(":NSDPVLIST") >= 0)
                 applyNSDP = true;
         }
         // Throws before anything is prepared.
         if (applyNSDP && nsdpHandler.getData() == null)
             throw new SQLException("NSDP contains no data. Theme query will not be executed for " + def.getName() + ".");
        
         PreparedStatement pstmt = dbConn.prepareStatement (queryString);
         boolean bound = false;
         try
         {
         
         // bind spatial-operator
         if (spatialOp != null && !this.isPassThrough)
             spatialOp.prepare (pstmt);
         
         // The NSDP array is bound by name, but it still occupies one positional slot per branch,
         // which the loop below skips.
         if (applyNSDP)
             bindNsdpData(pstmt, nsdpHandler, dbConn); 

         // bind all styling rules, one at a time
         StylingRule[] rules = def.getStylingRules();
         // bindIndex walks positional slots branch by branch. Take 2 rules, 4 spatial variables,
         // NSDP, and conditions with 1 and 2 variables. Rule 0 skips to 5 and binds bindingVars[0]
         // at 6. Rule 1 skips to 11 and binds bindingVars[1] at 12 and bindingVars[2] at 13.
         if (rules != null && rules.length > 0)
         {
             int bindIndex = 0;            
             int curIdx = 0;
             for (int i=0; i<rules.length; i++)
             { 
                 if (spatialOp != null && !this.isPassThrough) 
                     bindIndex += spatialOp.getNumBindingVariables();      
                     
                 if (applyNSDP)
                     bindIndex ++; // add by 1 for NSDP binding variable       
                 
                 for (int j=0; j<bindingVaraiblesNumArray[i]; j++)
                 {
                      DynGeomThemeProducer.setBindingVariable (dbConn, pstmt, bindingVars[curIdx], ++bindIndex);
                      curIdx ++;
                 }
             }
         }         
         
         bound = true;
         return pstmt;
         }
         finally
         {
             if (!bound)
                 pstmt.close();
         }
     }//(end)prepare()
     
     /**
      * Returns the first handler whose NsDpInfo theme equals this theme's name, ignoring case.
      * Returns null when the context, its handler list, or a match is absent.
      */
     private NsDpHandler getNsdpHandler(VisContext context)
     {
         if (context == null)
             return null;
         
         java.util.Vector nsdpHandlers = context.getNsDpHandlers();
         if (nsdpHandlers == null)
             return null;
         
         for(int i=0; i<nsdpHandlers.size(); i++)
         {
             NsDpHandler curHandler = (NsDpHandler)nsdpHandlers.get(i);
             String theme = curHandler.getDef().getTheme();            
             // if the handler's theme is not null and equals this theme's name (case-insensitive), return it
             if (theme != null && theme.equalsIgnoreCase(this.def.name))
                 return curHandler;           
         }
         
         return null;
     }

     /**
      * Returns "" (no filtering) when there is no handler or info, when show-unmatched is set so
      * every feature must be fetched, or when the data set is null or empty. Otherwise returns the
      * IN-subquery with the join column filled in.
      */
     private String buildNSDPFilter(VisContext context)
     {
         NsDpHandler nsdpHandler = getNsdpHandler(context);
         if (nsdpHandler == null)
             return "";
         
         NsDpInfo info = nsdpHandler.getDef();
         if (info == null)
             return "";
             
         if (info.isShowUnmatched())
             return "";
    
         // check if any data
         boolean hasData = false;
         NSDataSet nsDataSet = nsdpHandler.getData();
         if (nsDataSet != null)
         {
             int sz = nsDataSet.size();
             if (sz > 0) hasData = true;
         }
         if (!hasData)
         {
             log.warning("Your NSDP data set contains no data yet; no DB filtering will be done!");
             return "";
         }

         return NSDPFilter.replaceAll("#NSDPCOL#", info.getJoinColumnSpatial());            
     }
     
     /**
      * Binds every row's key into :NSDPVLIST as a single Oracle ARRAY. Any exception is logged
      * and rethrown as an IllegalStateException.
      */
     private void bindNsdpData (PreparedStatement ps, NsDpHandler nsDpHandler, Connection conn)
     {
         NSRow[] rows = nsDpHandler.getData().getRows();
         NSRow row = null;
         // Takes the first row whose key type is not Void.TYPE to decide the array type. If every
         // row is Void, the last row is used.
         for(int i=0; i< rows.length; i++)
         {
             row = rows[i]; 
             Field keyAttr = row.getKeyAttribute();
             if (keyAttr.getJavaType() != Void.TYPE)
                 break;
         }

         ARRAY array = null;
         try
         {
             Field keyAttr = row.getKeyAttribute();
             
             // Each supported type copies all rows' keys through the matching getter into a typed
             // Java array. That array is wrapped in an ARRAY whose descriptor DSUtil looks up by
             // the name "string", "number" or "date".
             Class clazz = keyAttr.getJavaType();
             if (clazz == String.class)
             {
    
                  String typeName = "string"  ;                     
                  String[] strList = new String[rows.length];
                  for(int i=0; i< rows.length; i++)
                  {                    
                      strList[i] = rows[i].getKeyAttribute().getString();                     
                  }
                  
                  // The key dump happens only when this logger's own level is exactly FINEST, not
                  // an inherited level.
                  if(log.getLevel() == Level.FINEST)
                  {
                      StringBuffer sb = new StringBuffer ("NSDP keys begin: " + "\n");
                      for(int i=0; i< rows.length; i++)
                      {
                          sb.append(strList[i]);
                          sb.append("\n");
                      }
                      sb.append("NSDP keys end.");
                      
                      log.finest(sb.toString());
                  }
                  
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, strList);
             }
             else if (clazz == Integer.class)
             {
                  String typeName = "number";
                  int[] intList = new int[rows.length];
                  for(int i=0; i<rows.length; i++)
                  {
                      intList[i] = rows[i].getKeyAttribute().getInt();
                  }
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, intList); 
             }
             
             else if (clazz == Long.class)
             {
                  String typeName = "number";
                  long[] longList = new long[rows.length];
                  for(int i=0; i<rows.length; i++)
                  {
                      longList[i] = rows[i].getKeyAttribute().getLong();
                  }
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, longList); 
             }
             else if (clazz == Double.class)
             {
                  String typeName = "number";
                  double[] doubleList = new double[rows.length];
                  for(int i=0; i<rows.length; i++)
                  {
                      doubleList[i] = rows[i].getKeyAttribute().getDouble();
                  }
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, doubleList); 
             }       
             
             else if (clazz == Float.class)
             {
                  String typeName = "number";
                  float[] floatList = new float[rows.length];
                  for(int i=0; i<rows.length; i++)
                  {
                      floatList[i] = rows[i].getKeyAttribute().getFloat();
                  }
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, floatList); 
             }    
             
             else if (clazz == Date.class)
             {
                  String typeName = "date"  ;                    
                  Date[] dateList = new Date[rows.length];
                  for(int i=0; i<rows.length; i++)
                  {
                      dateList[i] = rows[i].getKeyAttribute().getDate();
                  }
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, dateList); 
             }          
             else 
                  log.warning("NSDP key-column data type not supported: " + clazz.getName());
            
             // An unsupported key type leaves array null, so an empty string ARRAY is bound
             // instead. The IN filter then matches no rows, but the named bind still has a value.
             if (array == null) 
             {   
                  log.info ("No valid NSDP data found. Using an empty ARRAY as binding value.");
                  // create an empty list as binding value
                  String typeName = "string"  ;  
                  ArrayDescriptor desc = oracle.sdovis.ds.DSUtil.getArrayDescriptor(conn, typeName, false);
                  array = new ARRAY(desc, conn, new String[0]);
             }         
            
             // Requires an Oracle statement; the name is given without the leading colon.
             if (array != null)
                 ((OraclePreparedStatement)ps).setARRAYAtName ("NSDPVLIST", array);  
        }        
        catch(Exception ex)
        {
             log.warning("error binding NSDP data to a theme: " + ex.getMessage());
             throw new IllegalStateException("error binding NSDP data to a theme: " + ex.getMessage(), ex);
        }         
    }   
}
