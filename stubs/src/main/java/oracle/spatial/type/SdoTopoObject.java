package oracle.spatial.type;

import oracle.sql.NUMBER;

/** Stand-in for the Spatial type mapping SdoTopoObject: a topology primitive (its id and its type: 1 node, 2 edge, 3 face). */
public class SdoTopoObject {
  final NUMBER first;
  final NUMBER second;

  /** @param first topo_id; second topo_type */
  public SdoTopoObject(NUMBER first, NUMBER second) {
    this.first = first;
    this.second = second;
  }
}
