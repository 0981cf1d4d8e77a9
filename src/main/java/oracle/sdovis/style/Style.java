/*
 * Combines graphics and SVG rendering with serialisation and cloning, and gives access to the
 * style's model, definition text, named properties, a resolveStyles step against a StyleCache, and
 * pixel-size modifiers.
 */
package oracle.sdovis.style;

import java.io.Serializable;
import java.util.Hashtable;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;

/**
 * Base interface that needs to be supported by all geometry styles
 */
public interface Style extends StyleRenderer, StyleRendererForSVG, Serializable, Cloneable
{
	String FILL_COLOR_PROPERTY = "FILL_COLOR";

	StyleModel getModel();
	void setModel(StyleModel styleModel);
	String getDefinition();
	boolean resolveStyles(StyleCache sc, Hashtable namedStyles);
	Object getPropertyValue(String propname);
	StyleModifiers convertToPixelSize(VisContext ctx);
}
