/*
 * Reads the shared attributes of a theme from its XML definition: key column, caching mode, table
 * alias, highlight style, fetch size, resource bundle, identifiable fields, styling rules, custom
 * name/value tags and scale ranges. getAttributes first calls reset, then overwrites only what the
 * XML supplies, so one instance can be reused across themes without values leaking from the
 * previous one. The results sit in public fields that callers read directly.
 * updateThemeDefinitionCustomTags copies the parsed tag pairs onto a ThemeDefinition, so it is
 * meaningful only after getAttributes has run.
 */
package oracle.sdovis.theme;

import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonThemeAttrs
{
    private static Logger        log                        = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Caching mode code: 1 by default, set to 3 for caching="none" and 2 for caching="all".
     */
    public int                   cacheMode                  = 1;
    public String                keyColumn                  = "ROWID";
    public StylingRule[]         styleRules                 = null;
    public String[]              identifiableColumns        = null;
    public String[]              identifiableNames          = null;
    public String                table_Alias                = null;
    /**
     * tagNames and tagValues are parallel lists: index i of each forms one custom tag, and
     * getAttributes only ever adds to both together.
     */
    public Vector                tagNames                   = new Vector();
    public Vector                tagValues                  = new Vector();
    public String                highlightStyleName         = null;
    public int                   fetchSize                  = 100;
    public String                resourceClass              = null;
    public String                scaleType                  = "MAPVIEWER_NATIVE";
    /**
     * The scale bounds start inverted (max at negative infinity, min at positive infinity) and
     * stay that way when scale_ranges omits an element or its value fails to parse.
     */
    public double                maxRenderScale             = Double.NEGATIVE_INFINITY;
    public double                minRenderScale             = Double.POSITIVE_INFINITY;
    public double                minLabelScale              = Double.POSITIVE_INFINITY;
    public double                maxLabelScale              = Double.NEGATIVE_INFINITY;

    public CommonThemeAttrs()
    {
    }
    
    /**
     * Restores every field to its declared default; the tag vectors are cleared in place rather
     * than replaced, so references held elsewhere see them emptied.
     */
    public void reset()
    {
        cacheMode                  = 1;
        keyColumn                  = "ROWID";
        styleRules                 = null;
        identifiableColumns        = null;
        identifiableNames          = null;
        table_Alias                = null;
        fetchSize                  = 100;
        tagNames.clear();
        tagValues.clear();
        highlightStyleName         = null;
        resourceClass              = null;
        scaleType                  = "MAPVIEWER_NATIVE";
        maxRenderScale             = Double.NEGATIVE_INFINITY;
        minRenderScale             = Double.POSITIVE_INFINITY;
        minLabelScale              = Double.POSITIVE_INFINITY;
        maxLabelScale              = Double.NEGATIVE_INFINITY;
    }
    
    public void getAttributes(String themeName, XMLDOMParser parser,
                              Node base, String tableName,
                              String geomColumnName)
    {
        // Without this reset, an attribute omitted from this XML would keep the value parsed for
        // an earlier theme.
        reset();
        
        String tmp_str = null;

        ////////////////////////////////////////////
        // get key_column; default is "ROWID"
        ////////////////////////////////////////////
        tmp_str = parser.getAttribute(base, "key_column");
        // An empty key_column counts as absent, so the default "ROWID" stays.
        if (tmp_str != null  &&  tmp_str.length() > 0) {
          keyColumn = tmp_str;
          log.finest("key_column specified by user: " + keyColumn);
        } else {
          log.finest("key_column using default: " + keyColumn);
        }
        
        ////////////////////////////////////////////
        // get caching mode
        ////////////////////////////////////////////
        tmp_str = parser.getAttribute(base, "caching");
        // Matching is case-insensitive: "None" gives 3, "ALL" gives 2, and an unknown value such
        // as "partial" keeps 1.
        if (tmp_str == null  ||  tmp_str.length() <= 0) {
          // use default
        } else if ("none".equalsIgnoreCase(tmp_str)) {
          cacheMode = 3;
        } else if ("all".equalsIgnoreCase(tmp_str)) {
          cacheMode = 2;
        } // any other value: default

        // read the table alias, if set
        tmp_str = parser.getAttribute(base, "table_alias");
        if (tmp_str != null  &&  tmp_str.trim().length() > 0)
          this.table_Alias = tmp_str.trim();

        // read the default highlight style
        tmp_str = parser.getAttribute(base, "highlight_style");
        // Trimmed and upper-cased, so " red_line " is stored as "RED_LINE".
        if (tmp_str != null  &&  tmp_str.trim().length() > 0)
          this.highlightStyleName = tmp_str.trim().toUpperCase();

        // read the fetch size, if set
        tmp_str = parser.getAttribute(base, "fetch_size");
        if (tmp_str != null  &&  tmp_str.trim().length() > 0)
        {
          try
          {
             // A non-numeric value such as "abc" throws here and falls back to 100.
             this.fetchSize = Integer.parseInt(tmp_str);
          } catch (Exception ex)
          {
             this.fetchSize = 100;
          }
        }

        // read resource bundle for styling rules
        Node resNode = parser.getElementNode("resource_bundle");
        if (resNode != null)
        {
           resourceClass = parser.getElementValue(resNode);
        }
        
        ////////////////////////////////////////////
        // get identifiable attributes
        ////////////////////////////////////////////
        parser.getElementNode("info");
        NodeList info_list = parser.getElementNodes("field");
        // Builds two parallel arrays sized to the number of field nodes; both stay null when there
        // are none.
        if (info_list.getLength() > 0) {
          identifiableColumns = new String[info_list.getLength()];
          identifiableNames = new String[info_list.getLength()];
          for (int i=0; i<info_list.getLength(); i++) {
            // retrieve "field" node
            Node node = info_list.item(i);
            // get the column name
            identifiableColumns[i] = parser.getAttribute(node, "column");
            // get the name
            identifiableNames[i] = parser.getAttribute(node, "name");
            // check name
            if (identifiableNames[i] == null  ||  identifiableNames[i].length() == 0) {
              // A field with a column but no usable name, e.g. column="CITY", gets "CITY" as its
              // display name.
              identifiableNames[i] = identifiableColumns[i];
            }              
          }
        }
        
        ////////////////////////////////////////////
        // create and add style rules
        ////////////////////////////////////////////
        Node node;
        NodeList rule_list = parser.getElementNodes("rule");
        // One StylingRule per rule node in document order, each given this theme's table and
        // geometry column; with no rule nodes styleRules stays null.
        if (rule_list.getLength() > 0) {
          styleRules = new StylingRule[rule_list.getLength()];
          for (int i=0; i<rule_list.getLength(); i++) {
            // retrieve "rule" node
            node = rule_list.item(i);
            // create rule definition
            styleRules[i] = new StylingRule(tableName, geomColumnName,
                                            parser, node);                
          }
        } else {
          // no RULE tags defined
          styleRules = null;
        }

        /////////////////////////////
        // Get custom tags
        /////////////////////////////
        Node custTagNode = parser.getElementNode("custom_tags");
        if (custTagNode != null)
        { 
            NodeList custTagNodeL = parser.getElementNodes("tag");
            
            if ((custTagNodeL != null) && (custTagNodeL.getLength() > 0))
            { 
                for (int i=0;  i < custTagNodeL.getLength(); i++)
                { 
                    // Each tag's children are scanned for name and value elements
                    // (case-insensitive); if either appears more than once, the last occurrence
                    // wins.
                    NodeList custTagChildList = custTagNodeL.item(i).getChildNodes();
                    if (custTagChildList != null)
                    { 
                        String name = null;
                        String value = null;
                        for ( int k=0; k < custTagChildList.getLength(); k++)
                        { 
                            Node child = custTagChildList.item(k);
                            if ((child != null) && (child.getNodeName().equalsIgnoreCase("name")))
                            { 
                                // An empty name or value element has no child and leaves the
                                // name or value null.
                                name = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
                                // Whitespace-only text is treated as missing, so that tag is
                                // skipped below.
                                if ((name != null) && (name.trim().length() < 1))
                                    name = null;
                            }
                            else if ((child!=null) && (child.getNodeName().equalsIgnoreCase("value")))
                            { 
                                value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
                                if ((value != null) && (value.trim().length() < 1))
                                    value = null;
                            }
                        }
                        
                        // only add if we got both the name and value
                        if ((name != null) && (value != null))
                        {
                            // Both parts are stored trimmed, and a tag missing either part is
                            // dropped, which keeps the two vectors the same length.
                            tagNames.add(name.trim());
                            tagValues.add(value.trim());
                        }
                    }
                }
            }        
        }

        ////////////////////////////////////////////
        // read scale range info
        ////////////////////////////////////////////
        Node range_node = parser.getElementNode("scale_ranges");
        // Every sub-element is optional; an absent one leaves the matching field at its default
        // from reset.
        if (range_node != null) {
          Node subNode;
          String sVal;
          
          // scale type flag
          subNode = parser.getSubElement(range_node, "mode");
          if (subNode != null)
          {
            // A null mode value keeps the default "MAPVIEWER_NATIVE".
            sVal = parser.getElementValue(subNode);
            if (sVal != null)
              scaleType = sVal;
          }
          
          // min rendering scale
          subNode = parser.getSubElement(range_node, "min_rendering_scale");
          if (subNode != null)
          {
            sVal = parser.getElementValue(subNode);
            if (sVal != null)
              try
              {
                // A value that does not parse is ignored, so the bound keeps its infinite default.
                minRenderScale = Double.parseDouble(sVal);
              } catch (Exception ex)
              {
              }
          }
          
          // max rendering scale
          subNode = parser.getSubElement(range_node, "max_rendering_scale");
          if (subNode != null)
          {
            sVal = parser.getElementValue(subNode);
            if (sVal != null)
              try
              {
                maxRenderScale = Double.parseDouble(sVal);
              } catch (Exception ex)
              {
              }
          }
          
          // min labeling scale
          subNode = parser.getSubElement(range_node, "min_labeling_scale");
          if (subNode != null)
          {
            sVal = parser.getElementValue(subNode);
            if (sVal != null)
              try
              {
                minLabelScale = Double.parseDouble(sVal);
              } catch (Exception ex)
              {
              }
          }
          
          // max labeling scale
          subNode = parser.getSubElement(range_node, "max_labeling_scale");
          if (subNode != null)
          {
            sVal = parser.getElementValue(subNode);
            if (sVal != null)
              try
              {
                maxLabelScale = Double.parseDouble(sVal);
              } catch (Exception ex)
              {
              }
          }
        }
    }
    
    /**
     * Update the custom tags of a ThemeDefinition 
     * @param themeDef
     */
    public void updateThemeDefinitionCustomTags(ThemeDefinition themeDef)
    {
        // A null theme is left alone, and the tags held here are not touched either.
        if (themeDef == null)
            return;

        // Tags are cleared before the size checks, so empty or mismatched lists leave the theme
        // with no custom tags at all.
        themeDef.clearCustomTags();
                
        if ((tagNames.size() == 0) || (tagValues.size()==0) ||
             (tagNames.size() != tagValues.size()))
            return;

        for (int i=0; i<tagNames.size(); i++)
        {
            // Pairs are added in the order they were parsed, converted with toString.
            themeDef.addCustomTag(tagNames.get(i).toString(), 
                                  tagValues.get(i).toString());
        }        
    }
  

}
