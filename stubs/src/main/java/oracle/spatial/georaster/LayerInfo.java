package oracle.spatial.georaster;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GeoRaster API's LayerInfo: the object layer (the whole raster) and the
 * sublayers (bands, numbered from 1) that the raster's metadata describes.
 */
public class LayerInfo {
  private SubLayerInfo objectLayer;
  private final Map<Integer, SubLayerInfo> subLayers = new HashMap<Integer, SubLayerInfo>();

  void setObjectLayer(SubLayerInfo l) {
    objectLayer = l;
  }

  void setSubLayer(int layerNumber, SubLayerInfo l) {
    subLayers.put(Integer.valueOf(layerNumber), l);
  }

  public SubLayerInfo getObjectLayer() {
    return objectLayer;
  }

  /** The sublayer of that layer number (band + 1), or null. */
  public SubLayerInfo getSubLayer(int layerNumber) {
    return subLayers.get(Integer.valueOf(layerNumber));
  }
}
