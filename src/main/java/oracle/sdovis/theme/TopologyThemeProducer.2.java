/*
 * Builds Oracle SQL text that joins a theme's feature query with a topology's node, edge, face and
 * relation tables, so that point features come back as node geometries and face features as the
 * edges that bound them. Every rewrite method reads its inputs from def. It qualifies topology
 * tables with the owner only when the owner differs from the connection user. It can wrap geometry
 * in sdo_cs.transform to visSRID, and it adds a spatial filter only when the requested box is not
 * the full extent. The V2 variants express the same joins as hinted comma joins, driven through a
 * table aliased topo_idx and matched to feature rows by rowid. getRelationExpression supplies the
 * nested layer-hierarchy join used by the first face query.
 */
package oracle.sdovis.theme;
import java.sql.Connection;

/**
 * The rewrites keep no state besides def and visSRID, so they can run in any order, but def must
 * be non-null because each one dereferences it first.
 */
public class TopologyThemeProducer implements ThemeDataProducer {

  protected TopologyThemeDefinition def;

  /**
   * Target SRID written into sdo_cs.transform when a rewrite is asked to transform; it starts at 0
   * and is used as it stands.
   */
  int visSRID = 0;

  /**
   * Returns null when the definition has no query. Otherwise defQuery becomes tpf_feat, is joined
   * through _relation$ to _node$ rows of topo_type 1 in layer getTopoLayerID(), and the result is
   * joined back to _node$ by rowid to pick up each node's geometry.
   */
  private String rewriteTopologyPointQuery(Connection dataConn,
          boolean needTransform, double minx, double miny,
          double maxx, double maxy, boolean unitDistance)
  {       
    String defQuery = def.getQuery();
    if (defQuery == null) 
      return null;

    String topoName = def.getTopologyName();
    String featureTable = def.getFeatureTable();
    String topoGeoColumn = def.getTopoGeometryColumn();
    String topoOwner = "";

    // The comparison ignores case, so owner "GIS" with user "gis" gives no prefix, while owner
    // "GIS" with user "APP" gives "GIS." and tables such as GIS.ROADS_node$.
    if(!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser())){
      topoOwner = def.getTopologyOwner() + ".";
    }
    // The view replaces the topo geometry column only when both the view and its column are set;
    // one without the other is ignored.
    if(def.getTopoView()!=null && def.getTopoViewColumn()!=null){
      featureTable = def.getTopoView();
      topoGeoColumn = def.getTopoViewColumn();
    }

	// point query need the additional key column
	String getkey = ""; 
    if (def.isPredefined())
    {
    	// Predefined themes also return the node table's key column under the alias mv_key, placed
    	// before the geometry column.
    	getkey =  topoOwner + topoName + "_node$." + def.getKeyColumn() + " mv_key, ";
    }

  	String geoColumn = "geometry";
    // transform to the visualization srid when requested
    if (needTransform)
    {
    	// With visSRID 8307 this yields "sdo_cs.transform(geometry,8307) geometry"; the alias
    	// keeps the column name geometry whether or not a transform happens.
    	geoColumn = "sdo_cs.transform(" + geoColumn + "," + visSRID + ") " + geoColumn;
    }

	// sqlHead leaves two parentheses open: "inner join (" is closed by ") mv_result on" below, and
	// "select * from (" is closed when the filter and order by are appended.
	String sqlHead = "select * from (select " + getkey + geoColumn + ", mv_result.* from " +
		topoOwner + topoName + "_node$ inner join (";
	String featSql = "(" + defQuery + ") tpf_feat";
	// join the feature rows with their nodes through the relation table
	String sql = sqlHead +
		"select node_id, 0 mv_void1, 0 mv_void2, tpf_feat." + topoGeoColumn + ".tg_id mv_tgid, " +
		topoOwner + topoName + "_node$.rowid node_rowid, tpf_feat.* from " + featSql +
		" inner join " + topoOwner + topoName + "_relation$ tpf_rel on " +
		"(tpf_feat." + topoGeoColumn + ".tg_layer_id = " +
		"tpf_rel.tg_layer_id and " +
		"tpf_feat." + topoGeoColumn + ".tg_id = " +
		"tpf_rel.tg_id and " +
		"tpf_feat." + topoGeoColumn + ".tg_layer_id = " + def.getTopoLayerID() +
		") inner join " + topoOwner + topoName + "_node$ on topo_id = node_id " +
		" and topo_type = 1 order by tpf_feat." + topoGeoColumn + ".tg_id) mv_result on " +
		topoOwner + topoName + "_node$.rowid = mv_result.node_rowid";

	// When a filter is built, it is appended to the mv_result join condition, so it restricts
	// which node rows are joined rather than filtering afterwards.
	String filterClause = null;
	//full-extent filter
	if (!isFullExtent(def.getASIS(), minx, miny, maxx, maxy))
	{
		filterClause = getFilter("geometry", def.getSrid(), minx, miny, maxx, maxy, 
				def.is9i(), unitDistance);
	}
	// Both branches supply the closing parenthesis and order by mv_tgid, keeping all nodes of one
	// feature adjacent in the result.
	if (filterClause != null)
		sql = sql + " and " + filterClause + ") order by mv_tgid";
	else
		sql = sql + ") order by mv_tgid";
  	
	return sql;
  }
  
  
  
  /**
   * Same result as rewriteTopologyPointQuery, but written as a hinted comma join. tableAlias is
   * inserted verbatim as a table aliased topo_idx, so it must expose sdo_tg_id and sdo_rowid.
   * Feature rows are found by rowid instead of by joining tpf_feat to the relation table.
   */
  private String rewriteTopologyPointQueryV2(Connection dataConn,
          boolean needTransform, double minx, double miny,
          double maxx, double maxy, boolean unitDistance,
          String tableAlias)
  {       

	  String defQuery = def.getQuery();
	  	if (defQuery == null) 
	  		return null;

		//Define the parameters
		String topoName = def.getTopologyName();
		String table = def.getFeatureTable();
		String topoGeoColumn = def.getTopoGeometryColumn();
		String topoOwner = "";
		if(!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser())){
			topoOwner = def.getTopologyOwner() + ".";
		}
		String topoTablePrefix = topoOwner + topoName;
		if(def.getTopoView()!=null && def.getTopoViewColumn()!=null){
			table = def.getTopoView();
			topoGeoColumn = def.getTopoViewColumn();
		}

			String keyColumn = "";
			if (def.isPredefined())
			{
				keyColumn =  topoOwner + topoName + "_node$." + def.getKeyColumn() + " mv_key,\n";
			}
	    
			String geoColumn = "geometry";
		// transform to the visualization srid when requested
		if (needTransform)
		{
			geoColumn = "sdo_cs.transform(" + geoColumn + "," + visSRID + ") " + geoColumn;
		}
		
		String filterClause = null;
		//full-extent filter
		if (!isFullExtent(def.getASIS(), minx, miny, maxx, maxy))
		{				
			filterClause = getFilter("geometry", def.getSrid(), minx, miny, maxx, maxy, 
					def.is9i(), unitDistance);
		} 
		
		
		// where clause  for single layer
		String relations = "            " + topoTablePrefix + "_relation$ tpf_rel,\n";
		// Single-layer plan: the nested-loop hint goes straight from tpf_rel to topo_idx, and the
		// index id comes from tpf_rel.tg_id.
		String hint = "                 use_nl (tpf_rel,topo_idx)\n";
		String idSql =  "tpf_rel.tg_id\n";
		String conditionSql = "";
		String newIdxHints = "index(tpf_rel " + topoTablePrefix + "_rel_idx$)";
		int topLayerID = def.getTopoLayerID();
		String idxHints;
		//where clause for multile layer
		if(def.getTopoLayerLevel()>0){
			int[] layers = def.getLayersHierarchy();
			// In a hierarchy, layers[0] replaces getTopoLayerID() as the layer of the relation
			// rows that point at nodes.
			topLayerID = layers[0];
			String newHint = "                 use_nl (tpf_rel,tpf_rel1)\n";
			for(int i=1;i<def.getTopoLayerLevel();i++){
				newHint += "                 use_nl (tpf_rel" + i + ",tpf_rel" + (i+1) + ")\n";
			}
			hint = newHint + "                 use_nl (tpf_rel" + def.getTopoLayerLevel() + ",topo_idx)\n";
			// Each higher alias is tied to the one below it: its topo_id must equal the lower
			// tg_layer_id and its topo_type the lower tg_id.
			conditionSql = "             and tpf_rel1.topo_id = tpf_rel.tg_layer_id\n" +
				"             and tpf_rel1.topo_type = tpf_rel.tg_id\n" +
				"             and tpf_rel1.tg_layer_id = " + layers[1] + "\n";
			for(int i=2;i<=def.getTopoLayerLevel();i++)
			{
				conditionSql += "             and tpf_rel" + i + ".topo_id = tpf_rel" + (i-1) + ".tg_layer_id\n" +
					"             and tpf_rel" + i + ".topo_type = tpf_rel" + (i-1) + ".tg_id\n" +
					"             and tpf_rel" + i + ".tg_layer_id = " + layers[i] + "\n";
			}		

			for(int i=1;i<=def.getTopoLayerLevel();i++){
				relations += "            " + topoTablePrefix + "_relation$ tpf_rel" + i + ",\n";
				newIdxHints += " index(tpf_rel" + i + " " + topoTablePrefix + "_rel_idx$)";
			}
			idxHints = newIdxHints + "\n";
			
			// topo_idx is matched to the tg_id of the top alias, tpf_relL, not to tpf_rel.
			idSql =  "tpf_rel" + def.getTopoLayerLevel() + ".tg_id\n";
		}	
		else {
			idxHints = newIdxHints + "\n";
		}
		
		// The "ordered" hints follow FROM-list order (node table, relation aliases, then
		// topo_idx), so reordering the FROM entries changes the join order the hints request.
		String sql =
			"select /*+ ordered use_nl (tpf_feat, other_query) */\n" + // start start_sect
			"        other_query.*,tpf_feat." + topoGeoColumn + ".tg_id,tpf_feat.*\n" + // end start_sect
			"from (\n" +
			"      select /*+ ordered " + // start other_query 
			"" + idxHints +
			"              use_nl (" + topoTablePrefix + "_node$,tpf_rel)\n" +
			"" + hint + " */\n" +
			"        " + keyColumn +
			"        " + geoColumn + ",\n" +
			"         node_id,\n" +
			"         0 mv_void1,\n" +
			"         0 mv_void2,\n" +
			"         topo_idx.sdo_rowid\n" +
			"       from " + topoTablePrefix + "_node$,\n" +
			"" + relations +
			"            " + tableAlias + " topo_idx\n" +
			"       where\n" +
			"             topo_idx.sdo_tg_id = " + idSql +
			"             and tpf_rel.topo_type = 1\n" +
			"             and tpf_rel.topo_id = node_id\n" + 
			"             and tpf_rel.tg_layer_id = " + topLayerID + "\n" +
			conditionSql;
		// The spatial filter tests node geometry inside the inner query, before any feature rows
		// are joined.
		if (filterClause != null)
			sql += "             and " + filterClause + "\n";
		
		// The outer join matches other_query.sdo_rowid to tpf_feat.rowid, so defQuery must return
		// rows that carry a rowid; results are ordered by tg_id so each feature's nodes stay
		// together.
		sql = sql +
			"       ) other_query,\n" +
			"       (" + defQuery + ") tpf_feat\n" +
			"where other_query.sdo_rowid = tpf_feat.rowid\n" + // end tpf_feat
			"      order by tpf_feat." + topoGeoColumn + ".tg_id";  // order by the tg_id
  	
	return sql;
  }
  
	
  /**
   * Returns null without a query. Otherwise it builds face features from their boundary edges.
   * Features join to faces through getRelationExpression() with topo_type 3. Those rows join to
   * edges that have the face on their left or right, then to _face$ by rowid (where the filter
   * applies), and finally to _edge$ by rowid for geometry.
   */
  private String rewriteTopologyFaceQuery(boolean needTransform, 
		  double minx, double miny, double maxx, double maxy, boolean unitDistance)
  {       
    String defQuery = def.getQuery();
    if (defQuery == null) 
      return null;

    String topoName = def.getTopologyName();
    String featureTable = def.getFeatureTable();
    String topoGeoColumn = def.getTopoGeometryColumn();
    String mbrColumn = "mbr_geometry";
    String geoColumn = "geometry";
    String filterClause = null;
    String topoOwner = "";

    if(!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser())){
      topoOwner = def.getTopologyOwner() + ".";
    }
    if(def.getTopoView()!=null && def.getTopoViewColumn()!=null){
      featureTable = def.getTopoView();
      topoGeoColumn = def.getTopoViewColumn();
    }
    
    //full-extent filter
	if (!isFullExtent(def.getASIS(), minx, miny, maxx, maxy))
	{				
		// Face queries filter on the face's mbr_geometry, not on edge geometry.
		filterClause = getFilter(mbrColumn, def.getSrid(), minx, miny, maxx, maxy, 
				def.is9i(), unitDistance);
	} 
    
	// predefined themes need the additional key column
	String getkey = "";
    if (def.isPredefined())
    {
    	// The edge table's key column is returned under the alias mv_rowid here, unlike mv_key in
    	// the point queries.
    	getkey =  topoOwner + topoName + "_edge$." + def.getKeyColumn() + " mv_rowid,";
    }
    	
    // transform to the visualization srid when requested
    if (needTransform)
    {
    	geoColumn = "sdo_cs.transform(" + geoColumn + "," + visSRID + ") " + geoColumn;
    }
	
    // Nesting runs edge$ outermost, then face$, then the union of bounding edges joined with
    // feature rows; each level is closed in sqlStep3 and the final return.
    String sqlStep1 = "select * from (select " + getkey + geoColumn +
		",final_result.* from " + topoOwner + topoName + "_edge$ inner join (" +
		"select  mv_result.* from " + topoOwner + topoName + "_face$ inner join (" +
		"select mv_face_geom.*,mv_face_feat.* from (";

    // Edge and face rowids travel through the inner query so the outer joins can return to each
    // table by rowid.
    String edgeRowid = topoOwner + topoName + "_edge$.rowid edge_rowid, ";
    String faceRowid = topoOwner + topoName + "_face$.rowid face_rowid, ";

    // edges bounding a face on their left side
    String leftEdges = "select edge_id, start_node_id, end_node_id, next_left_edge_id nextedge, prev_left_edge_id prevedge, left_face_id left_face, right_face_id right_face, " +
		edgeRowid + faceRowid + "face_id from " + topoOwner + topoName + "_edge$ " +
		"inner join " + topoOwner + topoName + "_face$ on " +
		"left_face_id = face_id where (abs(next_left_edge_id) != edge_id " +
		"or start_node_id = end_node_id) and face_id > 0 " +
		"and (left_face_id != right_face_id) ";

    // edges bounding a face on their right side
    String rightEdges = "select edge_id, start_node_id,end_node_id, next_right_edge_id nextedge, prev_right_edge_id prevedge, left_face_id left_face, right_face_id right_face, " +
		edgeRowid + faceRowid + "face_id from " + topoOwner + topoName + "_edge$ " +
		"inner join " + topoOwner + topoName + "_face$ on " +
		"right_face_id = face_id where (abs(next_right_edge_id) != edge_id " +
		"or start_node_id = end_node_id) and face_id > 0 " +
		"and (left_face_id != right_face_id) ";

    // In each half, an edge is dropped if its next edge on that side is itself, unless it starts
    // and ends at the same node. Edges with the same face on both sides are also dropped. Only
    // faces with face_id > 0 are kept.
    String sqlStep2 = sqlStep1 + leftEdges + " union all " + rightEdges + ") mv_face_geom inner join (";

    // For a single-layer topology this is just the _relation$ table; otherwise it is a nested join
    // that maps hierarchy rows down to faces.
    String relation = getRelationExpression();
    String featSql = "select tpf_feat." + topoGeoColumn + ".tg_id tg_id, " +
		"topo_id, tpf_feat.* from " + "(" + defQuery + ") tpf_feat inner join " +
		relation + " tpf_rel on (" +
		"tpf_feat." + topoGeoColumn + ".tg_layer_id = " +
		"tpf_rel.tg_layer_id and " +
		"tpf_feat." + topoGeoColumn + ".tg_id = " +
		"tpf_rel.tg_id and tpf_rel.topo_type = 3) inner join " + topoOwner + topoName +
		"_face$ on topo_id = face_id";

    // Rows are ordered by tg_id and then face_id, so each feature's edges arrive grouped face by
    // face.
    String sqlStep3 = sqlStep2 + featSql + ") mv_face_feat on " +
		"mv_face_geom.face_id = mv_face_feat.topo_id " +
		"order by mv_face_feat." + topoGeoColumn + ".tg_id,face_id" +
		" ) mv_result on " + topoOwner + topoName + "_face$.rowid = " +
		"mv_result.face_rowid";
    // As in the point query, the filter becomes part of the face$ rowid join condition.
    if (filterClause != null)
    	sqlStep3 = sqlStep3 + " and " + filterClause;

     return sqlStep3 + " order by mv_result.tg_id,mv_result.face_id ) final_result on " +
		topoOwner + topoName + "_edge$.rowid = " + "final_result.edge_rowid ) " +
		"order by tg_id,face_id";
   }
  
  /**
   * Hinted comma-join version of rewriteTopologyFaceQuery. One union-all branch takes edges with
   * the face on their left, the other edges with it on their right. Each branch repeats the
   * relation chain, layer conditions and filter, then the combined rows are matched to defQuery by
   * rowid through topo_idx. tableAlias must expose sdo_tg_id and sdo_rowid.
   */
  private String rewriteTopologyFaceQueryV2(boolean needTransform,
          double minx, double miny, double maxx, double maxy, boolean unitDistance,
          String tableAlias)
  {       
	  	String defQuery = def.getQuery();
	  	if (defQuery == null) 
	  		return null;

	  	String topoName = def.getTopologyName();
	  	String featureTable = def.getFeatureTable();
	  	String topoGeoColumn = def.getTopoGeometryColumn();
	  	String mbrColumn = "mbr_geometry";
	  	String geoColumn = "geometry";
	  	String filterClause = null;
	  	String topoOwner = "";

	  	if(!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser())){
	  		topoOwner = def.getTopologyOwner() + ".";
	  	}
	  	String topoTablePrefix = topoOwner + topoName;
	  	if(def.getTopoView()!=null && def.getTopoViewColumn()!=null){
	  		featureTable = def.getTopoView();
	  		topoGeoColumn = def.getTopoViewColumn();
	  	}

	  	//full-extent filter
	  	if (!isFullExtent(def.getASIS(), minx, miny, maxx, maxy))
	  	{				
	  		filterClause = getFilter(mbrColumn, def.getSrid(), minx, miny, maxx, maxy, 
	  				def.is9i(), unitDistance);
	  	}    
		
		// predefined themes need the additional key column
		String keyColumn = "";
		if (def.isPredefined())
		{
			keyColumn =  topoTablePrefix + "_edge$." + def.getKeyColumn() + " mv_rowid,\n";
		}
	    
		// transform to the visualization srid when requested
		if (needTransform)
    	{
    		geoColumn = "sdo_cs.transform(" + geoColumn + "," + visSRID + ") " + geoColumn;
    	}
		
		//step 1: build the join relation for multile layer topology
		String relations = "            " + topoTablePrefix + "_relation$ tpf_rel,\n";
		String hint = "                 use_nl (tpf_rel,topo_idx)\n";
		String idSql =  "tpf_rel.tg_id\n";
		String conditionSql = "";
		String newIdxHints = "index(tpf_rel " + topoTablePrefix + "_rel_idx$)";
		int topLayerID = def.getTopoLayerID();
		String idxHints;
		//where clause for multile layer
		if(def.getTopoLayerLevel()>0){
			int[] layers = def.getLayersHierarchy();
			topLayerID = layers[0];
			String newHint = "                 use_nl (tpf_rel,tpf_rel1)\n";
			for(int i=1;i<def.getTopoLayerLevel();i++){
				newHint += "                 use_nl (tpf_rel" + i + ",tpf_rel" + (i+1) + ")\n";
			}
			hint = newHint + "                 use_nl (tpf_rel" + def.getTopoLayerLevel() + 
						",topo_idx)\n";
			conditionSql = "             and tpf_rel1.topo_id = tpf_rel.tg_layer_id\n" +
						"             and tpf_rel1.topo_type = tpf_rel.tg_id\n" +
						"             and tpf_rel1.tg_layer_id = " + layers[1] + "\n";
			for(int i=2;i<=def.getTopoLayerLevel();i++)
			{
				conditionSql += "             and tpf_rel" + i + ".topo_id = tpf_rel" + (i-1) + ".tg_layer_id\n" +
						"             and tpf_rel" + i + ".topo_type = tpf_rel" + (i-1) + ".tg_id\n" +
						"             and tpf_rel" + i + ".tg_layer_id = " + layers[i] + "\n";
			}		

			for(int i=1;i<=def.getTopoLayerLevel();i++){
				relations += "            " + topoTablePrefix + "_relation$ tpf_rel" + i + ",\n";
				newIdxHints += " index(tpf_rel" + i + " " + topoTablePrefix + "_rel_idx$)";
			}
			idxHints = newIdxHints + "\n";
			
			idSql =  "tpf_rel" + def.getTopoLayerLevel() + ".tg_id\n";
		}	
		else {
			idxHints = newIdxHints + "\n";
		}
		
		// Added to both branches so face$ drives a nested-loop join into edge$.
		String hintFace = "                 use_nl (" + topoTablePrefix + 
				"_face$," + topoTablePrefix  + "_edge$)";
		
		// left face information
		 String innerLeftSql = "select /*+ ordered use_nl (tpf_feat, other_query) */\n" +
				"      other_query.*,tpf_feat." + topoGeoColumn + ".tg_id,tpf_feat.* \n" +
				"from (select /*+ ordered " + idxHints +
				"                 use_nl (" + topoTablePrefix + "_face$,tpf_rel)\n" +
				"" + hint +
				"" + hintFace + " */\n" +
		 		"        " + keyColumn +
				"        " + geoColumn + ",\n" +
				"        " + topoTablePrefix + "_edge$.edge_id,\n" +
				"        " + topoTablePrefix + "_edge$.start_node_id,\n" +
				"        " + topoTablePrefix + "_edge$.end_node_id,\n" +
				"        " + topoTablePrefix + "_edge$.next_left_edge_id tpl_nextedge,\n" +
				"        " + topoTablePrefix + "_edge$.prev_left_edge_id tpl_prevedge,\n" +
				"        " + topoTablePrefix + "_edge$.left_face_id tpl_leftface,\n" +
				"        " + topoTablePrefix + "_edge$.right_face_id tpl_rightface,\n" +
				"        " + topoTablePrefix + "_edge$.rowid tpl_edge_rowid,\n" +
				"        " + topoTablePrefix + "_face$.rowid tpf_face_rowid,\n" +
				"        " + topoTablePrefix + "_face$.face_id,\n" +
				"         topo_idx.sdo_rowid,\n" +
				"        " + topoTablePrefix + "_face$.face_id topo_id\n" +
				"       from " + topoTablePrefix + "_face$,\n" +
				"            " + topoTablePrefix + "_edge$,\n" +
				"" + relations +			
				"            " + tableAlias + " topo_idx\n" +
				"       where left_face_id = face_id\n" +
				"             and (abs(next_left_edge_id) != edge_id OR start_node_id = end_node_id)\n" +
				"             and (left_face_id != right_face_id)\n";
		
		 
		// The filter must be appended to each branch separately, because a condition written after
		// the union all would apply only to the right branch.
		if (filterClause != null)
		 			innerLeftSql += "             and " + filterClause + "\n";
		 
		 // right face information
		 innerLeftSql += "             and topo_idx.sdo_tg_id = " + idSql +
                "             and tpf_rel.topo_type = 3\n" +
                "             and tpf_rel.topo_id = face_id\n" +
                "             and tpf_rel.tg_layer_id = " + topLayerID + "\n" +
                conditionSql +
				"        union all\n" +
				"        select /*+ ordered " + idxHints +
				"                 use_nl (" + topoTablePrefix + "_face$,tpf_rel)\n" +
				"" + hint +
				"" + hintFace + " */\n" +
		 		"        " + keyColumn +
				"        " + geoColumn + ",\n" +
				"        " + topoTablePrefix + "_edge$.edge_id,\n" +
				"        " + topoTablePrefix + "_edge$.start_node_id,\n" +
				"        " + topoTablePrefix + "_edge$.end_node_id,\n" +
				"        " + topoTablePrefix + "_edge$.next_right_edge_id tpl_nextedge,\n" +
				"        " + topoTablePrefix + "_edge$.prev_right_edge_id tpl_prevedge,\n" +
				"        " + topoTablePrefix + "_edge$.left_face_id tpl_leftface,\n" +
				"        " + topoTablePrefix + "_edge$.right_face_id tpl_rightface,\n" +
				"        " + topoTablePrefix + "_edge$.rowid tpl_edge_rowid,\n" +
				"        " + topoTablePrefix + "_face$.rowid tpf_face_rowid,\n" +
				"        " + topoTablePrefix + "_face$.face_id,\n" +
				"         topo_idx.sdo_rowid,\n" +
				"        " + topoTablePrefix + "_face$.face_id topo_id\n" +
				"       from " + topoTablePrefix + "_face$,\n" +
				"            " + topoTablePrefix + "_edge$,\n" +
				"" + relations + 
				"            " + tableAlias + " topo_idx\n" +
				"       where right_face_id = face_id\n" +
				"             and (abs(next_right_edge_id) != edge_id OR start_node_id = end_node_id)\n" +
				"             and (left_face_id != right_face_id)\n";
		 
		if(filterClause != null)
			innerLeftSql += "             and " + filterClause + "\n";
		
		// Closes the right branch and the union, joins to the features by rowid, and orders by
		// tg_id then face_id.
		innerLeftSql += "             and topo_idx.sdo_tg_id = " + idSql +
		  						"             and tpf_rel.topo_type = 3\n" +
	  				            "             and tpf_rel.topo_id = face_id\n" +
	  				            "             and tpf_rel.tg_layer_id = " + topLayerID + "\n" +
		 						conditionSql +
		 						"       ) other_query, \n" +
		 						"       (" + defQuery + ") tpf_feat\n" +
		 						"where other_query.sdo_rowid = tpf_feat.rowid\n" + // end tpf_feat
		 						"      order by tpf_feat." + topoGeoColumn + ".tg_id, other_query.face_id";  // order by the tg_id
		 
		return innerLeftSql;
  }
	
  /**
   * For level 0, returns "[owner.]topo_relation$". For level L > 0, it returns a parenthesized
   * join that exposes tg_layer_id and tg_id from the upper relation row together with topo_id and
   * topo_type from the lower one. For L=1 the text is "( select mv_table21.tg_layer_id,
   * mv_table21.tg_id, mv_table12.topo_id, mv_table12.topo_type from R mv_table21 inner join R
   * mv_table12 on (mv_table21.topo_id = mv_table12.tg_layer_id and mv_table21.topo_type =
   * mv_table12.tg_id and mv_table21.tg_layer_id = layers[0]) )".
   */
  private String getRelationExpression(){
		String topoName = def.getTopologyName();
		String featureTable = def.getFeatureTable();
		String topoGeoColumn = def.getTopoGeometryColumn();
		String topoOwner = "";
	    if(!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser())){
	      topoOwner = def.getTopologyOwner() + ".";
	    }
		String relation = topoOwner + topoName + "_relation$";

		int topLayerID = def.getTopoLayerID();
		int childLayerID = def.getChildLayerID();
		int layerLevel = def.getTopoLayerLevel();
		// nest one relation join per hierarchy level
		if(def.getTopoLayerLevel()>0){
			int[] layers = def.getLayersHierarchy();
			String prefix = "";
			String postfix = "";
			String sql = "";
			// Opens one "( select ... inner join" per level, outermost first, so for L=2
			// mv_table32 wraps a subquery built on mv_table21; alias names join the digits of i+1
			// and i.
			for(int i=layerLevel;i>0;i--){
				prefix = prefix + "( select mv_table" + (i+1) + i + ".tg_layer_id, " +
							"mv_table" + (i+1) + i + ".tg_id, " + "mv_table" + i + (i+1) + ".topo_id," +
							"mv_table" + i + (i+1) + ".topo_type from " +
							topoOwner + topoName + "_relation$ mv_table" + (i+1) + i +" inner join ";
			}
			sql = prefix + topoOwner + topoName + "_relation$ ";
			// Closes the levels innermost first: the join to the base relation is aliased
			// mv_table12, each later level wraps the previous subquery as mv_table(i)(i+1), and
			// its upper row is pinned to layers[i-1], so layers needs at least L entries.
			for(int i=1;i<=layerLevel;i++){
				if(i!=1){
					sql += ") ";
				}
				postfix = " mv_table" + i + (i+1) + " on ";
				sql += postfix + "(mv_table" + (i+1) + i + ".topo_id = mv_table" + i + (i+1) + ".tg_layer_id" +
						" and mv_table" + (i+1) + i + ".topo_type = mv_table" + i + (i+1) + ".tg_id" +
						" and mv_table"+ (i+1) + i + ".tg_layer_id = " + layers[i-1] + ")" ;
			}
			// This final parenthesis closes the outermost "( select" opened by the prefix loop.
			sql +=  " )";
			return sql;
		}
		return relation;
	}
}
