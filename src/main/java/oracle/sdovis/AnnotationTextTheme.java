package oracle.sdovis;

import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.AnnotationTextThemeProducer;

/**
 * A theme of annotation text: text elements stored with their placement in
 * a table, drawn as they were placed.
 */
public class AnnotationTextTheme extends Theme
{
  public AnnotationTextTheme(AnnotationTextThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new AnnotationTextThemeProducer(this));
  }

  /**
   * @param bindingParameters values of the binding variables in the definition's query
   */
  public AnnotationTextTheme(AnnotationTextThemeDefinition def, Object[] bindingParameters)
  {
    setDefinition(def);
    setProducer(new AnnotationTextThemeProducer(this, bindingParameters));
  }

  /** Annotation text is drawn as the features themselves, not as labels. */
  public boolean isTextLabelPresent()
  {
    return false;
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
}
