/*
 * Collects line features that are drawn with a cased StyleLine, then draws them in three passes.
 * Features are grouped by upper-cased theme name, and themes are kept in the order they first
 * appear. Features with no theme go into a separate orphan list, which is drawn before every
 * theme. For each list, casedFill1 runs over all lines, then casedFill2 over all lines, then
 * casedFill3. Each layer of one line therefore lies over the earlier layers of every line in the
 * same theme. clear() empties everything so the helper can be reused.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.LineStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;

public class CasedLineHelper {

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
    /**
     * Starting capacity for each per-theme list and for the orphan list.
     */
    int initialSize = 250;
    /**
     * Theme names in first-seen order. Rendering walks this list, not the HashMap, so the drawing
     * order is stable.
     */
    ArrayList<String> zOrderedThemes = new ArrayList<String>(10);
	HashMap<String, List> themes;
    List<CasedLineEntry> orphanFeatures;

    /**
     * Counts every added entry, orphans included. Only clear() resets it.
     */
    int size = 0;

    public CasedLineHelper(int initialSize) {
        this.initialSize = initialSize;
    }
    
    public void clear() {
        size = 0;

        // A new list is made instead of clearing the old one. The old lists are also emptied
        // before the references are dropped.
        zOrderedThemes = new ArrayList<String>(10);
        
        if (orphanFeatures != null) {
            orphanFeatures.clear(); 
            orphanFeatures = null;
        }
        if (themes != null && themes.size() > 0) {

	    for (List l : themes.values()) {
		l.clear();
            }
            themes.clear();
            themes = null;
        }
    }

    public int size() { return size; }
    
    public void addStyledFeature(StyledFeature sf, Shape shp, Style sty) {
         
        CasedLineEntry e = new CasedLineEntry(sf, shp, sty);
        String theme = sf.getThemeName();

        if (theme == null) {
            // Features with no theme name are collected lazily in their own list and drawn first.
            if (orphanFeatures == null) orphanFeatures = new ArrayList<CasedLineEntry>(initialSize);
            orphanFeatures.add(e);
            size++;
            return;
        }

	// Theme names are upper-cased, so "roads" and "ROADS" share one list and one draw slot.
	String uc_theme = theme.toUpperCase();
        if (themes == null) themes = new HashMap<String, List>(23);

        List<CasedLineEntry> lines = themes.get(uc_theme);
        if (lines == null) {
            // A theme is added to the order list only when its first feature arrives, which keeps
            // order entries unique.
            if (!zOrderedThemes.contains( uc_theme)) zOrderedThemes.add(uc_theme);
            lines = new ArrayList<CasedLineEntry>(initialSize);
            themes.put( uc_theme, lines);
        }
        
        lines.add(e);
        size++;
    }
    
    
    public void renderCasedLines(Graphics2D g2d, VisContext viscon) {

      // The antialiasing hint is taken from the VisContext and set before any pass, so it applies
      // to every cased line drawn here.
      if (viscon.getAntialiasing())
          g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, 
                  RenderingHints.VALUE_ANTIALIAS_ON);
      else
          g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_OFF);

        if (orphanFeatures != null) {
            log.finest("rendering cased lines: orphan featutres.");
            renderCasedLinesOfATheme( g2d, viscon, orphanFeatures);
        }

	for (int i = 0; i < zOrderedThemes.size(); i++) {
            String theme = zOrderedThemes.get(i);
            List lines = themes.get(theme);
            log.finest("rendering cased lines for theme: "+theme);
            renderCasedLinesOfATheme(g2d, viscon, lines);
        }
    }

  /**
   * Every entry's style must be a StyleLine, because the cast would otherwise fail outside the try
   * blocks.
   */
  public void renderCasedLinesOfATheme(Graphics2D g2d, VisContext viscon, List celines) 
  {
	  if (celines == null || celines.size() == 0) return;

          // Holds the pixel-size conversions for this theme only, keyed by upper-cased style model
          // name. Each named style is therefore converted once per theme call and reused by all
          // three passes.
          Hashtable lineStyleModifiers = new Hashtable();

	  for (int i = 0; i < celines.size(); i++)  
          {
                CasedLineEntry ce = (CasedLineEntry) celines.get(i);
                StyledFeature sf = ce.sf;
                Shape shp = ce.shp;
                StyleLine sty = (StyleLine) ce.style;

                LineStyleModifiers st = null;

                if (sty.getModel().getName() != null)
		   st = (LineStyleModifiers) lineStyleModifiers.get(sty.getModel().getName().toUpperCase());

                // Styles with no model name are converted again for every feature and every pass.
                // A null conversion result is not stored, so it is retried next time.
                if (st == null)
                   st = (LineStyleModifiers) sty.convertToPixelSize(viscon);

                if (st != null && sty.getModel().getName() != null) 
                   lineStyleModifiers.put(sty.getModel().getName().toUpperCase(), st);
			 
		    // A feature whose draw throws is skipped for this pass only. The other features and
		    // the later passes still run.
		    try { sty.casedFill1(viscon, g2d, shp, sf.getGeomType(), null, null, 
							     viscon.getCRArray(), sf.getRenderableAttributes(), st); }		
		    catch (Exception e) {/* a feature that cannot be drawn is skipped */}
          }

                // The second pass starts only after the first has finished for every line in the
                // list.
                for (int i = 0; i < celines.size(); i++)  
                {
                        CasedLineEntry ce = (CasedLineEntry) celines.get(i);
                        StyledFeature sf = ce.sf;
                        Shape shp = ce.shp;
                        StyleLine sty = (StyleLine) ce.style;

                        LineStyleModifiers st = null;

                        if (sty.getModel().getName() != null)
                           st =(LineStyleModifiers) lineStyleModifiers.get(sty.getModel().getName().toUpperCase());

                        if (st == null)
                           st = (LineStyleModifiers) sty.convertToPixelSize(viscon);

                        if (st != null && sty.getModel().getName() != null)
                           lineStyleModifiers.put( sty.getModel().getName().toUpperCase(), st);
                                    
			try { sty.casedFill2(viscon, g2d, shp, sf.getGeomType(), null, null, 
							     viscon.getCRArray(), sf.getRenderableAttributes(), st); }
			catch (Exception e) {}
                }

                // The third pass draws last, so its output lies above the first two passes of
                // every line in the theme.
                for (int i = 0; i < celines.size(); i++)  
                {
                        CasedLineEntry ce = (CasedLineEntry) celines.get(i);
                        StyledFeature sf = ce.sf;
                        Shape shp = ce.shp;
                        StyleLine sty = (StyleLine) ce.style;

                        LineStyleModifiers st = null;

                        if (sty.getModel().getName() != null)
                            st =(LineStyleModifiers) lineStyleModifiers.get(
                                sty.getModel().getName().toUpperCase());

                         if (st == null)
                            st = (LineStyleModifiers) sty.convertToPixelSize(viscon);
                                        
                        if (st != null && sty.getModel().getName() != null)
                            lineStyleModifiers.put( sty.getModel().getName().toUpperCase(), st);

			try { sty.casedFill3(viscon, g2d, shp, sf.getGeomType(), null, null, 
							     viscon.getCRArray(), sf.getRenderableAttributes(), st); }
			catch (Exception e) {}
        	}
  
  }  

    
    /**
     * Simple holder that pairs a feature with its screen shape and its style until rendering.
     */
    public static class CasedLineEntry {
        public Shape shp;
        public StyledFeature sf;
        public Style style;
        
        public CasedLineEntry(StyledFeature sf, Shape shp, Style sty) {
            this.sf = sf;
            this.shp = shp;
            style = sty;
        }
    }

}
