package oracle.spatial.type;

/** Stand-in for the Spatial type mapping SdoTopoObjectArray: an array of SdoTopoObject. */
public class SdoTopoObjectArray {
  final SdoTopoObject[] objects;

  public SdoTopoObjectArray(SdoTopoObject[] objects) {
    this.objects = objects;
  }
}
