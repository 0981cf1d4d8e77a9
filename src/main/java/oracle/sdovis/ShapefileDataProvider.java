package oracle.sdovis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.shape.rtree.Rtree;
import oracle.spatial.util.DBFReaderJGeom;
import oracle.spatial.util.ShapefileFeatureJGeom;
import oracle.spatial.util.ShapefileReaderJGeom;

/**
 * ShapefileDataProvider is a provider implementation that reads
 * data from shapefile files.
 * <p>
 * When a spatial filter is requested for a certain file, the code will look
 * for the disk index file (.oix) for that file, building it if it does not
 * exist yet. If the index is available, it will be used for spatial
 * filtering, otherwise a sequential read will be done.
 * <p>
 * Only one init parameter is used by ShapefileDataProvider:
 * <p>
 * --- DATADIR ---
 * <p>
 * It should be the directory where shapefiles data files and disk index
 * are stored. It is used when the requested file can not be accessed
 * directly.
 * <p>
 */
public class ShapefileDataProvider implements SDataProvider
{
    private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    private String dataDirectory = null;
    private Point2D filterResolution = null;

    /**
     * Provides a list of input parameter names.
     * <p>
     * <br>--- DATADIR ---
     * <br>Parameter that should point to shapefiles data directory.
     * @return Array of input parameters
     */
    public String[] getInitParameterNames()
    {
        return new String[]{"datadir"};
    }

    /**
     * Provides a list of name of runtime parameters.
     * @return The list of runtime parameters
     */
    public String[] getRuntimeParameterNames()
    {
        return new String[]{"filename"};
    }

    /**
     * Provides a hint value for a certain runtime parameter.
     * @param parameterName Name of the runtime parameter.
     * @return Hint value for the runtime parameter, or null if the parameter is unknown.
     */
    public String getRuntimeParameterHintValue(String parameterName)
    {
        if (parameterName == null)
            return null;
        if (parameterName.equals("filename"))
            return "<filedirectory>"+File.separator+"<filename>.shp";
        return null;
    }

    /**
     * Initializes data provider with specific parameters.
     * @param initParameters Specific parameters of the SDataProvider.
     * @return Always true.
     */
    public boolean init(Properties initParameters)
    {
        dataDirectory = null;
        if (initParameters == null)
            return true;
        dataDirectory = initParameters.getProperty("datadir");
        if ((dataDirectory == null) || (dataDirectory.trim().length() == 0))
        {
            dataDirectory = initParameters.getProperty("DATADIR");            
            if ((dataDirectory == null) || (dataDirectory.trim().length() == 0))
                log.fine("Init properties does not define \"datadir\" parameter.");
        }
        return true;
    }

    /**
     * Builds a SDataSet for a certain extent and a number of attributes.
     * @param extent Extent for which data should be extracted. If you want the whole extent, provide null for this parameter.
     * @param fieldNames Array of attribute names to be loaded into the output SDataSet. If null, no attributes are loaded.
     * @param name Not used.
     * @param bindParameters Not used.
     * @param parameters Runtime parameters. The "filename" parameter is required.
     * @return Generated data dataset, or null if no object was read.
     */
    public SDataSet buildDataSet(Rectangle2D extent, String[] fieldNames, String name, Object[] bindParameters, Properties parameters)
    {
        String filename = getFileNameToUse(parameters);
        if (filename == null)
            return null;
        boolean fullExtent = this.isFullExtent(extent);

        SDataSet oraDataSet = new SDataSet();
        Object dbfObj = null;
        DBFReaderJGeom dbfReader = null;
        ShapefileReaderJGeom shpReader = null;
        String oracleName = filename;
        int pos = filename.toLowerCase().indexOf(".shp");
        if (pos > -1)
            oracleName = filename.substring(0, pos);
        Rtree tree = null;
        ArrayList ids = new ArrayList();
        long[] recNumbers = null;
        boolean indexBuilt = false;
        if (!fullExtent)
            indexBuilt = isRtreeAvailable(oracleName);
        try
        {
            if ((!fullExtent) && indexBuilt)
            {
                tree = Rtree.open(oracleName, true);
                double[][] mbr = new double[2][2];
                mbr[0][0] = extent.getMinX();
                mbr[0][1] = extent.getMaxX();
                mbr[1][0] = extent.getMinY();
                mbr[1][1] = extent.getMaxY();
                log.info("Tree search window: [X range] "+mbr[0][0]+","+mbr[0][1]+" [Y range] "+mbr[1][0]+","+mbr[1][1]);
                double[] res = null;
                if (filterResolution != null)
                {
                    res = new double[2];
                    res[0] = filterResolution.getX();
                    res[1] = filterResolution.getY();
                    log.finer("Filter resolution: "+res[0]+" , "+res[1]);
                }
                if (tree.search(mbr, res, -1.0, ids))
                {
                    log.info("Found "+ids.size()+" tree records.");
                    recNumbers = new long[ids.size()];
                    for (int i=0; i<ids.size(); i++)
                        recNumbers[i] = ((Integer)ids.get(i)).longValue(); 
                }
            }
            dbfReader = new DBFReaderJGeom(oracleName);
            shpReader = new ShapefileReaderJGeom(oracleName);
            ShapefileFeatureJGeom feature = new ShapefileFeatureJGeom();
            int shapeType = shpReader.getShpFileType();
            int fColumns = dbfReader.numFields();
            int recordCount = dbfReader.numRecords();
            int field = 0;
            byte[] fType = new byte[fColumns];
            // Get types of DBF Columns
            for (field = 0; field < fColumns; field++)
                fType[field] = (byte) dbfReader.getFieldType(field);
            String fieldNamesOra[] = ShapefileFeatureJGeom.getOraFieldNames(dbfReader, fType, fColumns);
            // For each row in the dbf file
            int errors = 0;
            if (recNumbers != null)
                recordCount = recNumbers.length;
            log.info("Reading "+recordCount+" shape records...");
            for (int row = 0; row < recordCount; row++)
            {
                Object objSquare = null;
                Hashtable oraTuple;
                if (recNumbers == null)
                    oraTuple = ShapefileFeatureJGeom.fromRecordToFeature(
                        dbfReader, shpReader, fType, fColumns, row, 0);
                else
                    oraTuple = ShapefileFeatureJGeom.fromRecordToFeature(
                        dbfReader, shpReader, fType, fColumns, (int)(recNumbers[row]-1), 0);

                ArrayList values = new ArrayList();
                try
                {
                    if ((shapeType == 5) || (shapeType == 15) || (shapeType == 25))
                    {
                        if (fieldNames != null)
                        {
                            for (int i=0; i<fieldNames.length; i++)
                            {
                                String fieldName = fieldNames[i];
                                Field attr = null;
                                for (field = 0; field < fieldNamesOra.length; field++)
                                {
                                    if (fieldName.equalsIgnoreCase(fieldNamesOra[field]))
                                    {
                                        if (oraTuple.get(fieldNamesOra[field]) instanceof String)
                                        {
                                            attr = Field.createField(
                                                  (String)oraTuple.get(fieldNamesOra[field]), "string");
                                            attr.setName(fieldName);
                                        }
                                        else if (oraTuple.get(fieldNamesOra[field]) instanceof Integer)
                                        {
                                            attr = new Field(((Integer)oraTuple.get(fieldNamesOra[field])).intValue());
                                            attr.setName(fieldName);
                                        }
                                        else if (oraTuple.get(fieldNamesOra[field]) instanceof Double)
                                        {
                                            attr = new Field(((Double)oraTuple.get(fieldNamesOra[field])).doubleValue());
                                            attr.setName(fieldName);
                                        }
                                        if (attr != null)
                                        values.add(attr);
                                        break;
                                    }
                                }
                            }
                        }
                        Object objGeom = oraTuple.get("geometry");
                        if (objGeom != null)
                        {
                            Field[] attrs = null;
                            if (values.size() > 0)
                            {
                                attrs = (Field[]) values.toArray(new Field[values.size()]);
                            }
                            oraDataSet.addObject(new SObject((JGeometry)objGeom, attrs));
                        }
                        else
                        {
                            log.warning("Record "+(row+1)+" has null geometry. Ignored.");
                        }
                    } // end-if (shapeType==5 || ...
                    else // other shape types
                    {
                        if (fieldNames != null)
                        {
                            for (int i=0; i<fieldNames.length; i++)
                            {
                                String fieldName = fieldNames[i];
                                Field attr = null;
                                for (field = 0; field < fieldNamesOra.length; field++)
                                {
                                    if (fieldName.equalsIgnoreCase(fieldNamesOra[field]))
                                    {
                                        if (oraTuple.get(fieldNamesOra[field]) instanceof String)
                                        {
                                            attr = Field.createField(
                                                  (String)oraTuple.get(fieldNamesOra[field]), "string");
                                            attr.setName(fieldName);
                                        }
                                        else if (oraTuple.get(fieldNamesOra[field]) instanceof Integer)
                                        {
                                            attr = new Field(((Integer)oraTuple.get(fieldNamesOra[field])).intValue());
                                            attr.setName(fieldName);
                                        }
                                        else if (oraTuple.get(fieldNamesOra[field]) instanceof Double)
                                        {
                                            attr = new Field(((Double)oraTuple.get(fieldNamesOra[field])).doubleValue());
                                            attr.setName(fieldName);
                                        }
                                        if (attr != null)
                                            values.add(attr);
                                        break;
                                    }
                                }
                            }
                        }
                        Object objGeom = oraTuple.get("geometry");
                        if (objGeom != null)
                        {
                            Field[] attrs = null;
                            if (values.size() > 0)
                                attrs = (Field[]) values.toArray(new Field[values.size()]);
                            oraDataSet.addObject(new SObject((JGeometry)objGeom, attrs));
                        }
                        else
                        {
                            log.warning("Record "+(row+1)+" has null geometry. ignored.");
                        }
                    } // end-else (non polygon case)

                } catch (Exception e)
                {
                    errors++;
                    log.warning(e +"\nRecord #"+(row+1)+" not retrieved.");
                }

            } // end-for
        } catch (Exception e)
        {
            log.severe("Exception: "+e.getMessage());
        } finally
        {
            try
            {
                // Close Shapefile, DBF and index files
                if (tree != null)
                    tree.close();
                if (dbfReader != null)
                    dbfReader.closeDBF();
                if (shpReader != null)
                    shpReader.closeShapefile();
            } catch (Exception oe)
            {
            }
        }
        log.info("Done.");
        if (oraDataSet.getSize() == 0)
            return null;
        return oraDataSet;
    }

    /**
     * Provides the list of attributes of the SDataProvider.
     * @param parameters Runtime parameters. The "filename" parameter is required.
     * @return List of available attributes for the input data source, or null if there is none.
     */
    public Field[] getAttributeList(Properties parameters)
    {
        String filename = getFileNameToUse(parameters);
        if (filename == null)
            return null;
        String oracleName = filename;
        DBFReaderJGeom dbfReader = null;
        int pos = filename.toLowerCase().indexOf(".shp");
        if (pos > -1)
            oracleName = filename.substring(0, pos);
        Vector fields = new Vector();
        int colCount = 0;
        try
        {
            dbfReader = new DBFReaderJGeom(oracleName);
            colCount = dbfReader.numFields();
            for (int i = 0; i < colCount; i++)
            {
                Object fieldObj = null;
                Class javaType = null;
                switch (dbfReader.getFieldType(i))
                {
                case 'C':
                case 'L':
                    javaType = String.class;
                    break;
                case 'B':
                    log.warning("Field type B not yet supported. Attribute ignored.");
                    break;
                case 'F':
                    javaType = Float.class;
                    break;
                case 'G':
                    log.warning("Field type G not yet supported. Attribute ignored.");
                    break;
                case 'I':
                    javaType = Integer.class;
                    break;
                case 'N':
                case 'O':
                    javaType = Double.class;
                    break;
                case 'D':
                    javaType = Date.class;
                    break;
                case 'M':
                    log.warning("Field type M not yet supported");
                    break;
                default:
                    log.warning("Undefined DBF field type (1) " + dbfReader.getFieldType(i));
                }
                if (javaType != null)
                {
                    Field attr = new Field();
                    attr.setName(dbfReader.getFieldName(i).toUpperCase());
                    attr.setJavaType(javaType);
                    fields.add(attr);
                }
            }
        } catch (Exception e)
        {
            log.severe(e.getMessage());
            return null;
        } finally
        {
            if (dbfReader != null)
                try
                {
                    dbfReader.closeDBF();
                } catch (Exception ex)
                {
                }
        }
        if (fields.size() == 0)
            return null;
        return (Field[]) fields.toArray(new Field[fields.size()]);
    }

    /**
     * Provides the extents of the whole data contained in the SDataProvider.
     * @param parameters Runtime parameters. The "filename" parameter is required.
     * @return Full extent of the input data source.
     */
    public Rectangle2D getDataExtents(Properties parameters)
    {
        String filename = getFileNameToUse(parameters);
        if (filename == null)
            return null;
        String oracleName = filename;
        int pos = filename.toLowerCase().indexOf(".shp");
        if (pos > -1)
            oracleName = filename.substring(0, pos);
        ShapefileReaderJGeom shpReader = null;
        try
        {
            shpReader = new ShapefileReaderJGeom(oracleName);
            double minX = shpReader.getMinX();
            double maxX = shpReader.getMaxX();
            double minY = shpReader.getMinY();
            double maxY = shpReader.getMaxY();
            return new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
        } catch (Exception e)
        {
            log.severe(e.getMessage());
            return null;
        } finally
        {
            if (shpReader != null)
                try
                {
                    shpReader.closeShapefile();
                } catch (Exception ex)
                {
                }
        }
    }

    /**
     * No cache is kept by this class, so this does nothing.
     */
    public void clearCache()
    {
    }

    /**
     * Indicates if this provider can generate spatial index.
     * @return True if spatial index can be generated.
     */
    public boolean canBuildSpatialIndex()
    {
        return true;
    }

    /**
     * Not supported by this provider.
     * @return Always null.
     *
     * @see oracle.mapviewer.share.ext.SDataProvider#getParametersToQuerySpatialMetadata()
     */
    public String[] getParametersToQuerySpatialMetadata()
    {
        return null;
    }

    /**
     * Not supported by this provider.
     * @param parameters
     * @return Always null.
     *
     * @see oracle.mapviewer.share.ext.SDataProvider#getSpatialTables(java.util.Properties)
     */
    public String[][] getSpatialTables(Properties parameters)
    {
        return null;
    }

    /**
     * Actually build oracle disk index for the current shapefiles file
     */
    public boolean buildSpatialIndex(Properties parameters)
    {
        String filename = getFileNameToUse(parameters);
        if (filename == null)
            return false;
        String oracleName = filename;
        int pos = filename.toLowerCase().indexOf(".shp");
        if (pos > -1)
            oracleName = filename.substring(0, pos);
        File oraIdx=new File(oracleName+".oix");
        if (oraIdx.exists())
        {
            File dataIdx=new File(oracleName+".oix");
            dataIdx.delete();
        }
        log.info("Building RTree in disk...");
        Rtree tree = Rtree.createPackedShapeRtree(oracleName, 2, 8192);
        if (tree == null)
        {
            log.info("Unable to create RTree in disk.");
            return false;
        }
        else
        {
            log.info("RTree creation is done. Index file is: "+oracleName+".oix");
            tree.close();
            return true;
        }
    }

    // Returns true if window is null or has a non finite bound
    private boolean isFullExtent(Rectangle2D w)
    {
        if (w == null)
            return true;
        double xMin = w.getMinX();
        double yMin = w.getMinY();
        double xMax = w.getMaxX();
        double yMax = w.getMaxY();
        if (Double.isInfinite(xMin) || Double.isNaN(xMin) ||
            Double.isInfinite(yMin) || Double.isNaN(yMin) ||
            Double.isInfinite(xMax) || Double.isNaN(xMax) ||
            Double.isInfinite(yMax) || Double.isNaN(yMax))
            return true;
        else
            return false;
    }

    // Check if oracle disk index has been built.
    // If not, try to build it. Return true if index is ok,
    // otherwise false if it could not be built
    private synchronized boolean isRtreeAvailable(String oracleName)
    {
        if (oracleName == null)
            return false;
        File oraIdx = new File(oracleName+".oix");
        if (!oraIdx.exists())
        {
            log.info("Building RTree in disk...");
            Rtree tree = Rtree.createPackedShapeRtree(oracleName, 2, 8192);
            if (tree == null)
            {
                log.info("Unable to create RTree in disk. Will do a sequential search.");
                return false;
            }
            else
            {
                log.info("RTree creation is done.");
                tree.close();
                return true;
            }
        }
        return true;
    }

    public void setFilterResolution(Point2D res)
    {
        filterResolution = res;
    }
    
    public Point2D getFilterResolution()
    {
        return filterResolution;
    }
    
    private String getFileNameToUse(Properties parameters)
    {
        if (parameters == null)
            return null;
        String filenameToUse = parameters.getProperty("filename");
        if ((filenameToUse == null) || (filenameToUse.trim().length() == 0))
        {
            filenameToUse = parameters.getProperty("FILENAME");
            if ((filenameToUse == null) || (filenameToUse.trim().length() == 0))
            {
                log.severe("Input properties must define \"filename\" parameter.");
                return null;
            }
        }
        File f = new File(filenameToUse);
        if (!f.exists())
        {
            log.warning("Can not access file: "+filenameToUse);
            if (dataDirectory == null)
                return null;
            log.info("Provider default data directory will be used: "+dataDirectory);
            int pos = filenameToUse.lastIndexOf("/");
            if (pos < 0)
                pos = filenameToUse.lastIndexOf("\\");
            if (pos == -1)
                filenameToUse = dataDirectory+File.separator+filenameToUse;            
            else
                filenameToUse = dataDirectory+File.separator+filenameToUse.substring(pos+1, filenameToUse.length());
            log.info("File to be processed: "+filenameToUse);
            f = new File(filenameToUse);
            if (!f.exists())
            {
                log.severe("File can not be accessed on provider data directory. Copy files there.");
                return null;
            }
        }
        return filenameToUse;
    }
}
