package oracle.spatial.type;

import oracle.sql.NUMBER;

/** Stand-in for the Spatial type mapping SdoTglObject: a feature of a child topology layer (its layer id and its feature id). */
public class SdoTglObject {
  final NUMBER first;
  final NUMBER second;

  /** @param first tg_layer_id; second tg_id */
  public SdoTglObject(NUMBER first, NUMBER second) {
    this.first = first;
    this.second = second;
  }
}
