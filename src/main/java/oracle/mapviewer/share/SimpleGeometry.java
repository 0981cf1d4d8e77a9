package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A geometry in its SDO form as streamed to a client: gtype, SRID, point (x, y, z; NaN when
 * none), element info and ordinates, with its dimension, LRS dimension and, once known, its MBR
 * {minx, miny, maxx, maxy}.
 */
public class SimpleGeometry implements Serializable
{
  static final long serialVersionUID = -4390829112806127040L;

  public int dim = 2;
  public int gtype;
  public int srid;
  public double x = Double.NaN;
  public double y = Double.NaN;
  public double z = Double.NaN;
  public int[] elemInfo;
  public double[] ordinates;
  public int linfo;
  public double[] mbr;

  public int getDim() { return dim; }
  public int getGtype() { return gtype; }
  public void setGtype(int gtype) { this.gtype = gtype; }
  public int getSrid() { return srid; }
  public void setSrid(int srid) { this.srid = srid; }
  public double getX() { return x; }
  public void setX(double x) { this.x = x; }
  public double getY() { return y; }
  public void setY(double y) { this.y = y; }
  public void setZ(double z) { this.z = z; }
  public int[] getElemInfo() { return elemInfo; }
  public void setElemInfo(int[] elemInfo) { this.elemInfo = elemInfo; }
  public double[] getOrdinates() { return ordinates; }
  public void setOrdinates(double[] ordinates) { this.ordinates = ordinates; }
  public void setLinfo(int linfo) { this.linfo = linfo; }
  public double[] getMbr() { return mbr; }
  public void setMbr(double[] mbr) { this.mbr = mbr; }

  /** True for a point whose element info has an orientation triplet (etype 1, interpretation 0). */
  public boolean isOrientedPoint()
  {
    return gtype % 10 == 1 && hasOrientation();
  }

  /** True for a multipoint whose element info has orientation triplets. */
  public boolean isOrientedMultiPoint()
  {
    return gtype % 10 == 5 && hasOrientation();
  }

  private boolean hasOrientation()
  {
    if (elemInfo == null)
      return false;
    for (int i = 0; i + 2 < elemInfo.length; i += 3)
      if (elemInfo[i + 1] == 1 && elemInfo[i + 2] == 0)
        return true;
    return false;
  }

  /** True for a polygon given as one circle (etype 1003 or 2003, interpretation 4). */
  public boolean isCircle()
  {
    return gtype % 10 == 3 && elemInfo != null && elemInfo.length == 3 &&
           elemInfo[1] % 1000 == 3 && elemInfo[2] == 4;
  }

  /** True for a polygon given as one optimized rectangle (interpretation 3). */
  public boolean isRectangle()
  {
    return gtype % 10 == 3 && elemInfo != null && elemInfo.length == 3 &&
           elemInfo[1] % 1000 == 3 && elemInfo[2] == 3;
  }
}
