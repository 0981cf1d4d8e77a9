package oracle.sdovis;

import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.theme.WMTSThemeProducer;

/**
 * A theme of map tiles from a Web Map Tile Service, drawn as images. Its tile
 * settings (request timeout, concurrent requests, snapping to the tile scales,
 * tile resizing) come from the theme's decorator; where the decorator sets no
 * thread count or resizing option, the base map defaults (8, "unbiased") apply.
 */
public class WMTSTheme extends ImageTheme
{
  private boolean useURLEncoding = false;

  public WMTSTheme(WMTSThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new WMTSThemeProducer(this));
  }

  /** Whether tile requests are URL-encoded before they are sent; off by default. */
  public boolean getUseURLEncoding() { return useURLEncoding; }

  public void setUseURLEncoding(boolean b) { useURLEncoding = b; }

  public long getRequestTimeout() { return decorator.getRequestTimeout(); }

  public int getCurrentThreads()
  {
    int n = decorator.getCurrentThreads();
    return n > 0 ? n : 8;
  }

  public boolean getSnapToTileScale() { return decorator.getSnapToTileScale(); }

  public void setSnapToTileScale(boolean b) { decorator.setSnapToTileScale(b); }

  public String getTileResizingOption()
  {
    String o = decorator.getTileResizingOption();
    return o != null ? o : "unbiased";
  }

  public void setTileResizingOption(String option) { decorator.setTileResizingOption(option); }

  public byte[][] getImages()
  {
    return ((WMTSThemeProducer)producer).getImages();
  }

  public double[][] getMBRs()
  {
    return ((WMTSThemeProducer)producer).getMBRs();
  }
}
