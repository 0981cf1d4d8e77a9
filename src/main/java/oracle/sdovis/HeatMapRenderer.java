package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.sam.HeatMapCore;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.HeatMapStyleModifiers;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.ThemeUtils;
import oracle.sdovis.util.Util;

/**
 Heat map rendering utilities.
 */
public class HeatMapRenderer {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   Render the heat map.
   @param g the graphics context
   @param t theme
   @param vc visualization context
   */
  public static void renderHeatMap(Graphics2D g,
                                   Theme t,
                                   VisContext vc) {
    log.finest("Heat map processing started for theme " + t.getName() + ".");
    long startTime = System.currentTimeMillis();

    HeatMapStyle hms = getStyle(t, vc);

    if (hms == null) {
      log.warning("Heat map style not found or null.");
      return;
    }

    if (t.size() == 0) {
      log.finest("No data points found.");
      return;
    }
    
    final HeatMapStyleModel model = (HeatMapStyleModel)hms.getModel();

    final Rectangle2D deviceWindow = vc.getDeviceWindow();

    // Determine number of grid cells in x and y directions
    final double gridSampleFactor = model.getGridSampleFactor();
    // Grid dimensions are truncated to whole cells. For example, an 800 px wide window with a
    // sample factor of 4 gives 200 cells.
    final int gridWidth = (int)(deviceWindow.getWidth() / gridSampleFactor);
    final int gridHeight = (int)(deviceWindow.getHeight() / gridSampleFactor);
    double spotLightRadius = model.getSpotLightRadius();

    final HeatMapStyleModifiers hsm = (HeatMapStyleModifiers)
      hms.convertToPixelSize(vc);
    // The pixel-size conversion overrides the model's radius when it yields modifiers. Otherwise
    // the model value is used as is.
    if (hsm != null) {
      spotLightRadius = hsm.getSpotLightRadius();
    }

    log.finest("Heat map info: grid width=" + gridWidth + ",grid height=" +
               gridHeight + ", spotlight radius=" + spotLightRadius);

    HeatMapCore hc = new HeatMapCore(gridWidth, gridHeight, model, spotLightRadius);
    hc.setDataTheme(t, vc);

    // Logical/geographical device window, not window
    hc.setCoordBounds(deviceWindow.getMinX(), deviceWindow.getMaxX(),
                       deviceWindow.getMinY(), deviceWindow.getMaxY());

    // A failed computation is logged and the theme is skipped, so nothing is drawn for it.
    try {
      // Compute and get the results.
      hc.computeHeatMap();
    } catch (Exception e) {
      log.log(Level.SEVERE, "Error while computing heat map for theme: " +
              t.getName() + ".", e);
      return;
    }

    // The grid image is stretched to the device window; when a mask is used, first in masking().
    drawComputedHeatMap(g, hc, model, vc, spotLightRadius);

    long endTime = System.currentTimeMillis();

    log.finest("Total time spent computing and rendering heat map for theme " +
               t.getName() + ": " + (endTime-startTime) + "ms.");
    log.finest("Heat map processing completed for theme " + t.getName() + "...");
  }

  /**
   Get heat map style info required to render this theme.
   @param t theme
   @param vc visualization context
   @return style
   */
  private static HeatMapStyle getStyle(Theme t, VisContext vc) {
    Style style;
    StyledFeature sf = null;
    HeatMapStyle hms;
    ThemeDefinition td = t.getDefinition();

    ThemeStyleInfo[] list = td.getStyleList(vc);
    if (list == null) {
      return null;
    }

    ThemeStyleInfo ti = null;
    for (int i = 0; i < list.length; i++) {
      ti = list[i];
      if (ti.isRendering()) {
        style = MapMaker.getStyleWithName(ti.getName(),
                                          td.getDataSourceName(), vc);
        // The first rendering style that is a HeatMapStyle wins. Other styles in the list are
        // ignored.
        if (style != null && style instanceof HeatMapStyle) {
          return (HeatMapStyle)style;
        }
      }
    }

    // No theme style found, check the feature

    try {
      // The fallback looks only at the first feature's style.
      sf = t.getStyledFeature(0);
      if (sf == null) {
        return null;
      }
    } catch (Exception e) {
      log.warning("cannot get a styled feature from theme " + t.getName());
      return null;
    }

    style = sf.getFeatureStyle();
    if (style == null) {
      style = MapMaker.getStyleWithName(sf.getFeatureStyleName(),
                                        sf.getDataSource(), vc);
    }
    if (!(style instanceof HeatMapStyle)) {
      return null;
    }

    // Only a heat map style reaches this cast; any other feature style yields null above.
    hms = (HeatMapStyle)style;
    return hms;
  }

  /**
   Extract event points from theme.
   @param t theme
   @param vc visualization context
   @return event points
   */
  private static double[][] getEventPoints(Theme t, VisContext vc) {
    Point2D pt = null;
    StyledFeature sf;
    ArrayList list = new ArrayList(t.size());
    for (int i = 0; i < t.size(); i++) {
      sf = t.getStyledFeature(i);
      // Features outside the query window or without a point location are dropped, so the result
      // may be shorter than t.size().
      if (sf == null || !VectorRenderer.visible(sf, vc.getQueryWindow())) {
        continue;
      }

      pt = VectorRenderer.getPointOfPointFeature(sf, vc);
      if (pt == null) {
        continue;
      }

      double[] item = {pt.getX(), pt.getY()};
      list.add(item);
    }

    double[][] results = new double[list.size()][];
    for (int i = 0; i < list.size(); i++) {
      results[i] = (double[])list.get(i);
    }

    log.finest("Heat map theme " + t.getName() + " contains " +
               results.length + " points.");

    return results;
  }

  /**
   Draw the heat map to the graphics context.
   @param g the graphics context
   @param hc heat map core
   @param model heat map style model
   @param vc visual context
   @param spotLightRadius HM spotlight radius.
   */
  public static void drawComputedHeatMap(Graphics2D g,
                                         HeatMapCore hc,
                                         HeatMapStyleModel model,
                                         VisContext vc,
                                         double spotLightRadius) {

    BufferedImage bi;
    BufferedImage bi2;
    BufferedImage maskbi = null;
    String maskingTheme;

    Color colors[] = model.createGradientColors();
    bi = drawData(hc, colors, spotLightRadius);
    
    maskingTheme = model.getContainerThemeName();
    maskbi = drawMaskTheme(maskingTheme, vc);
    if (maskbi != null) {
      bi2 = masking(bi, maskbi);
    } else {
      bi2 = bi;
    }
    
    // The grid-sized image (or the masked one, already of the window's size) fills the window.
    g.drawImage(bi2, 0, 0, (int)vc.getDeviceWindow().getWidth(),
                (int)vc.getDeviceWindow().getHeight(), null);
    
    if (bi != null) {
    	bi.flush();
    	bi = null;
    }
    if(maskbi != null) {
    	maskbi.flush();
    	maskbi = null;
    }
    if(bi2 != null) {
    	bi2.flush();
    	bi2 = null;
    }
  }

  /**
   Draw heat map to an image buffer with ARGB values.
   @param hc heat map core
   @param colors color gradient, list
   @param spotLightRadius spot light radius, in pixels
   @return a buffered image
   */
  private static BufferedImage drawData(HeatMapCore hc,
                                        Color[] colors,
                                        double spotLightRadius) {
    Color c;
    long invalidCount = 0;

    final BufferedImage bi = new BufferedImage(hc.getGridWidth(), hc.getGridHeight(),
      BufferedImage.TYPE_INT_ARGB);
    
    Graphics2D bg = bi.createGraphics();

    // Method 3 paints overlapping radial alpha spots and then recolors them. Every other method
    // asks the core for a gradient color per cell.
    if (hc.getStyleModel().getMethod() == 3) {
      // This method uses an alpha gradient
      double grid[][] = hc.getGrid();

      // Pass 1 - draw alphas to the buffered image
      for (int x = 0; x < hc.getGridWidth(); x++) {
        for (int y = 0; y < hc.getGridHeight(); y++) {
          // Pass 1 must finish over the whole grid before pass 2 reads any pixel back, because
          // neighbouring spots blend into each cell.
          drawAlpha(x, y, grid[x][y], spotLightRadius, hc.getMaxGridCellValue(), bg);
          
        }
      }

      int alpha;

      // Pass 2 - replace alphas with actual colors
      for (int x = 0; x < hc.getGridWidth(); x++) {
        for (int y = 0; y < hc.getGridHeight(); y++) {
          int rgb = bi.getRGB(x, y);

          alpha = (new Color(rgb)).getAlpha();

          // Takes the top 8 bits of the packed ARGB value, so alpha is always 0..255 and the check
          // below never fires. The Color built just above is overwritten and has no effect.
          alpha = rgb >>> 24;
          if (alpha < 0)
            alpha = 0;

          // Alpha indexes the gradient directly, so a gradient with fewer than 256 colors is
          // clamped at its last entry. For example, with 64 colors an alpha of 200 maps to
          // colors[63].
          if (alpha >= colors.length) {
              alpha = colors.length - 1;
          }

          // The fill uses the default SrcOver composite, so a translucent gradient color is
          // blended over the alpha pixel already in the cell rather than replacing it.
          bg.setColor(colors[alpha]);
          bg.fillRect(x, y, 1, 1);
        }
      }
    } else {
      for (int x = 0; x < hc.getGridWidth(); x++) {
        for (int y = 0; y < hc.getGridHeight(); y++) {
          // Get gradient color closest to the value
          c = hc.getMatchingColor(x, y, colors, spotLightRadius);
          if (c == null) {
              //invalid color, will show the color gray
              c = Color.gray;
              // At most ten warnings are logged, followed by a single note that more are hidden.
              // The counter keeps rising so that note is logged only once.
              if (invalidCount < 10) {
                  log.warning("invalid data range found.");
              } else if (invalidCount == 10) {
                  log.warning("invalid data range found. hiding more warnings like this... ");
              }
              invalidCount++;
          }
          bg.setColor(c);
          bg.fillRect((int)Math.ceil(x), (int)Math.ceil(y), 1, 1);
        }
      }
    }

    bg.dispose();
    
    return bi;
  }

  /**
   Draw spotlight alpha blend circle to graphics context.
   @param x centre x
   @param y centre y
   @param gridval grid cell value
   @param radius radius, in pixels
   @param maxGridValue max grid cell value
   @param bg graphics context
   */
  private static void drawAlpha(int x,
                                int y,
                                double gridval,
                                double radius,
                                double maxGridValue,
                                Graphics2D bg) {
    // Empty cells paint nothing. This also skips a division of zero by maxGridValue when the whole
    // grid is empty.
    if (gridval == 0) {
      return;
    }

    // RadialGradientPaint rejects a radius that is not positive, so a spotlight radius below 1
    // pixel throws here once it is truncated to int.
    RadialGradientPaint rgp =
      new RadialGradientPaint(new Point2D.Double(x, y), (int)radius,
                              new float[] {0f, 1f},
                              new Color[]{new Color(0f, 0f, 0f,
                                                    (float)(gridval / maxGridValue)),
                                          new Color(0f, 0f, 0f, 0f)});
    int ox = (int)(x - radius);
    int oy = (int)(y - radius);
    int wh = (int)(radius * 2);

    bg.setPaint(rgp);
    bg.fillRect(ox, oy, wh, wh); 
  } 

  /**
   Render masking theme and get it's corresponding image buffer.
   @param maskingThemeName masking theme name in the list
   @param vc visualization context
   @return image buffer
   */
  private static BufferedImage drawMaskTheme(String maskingThemeName,
                                             VisContext vc) {
    final String dsName = vc.getMasterDataSourceName();

    try {
      final Theme t = ThemeUtils.loadPredefinedGeometryTheme(
        maskingThemeName, dsName, vc);

      if (t == null) {
        log.severe("Cannot load predefined geom theme " +
                   maskingThemeName + " from data source " + dsName + ".");
        return null;
      }

      final Rectangle2D adjustedBox =
        validateQueryBox(vc.getQueryWindow(), t, vc, dsName);

      final LoadThemeData2 ltd = new LoadThemeData2(t, adjustedBox, vc);
      ltd.run();

      final StyledFeature[] sfArray = t.getStyledFeatures();

      forceBlackStyle(sfArray);

      return renderMaskThemeFeatures(sfArray, vc);
    } catch (Exception e) {
      log.log(Level.SEVERE, "Exception loading or rendering heat map container theme.",
              e);
    }

    return null;
  }

  // Adjust query MBR for masking theme
  static Rectangle2D validateQueryBox(final Rectangle2D box,
                                      final Theme maskTheme,
                                      final VisContext vc,
                                      final String dsName) {
    final int contSRID = maskTheme.getDefinition().getSrid();
    final int mapSRID = vc.getMasterSRID();

    // A mask theme in the map's SRID needs no transform. On any failure below, the untransformed
    // box is returned.
    if (mapSRID == contSRID || box == null) {
      // No adjustment required
      return box;
    }

    Connection conn = null;
    boolean isOracleDB = true;

    try {
      conn = DSUtil.getDBConnection(dsName, vc);
      if (conn==null) {
        vc.processDataError(null, log,
                            "Cannot obtain connection for data source: " +
                            dsName + ". Max connection limit reached?");
        return box;
      }
    } catch (Exception e) {
      log.severe("Exception when obtaining connection for data source: " +
                 dsName);
      return box;
    } 

    try {
      // The MBR transform runs only against a database whose product name contains ORACLE,
      // compared case-insensitively.
      if (conn.getMetaData().getDatabaseProductName().toUpperCase()
          .indexOf("ORACLE")<0) {
        isOracleDB = false;
      }

      if (!isOracleDB) {
        log.warning("Non-Oracle DB found; no query window transformation will be performed.");
        return box;
      }
      double[] mbr = new double[4];
      mbr[0] = box.getMinX();
      mbr[1] = box.getMinY();
      mbr[2] = box.getMaxX();
      mbr[3] = box.getMaxY();
      log.log(Level.FINEST, "Query box to be transformed from " + mapSRID +
              " to " + contSRID + " (" + box.getMinX() + "," + box.getMinY() +
              " " + box.getMaxX() + "," + box.getMaxY() + ")");
      mbr = Util.convertMBR(mbr, mapSRID, contSRID,
                            conn);
      if (mbr != null) {
        // convertMBR returns min x, min y, max x, max y, which are rebuilt here as origin and
        // size.
        return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0],
           mbr[3] - mbr[1]);
      }
    } catch (Exception ex) {
      log.warning(ex.getMessage());
    } finally {
      // The connection is returned on every path once it has been obtained.
      if (conn != null) {
        DSUtil.closeDBConnection(conn, dsName);
      }
    }
    return box;
  }

  /**
   Force a black style on all of these features' styles.
   @param sfArray styled feature array
   */
  private static void forceBlackStyle(StyledFeature[] sfArray) {
    if (sfArray==null || sfArray.length == 0) {
      return;
    }

    StyleColor blackStyle = new StyleColor(Color.black, Color.black);
    for (int i=0; i<sfArray.length; i++) {
      StyledFeature sf = sfArray[i];
      if (sf == null) {
        continue;
      }

      // The style name is cleared so that the renderer uses the black style object and not a named
      // lookup.
      sf.setFeatureStyleName(null);
      sf.setFeatureStyle(blackStyle);
    }
  }

  /**
   Render styled features to non-visible graphic context.
   @param sfArray styled feature array
   @param vc visualization context
   @return image buffer
   */
  private static BufferedImage renderMaskThemeFeatures(StyledFeature[] sfArray,
                                                      VisContext vc) {
    final int width = (int)vc.getDeviceWindow().getWidth();
    final int height = (int)vc.getDeviceWindow().getHeight();
    
    final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    
    final Graphics2D bg = (Graphics2D)bi.getGraphics();
    // The background is fully transparent, so only pixels a feature paints become non-zero and
    // count as inside the mask.
    bg.setBackground(new Color(0,0,0,0));
    bg.clearRect(0,0,width,height);
    if (vc.getAntialiasing()) {
        bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
    } else {
        bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
    }

        
    // Render styled features to non-visible graphic context
    for (int i=0; i<sfArray.length; i++) {
      final StyledFeature sf = sfArray[i];
      if (sf == null) {
        continue;
      }

      try {
        // One failing feature is logged and skipped, and the rest of the mask is still drawn.
        VectorRenderer.renderStyledFeature(bg, sf, vc);
      } catch (Exception e) {
        log.warning("Exception rendering a feature. Msg: " +
                    e.getMessage() + ".");
      }
    }
    
    bg.dispose();
    
    return bi;
  }

  /**
   mask one buffered image with another buffered image.
   result image size is of mask image.
   @param bi data image
   @param maskbi mask image
   @return result image buffer
   */
  public static BufferedImage masking(BufferedImage bi, 
          BufferedImage maskbi) {
    final int width = maskbi.getWidth();
    final int height =maskbi.getHeight();
    final BufferedImage mbi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D cg = (Graphics2D)mbi.getGraphics();
    // The data image is scaled to the mask's size, so the result takes the mask's dimensions.
    cg.drawImage(bi, 0, 0, width, height, 0, 0, bi.getWidth(), bi.getHeight(), null);
    cg.dispose();
    
    final int[] buf = new int[width];
    final int[] mbuf =  new int[width];
    
    for (int y = 0; y < height; y++) {
      mbi.getRGB(0, y, width, 1, buf, 0, width);
      maskbi.getRGB(0, y, width, 1, mbuf, 0, width);
      for (int x = 0; x < width; x++) {
        // Only a pixel that is exactly 0, meaning transparent black, masks out the data. A partly
        // antialiased edge pixel keeps its data.
        if (mbuf[x] == 0) buf[x] = 0;
      }
      mbi.setRGB(0, y, width, 1, buf, 0, width);
    }
    
    return mbi;
  }

}
