/*
 * Holds the settings for a shaded-relief theme, which renders a wrapped GeoRaster theme by ray
 * tracing. It stores display size, bounce count, weight, a perspective camera, a background
 * colour, ambient light and lights. Every constructor must call setStandardRTParams before
 * creating the camera, because that call fills the direction and up vectors the camera uses.
 * Materials and the group stay null in every constructor. Style, label and column queries return
 * null, and the XML definition is empty.
 */
package oracle.sdovis.theme;

import javax.vecmath.Vector3d;

import oracle.mapviewer.share.Field;
import oracle.sdovis.raytracing.Camera;
import oracle.sdovis.raytracing.DirectionalLight;
import oracle.sdovis.raytracing.Group;
import oracle.sdovis.raytracing.LightSource;
import oracle.sdovis.raytracing.Material;
import oracle.sdovis.raytracing.PerspectiveCamera;

public class ShadedReliefThemeDefinition extends ThemeDefinition {
	
	private static final java.util.logging.Logger log =
		oracle.mapviewer.share.util.LogFactory.
		getLogger(oracle.mapviewer.share.util.LogFactory.LoggerEnum.
			  SDOVIS);
	/**
	 * Supplies the base table, key column and raster column reported by getBasicThemeInfo.
	 */
	private GeoRasterThemeDefinition grdef;
	private int dispW; // display-width of the rendered image
	private int dispH; // display-height of the rendered image
	private int bounces;
	private int weight;
	private String rtParams;
	private Camera cam;
	private Group gr;
	private Vector3d camDirection;
	private Vector3d camUp;
	private Vector3d bkgColor;
	private Vector3d bkgAmbientLight;
	private LightSource[] lights;
	private Material[] materials;
	
	/**
	 * Leaves dispW and dispH at 0.
	 */
	public ShadedReliefThemeDefinition(String name, GeoRasterThemeDefinition grdef, 
					   Vector3d camPosition, double vAngle, int bounces, int weight) {
		this.name = name;
		this.grdef = grdef;
		this.bounces = bounces;
		this.weight = weight;
		
		// Must precede the camera construction; otherwise camDirection and camUp would still be
		// null.
		setStandardRTParams();
		
		this.cam = new PerspectiveCamera(camPosition, camDirection,
						 camUp, vAngle);
		this.materials = null;
		this.gr = null;
	}
	
	public ShadedReliefThemeDefinition(String name, GeoRasterThemeDefinition grdef,
					   Vector3d camPosition, double vAngle, int dispW, int dispH, 
					   int bounces, int weight) {
		this.name = name;
		this.grdef = grdef;
		this.dispW = dispW;
		this.dispH = dispH;
		this.bounces = bounces;
		this.weight = weight;
		
		setStandardRTParams();
		
		this.cam = new PerspectiveCamera(camPosition, camDirection,
						 camUp, vAngle);
		this.materials = null;
		this.gr = null;
	}
	
	public ShadedReliefThemeDefinition(String name, String ownerName, String tableName,
					   String rasterColumnName, String tableNameRdt, 
					   String valueColumnNameGeorRdt, String idColumnName,
					   String whereClause, Vector3d camPosition, double vAngle, 
					   int dispW, int dispH, int bounces, int weight) {
		this.name = name;
		// Builds the wrapped GeoRaster definition from the given table details rather than taking
		// an existing one.
		this.grdef = new GeoRasterThemeDefinition(name, ownerName, tableName, rasterColumnName,
							  tableNameRdt, valueColumnNameGeorRdt, idColumnName,
							  whereClause);
		this.dispW = dispW;
		this.dispH = dispH;
		this.bounces = bounces;
		this.weight = weight;
		
		setStandardRTParams();
		
		this.cam = new PerspectiveCamera(camPosition, camDirection,
						 camUp, vAngle);
		this.materials = null;
		this.gr = null;
	}
	
	/**
	 * Sets a camera looking along -Y with +Z up, a mid-grey background of 0.5 and ambient light of
	 * 0.3. Adds one directional light pointing along (0,-1,-1) with intensity 0.3. Calling it
	 * again replaces these values but not a camera already built.
	 */
	public void setStandardRTParams() {
		this.camDirection=new Vector3d(0.0, -1.0, 0.0);
		this.camUp=new Vector3d(0.0, 0.0, 1.0);
		this.bkgColor=new Vector3d(0.5,0.5,0.5);
		this.bkgAmbientLight=new Vector3d(0.3,0.3,0.3);
		this.lights=new LightSource[1];
		Vector3d lightDir=new Vector3d(0,-1,-1);
		Vector3d lightColor=new Vector3d(0.3,0.3,0.3);
		this.lights[0]=new DirectionalLight(lightDir,lightColor);
	}
	
	public int getWeight() {
		return weight;
	}
	
	public int getBounces() {
		return bounces;
	}
	
	public int getDispW() {
		return dispW;
	}
	
	public int getDispH() {
		return dispH;
	}
	
	public Camera getCamera() {
		return this.cam;
	}
	
	public Group getGroup() {
		return this.gr;
	}
	
	public Vector3d getBackgroundColor() {
		return this.bkgColor;
	}
	
	@Override
	public String getThemeType() {
	    return "SHADED_RELIEF";
	}
	
	public Vector3d getAmbientLight() {
		return this.bkgAmbientLight;
	}
	
	public LightSource[] getLights() {
		return this.lights;
	}
	
	/**
	 * i must lie within the lights array, whose length is 1 after setStandardRTParams.
	 */
	public LightSource getLight(int i) {
		return this.lights[i];
	}
	
	public Material[] getMaterials() {
		return this.materials;
	}
	
	public Material getMaterial(int i) {
		return this.materials[i];
	}
	
	public ThemeDefinition getGeorDef() {
		return (ThemeDefinition)this.grdef;
	}
	
	@Override
	public String getXMLDefinition() {
		return "";
	}
	
	/**
	 * Table, key column and spatial column come from the GeoRaster definition, while the name and
	 * SRID come from this definition.
	 */
	@Override
	public BasicThemeInfo getBasicThemeInfo() {
		BasicThemeInfo bti = new BasicThemeInfo();
		bti.setName(this.getName());
		bti.setBaseTable(this.grdef.getBaseTable());
		bti.setType("SHADED_RELIEF");
		bti.setKeyColumn(this.grdef.mKeyColumn);
		bti.setSrid(this.getSrid());
		bti.setSpatialColumn(grdef.getGeoRasterColumn());
		return bti;
	}
	
	@Override
	public String[] getRenderingStyles() {
		return null;
	}
	
	@Override
	public String[] getLabelingStyles() {
		return null;
	}
	
	@Override
	public String[] getHighlightStyles() {
		return null;
	}
	
	@Override
	public String[] getLabelColumns() {
		return null;
	}
	
	@Override
	public Field[] getDistinctAttrColumns() {
		return null;
	}
}
