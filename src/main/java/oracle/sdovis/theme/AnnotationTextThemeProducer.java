package oracle.sdovis.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * This class defines the methods used by the Theme Manager (TM)
 * to retrieve feature data and other information from the
 * database or some other data repository.
 */
public class AnnotationTextThemeProducer implements ThemeDataProducer {
	private static Logger   log = LogFactory.getLogger(oracle.mapviewer.share.util.LogFactory.LoggerEnum.SDOVIS);

	/** the theme that contains this producer */
	protected Theme owner = null;

	/** theme defintion */
	protected AnnotationTextThemeDefinition def = null;

	/** data */
	private LocalThemeDataProducer  features = null;

	/** yield the thread every 20 text features */
	private static final int YIELD_COUNT = 20;

	private JAXBContext jc = null;

	private Unmarshaller u = null;

	private Object[] bindingParameters = null;

	// highlight colors
	private Color		textHighlightColor = null;

	private Color		leaderlineHighlightColor = null;
	
	private boolean 	aborted = false;
	
	/**
	 * constructor
	 */
	public AnnotationTextThemeProducer(Theme theme) {
		owner = theme;
		def	= (AnnotationTextThemeDefinition)theme.getDefinition();
	}

        /**
         * Constructor with bind variable value(s) 
         */
        public AnnotationTextThemeProducer(Theme theme, Object[] bindingParameters){
                owner = theme;
                this.bindingParameters = bindingParameters;
                def = (AnnotationTextThemeDefinition)theme.getDefinition();
        }
      	

	/**
	 * Gets all of the feature data for the producer as well as any
	 * other information the theme needs based on the current view DCS.
	 *
	 * @param bounds		view bounds
	 * @param context		visualization context
	 */
	public int prepareData(Rectangle2D bounds, VisContext context)
				throws  DataException {

		aborted = false;

		clearFeatures();

		// get current bounds
		double x1 = bounds.getMinX();
		double y1 = bounds.getMinY();
		double x2 = bounds.getMaxX(); 
		double y2 = bounds.getMaxY();
		 
		boolean fullExtent = isFullExtent(def.getFilterUse(), x1, y1, x2, y2);
			
		//get database connection
		Connection con = null;
		try {
			con = DSUtil.getDBConnection(def.getDataSourceName(), context);
		} catch (Exception e) {
			log.warning(e.getMessage());
			throw new DataException("cannot obtain a connection to database.");
		}

		// enter workspace if one is set
		if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
			try{
				if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
					if (!(getTheme().getDecorator().getWorkspaceDate() == null)) {
					Util.gotoWorkspaceDate(con, getTheme().getDecorator().getWorkspaceName()
							, getTheme().getDecorator().getWorkspaceDate()
							, getTheme().getDecorator().getWorkspaceDateFormat()
							, getTheme().getDecorator().getWorkspaceDateNlsParam()
							, getTheme().getDecorator().isWorkspaceDateTsWtz());
					}
					else if (!(getTheme().getDecorator().getWorkspaceSavedPoint() == null))
						Util.gotoWorkspaceSavedPoint(con, getTheme().getDecorator().getWorkspaceName()
							, getTheme().getDecorator().getWorkspaceSavedPoint());
					else
						Util.gotoWorkspace(con, getTheme().getDecorator().getWorkspaceName());
				}
			}
			catch(Exception e) {
				log.severe(e.getMessage());
				String message = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
				if (!(getTheme().getDecorator().getWorkspaceDate() == null)) {
					message += ", Date " + getTheme().getDecorator().getWorkspaceDate();
				} else if (!(getTheme().getDecorator().getWorkspaceSavedPoint() == null)) {
					message += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
				}
				throw new DataException(message);
			}
		}

		// get theme srs
		SRSCache cache = DSManager.getSRSCache(def.getDataSourceName());
		SRS srs = cache.get(def.getSrid());
		log.finest("Theme definition SRID: " + def.getSrid());

		//Check if data srid is geodetic
		boolean isGeodetic = false;
		if (srs != null) {
			isGeodetic = srs.isGeodetic();
			srs.getUnit();
		}
		else if(def.getSrid() > 0)
			log.warning("cannot locate an SRS object for srid: " + def.getSrid());

		//Make a copy of the current bounds
		double origX1 = x1;
		double origX2 = x2;
		double origY1 = y1;
		double origY2 = y2;

		//Convert to data srid if not already
		boolean reprojectGeometries = false;
		double curScale = context.getCurrentScale();

		// Reprojection of the query window applies only when both the map and the theme have a
		// positive SRID, those SRIDs differ, the theme SRID is not the excluded value in the
		// condition, and the scale is finite. An infinite scale means a full-extent request, which
		// has no window to convert.
		if (context.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != context.getMasterSRID()
			&& def.getSrid() != 999999 && curScale != Double.POSITIVE_INFINITY && curScale != Double.NEGATIVE_INFINITY)  {
			double [] mbr = new double[4];
			mbr[0] = x1;
			mbr[1] = y1;
			mbr[2] = x2;
			mbr[3] = y2;
			// The MBR is converted from the map SRID to the theme SRID so that the SDO_FILTER
			// window is in the data's own coordinates. On success, the features are later
			// transformed back to the map SRID.
			double[] mbr2= Util.convertMBR(mbr, context.getMasterSRID(), def.getSrid(), con);
			if (mbr2 != null) {
				x1 = mbr2[0];
				y1 = mbr2[1];
				x2 = mbr2[2];
				y2 = mbr2[3];
				reprojectGeometries = true;
			} else {
				// error
				if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
					try {
						Util.gotoWorkspace(con, "LIVE");
					} catch(Exception e) {
					}
				}		
				try {	
					// This path returns without reaching the finally block below, so it has to
					// leave the workspace and close the connection itself before reporting the
					// error.
					if (con != null) DSUtil.closeDBConnection(con, def.getDataSourceName());
				} catch(Exception e) { log.warning(e.getMessage()); }
				context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
				return 0;
			}
		}

		//Check the DCS
		if(curScale != Double.POSITIVE_INFINITY && curScale != Double.NEGATIVE_INFINITY) {
			//Compute the scale factor here
			//based on the offset of the original bounding box from the source of the coordinate system
			//to the converted bounding box from the source of the coordinate system
			double dataScaleFactor = Math.abs(y2 - y1)/Math.abs(origY2 - origY1);
			log.finer("[Master scale] " + curScale + " [Theme scale factor] " + dataScaleFactor);
			//At this point we have the current view scale in terms of the nominal scale and the scaling of the data
			double curDCS = curScale*dataScaleFactor;
			//So how we determine if we can render or not depends on whether the scale is expressed in a ratio or real world units
			if (getTheme().getScaleType() == "RATIO") {
				//The scales are expressed as a ratio
				double mapCenterX, mapCenterY;

				// For a tile request across SRIDs, the ratio scale is taken in the master SRS at
				// the centre of the original window. The data scale factor is reset to 1 because
				// curScale is already in master units.
				if (context.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() !=  context.getMasterSRID()
					&& context.isTileRequest()) {
					srs = cache.get(context.getMasterSRID());
					mapCenterX = (origX1 + origX2)/2.0;
					mapCenterY = (origY1 + origY2)/2.0;
					dataScaleFactor = 1.0;
				} else {
					mapCenterX = (x1 + x2)/2.0;
					mapCenterY = (y1 + y2)/2.0;
				}

				// Geodetic tile requests measure the ratio scale at the origin instead of the
				// window centre.
				if (context.isTileRequest() && srs != null && srs.isGeodetic()) {
					mapCenterX = 0.0;
					mapCenterY = 0.0;
				}

				if (srs == null) {
					// error
					if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
						try {
							Util.gotoWorkspace(con, "LIVE");
						} catch(Exception e) {
						}
					}		
					try {	
						if (con != null) DSUtil.closeDBConnection(con, def.getDataSourceName());
					} catch(Exception e) { log.warning(e.getMessage()); }
					context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
					return 0;
				}

				//The current DCS is in map units
				//So the scale is just numerator/denominator
				curDCS = srs.getRatioScale(curScale*dataScaleFactor, new Point2D.Double(mapCenterX, mapCenterY));
				log.finer("Ratio scale to compare: " + curDCS);
			}
			// When the theme is outside its scale limits, nothing is queried and the method
			// reports 0 features. The workspace and connection must still be released here,
			// because this return also bypasses the finally block.
			if (!getTheme().withinRenderScaleLimits(curDCS)) {
				log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
				// return to the LIVE workspace
				if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
					try {
						Util.gotoWorkspace(con, "LIVE");
					} catch(Exception e) {
					}
				}
				// close current database connection
				try {
					if (con != null) DSUtil.closeDBConnection(con, def.getDataSourceName());
				} catch(Exception e) { log.warning(e.getMessage()); }

				return 0;
			}
		}

		// extent clamp for geodetic data
		boolean clampExtent =  isGeodetic && ((x2-x1 > 2) && (x2-x1 < 120) );
		if (clampExtent) {
			x1 = Math.floor(x1);
		}

		log.finest("[ "+def.getName() + " ]:  " + x1 + "," + y1 + "," + x2 + "," + y2);

		//Apply rotation
		boolean rotateGeometries = false;
		// Rotation is applied only to a finite, non-special window with an angle from -360 to 360
		// degrees. The search window is widened to the union of the original MBR and the rotated
		// MBR, so that features that rotate into view are still fetched.
		if (MapMaker.isSpecial(x1, y1, x2, y2) && context.getRotation() != 0.0) {
			log.warning("Rotation is currently ignored for full extent.");
		} else if (context.getRotation() != 0 && !MapMaker.isSpecial(x1, y1, x2, y2)) {
			if ((context.getRotation() < -360) || (context.getRotation() > 360)) {
				// invalid rotation value: ignore it.
				log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
			} else {
				double [] rotatedMBR = Util.rotateMBR(x1, y1, x2, y2, context.getRotation());
				if (rotatedMBR != null) {
					x1 = Math.min(rotatedMBR[0], x1);
					y1 = Math.min(rotatedMBR[1], y1);
					x2 = Math.max(rotatedMBR[2], x2);
					y2 = Math.max(rotatedMBR[3], y2);
					rotateGeometries = true;
					log.finest("Rotation angle: " + context.getRotation());
					log.finest("Search window for rotation: " + x1 + "," + y1 + "," + x2 + "," + y2);
				} else {
					log.info("Rotated MBR is null. Rotation ignored.");
				}
			}
		}

		// get sql query.
                String query = null;
                // The meta expression must be computed before the query is built. The predefined
                // query puts it in the third select column, and the column positions below rely on
                // that.
                String metaStrExpression = getMetaExpression();
                if (def.isPredefined())  {
                        query = getPredefinedQuery(x1, y1, x2, y2, metaStrExpression);
                } else {
                        query = getDynamicQuery(x1, y1, x2, y2);
                }

		log.info("[Annotation Text query]: " + query);

		//Setup the styled feature list
		ArrayList list = new ArrayList(128);

		//Number of text features fetched
		int count = 0;

		// theme level text style
		StyleText metaDataTextStyle = getMetadataTextStyle();
		if (metaDataTextStyle == null) {
			log.warning("Metadata text style is null. Set to a default text style.");
			metaDataTextStyle = (StyleText)StyleFactory.getDefaultTextStyle();
		}

		// theme level leader line style
		Style lineStyle = null;
		if (def.getLeaderLineStyle() != null)
			lineStyle = MapMaker.getStyleWithName(def.getLeaderLineStyle(), def.getDataSourceName(),
									context);
		if (lineStyle == null) // oops use a default line
			lineStyle = StyleFactory.getDefaultStyle(2);

		//Highlighted line style
		Style highlightedLineStyle = null;
		// The highlighted leader-line style is a clone of the theme line style, so recolouring it
		// does not change the shared style. It stays null unless a leader-line highlight colour is
		// set and the style type is COLOR or LINE. Any failure while cloning is swallowed and also
		// leaves it null.
		try {
			if (leaderlineHighlightColor != null) {
				if (lineStyle.getModel().getTypeName().equalsIgnoreCase("COLOR")) {
					highlightedLineStyle = (StyleColor)((StyleColor)lineStyle).clone();
					((StyleColor)highlightedLineStyle).setFillColor(leaderlineHighlightColor);
					((StyleColor)highlightedLineStyle).setStrokeColor(leaderlineHighlightColor);
				} else if (lineStyle.getModel().getTypeName().equalsIgnoreCase("LINE")) {
					highlightedLineStyle = (StyleLine)((StyleLine)lineStyle).clone();
					((LineStyleModel)(highlightedLineStyle.getModel())).setFillColor(leaderlineHighlightColor);
				}
			}
		} catch (Exception e) {}

		//A basic color
		StyleColor basicColor = new StyleColor(new Color(0,0,0,0));

		PreparedStatement s = null;
		ResultSet result_set = null;

		long start=0, preLoad=0, end=0;

		String errorMessage = null;

		try
		{
			// set up sql
         		s = con.prepareStatement(query);

                        // The four window bind variables are set only when the query actually
                        // contains the SDO_FILTER placeholders. For a full extent or when
                        // filterUse is set, no filter is added and nothing is bound.
                        if(! fullExtent) {
	                        //Set the binding information
	                        //Set the whole extent in the filter
	                        s.setDouble(1, x1);
	                        s.setDouble(2, y1);
	                        s.setDouble(3, x2);
	                        s.setDouble(4, y2);
			}

			// set bind variables if any, after the four window placeholders
			if (def.isPredefined && bindingParameters != null) {
				int fpbv = fullExtent ? 0 : 4;
				int vbvCount = SharedUtils.countBindingVariables(query) - fpbv;
				if ((vbvCount > 0) && (bindingParameters.length < vbvCount)) {
					context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01031"));
					return 0;
				}
				for (int i = 0; i < vbvCount; i++)
					setBindingVariable(s, bindingParameters[i], fpbv + i + 1);
			}

              	 	//To improve performance set the proper fetch size and pre-fetch for LOB and LONG columns
			s.setFetchSize(owner.getFetchSize());
			log.finer("Fetch size: " + s.getFetchSize());

		   	start = System.currentTimeMillis();

		   	//execute query
		   	result_set = s.executeQuery();

		    	preLoad = System.currentTimeMillis();

		    	//Get the result meta data for determining columns and types
		    	ResultSetMetaData rsmd = result_set.getMetaData();

		    	// determines if result set contains attribute columns in the results
		    	boolean attributes = false;

		    	//Get the number of columns
		    	int cols = rsmd.getColumnCount();

			int annoTextColumnPos = 0;
			
		   	//Get the pos for meta data
		   	int metaDataExpressionPos = 0;

		   	//Get pos for annotation text 
                        if(def.isPredefined()) {
				// for a predefined query, this is the column position
				annoTextColumnPos = 2;
				if (metaStrExpression != null) {
					metaDataExpressionPos = 3;
					if (cols > 3) attributes = true;
				} else { // meta data is null.
					if (cols > 2) attributes = true;
				}
                        } else {		
		                //Get the predefined meta data expression or column  position
		                String defMetaData = def.getDefaultTextExpressionColumn();
				
				// text column must exist.
				String tc = def.getTextColumn();
				// For a dynamic query, the text column is looked up under the base column alias
				// when one is set. This must stay in step with getFilter and with textColumn
				// below.
				if ((!def.isPredefined()) && (def.getBaseColumnAlias() != null)) 
					tc = def.getBaseColumnAlias();

		                for(int i=0;i<cols;i++) {
		                	//Get the pos for annotation text 
					if (tc != null && rsmd.getColumnName(i+1).equalsIgnoreCase(tc)) {
						annoTextColumnPos=i+1;
					}
					//Check for the metadata column
		                        if (defMetaData != null) {
		                                if (rsmd.getColumnName(i+1).equalsIgnoreCase(defMetaData))
		                                	metaDataExpressionPos = i+1;
		                        }
		                }

				// Setting errorMessage before returning makes the finally block throw a
				// DataException after cleanup. The processDataError call reports the error first.
				if (annoTextColumnPos == 0) {
                			errorMessage = "Annotation text column not found [" + getTheme().getName() + "].";
                			context.processDataError(null, log, errorMessage);
					return 0;
				}		

		            	// the text expression column must exist if one is defined
				if (defMetaData != null && defMetaData.length() > 0 && metaDataExpressionPos == 0) {
					errorMessage = "Text expression column [" + defMetaData + "] not found "
						 		     + "[" + getTheme().getName() + "].";
                			context.processDataError(null, log, errorMessage);
                			return 0;
				}

					
                                // Attribute columns exist when the result set has columns beyond
                                // the text column and, if found, the metadata column.
                                if((metaDataExpressionPos > 0) && (cols > 2)) 
                                        attributes = true;
				else if ((metaDataExpressionPos == 0) && (cols > 1))
					attributes = true;
                         }

			// column for annotation text
			String textColumn = def.getTextColumn();
			if ((!def.isPredefined()) && (def.getBaseColumnAlias() != null)) 
				textColumn = def.getBaseColumnAlias();

                        while(result_set.next()) {
                                // get the key, and create an annotation text object
                                String featureId = null;	
                                if (def.isPredefined()) 
                                        if (def.getKeyColumn() != null)
                                                featureId = result_set.getString(def.getKeyColumn());
				AnnotationText at = loadAnnotation(featureId, result_set, textColumn);
				// A row whose annotation cannot be loaded is skipped completely and yields no
				// features.
				if (at == null) continue;

				AnnotationTextElement[] elements = at.getElements();
				if (elements != null && elements.length > 0) {
					String textExpression;

					// default text expression from the theme definition
					textExpression = def.getMetadataExpression();
                                                                                
					// get the text expression from the result set column
					if (metaDataExpressionPos > 0) {
						textExpression = result_set.getString(metaDataExpressionPos);
					}

					// Each element inherits the text of the previous element when its own value is
					// null. The first element falls back to the row or theme metadata expression.
					// An element whose resulting text is still null is skipped, including its
					// leader line.
					for (int sub=0; sub<elements.length; sub++) {
						// try to get the annotation text string.
                				String textString = elements[sub].getValue();
						if (textString == null) {
							textString = textExpression;
						} else {
                                                        textExpression = textString;
                                                }

						if (textString == null) continue;

						// actual annotation text string
						JGeometry textPoint = elements[sub].getLocation();
						if (textPoint != null) {
							// get text style
	                					StyleText textStyle = getTextStyle(elements[sub].getAttributes());
								if (textStyle == null) textStyle = metaDataTextStyle;
								// The highlight colour is written into the style model itself. If
								// the element has no style of its own, this also recolours the
								// shared theme-level metaDataTextStyle.
								if (textHighlightColor != null && textStyle != null)
									((TextStyleModel)textStyle.getModel()).setColor(textHighlightColor);
								// check font size.
								if (!fullExtent && (!Double.isNaN(def.getMapBaseScale())) && (def.getMapBaseScale() > 0)) {
									double scale = def.getMapBaseScale();
									scale = scale * 0.0254 / SRS.getDPI();
									float fontSize = textStyle.getFont().getSize2D() * (float) scale;
									SizeDefinition sizedef = new SizeDefinition(fontSize, "m");
									if (sizedef != null) {
										((TextStyleModel)textStyle.getModel()).setFontSize((float) sizedef.getValue(), sizedef.getUnit());
									}
								}


							StyledFeature sf = getNewStyledFeatureInstance();

							//set geometry
	                                                sf.setGeometry(JSDOGeometry.recast(textPoint));
	                                                sf.setFeatureStyle(basicColor);
	
							//set text
							sf.setLabel(textString);
							// set text style
							sf.setLabelStyle(textStyle);
							// The label is forced and placed as an oriented point, so the
							// annotation keeps its stored position instead of going through
							// collision placement.
							sf.setForceLabel(true); // forced labeling
							sf.setLabelAsOrientedPoint(true); // label placed as an oriented point
	
							//Set the data source
							sf.setDataSource(def.getDataSourceName());
	
							// set FID
							sf.setID(featureId);
							// The element index, together with the feature ID, identifies which
							// element of a multi-element annotation this feature came from.
							sf.setElementPosition(sub);

							//fill out attributes if any
							if (attributes) {
								fillAttributes(sf, rsmd, result_set, cols,
									annoTextColumnPos, metaDataExpressionPos);
							}

		                                                list.add(sf);
		                                                count++;
		
		                                                // The thread yields every YIELD_COUNT text features,
		                                                // so long loads give other threads a chance to run.
		                                                if(count % YIELD_COUNT == 0)
		                                                {
		                                                        Thread.currentThread().yield();
		                                                }

						}
						// actual leader line
						JGeometry ll = elements[sub].getLeaderLine();
						if (ll != null) {
							// create a styled feature
							StyledFeature line = getNewStyledFeatureInstance();

							//set geometry
			                               line.setGeometry(JSDOGeometry.recast(ll));
	
							// The leader line uses the highlighted style object when one exists.
							// The style name is also set so that the renderer can resolve the
							// theme's leader-line style by name.
							line.setFeatureStyle(highlightedLineStyle != null ? highlightedLineStyle : lineStyle);
							line.setFeatureStyleName(def.getLeaderLineStyle());	

							//Set the data source
							line.setDataSource(def.getDataSourceName());
	
							// set FID
							line.setID(featureId);
							line.setElementPosition(sub);

							//fill out attributes if any
							if (attributes) {
								fillAttributes(line, rsmd, result_set, cols,
										annoTextColumnPos, metaDataExpressionPos);
							}                                                

							list.add(line);
						}
							
					}
				}

                        } // end while loop
			// Let the derived class add features of its own.
			loadNewFeatures(list, metaDataTextStyle, fullExtent);
			loadEditFeatures(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1), list, metaDataTextStyle);
		} //end try
		catch(Exception e) {
		    //Handle exception
                	log.severe(e.getMessage());
			// Any failure during the query or the feature build becomes a DataException. The
			// finally block below still restores the workspace and closes the result set, the
			// statement and the connection.
			throw new DataException(e);
                } finally {
	              	// return to the LIVE workspace
	              	if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
	              		try {
					// The connection is returned to the LIVE workspace before it is closed, so a
					// pooled connection is not left inside the theme's workspace.
					Util.gotoWorkspace(con, "LIVE");
				} catch(Exception e) {
				}
	              	}
	              	try{
		              	//close the result set
	                        if(result_set!=null)
	                        	result_set.close();
	                }
	                catch(Exception e) {log.warning(e.getMessage());}
		        try{
	                        if(s!=null)
					s.close();
	                }
	                catch(Exception e) { log.warning(e.getMessage());}
	                try{
		        	if (con!=null)
                              		DSUtil.closeDBConnection(con, def.getDataSourceName());
			} catch(Exception e) {}

			// Column-lookup errors recorded above are raised here, only after all the resources
			// have been released.
			if(errorMessage != null)
				throw new DataException(errorMessage);

                }

                // When no features are loaded, the previous feature store stays cleared by
                // clearFeatures, and the query is still recorded with its timing.
                if(list.size() <= 0) {
                       long end2 = System.currentTimeMillis();
                       log.info("[ "+def.name + " ] sql exec time: " + (preLoad-start) + "ms, " +
                                       "loading time for 0 features: "+ (end2-preLoad) + "ms.");
			TopThemeQueries.add(end2-start, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = 0");
                	return 0;
                }

		//Transform the styled feature geometry
		if (reprojectGeometries) {
			log.info("Transforming styled features SRID " + def.getSrid() + " to map SRID " + context.getMasterSRID());
			JGeometry transformedGeometry = null;
			for (int i = 0 ; i < list.size(); i++) {
				StyledFeature styledFeature = (StyledFeature)list.get(i);
				JSDOGeometry geom = styledFeature.getGeometry();
				if (geom != null) {
					// Only geometries that carry a positive SRID different from the map SRID are
					// transformed. If a transform fails or returns null, the geometry stays in
					// data coordinates.
					if (geom.getSRID() > 0 && geom.getSRID() != context.getMasterSRID()) {	
						transformedGeometry = null;
						try {
                                                	transformedGeometry = Util.processSRIDConversion(owner.getDataSourceName(), geom, context.getMasterSRID());
						} catch(Exception e) {}
						if (transformedGeometry != null) {
							styledFeature.setGeometry(JSDOGeometry.recast(transformedGeometry));
						}
						transformedGeometry = null;
						geom = null;
					}
				}
			} //end for
			log.info("End of SRID transformation.");
			//Reset the query window back to the original coordinates
			x1 = origX1;
			x2 = origX2;
			y1 = origY1;
			y2 = origY2;
		} //End if reprojectGeometries

		//Rotate the styled feature geometry
		if (rotateGeometries) {
			log.info("Rotating styled feature geometries.");
			for (int i = 0 ; i < list.size(); i++) {
				StyledFeature styledFeature = (StyledFeature)list.get(i);
				JSDOGeometry geom = styledFeature.getGeometry();
				if (geom != null) {
					//Rotate the geometry
					JGeometry rotatedGeom = Util.rotateGeometry(geom, (x1 + x2)/2.0, (y1 + y2)/2.0, context.getRotation());
					if(rotatedGeom != null) {
						JSDOGeometry jsdoRotatedGeom = JSDOGeometry.recast(rotatedGeom);
						if (jsdoRotatedGeom != null)
							styledFeature.setGeometry(JSDOGeometry.recast(jsdoRotatedGeom));
					}
				}
			} //End for
		} //End rotateGeometries

		// setStyledFeatures replaces the store with a new LocalThemeDataProducer. The sizes
		// returned and logged after this call come from that new store.
		setStyledFeatures(list);
		list=null;
		end = System.currentTimeMillis();
		log.info("[ "+def.name + " ] sql exec time: " + (preLoad-start) + "ms, " +
		       "loading time for " + features.size() +" features: "+ (end-preLoad) + "ms.");
		TopThemeQueries.add(end-start, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = " + features.size());
		return features.size();
	} // end prepareData

	/**
	 * returns a query for non-predefined query
	 * predicate must be get filter.
	 */
	protected String getDynamicQuery(double x1, double y1, double x2, double y2) {
		// check
		String squery = def.getQuery();	
		if (squery == null) return null;

		// pass through query
		if (	(def.passThrough) || (x1 == Double.NEGATIVE_INFINITY) || (y1 == Double.NEGATIVE_INFINITY) ||
			(x2 == Double.POSITIVE_INFINITY) || (y2 == Double.POSITIVE_INFINITY)) {

			return squery;

		} else {
			// add filter using the text column
			String filter = getFilter(def.getTextColumn(), def.getSrid());
			// The user query is wrapped under the alias mv_antext, because getFilter refers to the
			// text column through that alias.
			return "SELECT * FROM ( " + squery +  " ) mv_antext " + "WHERE " + filter;
		}	
	}

	/**
	 * returns a sql query for predefined annotation text layer.
	 */
	private String getPredefinedQuery(double x1, double y1, double x2, double y2, String metaDataStr) {

		 	String query;
	    		String attributesStr = "";

		// add text filtering criteria
		StylingRule[] rules = def.getStylingRules();
		String textCond = null;
		// Only the first styling rule contributes a feature condition and attribute columns.
		if (rules != null && rules.length > 0) {
			textCond = rules[0].getFeatureCond();
		}
		
			 // add attributes
	    boolean annoDefined = false;
			if (rules != null && rules.length > 0) {
	      // add the attribute columns of the first styling rule
	      if(rules[0].getAttributeColumns() != null && rules[0].getAttributeColumns().trim().length() > 0)
	                attributesStr = "," + rules[0].getAttributeColumns().trim();
	        annoDefined = true;
	    }
      
      // add identifiable information
	    if ( def != null && def.getIdentifiableColumns() != null ) {
      	Field[]  fields = def.getIdentifiableColumns(); 
		      // Identifiable columns that already appear in a styling rule are not added again,
		      // which avoids selecting the same column twice.
		      for (int i=0; i<fields.length; i++) {
      	      if (!columnDefinedInStylingRules(fields[i].getName()))
      	      		attributesStr += "," + fields[i].getName();
		      }
			}
							    	
    		// add default meta data expression
    		String attrStr = "";

    		if (metaDataStr != null) {
    			attrStr = "," + metaDataStr;
    		}
	    	// create a query
	    	query = "select " + def.getKeyColumn() + ",mv_antext." + def.getTextColumn() + attrStr + attributesStr + " from " + def.getBaseTable() + " mv_antext";
		// add filtering
		String filter = null;
		// A filter is added only when filterUse is off and all four bounds are finite. This
		// matches the cases where isFullExtent is false, so the bind variables are set exactly
		// when the placeholders exist.
		if (!def.getFilterUse() &&
			!((x1 == Double.NEGATIVE_INFINITY) || (y1 == Double.NEGATIVE_INFINITY) ||
			(x2 == Double.POSITIVE_INFINITY) || (y2 == Double.POSITIVE_INFINITY))) {
			filter = getFilter(def.getTextColumn(), def.getSrid());
		}
		if (filter != null) {
			query += " WHERE " + filter;

			// When a filter is present, the styling rule condition is appended with AND. Otherwise
			// it becomes the sole WHERE clause.
			if (textCond != null)
				query += " AND " + textCond;
		} else if (textCond != null) {
		    	query += " WHERE " + textCond;
		}

	    return query;
	}

	private String getMetaExpression() {
		if (def.isPredefined()) {
			String metadataExpression = def.getMetadataExpression();
			if (metadataExpression == null) return null;
			if (metadataExpression.trim().length() <= 0) return null;

			// A value already wrapped in single quotes is used as a SQL literal.
			if (metadataExpression.startsWith("'") && metadataExpression.endsWith(("'"))) {
				// a pure literal 
				return metadataExpression.trim();
			} else {
				ArrayList columns = def.getTableColumns();
				if (columns != null && columns.size() > 0) {
					for (int i=0; i<columns.size(); i++) {
						// An expression that contains any table column name, compared
						// case-insensitively as a substring, is passed through as SQL. Any other
						// expression is quoted as a literal. If the theme has no table column
						// list, the method returns null and no meta column is selected.
						if (metadataExpression.trim().toUpperCase().indexOf(((String)columns.get(i)).toUpperCase()) > -1)
							return metadataExpression;
					}
					return "'" + metadataExpression.trim() + "'";
				}
			}
		}
		return null;
	}


	/**
	 * return the SQL filter string
	 */
	final String getFilter(String textColumn, int sridNumber)
	{
		StringBuffer buffer = new StringBuffer(256);

		String textColumnName = textColumn;
		if ((!def.isPredefined()) && (def.getBaseColumnAlias() != null)) 
			textColumnName = def.getBaseColumnAlias();

		// The filter compares the annotation's private envelope against an optimized rectangle,
		// with element type 1003 and interpretation 3. The four placeholders are bound as x1, y1,
		// x2, y2 in that order.
		buffer.append("MDSYS.SDO_FILTER(mv_antext." + textColumnName + ".privateenvelope, ");

		buffer.append("MDSYS.SDO_GEOMETRY(2003, ");

		//Take the sridNumber as is
		if(sridNumber==0)
			buffer.append("NULL");
		else
			buffer.append(sridNumber);

		buffer.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?))) = 'TRUE'");

		return buffer.toString();

	}

	/**
	 * destroy any data structures
	 */
	public void destroy() {
		if(features!=null)
			features.destroy();

		features = null;
	}

	/**
	  * abort the prepareData operation
	  */
	public void abort() {
		aborted = true;
	}

	/**
	 * deletes all feature data in the store
	 */
	private void clearFeatures() {

		if(features != null)
			features.setStyledFeatures((ArrayList)null);
	}

	/**
	 * Retrieves an array of all StyledFeatures in the store.
	 */
	public StyledFeature[] getStyledFeatures() {
		// ensure we have data first
		if(features == null)
			return null;

		return features.getStyledFeatures();
	}


	/**
	  * Retrieves a StyledFeature from the store
	  * @param entry		index of the feature to return.
	  */
	public StyledFeature getStyledFeature(int entry) {
		// ensure we have data first
		if(features == null)
			return null;

		return features.getStyledFeature(entry);
	}


	/**
	 * Retrieves the minimum bounding rectangle (MBR) of the feature
	 * data in the store.
	 */
	public double[] getDataMBR() {

		if(features == null)
			return null;

		return features.getDataMBR();
	}


	/**
	 * Retrieves all or a subset of the features contained
	 * in the store  as well as any
	 * other information the theme needs based on the
	 * view DCS or a filter.
	 */
	public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D bounds, String filter) {
		if(features == null)
			return null;

		return features.getSelectedFeaturesAsTheme(bounds, filter);
	}

	/**
	 * Return a StyledFeature[] with geometries intersecting the region
	 * defined by bounds
	 */
	public StyledFeature[] getSelectedFeatures(Rectangle2D bounds) {
		if(features == null)
			return null;
		return features.getSelectedFeatures(bounds);
	}


	/**
	  * stores a copy of the input array of StyledFeatures.
	  * @param data		input list of styled features.
	  */
	public void setStyledFeatures(ArrayList data) {

		// A new store is created on every call instead of reusing the old one.
		features = new LocalThemeDataProducer(getTheme());
		features.setStyledFeatures(data);
	}


	/**
	  * stores a copy of the input array of StyledFeatures.
	  * @param data		input array of styled features.
	  */
	public void setStyledFeatures(StyledFeature[] data) {

		features = new LocalThemeDataProducer(getTheme());
		features.setStyledFeatures(data);
	}

	/**
	 * Gets the size of the data retrieved for the theme.
	 */
	public int size() {
		return features!=null?features.size():0;
	}


	public void postPreparation(VisContext context) {

		if(features!=null)
			features.postPreparation(context);
	}

	public Theme getTheme() {
		return owner;
	}
	
	public StyledFeature getNewStyledFeatureInstance() {
		return new StyledFeature();
	}

	private boolean isFullExtent(boolean filterUse, double x1, double y1, double x2, double y2) {
		// When filterUse is set, the request is treated as full extent whatever the bounds, so no
		// window is bound.
		if(filterUse) return true;

		boolean fullExtent;
		fullExtent = (	Double.isInfinite(x1) || Double.isNaN(x1) ||
				Double.isInfinite(y1) || Double.isNaN(y1) ||
				Double.isInfinite(x2) || Double.isNaN(x2) ||
				Double.isInfinite(y2) || Double.isNaN(y2)
			);
		return fullExtent;
	}

	//Metadata
	private StyleText getMetadataTextStyle() {
		String metadataAttributes = def.getMetadataAttributes();
		if (metadataAttributes == null) return null;

		try {
			// The JAXB context and unmarshaller are created lazily once per producer and then
			// reused for every later metadata parse.
			if (jc == null) {
				 jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
		    		 u = jc.createUnmarshaller();
			}

			StringBuffer buf = new StringBuffer(metadataAttributes);
			JAXBElement jbe = (JAXBElement)u.unmarshal(new StreamSource(new StringReader(buf.toString())));
			TextAttributesType ta = (TextAttributesType) jbe.getValue();
			return getTextStyle(ta);

		} catch(Exception e) {
			e.printStackTrace();
			log.warning("Unable to build text style for metadata.");
		}
		return null;
	}

        public static StyleText getTextStyle(TextAttributesType tat) {
                if (tat == null) return null;
                TextStyle ts = tat.getTextStyle();

                if (ts == null) return null;

                //font settings
                String fontFamily = ts.getFontFamily();
                // A style with no font family yields null, and callers then fall back to a default
                // or theme style.
                if ((fontFamily == null) || (fontFamily.length() == 0)) return null;
                float fontSize = ts.getFontSize();
                FontStyle fontStyle = ts.getFontStyle();
                boolean isItalic = false;
                if ((fontStyle != null) && (fontStyle.value().equalsIgnoreCase("Italics"))) {
                        isItalic = true;
                }

		//font weight
		boolean isBold = false;
		String weightStr = ts.getFontWeight();
		if ((weightStr != null) && 
		   (weightStr.equalsIgnoreCase("Bold") || weightStr.equalsIgnoreCase("700"))) {
			isBold = true;
		}

                int mode = Font.PLAIN;
                if (isBold && isItalic)
                        mode = Font.BOLD | Font.ITALIC;
                else if (isBold)
                        mode = Font.BOLD;
                else if (isItalic)
                        mode = Font.ITALIC;

                // The font size is truncated to an int, so for example 10.8 becomes 10.
                Font font = new Font(fontFamily, mode, (int) fontSize);

                //text decoration
                String decoration = (ts.getTextDecoration()).value();

                //Letter spacing
                float letterSpacing = -1;
                String letterSpacingStr = ts.getLetterSpacing();
                // The value "normal" or an unparsable number leaves letter spacing at -1, which
                // means it is not set on the model.
                if ((letterSpacingStr != null) && (!letterSpacingStr.equalsIgnoreCase("normal"))) {
                        try {
                                letterSpacing = Float.parseFloat(letterSpacingStr);
                        } catch (Exception e) {
                                letterSpacing = -1f;
                        }
                }

                //Word spacing
                ts.getWordSpacing();

                //Font color
                String fontColorStr = ts.getFill();
                ts.getFillOpacity();
                Color fontColor = getColor(fontColorStr);
                // A fill that is neither a known colour name nor an RGB value falls back to black.
                if (fontColor == null) fontColor = Color.black;

                //Halo settings
                ts.getStroke();
                ts.getStrokeWidth();
                ts.getStrokeOpacity();

                //Text layout
		Textlayout tl = tat.getTextlayout();
		String horizontalAlignment = "start";
		String verticalAlignment = "top";
		String multiLineVJustification = "left"; 
		float multiLineSpacming = 0f;
		if (tl != null) {
			horizontalAlignment = tl.getHorizontalAlignment();
			verticalAlignment = tl.getVerticalAlignment();
			multiLineVJustification = tl.getMultilineJustification();
			multiLineSpacming = tl.getMultilineSpacing();
		}

                StyleText st = new StyleText(font, fontColor, -1f);

                if (letterSpacing != -1f)
                        ((TextStyleModel)st.getModel()).setLetterSpacing(letterSpacing);

		// line vertical alignment
		Object lineVAlign = LabelingHints.VALUE_LINE_VALIGN_TOP;
		// Unrecognized or missing vertical alignment keeps the top alignment. "baseline" maps to
		// the baseline for line alignment, but to the bottom for oriented-point alignment below.
		if (verticalAlignment != null && verticalAlignment.equalsIgnoreCase("center"))
			lineVAlign = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
          	else if (verticalAlignment != null && verticalAlignment.equalsIgnoreCase("baseline"))
                	lineVAlign = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
		else if (verticalAlignment != null && verticalAlignment.equalsIgnoreCase("bottom"))
			lineVAlign = LabelingHints.VALUE_LINE_VALIGN_BOTTOM;
		LabelingHints lh = ((TextStyleModel)st.getModel()).getLabelingHints();

		lh.put(LabelingHints.KEY_LINE_VALIGN, lineVAlign);

		// Oriented placement
		Object halign = LabelingHints.VALUE_OPOINT_HALIGN_START;;

		if (horizontalAlignment != null && horizontalAlignment.equalsIgnoreCase("center"))
			halign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
		else if (horizontalAlignment != null && horizontalAlignment.equalsIgnoreCase("end"))
			halign = LabelingHints.VALUE_OPOINT_HALIGN_END;

		Object valign = LabelingHints.VALUE_OPOINT_VALIGN_TOP;
		if (verticalAlignment != null && verticalAlignment.equalsIgnoreCase("center"))
			valign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
		else if (verticalAlignment != null && 
			(verticalAlignment.equalsIgnoreCase("bottom") || verticalAlignment.equalsIgnoreCase("baseline"))) 
			valign = LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM;

		lh.put(LabelingHints.KEY_OPOINT_HALIGN, halign);
		lh.put(LabelingHints.KEY_OPOINT_VALIGN, valign);

		// Multiline spacing and alignment are set only when the attributes include a text layout.
		if (tl != null) {
			((TextStyleModel)st.getModel()).setMultilineSpacing(multiLineSpacming);

			// multiline text alignment
			Object multiLineHAlign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_LEFT;

			if (multiLineVJustification.equalsIgnoreCase("center"))
				multiLineHAlign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER;
			else if (multiLineVJustification.equalsIgnoreCase("right"))
				multiLineHAlign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT;
			lh.put(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, multiLineHAlign);

		}

                // set text decoration
                ((TextStyleModel)st.getModel()).setTextDecoration(decoration);
		
		// honor newlines
		((TextStyleModel)st.getModel()).setHonorNewline(true);

                return st;
        }

        private static Color getColor(String colorName) {
                Color c = StyleUtils.getColor(colorName);

                if (c == null)
                        c = StyleUtils.getColorFromRGB(colorName);

                return c;
        }

	// fill out attributes.
	protected void fillAttributes(StyledFeature styledFeature,
					ResultSetMetaData rsmd, ResultSet result_set,
					int cols, int annoTextColPos, int attributesColPos
				) throws SQLException, IOException {

		// Predefined queries skip column 1, the key column, so the key never becomes an attribute.
		// The text column and the metadata column are skipped by position.
		int start = 1;

		if (def.isPredefined())
			start = 2;

		Vector attributes = new Vector();

		for(int i = start; i < cols+1; i++) {

			if((i != annoTextColPos)  && (i != attributesColPos)) {

				Field attribute = null;

				String colName = rsmd.getColumnName(i);

				//Check the type
				int colType = rsmd.getColumnType(i);

				attribute = Util.getFieldFromResultSet(colType, result_set, i);
				attribute.setName(colName);
				attribute.setSqlType(colType);
				attributes.add(attribute);
			}
		} //End for i

		Field[] ifields = def.getIdentifiableColumns();
		// Without identifiable columns, all the collected columns become renderable attributes.
		if (ifields == null) { // all attributes are rendereable attributes
			styledFeature.setRenderableAttributes((Field[]) attributes.toArray(new Field[attributes.size()]));
		} else {
			// identifiable columns that also appear in the styling rules stay in the renderable attributes as well
			Field[] ia = new Field[ifields.length];
			for (int i=0; i<ifields.length; i++) {
				Field ifield = ifields[i];
				String ifname = ifield.getName();
				for (int j=0; j<attributes.size(); j++) {
					Field inner = (Field) attributes.get(j);
					if (ifname.equalsIgnoreCase(inner.getName())) {
						ia[i] = inner;
						inner.setDisplayName(ifield.getDisplayName());
						// remove from the renderable attributes
						if (!columnDefinedInStylingRules(ifield.getName()))
							attributes.remove(j);

						break;
					}
				}
			}
			styledFeature.setIdentifiableAttributes(ia);
			// restore non-identifiable attributes.
			if (attributes.size() > 0) {
				styledFeature.setRenderableAttributes(
						(Field[]) attributes.toArray(new Field[attributes.size()])
				);
			}
		}

	}

	/**
	 * Column names are matched case-insensitively against the attribute columns of every styling
	 * rule.
	 */
	private boolean columnDefinedInStylingRules(String colname) {
		StylingRule[] rules = def.getStylingRules();	
		if (rules == null) return false;

		for (int i=0; i<rules.length; i++) {
			String[] cols = rules[i].getAttributeColumnsAsArray();
			if (cols != null) {
				for (int j=0; j<cols.length; j++) if (colname.equalsIgnoreCase(cols[j])) return true;
			}
		}
		return false;
	}

	/**
	 * set highlight colors for text and leader line
	 */
	public Color getTextHighlightColor() {
                return textHighlightColor;
        }

        public void setTextHighlightColor(Color textHighlightColor) {
                this.textHighlightColor = textHighlightColor;
        }

        public Color getLeaderLineHighlightColor() {
                return leaderlineHighlightColor;
        }

        public void setLeaderLineHighlightColor(Color leaderlineHighlightColor) {
                this.leaderlineHighlightColor = leaderlineHighlightColor;
        }

	public void resetHighlightColors() {
		textHighlightColor = null;
		leaderlineHighlightColor = null;
	}

	/**
	 * Get an array of annotation text feature from the theme.
	 *
	 */ 
	public AnnotationTextFeature[] getAnnotationTextFeatures(Rectangle2D bounds, VisContext context)
				throws  DataException {
		// Clearing the flag at the start lets abort() stop only the current load. The loop below
		// checks it before each row.
		aborted = false;	
		// get current bounds
		double x1 = bounds.getMinX();
		double y1 = bounds.getMinY();
		double x2 = bounds.getMaxX();
		double y2 = bounds.getMaxY();

		boolean fullExtent = isFullExtent(def.getFilterUse(), x1, y1, x2, y2);

		//get database connection
                Connection con = null;
                try {
                        con = DSUtil.getDBConnection(def.getDataSourceName(), context);
                } catch (Exception e) {
                        log.warning(e.getMessage());
                        throw new DataException("cannot obtain a connection to database.");
                }

                // enter workspace if one is set
                if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
                        try{
                                if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
					if (!(getTheme().getDecorator().getWorkspaceDate() == null)) {
					Util.gotoWorkspaceDate(con, getTheme().getDecorator().getWorkspaceName()
							, getTheme().getDecorator().getWorkspaceDate()
							, getTheme().getDecorator().getWorkspaceDateFormat()
							, getTheme().getDecorator().getWorkspaceDateNlsParam()
							, getTheme().getDecorator().isWorkspaceDateTsWtz());
					}
					else if (!(getTheme().getDecorator().getWorkspaceSavedPoint() == null))
						Util.gotoWorkspaceSavedPoint(con, getTheme().getDecorator().getWorkspaceName()
							, getTheme().getDecorator().getWorkspaceSavedPoint());
					else
						Util.gotoWorkspace(con, getTheme().getDecorator().getWorkspaceName());
				}
			} catch(Exception e) {
                                log.severe(e.getMessage());
				String message = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
				if (!(getTheme().getDecorator().getWorkspaceDate() == null)) {
					message += ", Date " + getTheme().getDecorator().getWorkspaceDate();
				} else if (!(getTheme().getDecorator().getWorkspaceSavedPoint() == null)) {
					message += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
				}
                                throw new DataException(message);
                        }
                }

               // get theme srs
                SRSCache cache = DSManager.getSRSCache(def.getDataSourceName());
                SRS srs = cache.get(def.getSrid());
		log.finest("Theme definition SRID: " + def.getSrid());

                //Check if data srid is geodetic
                boolean isGeodetic = false;
                if (srs != null) {
                        isGeodetic = srs.isGeodetic();
                        srs.getUnit();
                }
		else if(def.getSrid() > 0)
			log.warning("cannot locate an SRS object for srid: " + def.getSrid());

                //Convert to data srid if not already
                boolean reprojectGeometries = false;
                double curScale = context.getCurrentScale();

                if (context.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != context.getMasterSRID()
                        && def.getSrid() != 999999 && curScale != Double.POSITIVE_INFINITY && curScale != Double.NEGATIVE_INFINITY) {
                        double [] mbr = new double[4];
                        mbr[0] = x1;
                        mbr[1] = y1;
                        mbr[2] = x2;
                        mbr[3] = y2;
                        double[] mbr2= Util.convertMBR(mbr, context.getMasterSRID(), def.getSrid(), con);
                        if (mbr2 != null) {
                                x1 = mbr2[0];
                                y1 = mbr2[1];
                                x2 = mbr2[2];
                                y2 = mbr2[3];
                                reprojectGeometries = true;
                        } else {
                                // error
                                if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
                                        try {
                                                Util.gotoWorkspace(con, "LIVE");
                                        } catch(Exception e) {
                                        }
                                }
                                try {
                                        if (con != null) DSUtil.closeDBConnection(con, def.getDataSourceName());
                                } catch(Exception e) { log.warning(e.getMessage()); }
                                context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
                                return null;
                        }
                }

                // extent clamp for geodetic data
                boolean clampExtent =  isGeodetic && ((x2-x1 > 2) && (x2-x1 < 120) );
                if (clampExtent) {
                        x1 = Math.floor(x1);
                }

                log.finest("[ "+def.getName() + " ]:  " + x1 + "," + y1 + "," + x2 + "," + y2);

		// get sql query.
		//Get the sql select statement
                String query = null;
                String metaStrExpression = getMetaExpression(); 
                if (def.isPredefined())  {
                        query = getPredefinedQuery(x1, y1, x2, y2, metaStrExpression);
                } else {
                        query = getDynamicQuery(x1, y1, x2, y2);
                }

                log.info("[Annotation Text query]: " + query);

                //Setup the feature list
                ArrayList list = new ArrayList();

		PreparedStatement s = null;
                ResultSet result_set = null;

                long start=0, preLoad=0, end=0;

		String errorMessage = null;

                // set up sql : SQL can contain bind variables
		try {

                	s = con.prepareStatement(query);

			// this adds the default foot print bind variables.
			int fpbv = 0;
			if(!fullExtent) {
				//Set the binding information
		                //Set the whole extent in the filter
				fpbv = 4;

		                s.setDouble(1, x1);
                		s.setDouble(2, y1);
		                s.setDouble(3, x2);
                		s.setDouble(4, y2);
			} 

			// set bind variables if any
                        if (def.isPredefined && bindingParameters != null) {
                               int vbvCount =  SharedUtils.countBindingVariables(query) - fpbv;
                                // If there are fewer binding parameters than placeholders, the
                                // load stops with an error before execution. Extra parameters are
                                // ignored.
                                if ((vbvCount > 0) && (bindingParameters.length < vbvCount)) {
                                        context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01031"));
					return null;
                                }

                                if (vbvCount > 0) {
				      for(int i=0;i<vbvCount; i++) {
					setBindingVariable(s, bindingParameters[i], fpbv + i + 1);
				      }
				} 
                        }

			//To improve performance set the proper fetch size and pre-fetch for LOB and LONG columns
			s.setFetchSize(owner.getFetchSize());
			log.finer("Fetch size: " + s.getFetchSize());

                        start = System.currentTimeMillis();

                        //execute query
                        result_set = s.executeQuery();

                        preLoad = System.currentTimeMillis();

			//Get the result meta data for determining columns and types
	    	       ResultSetMetaData rsmd = result_set.getMetaData();

	    		//Check for attributes
	    		boolean attributes = false;

	    		//Get the number of columns
	    		int cols = rsmd.getColumnCount();

			int annoTextColumnPos = 0;
			
		   	//Get the pos for meta data
		   	int metaDataExpressionPos = 0;

		   	//Get pos for annotation text 
                        if(def.isPredefined()) {
				// for a predefined query, this is the column position
				annoTextColumnPos = 2;
				if (metaStrExpression != null) {
					metaDataExpressionPos = 3;
					if (cols > 3) attributes = true;
				} else { // meta data is null.
					if (cols > 2) attributes = true;
				}
                        } else {		
		                //Get the predefined meta data expression or column  position
		                String defMetaData = def.getDefaultTextExpressionColumn();
				
				// text column must exist.
				String tc = def.getTextColumn();
				if ((!def.isPredefined()) && (def.getBaseColumnAlias() != null)) 
					tc = def.getBaseColumnAlias();

		                for(int i=0;i<cols;i++) {
		                	//Get the pos for annotation text 
					if (tc != null && rsmd.getColumnName(i+1).equalsIgnoreCase(tc)) {
						annoTextColumnPos=i+1;
					}
					//Check for the metadata column
		                        if (defMetaData != null) {
		                                if (rsmd.getColumnName(i+1).equalsIgnoreCase(defMetaData))
		                                	metaDataExpressionPos = i+1;
		                        }
		                }

				if (annoTextColumnPos == 0) {
                			errorMessage = "Annotation text column not found [" + getTheme().getName() + "].";
                			context.processDataError(null, log, errorMessage);
					return null;
				}		

		            	// the text expression column must exist if one is defined
				if (defMetaData != null && defMetaData.length() > 0 && metaDataExpressionPos == 0) {
					errorMessage = "Text expression column [" + defMetaData + "] not found "
						 		     + "[" + getTheme().getName() + "].";
                			context.processDataError(null, log, errorMessage);
                			return null;
				}

					
                                if((metaDataExpressionPos > 0) && (cols > 2)) 
                                        attributes = true;
				else if ((metaDataExpressionPos == 0) && (cols > 1))
					attributes = true;
                         }

			// column for annotation text
			String textColumn = def.getTextColumn();
			if ((!def.isPredefined()) && (def.getBaseColumnAlias() != null)) 
				textColumn = def.getBaseColumnAlias();

			// A single StyledFeature is reused for every row only as a holder for attributes. Each
			// AnnotationTextFeature receives whatever getAttributes returns at the time it is
			// built.
			StyledFeature styledFeature = getNewStyledFeatureInstance();

                        while (!aborted && result_set.next()) {
                                // create an annotation text object, and get the key
                                String featureId = null;	

				// get the key
                                if (def.isPredefined()) 
                                        if (def.getKeyColumn() != null)
                                                featureId = result_set.getString(def.getKeyColumn());

				AnnotationText at = loadAnnotation(featureId, result_set, textColumn);
				if (at == null) continue;

				//fill out attributes if any
		                if(attributes) 
		                       fillAttributes(styledFeature, rsmd, result_set, cols,
                                                                annoTextColumnPos, metaDataExpressionPos);

				list.add(new AnnotationTextFeature(at, 
					styledFeature.getAttributes()));
                    	} // end while loop
		} //end try
		catch(Exception e) {
		    //Handle exception
                	log.severe(e.getMessage());
			throw new DataException(e);
                } finally {
	              	// return to the LIVE workspace
	              	if (!(getTheme().getDecorator().getWorkspaceName() == null)) {
	              		try {
					Util.gotoWorkspace(con, "LIVE");
				} catch(Exception e) {
				}
	              	}
	              	try {
		              	//close the result set
	                        if(result_set!=null)
	                        	result_set.close();
	                } catch(Exception e) {log.warning(e.getMessage());}
		        try {
	                        if(s!=null)
					s.close();
	                } catch(Exception e) { log.warning(e.getMessage());}
	                try {
		        	if (con!=null)
                              		DSUtil.closeDBConnection(con, def.getDataSourceName());
			} catch(Exception e) {}

			if(errorMessage != null)
				throw new DataException(errorMessage);

                }

		// An aborted load discards any partial results, so the caller gets null instead of a
		// truncated array.
		if (aborted) list.clear();
               	end = System.currentTimeMillis();
               	log.info("[ "+def.name + " ] sql exec time: " + (preLoad-start) + "ms, " +
                       "total time loading " + list.size() +" features: "+ (end-start) + "ms.");
		TopThemeQueries.add(end-start, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = " + list.size());

		// An empty result is returned as null, not as an empty array.
		if (list.size() == 0) return null;
		else
			return (AnnotationTextFeature[]) list.toArray(new AnnotationTextFeature[list.size()]);

	}

        //datatype can be String, Integer, Long, Byte, Float, Short,
	//Double, BigDecimal, byte[], Date, Time, Timestamp
	private void setBindingVariable(PreparedStatement ps, Object datatype, int position)
		throws SQLException, IllegalArgumentException {

		// The branch order matters only for types that are subclasses of each other. Any
		// unsupported type, including null, ends in an exception.
		if (datatype instanceof String) {
			ps.setString(position, (String) datatype);
		} else if (datatype instanceof Integer) {
			ps.setInt(position, ((Integer) (datatype)).intValue());
		} else if (datatype instanceof Double) {
			ps.setDouble(position, ((Double) (datatype)).doubleValue());
		} else if (datatype instanceof Float) {
			ps.setFloat(position, ((Float) (datatype)).floatValue());
		} else if (datatype instanceof Long) {
			ps.setLong(position, ((Long) (datatype)).longValue());
		} else if (datatype instanceof Short) {
			ps.setShort(position, ((Short) (datatype)).shortValue());
		} else if (datatype instanceof Byte) {
			ps.setByte(position, ((Byte) (datatype)).byteValue());
		} else if (datatype instanceof BigDecimal) {
			ps.setBigDecimal(position, (BigDecimal) (datatype));
		} else if (datatype instanceof byte[]) {
			ps.setBytes(position, (byte[]) datatype);
		} else if (datatype instanceof Date) {
			ps.setDate(position, (Date) datatype);
		} else if (datatype instanceof Time) {
			ps.setTime(position, (Time) datatype);
		} else if (datatype instanceof Timestamp) {
			ps.setTimestamp(position, (Timestamp) datatype);
		} else {
			throw new IllegalArgumentException("Binding data type not supported:" + datatype.getClass().toString());
		}
	}

	/**
	 * override this method to add features besides those of the rows
	 */
	protected void loadNewFeatures(ArrayList list, StyleText baseStyle, boolean fixedSize) {
	}

	/**
	 * override this method to add features of the window besides those of the rows
	 */
	protected void loadEditFeatures(Rectangle2D parent, ArrayList list, StyleText baseStyle) {
	}

	/**
	 * override this method to use a different annotation loading method
	 */
	protected AnnotationText loadAnnotation(String id, ResultSet rs, String textColumn) {
		// Any failure while loading is turned into null, which makes the caller skip the row.
		try {
			if (rs == null || textColumn == null) return null;
			return JDBCUtil.loadAnnotationText(rs, textColumn);
		} catch (Exception e) {
			return null;
		}
	}

}
