/*
 * Draws point markers (vector shapes, raster images that are embedded or fetched from a URL,
 * TrueType glyphs and embedded SVG) onto a Java2D context or into an SVG map, optionally with a
 * label. The persistent description is a MarkerStyleModel held in bean. The transient fields
 * (shape, image, colour, bounds, SVG node) are either built while an XML definition is parsed or
 * rebuilt from the model by refreshThis, which runs on setModel and after deserialization. The
 * Java2D entry points end in the Rectangle2D apply, which translates, rotates and scales the
 * context around the anchor before drawMarker chooses image, glyph, vector or SVG painting. SVG
 * output registers the marker once per map as a predefined shape and then places instances of it.
 * convertToPixelSize turns ground-unit sizes into pixel modifiers that the apply methods prefer
 * over the model values.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.svg.SVGDomUtil;
import oracle.sdovis.svg.ShapeConverter;
import oracle.sdovis.util.Base64OutputStream;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.GIFMaker;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Document;

/**
 * This class represents the atomic type judgement style, MARKER. 
 * It can be used to judge an SDO_GEOM object to be a MARKER style. 
 */
public class StyleMarker implements Style
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
	/**
	 * Identity transform set on the context before label text is drawn, so labels are placed in
	 * device pixels whatever marker transform is active.
	 */
	static final AffineTransform idTransform = new AffineTransform();
	/**
	 * Shared render context with antialiasing on and fractional metrics off; getGlyphShape and
	 * drawTTFMarker both use it, so glyph outlines and glyph bounds are measured the same way.
	 */
	static final FontRenderContext frc = new FontRenderContext(null, true, false);

    /**
     * The only non-transient instance field, so it is all that serialization keeps; every other
     * instance field is rebuilt from it in readObject through refreshThis.
     */
    MarkerStyleModel bean = null;

	/**
	 * Marker outline in its own coordinate space; rectangles, polylines, polygons and glyph
	 * outlines are translated so their bounding box starts at the origin, and ellipses are created
	 * at the origin.
	 */
	transient Shape markerShp = null;
	/**
	 * Embedded raster image, decoded from the model's binary or passed in directly; drawn for
	 * marker type 5 when no URL is set.
	 */
	private transient Image image = null;
	/**
	 * Fill and stroke for vector and glyph markers; null means neither colour was given, in which
	 * case vector shapes are only outlined and the SVG drawMarker skips non-image shapes.
	 */
	transient StyleColor styColor = null;

	/**
	 * Bounds of the marker in its own coordinates; the apply methods divide the requested pixel
	 * size by its width and height to get scale factors.
	 */
	transient Rectangle2D mbr = null;

	/**
	 * Image fetched from the model URL, together with the URL it was fetched for;
	 * recreateImageMarker reuses the image while that URL stays the same.
	 */
	transient private Image urlImage = null;
	transient private String currentUrl = null;
	
	/**
	 * Batik graphics tree painted directly onto the context for embedded SVG markers (type 7).
	 */
	transient private GraphicsNode svgRootNode = null;

    /**
     * default constructor
     */
    public StyleMarker() {
    	this.bean = new MarkerStyleModel();
    }

    public StyleMarker(StyleModel model) {
        // Goes through setModel so the transient fields are built immediately; a model of another
        // kind throws IllegalArgumentException.
        setModel(model);
    }
    
    /**
     * Installing a model always rebuilds shape, image, colour and bounds through refreshThis, so a
     * caller must not set those fields and then swap the model.
     */
    public void setModel(StyleModel model) {
    	if(model instanceof MarkerStyleModel) {
    		bean = (MarkerStyleModel) model;
    		refreshThis();
    	} else {
            throw new IllegalArgumentException("Not a valid Marker style model");    
    	}
    }
    
    public StyleModel getModel() {
    	return bean;
    }
    
	public StyleMarker(String definition) throws StyleException {
		// The model must exist before parseMarker runs, because parsing writes every attribute
		// straight into it; a false result becomes a StyleException.
		bean = new MarkerStyleModel();
		
		if (!parseMarker(definition))
			throw new StyleException("Invalid marker style definition.");
	}


	/**
	 * Creates PNG/GIF/JPEG marker.
	 * @param imgType
	 * @param imageBinary
	 * @param definition
	 * @throws StyleException
	 * @deprecated
	 */
	public StyleMarker(int imgType, byte[] imageBinary, String definition) throws StyleException {
		bean = new MarkerStyleModel();
		// The type, binary and image type are set before recreateImageMarker, which decodes
		// getMarkerImageBinary when neither a URL nor a URL column is set.
		bean.setMarkerType(5); // image marker
        bean.setMarkerImageBinary(imageBinary);
        bean.setMarkerImageType(imgType);

		recreateImageMarker();

		// The definition is optional and is parsed after the image is built; parseMarker resets
		// rotation and can change the marker type if the definition carries a symbol element.
		if ( definition!=null && !parseMarker(definition) )
			throw new StyleException("Invalid marker style definition.");
	}

	
	/**
	 * Creates an image marker based on the passed in image.
	 * @param img Image object.
	 * @param definition Other attributes defined in geometry style DSL.
	 */
	public StyleMarker(Image img, String definition) {
		bean = new MarkerStyleModel();
		// Type 5 is set first so later rendering treats this as an image marker even if the GIF
		// encoding below fails.
		bean.setMarkerType(5); // image marker

		// Ensure that the image is initialized.
		ImageUtils.waitForImage(img);
		image = img;

		BufferedImage bi = null;
		// Bounds and forced size start at the image's pixel dimensions, so the marker draws at its
		// native size unless the definition overrides width and height.
		mbr = new Rectangle2D.Double(0,0,img.getWidth(null), img.getHeight(null));
		bean.setForcedWidth(img.getWidth(null));
		bean.setForcedHeight(img.getHeight(null));

		try
		{
			// Images that are not BufferedImage make the cast throw, and are converted through
			// ImageUtils instead.
			bi = (BufferedImage)img;
		} catch (ClassCastException e) {
			// other Image implementations need an extra conversion
			bi = ImageUtils.makeBufferedImage(img);
		}

		byte[] b = null;
		// The image is re-encoded as GIF so the model carries a binary for serialization and
		// toSVG; image type 0 maps to "GIF" in getImageTypeString. If encoding fails the trace is
		// printed, the model has no binary, but the image field is still usable for Java2D
		// drawing.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			GIFMaker gm = new GIFMaker(bos);
			gm.encode(bi);
			b = baos.toByteArray();
			bean.setMarkerImageBinary(b);
			bean.setMarkerImageType(0);
		} catch (Exception ioee) {
			ioee.printStackTrace(System.err);
		} finally {
			// The tracker entry is removed in finally, so it goes whether or not encoding
			// succeeded.
			ImageUtils.removeImageFromTracker(img);
		}

		// Only a non-empty definition is parsed, and its result is ignored here, unlike the String
		// constructor, which throws on a bad definition.
		if(definition != null && definition.length() > 0) {
			parseMarker(definition);
		}
	}


	/**
	 * Creates a TTFont marker
	 * @param font java.awt.Font
	 * @param charCode character code for the glyph 
	 */
	public StyleMarker(Font font, char charCode) {
		// No outline is built yet; getGlyphShape creates it later from the font and character code
		// when refreshThis or resolveStyles runs.
		this.bean = new MarkerStyleModel();
        bean.setMarkerType(6); // TrueType glyph marker
        bean.setTruetypeFont(font);
        bean.setGlyphCharCode(charCode);
    }
	
	public Object clone()
    {
    	try
		{
    		// The shallow copy would share the model, so the clone gets its own copy of the bean,
    		// and setModel rebuilds its transient fields from that copy.
    		StyleMarker styleMarker = (StyleMarker)super.clone();
			styleMarker.setModel((StyleModel)this.bean.clone());
    		return styleMarker;
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
    }

    public String getDefinition()
    {
    	// The definition is regenerated from the model as XML, not kept from the string originally
    	// parsed.
    	return this.bean.toXMLString();
    }

	/**
	 * Handles three cases: a fixed URL loads the image (through a cache when a URL column is set);
	 * a URL column without a URL defers loading to the per-feature apply; otherwise the embedded
	 * binary is decoded.
	 */
	private void recreateImageMarker() {
		if(bean.getUrl() != null) {
	    	try {
				// The load block runs only when urlImage is null or the model URL is not the
				// stored currentUrl; otherwise only the bounds and forced size below are
				// refreshed.
				if(urlImage == null || bean.getUrl() != currentUrl) {
					CacheGroup cacheGroup = null;
					
					// Column-driven URLs change from feature to feature, so only they use the
					// IMAGE_URL cache keyed by URL string; the cache group is created the first
					// time it is missing.
					if(bean.getUrlColumn() != null) {
						if(!CacheMgr2.isReady()) CacheMgr2.init();
						cacheGroup = CacheMgr2.getGroup("IMAGE_URL", "IMAGE_OBJECT");
						if(cacheGroup != null) {
							urlImage = (Image)cacheGroup.get(bean.getUrl());
						} else {
							CacheMgr2.createSubRegion("IMAGE_URL");
							CacheMgr2.createImageURLGroup("IMAGE_URL", "IMAGE_OBJECT");
							cacheGroup = CacheMgr2.getGroup("IMAGE_URL", "IMAGE_OBJECT");
						}
					}
					// On a cache miss, or with no caching, the bytes are fetched; a failed or
					// empty fetch logs a warning and returns with urlImage null and mbr unchanged.
					if(urlImage == null) {
						byte bb[] = null;
						try {
							bb = Util.readBinaryFromURL(bean.getUrl());
						} catch(Exception e) {
							bb = null;
						}
						if(bb == null) {
							log.warning("cannot load url-based marker: " + bean.getUrl());
							urlImage = null;
							return ;
						}
						Image img = Toolkit.getDefaultToolkit().createImage(bb);
						ImageUtils.waitForImage(img);
						// Converting to an ARGB buffer keeps the image's transparency when it is
						// later drawn with scaling.
						urlImage = ImageUtils.makeBufferedImage(img, BufferedImage.TYPE_INT_ARGB); // transparent image support
						ImageUtils.removeImageFromTracker(img);

						if(bean.getUrlColumn() != null) {
							cacheGroup.put(bean.getUrl(), urlImage, 0L);
						}
					}
					currentUrl = bean.getUrl();
				} 

				// Forced size is defaulted only when either dimension is zero, and then both are
				// overwritten; for example a forced 0 by 20 with a 32 by 24 image becomes 32 by
				// 24.
				mbr = new Rectangle2D.Double(0,0,urlImage.getWidth(null), urlImage.getHeight(null));	
				// Forced size defaults to the image size.
				if(bean.getForcedWidth() == 0 || bean.getForcedHeight() == 0) {
					bean.setForcedWidth(urlImage.getWidth(null));	
					bean.setForcedHeight(urlImage.getHeight(null));
				}
	    	} catch (Exception e) {
				log.log(Level.WARNING, "cannot load url-based marker: " + bean.getUrl(),e);
				urlImage = null;
			}
	    } else if(bean.getUrlColumn() != null) {
			// the image is resolved per feature from the URL column
		} else {
		// Embedded-binary path: the same bounds and forced-size defaulting as above, using the
		// decoded image.
		Image img = Toolkit.getDefaultToolkit().createImage(bean.getMarkerImageBinary());
		ImageUtils.waitForImage(img);
		this.image = img;
		mbr = new Rectangle2D.Double(0,0,img.getWidth(null), img.getHeight(null));
		if(bean.getForcedWidth() == 0 || bean.getForcedHeight() == 0) {
		    bean.setForcedWidth(img.getWidth(null));
	            bean.setForcedHeight(img.getHeight(null));	
	    	}
		ImageUtils.removeImageFromTracker(img);
		}
    }
    
    /**
     * Rebuilds bounds and the Batik node from the stored raw SVG; an empty string returns early,
     * and any exception is caught, leaving mbr and svgRootNode as they were.
     */
    private void recreateSVGMarker() {
		String svgDef =bean.getRawSVGString();
    	if(svgDef == null || svgDef.length() == 0) return;
    	
    	try {
    		Document doc = SVGDomUtil.parseSVGFromString(svgDef);
        	double preferredSize[] = SVGDomUtil.getSVGPreferredSize(doc);       				
        	mbr = new Rectangle2D.Double(0,0,preferredSize[0], preferredSize[1]);
        	svgRootNode = SVGDomUtil.getGraphicsRootNode(doc);
    	} catch(Exception e) {
    		
    	}
	}

	/* Parses a marker definition of the form
	 * 
	 * <g class="MARKER" style="style_definition">
	 * 		<polygon points="x0 y0 x1 y1 ... xn yn" />
	 * </g>
	 * 
	 * Supported symbol elements:
	 * 
	 * line styles: 		<polyline points="x0 y0 x1 y1 ... xn yn" />
	 * area styles: 		<polygon points="x0 y0 x1 y1 ... xn yn" />
	 * circle styles: 		<circle r="d" />
	 * rectangle styles: 	<rect points="x y w h" />
	 * image styles:		<image width=".." href=".." hrefColumn=".." markerType=".." />
	 * truetype styles:		<ttfSymbol fontName="FontNameInTTFontList" charCode="code" />
	 * embedded SVG:		<svgSymbol> ... </svgSymbol>
	 * 
	 * An optional <anchor x=".." y=".." /> element sets the anchor point.
	 */
	private boolean parseMarker(String definition) {
		// Every parse starts from zero rotation, so a reparsed marker never keeps an earlier
		// orientation.
		bean.setRotation(0);
		
		XMLDOMParser xmlParser = new XMLDOMParser();
		if(xmlParser.parse(definition) == false) {
			log.warning("Unable to parse marker definition.");
			return false;
		}
		
		// get the root element, which should be a G element
		String className = xmlParser.getAttribute("g", "class");
		if(className == null)
			return false;
		if(!className.toUpperCase().equals("MARKER")) {
			log.warning("svg error: wrong type (expecting MARKER)");	
			return false;
		}

		String styleString = xmlParser.getAttribute("g", "style");
		// Size, anchor, label offset and label font come from the g style attribute and are read
		// before the symbol type is decided.
		extractCommonAttributes(styleString, xmlParser);

		// check for symbol data first
		String pointsDef = null;
		// The first matching element decides the type in the order shown. pointsDef then holds the
		// coordinate list for polygon, polyline and rect, the radius for circle, the width for
		// image and the font name for ttfSymbol. A circle element without r still selects type 3.
		if((pointsDef = xmlParser.getAttribute("polygon", "points")) != null) {
			bean.setMarkerType(1); // polygon
		} else if((pointsDef = xmlParser.getAttribute("polyline", "points")) != null) {
			bean.setMarkerType(2); // polyline
		} else if((pointsDef = xmlParser.getAttribute("circle", "r")) != null ||
				xmlParser.getElementNode("circle") != null) {
			bean.setMarkerType(3); // ellipse
		} else if((pointsDef = xmlParser.getAttribute("rect", "points")) != null) {
			bean.setMarkerType(4); // rectangle
		} else if((pointsDef = xmlParser.getAttribute("image", "width")) != null) {
			bean.setMarkerType(5); // image
		} else if((pointsDef = xmlParser.getAttribute("ttfSymbol", "fontName")) != null) {
			bean.setMarkerType(6); // TrueType glyph
		} else if(xmlParser.getElementNode("svgSymbol") != null) {
			bean.setMarkerType(7); // embedded SVG
		}
		
		 //see if embedded SVG markers are being defined
		if(xmlParser.getElementNode("svgSymbol") != null) {
			String svgRawDef = xmlParser.getElementValue("svgSymbol");
			if(svgRawDef != null)
				svgRawDef = svgRawDef.trim();
			return parseSVGSymbol(svgRawDef);
			
		} else {
			// The glyph type is excluded because its pointsDef is a font name; for the other types
			// Util.convert turns the string into the vector, and an empty result rejects the
			// definition.
			if(pointsDef != null && pointsDef.length() > 0 && bean.getMarkerType() != 6) {
				double vec[] = Util.convert(pointsDef);
				
				if(vec.length < 1) return false;
		
				bean.setVector(vec);
			}

			// Builds the shape for types 1 to 4; for image, glyph and unset types it returns at
			// once.
			recreateVectorMarker();
			
		} // not an embedded SVG marker

		// stroke and fill colors
		try {
			// Colours are read from the whole definition; when neither fill nor stroke is present
			// styColor stays null and the model's vector colours are left untouched.
			styColor = new StyleColor(definition);
			if(styColor.getFillColor()==null && styColor.getStrokeColor()==null) {
				styColor = null;
			} else {
				bean.setVectorFillColor(styColor.getFillColor());
				bean.setVectorStrokeColor(styColor.getStrokeColor());
				bean.setVectorStrokeWidth(styColor.getStrokeWidth());
			}
		} catch (Exception e) {
			styColor = null;
		}

		try {
			// charCode is parsed as a decimal integer; a missing or non-numeric value prints a
			// trace and keeps whatever code the model already had.
			if(bean.getMarkerType() == 6) {
				bean.setTruetypeFontName(xmlParser.getAttribute("ttfSymbol", "fontName"));

				bean.setGlyphCharCode(Integer.parseInt(xmlParser.getAttribute("ttfSymbol", "charCode")));
			}
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
		
		// For images, a href other than dummy.gif is a fixed URL loaded right away; otherwise
		// hrefColumn names a feature attribute whose value becomes the URL in the Field-based
		// apply.
		if(bean.getMarkerType() == 5) {
			String markerType = xmlParser.getAttribute("image", "markerType");
			if(markerType != null && markerType.trim().length() > 0) {
				bean.setUrlMarkerImageFormat(markerType.trim());
			}
			
			// process "href" and "hrefColumn" attributes
			String href = xmlParser.getAttribute("image", "href");
			if(href != null && !href.equalsIgnoreCase("dummy.gif")) {
				bean.setUrl(href);
				recreateImageMarker();
			} else {
				href = xmlParser.getAttribute("image", "hrefColumn");
				if(href != null && href.trim().length() > 0)
					bean.setUrlColumn(href.trim());
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false on any parse failure. The natural size is stored only once, and the forced
	 * size defaults to the preferred size truncated to int, so 23.7 by 10.2 becomes 23 by 10.
	 */
	private boolean parseSVGSymbol(String styleString) {
		try {
			Document doc = SVGDomUtil.parseSVGFromString(styleString);
			double preferredSize[] = SVGDomUtil.getSVGPreferredSize(doc);
			mbr = new Rectangle2D.Double(0,0,preferredSize[0], preferredSize[1]);

			if(bean.getSVGNaturalSize() == null)
				bean.setSVGNaturalSize(preferredSize);
			
			if(bean.getForcedWidth() == 0 || bean.getForcedHeight() == 0) {
				bean.setForcedWidth((int)preferredSize[0]);	
				bean.setForcedHeight((int)preferredSize[1]);
			}	
			
			bean.setMarkerType(7); // embedded SVG
			bean.setRawSVGString(styleString);

			svgRootNode = SVGDomUtil.getGraphicsRootNode(doc);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			log.warning("Error parsing embedded SVG symbol doc: " + e.getMessage());
			return false;
		}
	}
	

	public void recreateColorStyle() {
		// After this call styColor is never null, even when both model colours are null.
		styColor = new StyleColor(bean.getVectorFillColor(), bean.getVectorStrokeColor());
		styColor.setStrokeWidth(bean.getVectorStrokeWidth());
	}
		
	/**
	 * Builds markerShp and mbr from the model vector for ellipse, rectangle, polyline and polygon
	 * types; a null vector logs a warning and leaves both as they were.
	 */
	public void recreateVectorMarker() {
		int markerType = bean.getMarkerType();
		
		// TrueType, image and unset markers have no vector representation
		if(markerType == 6 || markerType == 5 || markerType == 0)
			return;
		
		double vec[] = bean.getVector();
		
		if(vec == null) {
			log.warning("Unable to create vector representation due to undefined vector value(s)");
			return;
		}
		
		switch(markerType) {
			case 3: // ellipse
				// The ellipse ignores the vector and starts as a 16-pixel circle; drawMarker and
				// apply replace it with a bigger ellipse when a larger size is requested.
				int diam = 16;
				markerShp = new Ellipse2D.Float(0.0f, 0.0f, diam, diam);
				mbr = new Rectangle2D.Double(0.0, 0.0, (double)diam, (double)diam);
				break;
				
			case 4: // rectangle
				// The vector is read as x, y, width, height. The shape is moved so its corner sits
				// at the origin, while mbr keeps the bounds taken before the move, for example
				// (5,5,10,4) for "5 5 10 4".
				markerShp = new Rectangle2D.Float((float)vec[0], (float)vec[1], (float)vec[2], (float)vec[3]);
				mbr = markerShp.getBounds2D();
				if(mbr.getMinX() != 0 || mbr.getMinY() != 0)
				markerShp = AffineTransform.getTranslateInstance(-mbr.getMinX(),-mbr.getMinY()).createTransformedShape(markerShp);
				break;

			case 2: // polyline
			case 1: // polygon
				// The vector is read as x,y pairs with even-odd filling; integer division drops an
				// odd trailing value. Only polygons are closed. After translation mbr is
				// recomputed, so points 10 10 20 10 15 20 give a shape and mbr of (0,0,10,10).
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				gp.moveTo((float)vec[0],(float)vec[1]);
				for(int i=0; i < vec.length / 2; i++) {
					gp.lineTo((float)vec[i*2+0], (float)vec[i*2+1]);
				}
				if(markerType == 1) {
					gp.closePath();
				}

				markerShp = gp;
				mbr = Util.mbr(vec);
				if(mbr.getMinX() != 0 || mbr.getMinY() != 0)
				markerShp = AffineTransform.getTranslateInstance(-mbr.getMinX(),-mbr.getMinY()).createTransformedShape(gp);
				mbr = markerShp.getBounds2D();
				break;				

				
		}
	}
	
	public Rectangle2D getMBR() {
		return mbr;
	}
	
	/**
	 * A non-positive forced width means unset and is reported as -1; the SVG drawMarker then falls
	 * back to the size it was given.
	 */
	public int getDesiredWidth() {
		return bean.getForcedWidth() > 0 ? bean.getForcedWidth() : -1;
	}
	
	public int getDesiredHeight() {
		return bean.getForcedHeight() > 0 ? bean.getForcedHeight() : -1;
	}

	/**
	 * set the forced width in pixels.
	 * @param w
	 */
	public void setDesiredWidth(int w) {
		bean.setForcedWidth(w);
	}
	
	/**
	 * set the forced height in pixels.
	 * @param h
	 */
	public void setDesiredHeight(int h) {
		bean.setForcedHeight(h);
	}

	/* same as setDesiredWidth, set to fractional double value */
	public void setDesiredWidth(double w) {
		// Writes the fractional marker width, which is stored separately from the integer forced
		// width used by the Java2D apply.
		bean.setMarkerWidth(w);
	}
	
	public double getDoubleDesiredWidth() {
		return bean.getMarkerWidth();
	}

	/* same as setDesiredHeight, set to fractional double value */
	public void setDesiredHeight(double h) {
		bean.setMarkerHeight(h);
	}
	
	public double getDoubleDesiredHeight() {
		return bean.getMarkerHeight();
	}
	
	public void setDesiredUnit(String unit) {
		bean.setMarkerSizeUnit(unit);		
	}

	/**
	 * set orientation of this marker.
	 */
	public double setOrientation(double rad, double dx, double dy) {
		// Rotation is computed by the model from the angle and direction components; the value
		// returned is whatever the model computes.
		return bean.setOrientation(rad, dx, dy);
	}
	
	/**
	 * get the rotation of this marker.
	 */
	public double getOrientation() {
		return bean.getRotation();
	}
	
	/**
	 * directly set orientation of this marker without recalculation.
	 */
	public void setOrientation(double rad) {
		bean.setRotation(rad);
	}

	public void resetOrientation() {
		bean.resetOrientation();
	}

	/**
	 * This methods extracts common attributes between the image and vector-based markers: the anchor point,
	 * the marker size, the label offset and the label font.
	 */
	private void extractCommonAttributes(String style, XMLDOMParser xmlParser) {
		if(style == null)
			return;
		
		final String widthStr  = StyleUtils.getNamedString(style, "width");
		final String heightStr = StyleUtils.getNamedString(style, "height");

		// Both width and height must be present to take effect; otherwise the size becomes 16 by
		// 16 with a null unit, which isPixelUnit treats as pixels.
		if(widthStr != null && heightStr != null) {
			bean.setMarkerSize(SizeDefinition2D.parse(widthStr, heightStr));
		} else {
			bean.setMarkerSize(new SizeDefinition2D(16.0, 16.0, null));
		}

		String xStr = null;
		String yStr = null;
		
		// Anchor values are parsed with Double.parseDouble, so a non-numeric value throws out of
		// parseMarker. apply multiplies them by the marker size, so 0.5 on a 20-pixel marker puts
		// the anchor 10 pixels in.
		xStr = xmlParser.getAttribute("anchor", "x");
		yStr = xmlParser.getAttribute("anchor", "y");
		if(xStr != null || yStr != null)
		{
			if(xStr != null) {
				double x = Double.parseDouble(xStr);
				
				// negative values keep the default anchor
				if(x >= 0) {
					bean.setAnchorX(x);
				}
			}
			if(yStr != null) {
				double y = Double.parseDouble(yStr);
				
				// negative values keep the default anchor
				if(y >= 0) {
					bean.setAnchorY(y);
				}
			}			
		}

		
		// add the offset of the label relative to its original position
		
		SizeDefinition xParsedDef = null;
		SizeDefinition yParsedDef = null;
		
		// The offset unit comes from text-offset-x; the y offset supplies the unit only when no x
		// offset was parsed.
		String offsetX = StyleUtils.getNamedString(style, "text-offset-x");

		if(offsetX != null && offsetX.length() > 0) {
			xParsedDef = SizeDefinition.parse(offsetX);
			
			if(xParsedDef != null) {
				bean.setLabelOffsetSizeX(xParsedDef.getValue());
				bean.setLabelOffsetUnit(xParsedDef.getUnit());
			}
		}
		
		String offsetY = StyleUtils.getNamedString(style, "text-offset-y");
		if(offsetY != null && offsetY.length() > 0) {			
			yParsedDef = SizeDefinition.parse(offsetY);
			
			if(yParsedDef != null) {
				bean.setLabelOffsetSizeY(yParsedDef.getValue());
				
				if(xParsedDef == null)
					bean.setLabelOffsetUnit(yParsedDef.getUnit());
			}
		}
		
		String fontName = StyleUtils.getNamedString(style, "font-family");
		String fontSize = StyleUtils.getNamedString(style, "font-size");
		String fontWeight = StyleUtils.getNamedString(style, "font-weight");
		String fontStyle = StyleUtils.getNamedString(style, "font-style");
		
		// The label colour comes from font-fill when that is non-empty, otherwise from the general
		// fill.
		String fontColorStr = StyleUtils.getNamedString(style, "font-fill");
		if(fontColorStr == null || fontColorStr.length() == 0) {
			fontColorStr = StyleUtils.getNamedString(style, "fill");
		}
		
		if(fontColorStr!=null) {
			String ff=StyleUtils.getNamedString(style, "font-fill");
			if(ff!=null && ff.length()>0)
				bean.setLabelFontColor(StyleUtils.getColor("font-fill", style));
			else
				bean.setLabelFontColor(StyleUtils.getColor("fill", style));
		}

		// Italic plus bold gives ITALIC|BOLD, bold alone gives BOLD, and anything else stays
		// PLAIN.
		int fontStyleOpts = Font.PLAIN;
		if(fontStyle!=null && fontStyle.toUpperCase().equals("ITALIC")) 
			fontStyleOpts = Font.ITALIC;

		if(fontWeight!=null && fontWeight.toUpperCase().equals("BOLD")) {
			if(fontStyleOpts == Font.ITALIC)
				fontStyleOpts = fontStyleOpts | Font.BOLD;
			else 
				fontStyleOpts = Font.BOLD;
		}

		// The font size defaults to 12; a parsed value is truncated for the Font, so 10.5 becomes
		// 10, while the model keeps 10.5 and the unit for later pixel conversion.
		int fontSz = 12;
		SizeDefinition parsedDef = SizeDefinition.parse(fontSize); 
		if(parsedDef != null) {			
			fontSz = (int)parsedDef.getValue();
			bean.setLabelFontSizeValue((float)parsedDef.getValue());
			bean.setLabelFontSizeUnit(parsedDef.getUnit());

		}
		
		bean.setLabelFont(new Font(fontName, fontStyleOpts, fontSz));
	}
	
	
	public String drawMarker(SVGMap svgMap, double x, double y, double width, double height, 
			String label, String className, int level, boolean forSelection, String geomId) {
		// Forced pixel sizes are divided by the map scale at the level to give map units; for
		// example 20 pixels at scale 2 becomes 10.
		width = bean.getForcedWidth() > 0 ?  bean.getForcedWidth() / svgMap.getScale(level) : width;
		height = bean.getForcedHeight() > 0 ?  bean.getForcedHeight() / svgMap.getScale(level) : height;

		double angle = bean.getRotation();
		// Because -0.0 == 0.0, this assignment replaces a negative zero with positive zero.
		if(angle == 0.0) //don't want -0 being written out for cleanness.
			angle = 0.0;

		double offsetW = 0;
		double offsetH = 0;
		
		// recalculate the offset based on orientation
		if(angle != 0.0) {
			double cosT = Math.cos(angle);
			double sinT = Math.sin(angle);
			
			//offsetX is defined as the distance to keep from the left edge of the MBR
			//offsetY is defined as the distance to keep from the bottom edge of the MBR to the anchor point(cp)
			double dx_d2 = (width * cosT) / 2.0;
			double dy_d2 = (height * cosT) / 2.0;
					
			double dx_i2 = (width * sinT) / 2.0;
			double dy_i2 = (height * sinT) / 2.0;
			
			double _x = dx_d2 - dy_i2;
			double _y = dx_i2 + dy_d2;

			double assignX = _x - (width / 2.0);
			double assignY = _y - (height / 2.0);
			
			offsetW = assignX;
			offsetH = assignY;
		}

		double markerX = x;
		double markerY = y;
		// When only layers are rendered, the coordinates are passed through as given instead of
		// being shifted from centre to corner.
		if(!svgMap.renderLayersOnly()) {
			markerX -= (width/2) + offsetW;	
			markerY -= (height/2) + offsetH;
		}

		if(bean.getMarkerType() == 5) {
			// The image marker is registered once per map and then reused by id; the scale factors
			// map the image's pixel size to the drawn size.
			Image image = this.image != null ? this.image : urlImage;
			String defid = svgMap.getPredefinedId(this);
			if (defid==null)
				defid=svgMap.addPredefinedMarker(this);
			svgMap.drawPredefinedShape(defid,
				markerX, markerY,    			//coords
				angle,   			   	//rotation in rads
				width, height,  		//dimensions
				width *1.0/image.getWidth(null), 	//x_scale
				height*1.0/image.getHeight(null), 	//y_scale
				label, 				   			//label
				className, 			   			//class_name
				level,			   	//level, only used in individual depiction
				forSelection,		   	//only used in individual depiction
                geomId				   	//id
		    );						 
		} else if(styColor != null) {
			// Vector markers are emitted only when a colour style exists. Ellipses are regrown to
			// the requested size so a circle is not produced by scaling up the 16-pixel default.
			String defid = svgMap.getPredefinedId(this);
			if (defid==null)
				defid=svgMap.addPredefinedMarker(this);
			Shape markerShp = this.markerShp;

			if(bean.getMarkerType() == 3
				&& (width > markerShp.getBounds2D().getWidth() || height > markerShp.getBounds2D().getHeight())) {
				this.markerShp = new Ellipse2D.Float(0, 0, (float)width, (float)height);
				mbr = new Rectangle2D.Double(0.0, 0.0, width, height);
			}

	   	    svgMap.drawPredefinedShape(defid, 
		   		    markerX, markerY,    	//coords
           			angle,   			//rotation in rads
	      	     	width, height,  			//dimensions
           			width *1.0/markerShp.getBounds2D().getWidth(),  //x_scale
           			height*1.0/markerShp.getBounds2D().getHeight(), //y_scale
           			label, 				//label
           			className, 			//class_name
           			level,				//level, only used in individual depiction
           			forSelection,		//only used in individual depiction
                    geomId				//id
			    );
		}

		// The label is centred on x,y: text bounds in pixels are divided by the level scale, and
		// offX removes the glyph box's left bearing. Null bounds return before any text is drawn.
		if(label != null) {
			StyleText labelStyle = null;
			if(bean.getLabelFont() != null)
				labelStyle = new StyleText(bean.getLabelFont(), bean.getLabelFontColor());
			else
				labelStyle = new StyleText();
			
			Rectangle2D textSz = labelStyle.getVisualBounds(label, null);
			
			if(textSz == null) {
				return null;
			}
			double offX=textSz.getMinX()/svgMap.getScale(level);
			double offY=textSz.getMinY()/svgMap.getScale(level);

			svgMap.drawText(label, x-textSz.getWidth()/(2*svgMap.getScale(level))-offX, y+textSz.getHeight()/(2*svgMap.getScale(level)), 
				0.0, labelStyle.getFont(), labelStyle.getColor(), level);
		}
		return null;
	}
	
	private String getImageTypeString() {
		// Image type 0 is GIF, 1 is JPEG, and every other value is treated as PNG.
		if(bean.getMarkerImageType() == 0)
			return "GIF";
		else if(bean.getMarkerImageType() == 1)
			return "JPEG";
		else
			return "PNG";
	}
	
    /**
     * Produces the SVG definition for the predefined marker. Images become a base64 data URI at
     * the image's pixel size. Vector shapes use the colour style, or black 1-wide stroke with no
     * fill when there is none.
     */
    public String toSVG(String name, boolean selected) {
    	if(bean.getMarkerType() == 5) {
    		try {
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	    		Base64OutputStream imageEncoder = new Base64OutputStream(baos);
	    		imageEncoder.write(bean.getMarkerImageBinary()); 
	    		imageEncoder.flush();		
		        return "<image id=\"" + name + "\" width=\"" + image.getWidth(null) + "\" height=\"" + image.getHeight(null) + "\" xlink:href=\"data:image/" + getImageTypeString() + ";base64," + baos.toString() + "\" />";
    		} catch(Exception e) {
    			return null;
    		}
    	} else {
    		Color strokeColor = Color.black;
    		float strokeWidth = 1.0f;
    		Color fillColor = null; 
    		
    		if(styColor != null) {
    			strokeColor = styColor.getStrokeColor();
    			strokeWidth = styColor.getStrokeWidth();
    			fillColor = styColor.getFillColor(); 
    		}

			StringBuffer sb = new StringBuffer(100);
			String attributes = "";
			
			if(selected) {
				attributes = SVGMap.getSelectedStrokeFillString(strokeColor, strokeWidth, fillColor);
			} else {
				attributes = SVGMap.getStrokeFillString(strokeColor, strokeWidth, fillColor);
			}

			// Equal width and height give a plain circle. A 20 by 10 ellipse becomes a circle of r
			// 10 at (10,5) inside a group scaled by 0.5 vertically. Any other shape becomes a path
			// built by ShapeConverter.
			if(markerShp instanceof Ellipse2D) {
				Ellipse2D ellipse = (Ellipse2D) markerShp; 
				if(ellipse.getWidth() == ellipse.getHeight()) {
					sb.append("<circle id=\"" + name + "\" cx=\"" + ellipse.getWidth()/2 + "\" cy=\"" + ellipse.getWidth()/2 + "\" r=\"" + ellipse.getWidth()/2 +"\" ");
					sb.append(attributes);
					sb.append("/>\n");
				} else {
					sb.append("<g id=\"" + name + "\"");
					sb.append(" transform=\"scale(1," + (ellipse.getHeight()/ellipse.getWidth()) + ")\">");					
					sb.append("<circle cx=\"" + ellipse.getWidth()/2 + "\" cy=\""  + ellipse.getHeight()/2 + "\" r=\"" + ellipse.getWidth()/2 +"\" ");
					sb.append(attributes);
					sb.append("/>\n</g>\n");
				}
			} else { 
				sb.append("<path id=\"" + name + "\" d=\"");
				ShapeConverter.appendShapeString(sb, markerShp, null, 1, 1, 0, 0, 1);
				sb.append("\" ");
				sb.append(attributes);
				sb.append("/>\n");
			}

			return sb.toString();
    	}
	}

    private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException 
	{
		// Only the model is restored by default reading; refreshThis rebuilds shape, image, colour
		// and bounds, which would otherwise stay null.
		stream.defaultReadObject();
		refreshThis();
	}

	public void refreshThis() {
		// Glyph markers take the last branch: recreateVectorMarker returns early for type 6, and
		// getGlyphShape then builds the outline if none exists yet.
		if(bean.getMarkerType() == 5) {
			recreateImageMarker();
		} else if(bean.getMarkerType() == 7) {
			recreateSVGMarker();
		} else {
			recreateVectorMarker();
			recreateColorStyle();
	
			getGlyphShape();
		}
	}
	
	/**
	 * apply passes the marker height as fontSize, so a 24-pixel marker draws a 24-point glyph; the
	 * glyph is placed in position by its anchor and rotated around it.
	 */
	private void drawTTFMarker(Graphics2D g2d, Rectangle2D position, int forcedWidth, int fontSize, double rotation) {
		if (bean.getMarkerType() == 6 && position!=null) {
			
			int x=(int)(position.getCenterX());
			int y=(int)(position.getCenterY());
			int width=(int)(position.getWidth());
			int height=(int)(position.getHeight());
			
			AffineTransform saveXform=g2d.getTransform();
			Color foreground=g2d.getColor();
			Font font=g2d.getFont();
			
			// Glyph bounds are measured at the drawing size so the offsets below are in the same
			// pixels as position.
			Font ttfont=bean.getTruetypeFont().getFont().deriveFont((float)fontSize);
			char ch[]=new char[1];
			ch[0]=(char)bean.getGlyphCharCode();
			
			Rectangle2D glbound=ttfont.createGlyphVector(frc, ch).getGlyphOutline(0).getBounds2D();
			// Fill colour is preferred, with stroke as fallback and blue when there is no colour
			// style.
			Color markerColor=Color.blue;
			if (styColor!=null) {
				markerColor=styColor.getFillColor();
				if (markerColor==null)
					markerColor=styColor.getStrokeColor();
			}
			
			g2d.setColor(markerColor);
			g2d.setFont(ttfont);

			int ox=0;
			int oy=0;

			// offset of the anchor point within the glyph bounds
			double dx=(glbound.getWidth()*bean.getAnchorX());
			double dy=(glbound.getHeight()*bean.getAnchorY());
				
			// With width 20, glyph width 10, glyph minX 1 and anchorX 0.5, dx is 5 and ox = int(10
			// - 5 - 1 + 0.5) = 4.
			ox=(int)(((float)width/2.0)-dx-glbound.getMinX()+0.5);			
			
			// Glyphs above the baseline have negative minY. With height 20, glyph height 14, minY
			// -14 and anchorY 0.5, dy is 7 and oy = int(6 - 3 + 0.5) = 3.
			if (glbound.getMinY()<0)
				oy=(int)(((float)height-Math.abs(glbound.getMinY()))-(height/2.0-dy)+0.5);
			else
				oy=(int)(((float)height/2.0-dy)-glbound.getMinY()+0.5);

			g2d.translate(ox+(int)position.getMinX(), height-oy+(int)position.getMinY());
			
			if (rotation!=0.0)
				g2d.rotate(rotation, width/2-ox, -(height/2)+oy);

			g2d.drawString(Character.toString(ch[0]), 0, 0);

			// Transform, colour and font are restored so the caller's Graphics2D state is
			// unchanged.
			g2d.setTransform(saveXform);
				
			g2d.setColor(foreground);
			g2d.setFont(font);
		}
	}
	
	/**
	 * Paints in marker coordinates under the caller's transform. A set URL wins over the type,
	 * then the embedded image, then the outline (glyphs are filled, other shapes go to
	 * drawVectorMarker), then the SVG node.
	 */
	private void drawMarker(Graphics2D g2d) {
		if (bean.getUrl()!=null) {
			if (urlImage==null) {
				log.warning("URL image is null. Check http address of image URL.");
				return;
			}
			
			// Bilinear interpolation is used for the scaled image, and the previous hint is put
			// back afterwards; a missing hint is restored as nearest neighbour.
			Object ohint=g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			if (ohint==null)
				ohint=RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
				
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if(urlImage != null) {
				g2d.drawImage(urlImage,null,null);
			}
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, ohint);
		} else if (bean.getMarkerType()==5) {
			Object ohint=g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			if (ohint==null)
				ohint=RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
				
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if(image != null)
				g2d.drawImage(image,null,null);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, ohint);
		} else if (markerShp!=null) {
			if (bean.getMarkerType()==6) {
				Color markerColor=Color.blue;
				if (styColor!=null) {
					markerColor=styColor.getFillColor();
					if (markerColor==null)
						markerColor=styColor.getStrokeColor();
				}
				
				g2d.setColor(markerColor);
				g2d.fill(markerShp);
			} else
				drawVectorMarker(g2d);
		} else if (bean.getMarkerType()==7) {
			if (svgRootNode==null) {
				log.warning("SVG graphics node does not exist!");
				return;
			}
			svgRootNode.paint(g2d);
		}
	}
	
	/**
	 * Transforms the shape into device space and draws it under the identity transform, so the
	 * stroke width is not stretched by the marker's scale; the caller's transform is restored in
	 * finally, and painting errors are ignored.
	 */
	private void drawVectorMarker(Graphics2D g2d) {
		Shape markerShp = this.markerShp;

		AffineTransform saveXform = g2d.getTransform();
		if(saveXform != null && markerShp != null)
			markerShp = saveXform.createTransformedShape(markerShp);
		g2d.setTransform(VisContext.ID_TRANSFORM);
		
		try {
			if (styColor!=null)
				styColor.apply(g2d, markerShp);
			else
				g2d.draw(markerShp);
		} catch(Exception e) {
		} finally {
			g2d.setTransform(saveXform);	
		}
	}

	/**
	 * Runs only while no shape exists; a missing font, a missing Java font or character code 0
	 * returns. Outline bounds (1,-12,9,12) are translated by (-1,12), giving (0,0,9,12).
	 */
	private void getGlyphShape() {
		if(markerShp!=null) return;
		TruetypeFont ttf = bean.getTruetypeFont();
		if(ttf == null || bean.getGlyphCharCode() == (char)0x00) {
			return;
		}
		Font jf = ttf.getFont();
		if(jf == null)
			return;

		//Since TTF is a type of text representation,
		//this method seems sufficient to guarantee a matching
		//rendering result when render the result on a screen.
		char ch[] = new char[1];
		ch[0] = (char)bean.getGlyphCharCode();
		Shape shp = jf.createGlyphVector(frc, ch).getGlyphOutline(0);

		markerShp = shp;

		mbr = shp.getBounds2D();

		// move the shape's lower-left MBR corner to the origin
		if(mbr.getMinX() != 0 || mbr.getMinY() != 0)
			markerShp = AffineTransform.getTranslateInstance(-mbr.getMinX(),-mbr.getMinY()).createTransformedShape(shp);

		mbr = markerShp.getBounds2D();
	}
	

	public boolean resolveStyles(StyleCache cache, Hashtable env) {
		// Any existing shape means nothing is left to resolve; the method always returns true.
		if(markerShp != null) 
			return true;
			
		// A glyph marker whose font is known only by name gets its Java font from the style cache
		// before the outline is built.
		if(bean.getMarkerType() == 6 && 
				bean.getTruetypeFont() != null && bean.getTruetypeFont().getFont()==null) 
		{
			TruetypeFont ttf = cache.getFont(bean.getTruetypeFontName());
			if(ttf != null) {
				bean.setTruetypeFont(ttf.getFont());
			}
		}
		getGlyphShape();
		return true;
	}

	/**
	 * render this marker centered at the given location using the passed in graphics2d context.
	 * 
	 * @param vc
	 * @param g2d
	 * @param x
	 * @param y
	 * @param renderParams
	 * @exception StyleNotApplicableException
	 */
	public void apply(VisContext vc, Graphics2D g2d, float x, float y, StyleModifiers renderParams) 
		throws StyleNotApplicableException
	{
		// Builds a rectangle of the marker's own size centred on x,y; forced or modifier sizes are
		// still applied inside the Rectangle2D apply.
		apply(null, g2d, new Rectangle2D.Float((float)(x - mbr.getWidth()/2.0), 
			(float)(y - mbr.getHeight()/2.0), (float)mbr.getWidth(), (float)mbr.getHeight()), renderParams); 
	}

	public void apply(VisContext vc, Graphics2D g2d, Rectangle2D position, StyleModifiers renderParams) 
		throws StyleNotApplicableException
	{
		int w=bean.getForcedWidth();
		int h=bean.getForcedHeight();
		double anglex=bean.getRotation();

		// Modifiers replace the model's width, height and rotation all together, including with
		// zero values, which then fall back to the position size.
		if (renderParams!=null && renderParams instanceof MarkerStyleModifiers) {
			MarkerStyleModifiers msm=(MarkerStyleModifiers)renderParams;
			w=msm.getWidth();
			h=msm.getHeight();
			anglex=msm.getOrientationAngle();
		}

		if (bean.getMarkerType()==6) 
			drawTTFMarker(g2d, position, w, h, anglex);
		else {
			int x=(int)(position.getCenterX());
			int y=(int)(position.getCenterY());
			int width=(int)(position.getWidth());
			int height=(int)(position.getHeight());
			
			w = w>0 ? w : width;
			h = h>0 ? h : height;
			
			// Scale is the target size over the natural size, so 32 pixels over a 16-wide mbr
			// gives 2; a zero-size mbr uses 1 to avoid dividing by zero.
			double scaleX = w / mbr.getWidth();
			if(mbr.getWidth() == 0)
				scaleX = 1;
			double scaleY = h / mbr.getHeight();
			if(mbr.getHeight() == 0)
				scaleY = 1;
			
			// anchor offset in pixels
			double anchorX = w*bean.getAnchorX();
			double anchorY = h*bean.getAnchorY();
	
			// this time we present the global offset in original shape's coordinate system
			double dx = x - (mbr.getMinX() + anchorX);
			double dy = y - (mbr.getMinY() + anchorY);

			boolean resetMBR = false;
			
			Rectangle2D readjMBR = mbr;
			// Ellipses are rebuilt at the target size instead of scaled up; the shape and mbr are
			// swapped temporarily and restored after drawing, so later calls see the original
			// ellipse.
			if(bean.getMarkerType() == 3 && (scaleX > 1.0 || scaleY > 1.0)) { 
				markerShp = new Ellipse2D.Float(0.0f, 0.0f, w, h);
				resetMBR = true;
				mbr = new Rectangle2D.Double(0.0, 0.0, (double)w, (double)h);
				scaleX = 1;
				scaleY = 1;
			}
		
			// Translate, then rotate about the anchor, then scale; the rotation happens in
			// unscaled marker space, and the original transform is restored after painting.
			AffineTransform ot=g2d.getTransform();
			g2d.transform(AffineTransform.getTranslateInstance(dx, dy));
			
			if (anglex!=0.0)
				g2d.rotate(anglex, mbr.getMinX()+anchorX, mbr.getMinY()+anchorY);
				
			g2d.transform(AffineTransform.getScaleInstance(scaleX, scaleY));
				
			drawMarker(g2d);
			g2d.setTransform(ot);
			
			
			if(resetMBR) { 
				markerShp = new Ellipse2D.Float(0.0f, 0.0f, (float)readjMBR.getWidth(), (float)readjMBR.getHeight());
				mbr = readjMBR;
			}
		}
	}

	/** 
	 * Renders the shape with the marker style
	 */
	public void apply(VisContext vc, Graphics2D g2d, Shape geom, int gtype,
		StyleModifiers renderParams) throws StyleNotApplicableException
	{
			
		// Rectangles are used as the position directly; point types 2 and 6 are drawn at their
		// bounds centre; polygon types 3 and 7 get a spot found inside the geometry; other types
		// throw.
		if(geom != null && geom instanceof Rectangle2D) 
		{
			apply(null, g2d, (Rectangle2D)geom, renderParams);	
		} else if(geom != null && (gtype == 2 || gtype == 6)) {
			Rectangle2D rect = geom.getBounds2D();
			apply(null, g2d, (float)rect.getCenterX(), (float)rect.getCenterY(), renderParams);
		} else if((gtype == 3 || gtype == 7)) {
			double w = getDesiredWidth();
			double h = getDesiredHeight();
			
			if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
				w = ((MarkerStyleModifiers)renderParams).getWidth();
				h = ((MarkerStyleModifiers)renderParams).getHeight();
			}
			
			// The finder's second value is a bottom edge, so the rectangle's top is pos[1] - h.
			// Exceptions while placing are caught, so such a geometry draws nothing rather than
			// failing.
			float[] pos = LabelHelper.findLoc4RectInPolygon(geom, w, h, null, true, true);		
			
			try {
				apply(null, g2d, new Rectangle2D.Float(pos[0], (float)(pos[1]-h), (float)w, (float)h), renderParams);
			} catch(Exception e) {
				
			}
		} else {
			throw new StyleNotApplicableException("cannot apply MARKER to gtype " + gtype);
		}
	}

	public void apply(VisContext vc, Graphics2D g2d, Shape geom, int gtype, 
		String labelText, Point2D location, ConflictResolver arb, 
		Field fields[], StyleModifiers renderParams) 
		throws StyleNotApplicableException
	{
		// refresh URL column
		if(bean.getMarkerType() == 5 && bean.getUrlColumn() != null) {
			String theColumn = bean.getUrlColumn();
			
			Field field = Util.getField(theColumn, fields);
			if(field == null) {
				throw new StyleNotApplicableException("URL column [" + theColumn + "] is not part of feature attributes.");
			}
			
			if(bean.getUrl() == null || !bean.getUrl().equalsIgnoreCase(field.getValue().toString())) {
				bean.setUrl(field.getValue().toString());
				
				refreshThis();
			}
		}

		AffineTransform originalTransform = g2d.getTransform();

		float[] labelLoc = null;

		// A location override and point types 2 and 6 draw the marker and return without drawing a
		// label.
		if(location != null)  // has point override
		{
			apply(null, g2d, (float) location.getX(), (float) location.getY(), renderParams);
			return;
		} else if(geom != null && geom instanceof Rectangle2D) {
			Rectangle2D geomRect = (Rectangle2D) geom;
			double geomWidth = geomRect.getWidth();
			double geomHeight = geomRect.getHeight();
			
			apply(null, g2d, geomRect, renderParams);
	
			// just simply set the anchor point at the geometry bounding box
			double ap[] = null;
			// The anchor shifts the conflict box and the label: anchor (0,0) on a geometry 10 wide
			// moves both by +5 in x.
			ap = bean.getAnchorPoint();		
							
			if(arb != null) {
				arb.insert(new Rectangle2D.Float((float)(geomRect.getMinX()+(0.5-ap[0])*geomWidth), 
					(float)(geomRect.getMinY()+(0.5-ap[1])*geomHeight), 
						(float)(geomRect.getWidth()), (float)(geomRect.getHeight())));
			}
			
			labelLoc = new float[]{(float)(geomRect.getCenterX()+(0.5-ap[0])*geomWidth), 
									(float)(geomRect.getCenterY()+(0.5-ap[1])*geomHeight)};
		} else if((geom != null && (gtype == 2 || gtype == 6))) {
			Rectangle2D rect = geom.getBounds2D();
			apply(null, g2d, (float)rect.getCenterX(), (float)rect.getCenterY(), renderParams);
			return;
		} else if((geom != null && (gtype == 1))) {
			Rectangle2D rect = geom.getBounds2D();
			labelLoc = new float[]{(float)rect.getCenterX(), (float)rect.getCenterY()};
			apply(null, g2d, (float)rect.getCenterX(), (float)rect.getCenterY(), renderParams);
		} else if((geom != null && (gtype == 3 || gtype == 7))) {
			double w = getDesiredWidth();
			double h = getDesiredHeight();
			
			if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
				w = ((MarkerStyleModifiers)renderParams).getWidth();
				h = ((MarkerStyleModifiers)renderParams).getHeight();
			}
			
			// A null placement returns before drawing, leaving the transform as it is.
			labelLoc = LabelHelper.findLoc4RectInPolygon(geom, w, h, null, true, true);	
			if (labelLoc == null)
				return;
			
			Rectangle2D validRect = new Rectangle2D.Float(labelLoc[0], (float)(labelLoc[1]-h), (float)w, (float)h);
			
			apply(null, g2d, validRect, renderParams);
			
			if(arb != null) {
				arb.insert(validRect);
			}
			
			// The finder returns the left and bottom of the placed rectangle; the label is moved
			// to its centre.
			labelLoc[0] = (float)(labelLoc[0]+w/2.0);
			labelLoc[1] = (float)(labelLoc[1]-h/2.0);
		}

		if(labelText != null)  // then draw label text
		{
			// Labels are drawn in device space with antialiasing off; the previous hint is
			// restored after drawing.
			g2d.setTransform(idTransform);

			Object antiAliasBackup = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);

			StyleText labelStyle = null;
			if(bean.getLabelFont() != null) {
				// Modifiers change only the label font size, keeping the model font's family and
				// style.
				if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
					Font font = new Font(bean.getLabelFont().getFamily(), 
							bean.getLabelFont().getStyle(), 
							((MarkerStyleModifiers)renderParams).getFontSize());
					labelStyle = new StyleText(font, bean.getLabelFontColor());
				} else {
					labelStyle = new StyleText(bean.getLabelFont(), bean.getLabelFontColor());					
				}
			} else {
				// Without a label font, the default StyleText is used and the context colour is
				// set to white.
				labelStyle = new StyleText();
				g2d.setColor(Color.white);
			}
			
			int x = bean.getLabelOffsetX();
			int y = bean.getLabelOffsetY();
			if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
				x = ((MarkerStyleModifiers)renderParams).getLabelOffsetX();
				y = ((MarkerStyleModifiers)renderParams).getLabelOffsetY();
			}
			
			// If labelLoc was never set, for example for a null geometry, this line
			// throws an NPE. A positive y offset moves the label up.
			labelStyle.apply(g2d, labelLoc[0]+x, labelLoc[1]-y, labelText, renderParams);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasBackup);
		}

		// Restores the transform the caller had on entry for every path that reaches this point.
		g2d.setTransform(originalTransform);
	}

	
	public void apply(VisContext context, Graphics2D gr2d, Shape shp, int gtype, 
		String label, Point2D pos, ConflictResolver cr, Field fld[], String columns[],
		StyleModifiers renderParams) 
		throws StyleNotApplicableException
	{
		// Column names are not used by markers, so this delegates to the Field-based apply.
		apply(null, gr2d, shp, gtype, label, pos, cr, fld, renderParams);
	}

	public void apply(VisContext context, Graphics2D gr2d, Shape shp, int gtype, 
		String label, Point2D pos, ConflictResolver cr, Field fld[], String columns[],
		Style gan, String ganColumns[], String domain, StyleModifiers renderParams) 
		throws StyleNotApplicableException
	{
		// Column lists, the extra style and the domain are ignored, and the call delegates to the
		// Field-based apply.
		apply(null, gr2d, shp, gtype, label, pos, cr, fld, renderParams);
	}

	public void apply(VisContext context, SVGMap svgMap, float x, float y, StyleModifiers renderParams) 
			throws StyleNotApplicableException
	{
		// Desired sizes may be -1; drawMarker replaces them whenever a forced size is set. Level
		// -1 is passed through to the map's scale lookup.
		drawMarker(svgMap, x, y, getDesiredWidth(), getDesiredHeight(), null, null, -1, false, null);
	}

	public void apply(VisContext context, SVGMap svgMap, Rectangle2D pos, StyleModifiers renderParams) 
			throws StyleNotApplicableException
	{
		// Draws at the rectangle's centre, using its size as the fallback when no forced size is
		// set.
		drawMarker(svgMap, pos.getCenterX(), pos.getCenterY(), pos.getWidth(), pos.getHeight(), null, null, -1, false, null);
	}

	public void apply(VisContext context, SVGMap svgMap, Shape safe, int gtype, String labelText, Point2D labelOverride,
			ConflictResolver arb, Field fields[], StyleModifiers renderParams) 
			throws StyleNotApplicableException
	{

        Rectangle2D rec = null;
        if(safe instanceof Rectangle2D)
            rec = (Rectangle2D)safe;
        else
            rec = safe.getBounds2D();
		// The label text is passed on, but the conflict resolver, fields and override point are
		// not used on the SVG path.
		drawMarker(svgMap, rec.getCenterX(), rec.getCenterY(), rec.getWidth(), rec.getHeight(), labelText, null, -1, false, null);

	}

	public void apply(VisContext context, SVGMap svgBuilder, Shape shape, int gtype, String label,
			Point2D pos, ConflictResolver cr, Field fields[], String columns[],
			StyleModifiers renderParams)
			throws StyleNotApplicableException
	{
		apply(null, svgBuilder, shape, gtype, label, pos, cr, fields, renderParams);
	}

	public String applyToSVG(VisContext context, SVGMap svgMap, Shape safe, int gtype, Field fields[], Rectangle2D clipPos,
		 String labelText, Style canvasClip, String className, double md, boolean selected, String geomId, StyleModifiers renderParams)
		 throws StyleNotApplicableException
	{
		Rectangle2D rec = safe.getBounds2D();

		// Class name, selection flag and id go into the SVG element.
		drawMarker(svgMap, rec.getCenterX(), rec.getCenterY(), rec.getWidth(), rec.getHeight(), labelText, className, -1, selected, geomId);

		// field info is currently ignored here.

		return null;
	}

	public String applyToSVG(VisContext context, SVGMap svgBuilder, Shape shape, int gtype, Field fields[], Rectangle2D clipPos,
			String labelText, Style canvasClip, String className, double md, boolean selected, String geomId,
            String classificationColumns[], StyleModifiers renderParams)
			throws StyleNotApplicableException
	{
		// Extra classification columns are ignored, and the call delegates.
		return applyToSVG(null, svgBuilder, shape, gtype, fields, clipPos, labelText, canvasClip, className, md, selected, geomId, renderParams);
	}

	public String applyToSVG(VisContext context, SVGMap svgBuilder, Shape shape, int gtype, Field fields[], Rectangle2D clipPos,
			String labelText, Style canvasClip, String className, double md, boolean selected, String geomId,
            String classificationColumns[], Style gan, String ganColumns[], String domain,
            StyleModifiers renderParams) 
			throws StyleNotApplicableException
	{
		// Classification columns, the extra style and the domain are ignored, and the call
		// delegates.
		return applyToSVG(null, svgBuilder, shape, gtype, fields, clipPos, labelText, canvasClip, className, md, selected, geomId, renderParams);
	}

	public String applyToSVG(SVGMap svgBuilder, Shape shape, int gtype, Field fields[], Rectangle2D clipPos,
			String labelText, Style canvasClip, String className, double md, boolean selected, String geomId, int level,
            StyleModifiers renderParams)
			throws StyleNotApplicableException
	{			
		Rectangle2D rec = shape.getBounds2D();

		// Same as the overload without a level, but the caller chooses the zoom level used for
		// scaling.
		drawMarker(svgBuilder, rec.getCenterX(), rec.getCenterY(), rec.getWidth(), rec.getHeight(), labelText, className, level, selected, geomId);

		return null;
	}

	/**
	 * Emits one placed marker per zoom level and inserts a cover rectangle into each level's
	 * conflict list. Size comes from the forced size or modifiers, otherwise from the geometry
	 * bounds.
	 */
	public void applyToSVG(SVGMap svgMap, Shape geom, String labelText, Rectangle2D clip, String className,
			double zMin, boolean selected, String geomId, StyleModifiers renderParams)
	{
		Rectangle2D rect = geom.getBounds2D();
		double geomX = rect.getCenterX();
		double geomY = rect.getCenterY();
		double geomWidth = rect.getWidth();
		double geomHeight = rect.getHeight();
		
		int width = bean.getForcedWidth();
		int height = bean.getForcedHeight();
		if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
			width = ((MarkerStyleModifiers)renderParams).getWidth();
			height = ((MarkerStyleModifiers)renderParams).getHeight();
		}
		
		double theWidth = width > 0 ? (double)width : geomWidth;
		double theHeight = height > 0 ? (double)height : geomHeight;
		
		if(labelText == null)
			labelText = "";
		if(className == null)
			className = "";
				
		String defid = svgMap.getPredefinedId(this);
			if (defid==null)
		  		defid=svgMap.addPredefinedMarker(this);
		// Seven is the base size used when the marker is neither an image nor a coloured vector
		// shape; it sets the scale factors passed with each placement.
		double imgWidth = 7;
		double imgHeight = 7;		
		
		if(bean.getMarkerType() == 5) {
			Image image = this.image != null ? this.image : urlImage;
			imgWidth = image.getWidth(null);
			imgHeight = image.getHeight(null);
		} else if(styColor != null) {
			imgHeight = markerShp.getBounds2D().getHeight();
			imgWidth = markerShp.getBounds2D().getWidth(); 
		}
		
		double angle = bean.getRotation();
		if(renderParams != null && renderParams instanceof MarkerStyleModifiers) {
			angle = ((MarkerStyleModifiers)renderParams).getOrientationAngle();
		} 
		
		if(angle == 0.0) //don't want -0 being written out for cleanness.
			angle = 0.0;

		// Tiny maps set i to -1, draw once, insert the cover rectangle into every level's list,
		// and then break out of the loop.
		for(int i=0; i<svgMap.getZoomLevels(); i++) {	
			if (svgMap.isTiny())
				i=-1;
				
			double dui=svgMap.getScale(i);

			// Sizes are in map units per level: a forced 20 pixels at a level scale of 4 gives 5,
			// and the placement scale is 5 over the image or shape size.
			double adjustedWidth = imgWidth/dui;
			double adjustedHeight = imgHeight/dui;

			if(width > 0) { 
				adjustedWidth = width/dui;
			}
			if(height > 0) {
				adjustedHeight = height/dui;
			}

			double scaleX = adjustedWidth / mbr.getWidth();
			double scaleY = adjustedHeight / mbr.getHeight();

			double dx = geomX - (mbr.getX() + mbr.getWidth() * scaleX / 2.0);
			double dy = geomY - (mbr.getY() + mbr.getHeight() * scaleY / 2.0);
		
			// recalculate the offset based on orientation. The offsetTx & offsetTy will be subtracted
			double offsetTx = 0;
			double offsetTy = 0;
			
			// Same rotation compensation as the SVG drawMarker, using the per-level adjusted size.
			if(angle != 0.0) {
				double cosT = Math.cos(angle);
				double sinT = Math.sin(angle);
				
				//offsetX is defined as the distance to keep from the left edge of the MBR
				//offsetY is defined as the distance to keep from the bottom edge of the MBR to the anchor point(cp)

				double dx_d2 = (adjustedWidth * cosT) / 2.0;
				double dy_d2 = (adjustedHeight * cosT) / 2.0;
						
				double dx_i2 = (adjustedWidth * sinT) / 2.0;
				double dy_i2 = (adjustedHeight * sinT) / 2.0;
				
				double _x = dx_d2 - dy_i2;
				double _y = dx_i2 + dy_d2;

				double assignX = _x - (adjustedWidth / 2.0);
				double assignY = _y - (adjustedHeight / 2.0);
				
				offsetTx = assignX;
				offsetTy = assignY;
			}

			svgMap.drawPredefinedShape(defid, 
						geomX - adjustedWidth/2.0 - offsetTx, 
						geomY - adjustedHeight/2.0 - offsetTy,
						angle,
						adjustedWidth,
						adjustedHeight,
						adjustedWidth*1.0/imgWidth,
						adjustedHeight*1.0/imgHeight,
						labelText,
						className,
						i,
						selected,
						geomId
					);

			Rectangle2D.Double irect;

			// cover rectangle used for label conflict detection
			irect = new Rectangle2D.Double(
						dx - adjustedWidth/2.0, 
						dy - adjustedHeight/2.0, 
						adjustedWidth, adjustedHeight
					);
			if(i==-1) {
				LabelHelper.insertRectIntoRectArrays(svgMap.getCoverLists(), irect);
				break;
			}
			svgMap.getCoverList(i).insert(irect);

		}
	}

	public void setMarkerShp(Shape shp){
		// Replaces the outline without recomputing mbr, so scaling still uses the previous bounds.
		markerShp=shp;
	}

	public Shape getMarkerShp(){
		return markerShp;
	}


	public StyleColor getColorStyle(){
		return styColor;
	}

	/**
	 * A style with neither colour clears both the field and the model colours; otherwise the model
	 * is kept in step with the new fill, stroke and width.
	 */
	public void setColorStyle(StyleColor styleColor){
		if(styleColor.getFillColor()==null && styleColor.getStrokeColor()==null) {
			styColor = null;
			bean.setVectorFillColor(null);
			bean.setVectorStrokeColor(null);
		} else { 
			styColor=styleColor;
			bean.setVectorFillColor(styColor.getFillColor());
			bean.setVectorStrokeColor(styColor.getStrokeColor());
			bean.setVectorStrokeWidth(styColor.getStrokeWidth());
		}
	}
	
	public Object getPropertyValue(String propertyName) {
		// Markers expose no named properties; every name gives null.
		return null;
	}

	/**
	 * Returns null when marker size, label font size and label offset are all in pixels, so
	 * callers fall back to model values; otherwise it fills modifiers that the apply methods read
	 * in place of the model.
	 */
	public StyleModifiers convertToPixelSize(VisContext vc) {
		StyleModifiers renderParams = null;

		if (this.bean.getMarkerSize().isPixelUnit() && isPixelUnit(bean.getLabelFontSizeUnit()) &&
				this.bean.getLabelOffsetSize().isPixelUnit())
			return renderParams;
		
		MarkerStyleModifiers params = new MarkerStyleModifiers();
		renderParams = params;

		// Ground units are converted only for a real query window that is not the full extent;
		// otherwise just the pixel-valued settings are copied.
		if(vc != null && !Util.isFullExtent(vc.getQueryWindow().getMinX(), 
					vc.getQueryWindow().getMinY(), vc.getQueryWindow().getMaxX(),
					vc.getQueryWindow().getMaxY()) && 
				(vc.getQueryWindow().getWidth() != 0 || vc.getQueryWindow().getHeight() != 0)) { 
			Rectangle2D screenWindow = vc.getDeviceWindow();
			Rectangle2D layerWindow = vc.getQueryWindow();
			
			// The vertical factor serves both axes. A 1000-unit tall query on 500 pixels gives 2
			// units per pixel, so a 10-unit marker becomes int(10/2 + 0.5) = 5 pixels.
			double scaleFactorX = layerWindow.getWidth() / screenWindow.getWidth();
			double scaleFactorY = layerWindow.getHeight() / screenWindow.getHeight();
			// horizontal sizes use the vertical scale factor as well
			double scaleFactor = scaleFactorY;

			SizeDefinition2D sz = this.bean.getMarkerSize();
			Double conversionFactor = null;
			
			if(sz.getUnit() != null) 
				conversionFactor = SRS.getDistanceConversionFactor(sz.getUnit());
			
			if(sz.isPixelUnit()) {
				params.setWidth((int)this.bean.getMarkerWidth());
				params.setHeight((int)this.bean.getMarkerHeight());
			} else {
				// A non-pixel size with an unknown unit falls back to 8 by 8; in projected systems
				// each side is at least 1 pixel, while in geodetic systems the distance is first
				// passed through SphereCG.convertRadius.
				if(conversionFactor == null) { // give a default value
					params.setWidth(8);
					params.setHeight(8);
				} else {
					double dx = this.bean.getMarkerWidth() * conversionFactor;
					double dy = this.bean.getMarkerHeight() * conversionFactor;

					if(vc.getSrs() != null && vc.getSrs().isGeodetic()) {
						params.setWidth((int)(SphereCG.convertRadius(0,0,dx) / scaleFactor+0.5));
						params.setHeight((int)(SphereCG.convertRadius(0,0,dy) / scaleFactorY+0.5));
					} else {
						params.setWidth(Math.max((int)(dx / scaleFactor+0.5),1));
						params.setHeight(Math.max((int)(dy / scaleFactorY+0.5),1));
					}
				}
			}
	
			// Pixel font sizes keep the label font size, or 12 without a font; ground-unit sizes
			// are converted with the vertical factor, and 12 is used when the unit or font is
			// missing.
			if(isPixelUnit(this.bean.getLabelFontSizeUnit())) {
				if(this.bean.getLabelFont() != null)
					params.setFontSize(this.bean.getLabelFont().getSize());
				else
					params.setFontSize(12);
			} else { // in meters
				double defaultPointSize = 12;
				conversionFactor = null;
				
				if(this.bean.getLabelFontSizeUnit() != null) {
					conversionFactor = SRS.getDistanceConversionFactor(this.bean.getLabelFontSizeUnit());
				}
				
				if(this.bean.getLabelFont() != null && conversionFactor != null) {
					defaultPointSize = this.bean.getLabelFont().getSize() * conversionFactor;
					
					if(vc.getSrs() != null && vc.getSrs().isGeodetic()) {
						params.setFontSize((int)(SphereCG.convertRadius(0,0,defaultPointSize) / scaleFactorY+0.5));						
					} else {
						params.setFontSize((int)(defaultPointSize / scaleFactorY+0.5));
					}
				} else {
					params.setFontSize(12);
				}
			}
			
			// Label offsets follow the same rules as the marker size, except that an unknown unit
			// gives a zero offset.
			SizeDefinition2D offsetSz = this.bean.getLabelOffsetSize();
			conversionFactor = null;
			
			if(offsetSz.getUnit() != null) 
				conversionFactor = SRS.getDistanceConversionFactor(offsetSz.getUnit());
			
			if(offsetSz.isPixelUnit()) {
				params.setLabelOffsetX((int)this.bean.getLabelOffsetSizeX());
				params.setLabelOffsetY((int)this.bean.getLabelOffsetSizeY());
			} else {
				if(conversionFactor == null) { // give a default value
					params.setLabelOffsetX(0);
					params.setLabelOffsetY(0);
				} else {
					double dx = this.bean.getLabelOffsetSizeX() * conversionFactor;
					double dy = this.bean.getLabelOffsetSizeY() * conversionFactor;

					if(vc.getSrs() != null && vc.getSrs().isGeodetic()) {
						params.setLabelOffsetX((int)(SphereCG.convertRadius(0,0,dx) / scaleFactor+0.5));
						params.setLabelOffsetY((int)(SphereCG.convertRadius(0,0,dy) / scaleFactorY+0.5));
					} else {
						params.setLabelOffsetX((int)(dx / scaleFactor+0.5));
						params.setLabelOffsetY((int)(dy / scaleFactorY+0.5));
					}
				}
			}
		} else {
			// Settings in ground units are left at the modifiers' own defaults here, since no
			// window is available to scale them.
			if(this.bean.getMarkerSize().isPixelUnit()) {
				params.setWidth((int)this.bean.getMarkerWidth());
				params.setHeight((int)this.bean.getMarkerHeight());	
			}
	
			if(isPixelUnit(this.bean.getLabelFontSizeUnit())) {
				if(this.bean.getLabelFont() != null)
					params.setFontSize(this.bean.getLabelFont().getSize());
				else
					params.setFontSize(12);
			}

			if(this.bean.getLabelOffsetSize().isPixelUnit()) {
				params.setLabelOffsetX((int)this.bean.getLabelOffsetSizeX());
				params.setLabelOffsetY((int)this.bean.getLabelOffsetSizeY());
			}
		} 

		return renderParams;
	}

	private boolean isPixelUnit(String unit) {
		// A null unit, "px" and "pt" all count as pixels in any letter case, so point sizes are
		// used unconverted.
		return unit == null || unit.equalsIgnoreCase("px") || unit.equalsIgnoreCase("pt");
	}
}
