/*
 * Integer codes naming map output formats, mostly in URL and stream pairs, for any class that
 * implements or refers to this interface.
 */
package oracle.mapviewer.share;

/**
 * Interface MapFormats defines constants for image formats.
 */
public interface MapFormats
{
    public final static int FORMAT_RAW = 0;
    public final static int FORMAT_GIF = 1;
    public final static int FORMAT_BMP = 2;
    public final static int FORMAT_GIF_URL = 3;
    public final static int FORMAT_BMP_URL = 4;
    /**
     * The codes are not contiguous, since values such as 5, 6 and 8 are absent, so code must not
     * treat them as array indexes or assume a dense range.
     */
    public final static int FORMAT_GIF_STREAM = 7;
    public final static int FORMAT_RAW_COMPRESSED = 9;
    public final static int FORMAT_FLASH_XML = 10;
    public final static int FORMAT_PNG_URL = 13;
    public final static int FORMAT_PNG_STREAM = 14;
    public final static int FORMAT_SVG_URL = 15;
    public final static int FORMAT_SVG_STREAM = 16;
    public final static int FORMAT_SVGTINY_URL = 17;
    public final static int FORMAT_SVGTINY_STREAM = 18;
    public final static int FORMAT_JPEG_URL = 21;
    public final static int FORMAT_JPEG_STREAM = 22;
    public final static int FORMAT_PNG8_URL = 25;
    public final static int FORMAT_PNG8_STREAM = 26;
    public final static int FORMAT_SVGZ_URL = 27;
    public final static int FORMAT_SVGZ_STREAM = 28;
    public final static int FORMAT_BUFFERED_IMAGE = 29;

    public final static int FORMAT_PDF_URL = 51;
    public final static int FORMAT_PDF_STREAM = 53;
    
    /**
     * The two smart codes start at 101, apart from every concrete format code, so a range check
     * can tell them from real formats.
     */
    public final static int FORMAT_SMART = 101;
    public final static int FORMAT_SMART_COMPRESSED = 102;
}
