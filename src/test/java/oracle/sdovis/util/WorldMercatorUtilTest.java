package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class WorldMercatorUtilTest {

  @Test
  void lonLatToMetresAndBack() {
    // 10E 45N on the WGS 84 world Mercator: x = a * lon in radians, y from the ellipsoidal formula
    Point2D m = WorldMercatorUtil.geodeticToMercator(10, 45, null);
    assertEquals(1113194.908, m.getX(), 0.01);
    assertEquals(5591295.918, m.getY(), 0.01);

    Point2D g = WorldMercatorUtil.mercatorToGeodetic(m.getX(), m.getY(), null);
    assertEquals(10, g.getX(), 1e-9);
    assertEquals(45, g.getY(), 1e-9);
  }
}
