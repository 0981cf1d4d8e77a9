/*
 * Checks the XML that BarChartStyleModel writes: the bar size with its units, the minimum and
 * maximum even when given in reverse order, the stroke colour with its alpha as a separate
 * opacity, and each bar's name escaped, with the colour left out when it is null.
 */
package oracle.mapviewer.share.stylex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition2D;

import org.junit.jupiter.api.Test;

class BarChartStyleModelTest {
  @Test
  void writesSizesColoursAndEscapedNamesOfItsBars() {
    BarChartStyleModel m = new BarChartStyleModel(new BarInfo[] {
      new BarInfo("POP<1990", new Color(255, 0, 0)), new BarInfo("POP_2000", null) });
    m.setBarSize(SizeDefinition2D.parse("12.50km", "3km"));
    // Given as 10 then 2, yet written as min 2.0 and max 10.0.
    m.setMinMaxValues(10, 2);
    m.setStrokeColor(new Color(0, 0, 255, 128));

    String xml = m.toXMLString();

    assertTrue(xml.contains("<BarChartStyle width=\"12.5km\" height=\"3.0km\" share_scale=\"true\""), xml);
    assertTrue(xml.contains("min_value=\"2.0\" max_value=\"10.0\""), xml);
    assertTrue(xml.contains("stroke=\"#0000ff\" stroke-opacity=\"128\""), xml);
    assertTrue(xml.contains("<Bar name=\"POP&lt;1990\" color=\"#ff0000\" />"), xml);
    assertTrue(xml.contains("<Bar name=\"POP_2000\" />"), xml);
  }
}
