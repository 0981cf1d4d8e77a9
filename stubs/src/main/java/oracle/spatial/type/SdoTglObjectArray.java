package oracle.spatial.type;

/** Stand-in for the Spatial type mapping SdoTglObjectArray: an array of SdoTglObject. */
public class SdoTglObjectArray {
  final SdoTglObject[] objects;

  public SdoTglObjectArray(SdoTglObject[] objects) {
    this.objects = objects;
  }
}
