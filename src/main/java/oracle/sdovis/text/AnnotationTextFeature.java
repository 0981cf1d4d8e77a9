package oracle.sdovis.text;

import oracle.mapviewer.share.Field;

/**
 * An annotation text fetched by a theme together with the attribute values of its row.
 */
public class AnnotationTextFeature
{
  private AnnotationText annotationText;
  private Field[] attributes;

  public AnnotationTextFeature(AnnotationText annotationText, Field[] attributes)
  {
    this.annotationText = annotationText;
    this.attributes = attributes;
  }

  public AnnotationText getAnnotationTextObject() { return annotationText; }

  public Field[] getAttributes() { return attributes; }
}
