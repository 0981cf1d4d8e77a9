package oracle.mapviewer.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The features of one theme as streamed to a client: its name, feature descriptor, SRID (taken
 * from the first feature with one unless set), whether that SRID is geodetic, and the MBR of all
 * feature geometries.
 */
public class FeatureGroup implements Serializable
{
  static final long serialVersionUID = 2049736512830197645L;

  protected String name;
  protected FeatureDescriptor type;
  protected ArrayList features;
  protected int srid = 0;
  protected boolean geodeticSrid = false;
  protected double[] mbr;

  /**
   * @param capacity the expected number of features
   * @param name the group's (theme's) name
   */
  public FeatureGroup(int capacity, String name)
  {
    this.features = new ArrayList(Math.max(capacity, 0));
    this.name = name;
  }

  public String getName() { return name; }
  public FeatureDescriptor getType() { return type; }
  public void setType(FeatureDescriptor type) { this.type = type; }
  public List getFeatures() { return features; }
  public int getSrid() { return srid; }
  public void setSrid(int srid) { this.srid = srid; }
  public boolean isGeodeticSrid() { return geodeticSrid; }
  public void setIsGeodeticSrid(boolean g) { geodeticSrid = g; }

  /** The MBR {minx, miny, maxx, maxy} of the features' geometries, or null when none has one. */
  public double[] getMbr() { return mbr; }

  /** Adds a feature, taking the SRID from it when the group has none and growing the MBR. */
  public void addFeature(SimpleFeatureI f)
  {
    if (f == null)
      return;
    features.add(f);
    SimpleGeometry g = f.getGeometry();
    if (g == null)
      return;
    if (srid <= 0 && g.getSrid() > 0)
      srid = g.getSrid();
    double[] m = g.getMbr();
    if (m == null && g.getOrdinates() != null && g.getOrdinates().length >= 2) {
      double[] o = g.getOrdinates();
      int d = g.getDim() > 0 ? g.getDim() : 2;
      m = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      for (int i = 0; i + 1 < o.length; i += d) {
        m[0] = Math.min(m[0], o[i]);
        m[1] = Math.min(m[1], o[i + 1]);
        m[2] = Math.max(m[2], o[i]);
        m[3] = Math.max(m[3], o[i + 1]);
      }
    }
    else if (m == null && !Double.isNaN(g.getX()))
      m = new double[] {g.getX(), g.getY(), g.getX(), g.getY()};
    if (m == null || m.length < 4)
      return;
    if (mbr == null)
      mbr = new double[] {m[0], m[1], m[2], m[3]};
    else {
      mbr[0] = Math.min(mbr[0], m[0]);
      mbr[1] = Math.min(mbr[1], m[1]);
      mbr[2] = Math.max(mbr[2], m[2]);
      mbr[3] = Math.max(mbr[3], m[3]);
    }
  }
}
