/*
 * Reads style rows from the ALL_SDO_STYLES table over a JDBC connection from the data source held
 * by the base table. It turns them into Style objects, TrueType fonts, raw row data or lists of
 * names. Each single-row lookup runs a parameterised query on owner and upper-cased name, copies
 * the matched row into instance fields through updateLocalData, and closes the result set,
 * statement and connection. It then builds its result from those fields, so they hold whichever
 * row was read last and are shared by all lookups on one instance. Writes are refused.
 */
package oracle.sdovis.style;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.util.Util;

/** This class maps the ALL_SDO_STYLES table.
 *
 */
public class AllStyleTable extends StyleTable implements StyleStore
{
/**
 * Shared logger; lookups use it to warn about rows not found and font files that could not be
 * written.
 */
private static Logger log = 
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Owner, name and description of the last row read by updateLocalData; null until a lookup
     * finds a row.
     */
    String mOwner = null;
    String mName = null;
    /**
     * Numeric code that StyleUtils.getTypeCodeFromName derives from the TYPE column text;
     * getStyleObject passes it to StyleFactory.createStyleObject.
     */
    int mType = 0;
    String mDescription = null;
    /** SVG Definition of the style */
    StringBuffer mSVGData = null;
    /** Image associated with the style */
    byte[] mImageData = null;
    JSDOGeometry mGeometry = null;
    /** Large object associated with the definition of the style */
    private Clob mCLOBSVG;
    /** Large object associated with the image of the style */
    private Blob mBLOBImage;

	/**
	 * These accessors return values of the last row fetched, so they mean something only after a
	 * successful lookup.
	 */
	public int getType() { return mType; }
	public String getDescription() { return mDescription; }
	public String getName() { return mName; }
	/**
	 * Returns mUser from the base table, not the OWNER column of the row.
	 */
	public String getLogin() { return mUser; }
	public StringBuffer getDefinition() { return mSVGData; }
	public byte[] getImageData() { return mImageData; }
	public JSDOGeometry getGeometry() { return mGeometry; }

    /** Construct an object for accessing ALL_SDO_STYLES table.
     *
     *  @param dataSourceName The name of the data source.
     *  @param schemaName The name of the schema (not used).
     *  @exception SQLException
     */
    public AllStyleTable(String dataSourceName, String schemaName)
                        throws SQLException
    { super(dataSourceName, "ALL_SDO_STYLES"); }
         
    /** Get a Style object; the name may be prefixed with "owner:". */
    public Style getStyleObject(String name)throws DataException
    {
        // A null name yields null rather than an exception.
        if( name == null)return null;
        String user = mUser;
        // Only a colon after the first character splits the name: "OWNER1:STYLE1" looks up STYLE1
        // of OWNER1 as given. ":STYLE1", or a name without a colon, is looked up whole under the
        // current schema. Only the first colon splits, so "A:B:C" gives owner A and name "B:C".
        if( name.indexOf(':') > 0 )
        {
            int index = name.indexOf(':');
            String owner = name.substring(0,index);
            name = name.substring(index+1,name.length());
            return getStyleObject(name, owner, false);
        }
        return getStyleObject(name, user, true);
    }

	/** Get a Style object from data in ALL_SDO_STYLES table.
     *  @param name the name of the style.
     *  @param owner the owner schema.
     *  @param useCurrentSchema if set to true, the style is in the current schema.
     *  @return Style The constructed Style object.
     */
    public Style getStyleObject(String name, String owner, boolean useCurrentSchema) 
                throws DataException
	{
        if( name == null)return null;
    	Connection 		con 					= null;
		PreparedStatement pstmt 				= null;
		ResultSet 	 	resultSet 				= null;

		try
		{ 
    		con = DSUtil.getDBConnection(mDataSource, null);
    		// With useCurrentSchema the owner is replaced by the session's current schema; the
    		// given owner is kept only when that lookup returns null.
    		String userSchema = owner;
    		if (useCurrentSchema){
	    		userSchema = Util.getCurrentSchema(con, null);
	    		if (userSchema==null) userSchema = owner;
    		}
			pstmt = con.prepareStatement("select * from all_sdo_styles where name=? and owner=?");
					
			// Both bind values are upper-cased, so a mixed-case argument matches a row stored in
			// upper case.
			pstmt.setString(1, name.toUpperCase());
			pstmt.setString(2, userSchema.toUpperCase());
			resultSet = pstmt.executeQuery();

			// Only the first matching row is used; no row gives a warning and a null result, and
			// the finally block still closes everything.
			if (!resultSet.next())
			{
                log.warning("Cannot find style named "+name+" of "+
                            owner+" in all_sdo_styles");
				return null; 
			}

			// Copies the row into the instance fields; all code after the finally block reads
			// those fields, not the closed result set.
			updateLocalData(resultSet);
		}
		catch(SQLException se)
		{
    		// SQL failures, including those while connecting, are printed and rethrown wrapped in
    		// DataException.
    		se.printStackTrace();
            throw new DataException(se);
		}
        finally{
            // Resources close in reverse order of opening, each in its own try so one failed close
            // doesn't skip the others; close errors are ignored.
            try{if (resultSet!=null)resultSet.close();}
                    catch(SQLException se){};
            try{if (pstmt!=null)pstmt.close();}
                    catch(SQLException se){};
            try{if (con!=null)con.close();}
                    catch(SQLException se){};
        }
		String description = mDescription;
        // getDefinition() is null when the DEFINITION column could not be read, which is reported
        // as a DataException.
        if (getDefinition() == null)
            throw new DataException(new SQLException("Cannot read definition of style "+name));
        // The type code, full definition text and image bytes go to StyleFactory. The image bytes
        // are null when the column was empty or under 5 bytes. The factory may return null.
        Style style = StyleFactory.createStyleObject(mType, getDefinition().toString(), mImageData);
        // The row's description is set on the model only when a Style was created; a null style is
        // returned as null.
        if (style!=null) style.getModel().setDescription(description);
        return style;
    }

    /**
     * Same owner-prefix parsing as getStyleObject, but the prefix owner, or mUser, goes straight
     * to the two-argument lookup with no current-schema step.
     */
    public TruetypeFont getTTFont(String name)throws DataException{
        if( name == null)return null;
        String user = mUser;
        String owner = null;
        if( name.indexOf(':') > 0 )
        {
            int index = name.indexOf(':');
            user = name.substring(0,index);
            name = name.substring(index+1,name.length());
        }
        return getTTFont(name, user);
    }

    public TruetypeFont getTTFont(String name, String owner) 
    throws DataException{
        // A null name or owner returns null without querying.
        if( name == null || owner == null)return null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;
        String query = null;
        try{
            // The TYPE filter limits matches to font rows, so a row of another type with the same
            // name is reported as not found.
            query = "select * from all_sdo_styles where name=? "+
                        "and type='TTF' and owner=?";
            con = DSUtil.getDBConnection(mDataSource, null);
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, name.toUpperCase());
            pstmt.setString(2, owner.toUpperCase());
            result = pstmt.executeQuery();
            if (!result.next()){
                log.warning("Cannot find TTF font named "+name+" of "+
                            owner+" in "+mTableName);
                return null;
            }
            updateLocalData(result);
        }catch(SQLException ex){
            ex.printStackTrace(System.err);
            throw new DataException(ex);
        }finally{
            try{if (result!=null)result.close();}
                catch(SQLException se){};
            try{if (pstmt!=null)pstmt.close();}
                catch(SQLException se){};
            try{if (con!=null)con.close();}
                catch(SQLException se){};
        }
        // The row's name, description and raw bytes are copied before parsing; the record is
        // returned only if parsing succeeds.
        TruetypeFont f = new TruetypeFont();
        f.setName(mName);
        f.setDescription(mDescription);
        f.setFontData(mImageData);
        Font ttfFont = null;
        try{
            // Font.createFont parses the stored bytes. A parse error reaches the outer catch and
            // becomes a DataException. So do null bytes, which occur when the IMAGE column was
            // empty or under 5 bytes.
            ttfFont = Font.createFont(Font.TRUETYPE_FONT, 
                                new ByteArrayInputStream(mImageData));
            f.setFont(ttfFont);
            // Writing a font file is optional: with no data source name, no registered source or
            // no temporary directory, the font is returned without one.
            if (mDataSource != null){
                DataSourceI source = DSManager.get(mDataSource);
                if (source!=null){
                    String tmpDir = source.getTemporaryDirectory();
                    if (tmpDir!=null){
                        // Example: data source "ds1", owner "OWNER1", font "Font A" and directory
                        // "/tmp/" give "/tmp/ds1_owner1_-_Font-_-A.ttf". Only the prefix is
                        // lower-cased, and the directory is joined with no separator added.
                        String fontHead = mDataSource+"_"+owner+"_-_";
                        String fontName = ttfFont.getFontName();
                        // white spaces in the font name are replaced for the file name
                        fontName = fontName.replaceAll(" ", "-_-");
                        String fontPath = tmpDir+fontHead.toLowerCase()+
                                            fontName+".ttf";
                        try{
                            File ttf = new File(fontPath);
                            // A file already at that path is left as it is; the bytes are written
                            // only when the path is free.
                            if (!ttf.exists()){
                                FileOutputStream fos = new 
                                        FileOutputStream(fontPath);
                                // The stream is closed even when the write fails.
                                try{
                                    fos.write(mImageData);
                                }finally{
                                    fos.close();
                                }
                                log.finest("TTF file ["+fontName+
                                            "] has been saved on temporary" +
                                            " directory ["+tmpDir+"]");
                            }
                        }catch(Exception ex){
                            // A failed file write is only logged; the parsed font is still
                            // returned.
                            log.warning("Unable to write temporary TTF file "+
                                        "["+fontPath+"]");
                            log.warning(ex.getMessage());
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace(System.err);
            // The exception itself is wrapped, so the original error is kept.
            throw new DataException(ex);
        }
        return f;
    }

    /**
     * On garbage collection closes the base table, discarding any SQLException.
     */
    protected void finalize()
    {
        try{super.close();}
        catch(SQLException se){}
    }

    /**
     * Copies the current row of the given result set into the instance fields, so the caller must
     * have moved the cursor onto a row. Columns are read by name: NAME, OWNER, TYPE, DESCRIPTION,
     * DEFINITION and IMAGE must be selected.
     */
    protected void updateLocalData(ResultSet resultSet) throws SQLException
	{
    	mName = resultSet.getString("NAME");
    	mOwner = resultSet.getString("OWNER");
    	mType = 
           StyleUtils.getTypeCodeFromName(resultSet.getString("TYPE"));
    	mDescription = resultSet.getString("DESCRIPTION");
    	mCLOBSVG = resultSet.getClob("DEFINITION");
    	mBLOBImage = resultSet.getBlob("IMAGE");
    	
    	try
    	{
    		// JDBC LOB positions start at 1, so getSubString(1, length) reads the whole
    		// definition; the long length is cast to int.
    		mSVGData = new StringBuffer(mCLOBSVG.getSubString(
                                        1, (int)mCLOBSVG.length()));
    	}
    	catch(SQLException se)
    	{
    		// A failed read is printed and leaves mSVGData null instead of failing the whole row.
    		se.printStackTrace();
    		mSVGData = null;
    	}

		// A null IMAGE column gives null image bytes.
		if( mBLOBImage == null)mImageData = null;
    	else
    	{
    		try
    		{
                // images shorter than 5 bytes are treated as absent
                if (mBLOBImage.length() < 5){
                    mImageData = null;
                }else{
        	        // Reads the whole BLOB from position 1: a 1200-byte image gives a 1200-byte
        	        // array, while a 4-byte one was set to null above.
        	        mImageData = mBLOBImage.getBytes(1, (int)mBLOBImage.length()); 
                }
    		}
    		catch(SQLException se)
    		{
    			// A failed image read is printed and leaves the image null, so the rest of the row
    			// is still used.
    			se.printStackTrace();
    			mImageData = null;
    		}
    	}

	}

	/**
	 * Applies the same row mapping to mResultSet held by the base table.
	 */
	protected void updateLocalData() throws SQLException
	{
		updateLocalData(mResultSet);
	}

	/**
	 * Rows can't be written through this class: update, insert and delete each always throw
	 * SQLException.
	 */
	public int update() throws SQLException 
	{
    	throw new SQLException("update not supported on ALL_SDO_STYLES");
	}

    public int insert() throws SQLException
	{
    	throw new SQLException("insert not supported on ALL_SDO_STYLES");
	}

    public int delete() throws SQLException
	{
    	throw new SQLException("delete not supported on ALL_SDO_STYLES");
	}
    
    /**
     * Lists style names owned by mUser, upper-cased, sorted by name and optionally limited to one
     * TYPE value, which is bound without case change. Errors are logged, not thrown. The result is
     * null when no connection is obtained or the failure comes before the list is made. A later
     * failure returns the names read so far.
     */
    public java.util.List getStyleNames(String styleType)
    {
        List styleNames = null;
        Connection con = null;
        PreparedStatement selectStyleNames = null;
        ResultSet result = null;
        String query = null;
            try
            {
                    con = DSUtil.getDBConnection(mDataSource, null);
                    if(con != null)
                    {
                        styleNames = new ArrayList();
                        String loggedUser = mUser;
                        if(styleType == null)
                            query = "select name from all_sdo_styles where owner=? order by name";
                        else
                            query = "select name from all_sdo_styles where owner=? and type=? order by name";
                        selectStyleNames = con.prepareStatement(query);
                        selectStyleNames.setString(1,loggedUser.toUpperCase());
                        if(styleType != null)
                            selectStyleNames.setString(2,styleType);
                        result = selectStyleNames.executeQuery();
                        while(result.next())
                            styleNames.add(result.getString(1));
                    }
            }
            catch(Exception ex)
            {
                log.severe(ex.getMessage());
            }
            finally
            {
                // Close failures are logged for the result set and statement; a failed connection
                // close is ignored.
                try{if (result!=null)result.close();}
                catch(SQLException se){log.severe(se.getMessage());};
                try{if (selectStyleNames!=null)selectStyleNames.close();}
                catch(SQLException se){log.severe(se.getMessage());};
                try{if (con!=null)con.close();}
                catch(SQLException se){}
            }
            return styleNames; 
    }
    /**
     * Same "owner:name" parsing as getStyleObject.
     */
    public StyleRowData getStyleData(String name)throws DataException
    {
        if( name == null)return null;
        String user = mUser;
        if( name.indexOf(':') > 0 )
        {
            int index = name.indexOf(':');
            String owner = name.substring(0,index);
            name = name.substring(index+1,name.length());
            return getStyleData(name, owner, false);
        }
        return getStyleData(name, user, true);
    }
    /**
     * Same schema choice and query as the three-argument getStyleObject, but returns the row's
     * fields as plain data without building a Style.
     */
    public StyleRowData getStyleData(String name, String owner, boolean useCurrentSchema) 
                throws DataException
    {
        if( name == null)return null;
        Connection      con             = null;
        PreparedStatement pstmt                         = null;
        ResultSet       resultSet               = null;

        try
        {
            con = DSUtil.getDBConnection(mDataSource, null);
            String userSchema = owner;
            if (useCurrentSchema){
                userSchema = Util.getCurrentSchema(con, null);
                if (userSchema==null) userSchema = owner;
            }
            pstmt = con.prepareStatement("select * from all_sdo_styles where name=? and owner=?");

            pstmt.setString(1, name.toUpperCase());
            pstmt.setString(2, userSchema.toUpperCase());
            resultSet = pstmt.executeQuery();

            if (!resultSet.next())
            {
                log.warning("Cannot find style named "+name+" of "+
                            owner+" in all_sdo_styles");
                return null;
            }

            // The fields are copied into the StyleRowData inside the try, so the value is complete
            // before the finally block closes the resources.
            updateLocalData(resultSet);
            StyleRowData srd = new StyleRowData();
            srd.name = mName;
            srd.description = mDescription;
            // Unlike getStyleObject, the row is returned as raw data; a null definition is
            // returned as null.
            srd.definition = mSVGData == null ? null : mSVGData.toString();
            srd.geometry = mGeometry;
            srd.image = mImageData;
            return srd;
        }
        catch(SQLException se)
        {
            se.printStackTrace();
            throw new DataException(se);
        }
        finally{
            try{if (resultSet!=null)resultSet.close();}
                    catch(SQLException se){};
            try{if (pstmt!=null)pstmt.close();}
                    catch(SQLException se){};
            try{if (con!=null)con.close();}
                    catch(SQLException se){};
        }
    }
}
