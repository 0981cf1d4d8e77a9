/*
 * Each style is made by turning its type name into a type code and handing that code and the
 * definition to the factory. An area, a line, a marker and a text style are drawn onto one shared
 * 120-pixel ARGB image, and the checks read colours inside each shape and transparency just
 * outside it. Two smaller tests check that an area with only a stroke does not fill with the paint
 * already set on the graphics, and that an area body without a class gives the default area
 * definition.
 */
package oracle.sdovis.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.StyleFactory;

import org.junit.jupiter.api.Test;

/**
 * Draws an area, a line, a marker and a text style, each made from its XML definition through
 * StyleFactory, onto an image and checks the pixels.
 */
class StyleApplyTest
{
  private static Style make(String type, String definition) throws Exception
  {
    return StyleFactory.createStyleObject(StyleUtils.getTypeCodeFromName(type), definition, null);
  }

  @Test
  void drawsStylesMadeFromTheirDefinitions() throws Exception
  {
    BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();

    Style area = make("AREA", "<svg width=\"1in\" height=\"1in\"><g class=\"area\" "
                      + "style=\"stroke:#000000;fill:#ff0000\"><rect/></g></svg>");
    // The square spans 10 to 50, so 30,30 lies inside the red fill and 10,30 on the black border.
    area.apply(null, g, new Rectangle2D.Double(10, 10, 40, 40), 3, null);

    Style line = make("LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\" "
                      + "style=\"fill:#0000ff;stroke-width:6\"/></svg>");
    // A 6-pixel line along y=80 covers about 77 to 83, so 60,90 stays transparent.
    line.apply(null, g, new Line2D.Double(10, 80, 110, 80), 2, null);

    Style marker = make("MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
                        + "style=\"width:12;height:12;fill:#00ff00\"><circle r=\"6\"/></g></svg>");
    marker.resolveStyles(null, null);
    // Centred at 90,30 with width 12, the marker spans 84 to 96, so 105,30 stays transparent.
    marker.apply(null, g, 90f, 30f, null);

    StyleText text = (StyleText)make("TEXT", "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
                       + "style=\"font-family:Dialog;font-size:20pt;font-weight:bold;"
                       + "fill:#000000\">Hello</g></svg>");
    // The text drawn is the WWW passed here, not the Hello in the definition.
    text.apply(g, 60f, 105f, "WWW", null);
    g.dispose();

    assertEquals(new Color(255, 0, 0), new Color(img.getRGB(30, 30), false));
    assertEquals(new Color(0, 0, 0), new Color(img.getRGB(10, 30), false));
    assertEquals(new Color(0, 0, 255), new Color(img.getRGB(60, 80), false));
    // Shifting right by 24 keeps only the alpha byte, and zero means nothing was drawn on that
    // pixel.
    assertEquals(0, img.getRGB(60, 90) >>> 24, "the line is 6 pixels wide");
    assertEquals(new Color(0, 255, 0), new Color(img.getRGB(90, 30), false));
    assertEquals(0, img.getRGB(105, 30) >>> 24, "the marker is 12 pixels wide");

    // Counts mostly opaque, pure black pixels in a box around the text point 60,105.
    int dark = 0;
    for (int x = 35; x < 85; x++)
      for (int y = 92; y < 118; y++)
        if ((img.getRGB(x, y) >>> 24) > 128 && (img.getRGB(x, y) & 0xffffff) == 0)
          dark++;
    assertTrue(dark > 40, "the text is drawn in black around its point");
  }

  @Test
  void anAreaWithOnlyABorderLeavesItsInsideAsItWas() throws Exception
  {
    BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    // the paint an earlier feature left behind
    g.setPaint(Color.RED);
    make("AREA", "<svg width=\"1in\" height=\"1in\"><g class=\"area\" style=\"stroke:#000000\"><rect/></g></svg>")
      .apply(null, g, new Rectangle2D.Double(10, 10, 40, 40), 3, null);
    // Zero is a fully transparent pixel, so the red paint left on g was not used to fill the
    // square.
    assertEquals(0, img.getRGB(30, 30));
    assertEquals(Color.BLACK.getRGB(), img.getRGB(10, 30));
  }

  @Test
  void anAreaBodyWithoutAClassGivesTheDefaultArea() throws Exception
  {
    Style area = make("AREA", "<svg width=\"1in\" height=\"1in\"><g style=\"fill:#ff0000\"/></svg>");
    assertEquals(new StyleArea().getDefinition(), area.getDefinition());
  }
}
