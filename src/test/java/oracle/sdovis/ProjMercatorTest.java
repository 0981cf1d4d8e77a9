/*
 * Projects a longitude/latitude point with a spherical Mercator and inverts it back. The test
 * checks the projected metres and the round trip to within 1e-9 degrees.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProjMercatorTest {

  @Test
  void pointProjectedAndBack() {
    // a sphere of the WGS 84 semi-major axis centred on 0, 0: the spherical ("web") Mercator
    ProjMercator proj = new ProjMercator(6378137, 0, 0);
    // x = R·λ = 6378137 × (10 × π / 180) ≈ 1113194.908. y = R·ln tan(45° + 45°/2) = 6378137 × ln
    // tan 67.5° ≈ 5621521.486.
    JSDOGeometry xy = SRS.proj(new JSDOGeometry(10, 45, 8307), proj, 3857);
    assertEquals(3857, xy.getSRID());
    double[] p = xy.getPoint();
    assertEquals(1113194.908, p[0], 0.01);
    assertEquals(5621521.486, p[1], 0.01);

    Proj.P2 lonLat = new Proj.P2();
    // inverse reports success through its return value and writes longitude to x and latitude to y
    // of the P2 passed in.
    assertTrue(proj.inverse(p[0], p[1], lonLat));
    assertEquals(10, lonLat.x, 1e-9);
    assertEquals(45, lonLat.y, 1e-9);
  }
}
