package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

public class HeatMapStyleModifiers extends StyleModifiers {
  private int spotlightRadius = 5;

  public HeatMapStyleModifiers(){
    super();

    /**
     * the style modifiers is only useful for advanced style.
     */
    styleType = "ADVANCED";
  }

   /**
    * Gets the spot light radius in pixels. 5 as default.
    * @return the spot light radius in pixels
    */
   public int getSpotLightRadius() {
     return spotlightRadius;
   }

  /**
   * Sets the radius of the spot light in pixels.
   * @param spotlightRadius the radius in pixels
   */
  public void setSpotLightRadius(int spotlightRadius) {
    this.spotlightRadius=spotlightRadius;
  }

} //end of HeatMapStyleModifiers class.
