package oracle.sdovis.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import oracle.mapviewer.share.util.LogFactory;

/**
 * The PNGMaker class encodes the passed in RenderedImage into 
 * an PNG image and writes it to the supplied OutputStream.
 *
 */
public class PNGMaker {
   // row filter types
   public static final int ROW_FILTER_NONE = 0;
   /**
    * Values follow the PNG row-filter type bytes; writeIDAT always emits 0 (none) regardless of
    * this setting.
    */
   public static final int ROW_FILTER_SUB = 1;
   public static final int ROW_FILTER_UP = 2;
   public static final int ROW_FILTER_AVERAGE = 3;
   public static final int ROW_FILTER_PAETH = 4;
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /** PNG file signature */
    private static final byte[] PNG_MAGIC =
    {
        (byte) 137, 80,
        78, 71, 13, 10, 26, 10
    };
    /**
     * PNG colour-type codes as written into the IHDR chunk.
     */
    private static final int COLOR_GRAY = 0;
    private static final int COLOR_RGB = 2;
    private static final int COLOR_PALETTE = 3;
    private static final int COLOR_GRAY_ALPHA = 4;
    private static final int COLOR_RGB_ALPHA = 6;
    private static final int COMPRESSION_DEFLATE = 0;
    private static final int FILTER_ADAPTIVE = 0;
    private static final int INTERLACE_NONE = 0;
    private static final int INTERLACE_ADAM7 = 1;
    private DataOutputStream dos = null;
    private RenderedImage image = null;
    private Deflater deflater = null;
    private boolean ownsDeflater = false;
   /** The image width in pixels. */
    private int width = 0;
   /** The image height in pixels. */
    private int height = 0;
   /** Bit depth */
    private int bitDepth = 0;
   /** Color type */
    private int colorType = 0;
   /** Number of bands */
    private int numOutBands = 0;
    private SampleModel sm = null;
    private ColorModel cm = null;
    private Color transparentColor = null;
    /**
     * The row filter type. It is stored only; rows are written without filtering.
     */
    private int filterType = FILTER_ADAPTIVE;

   /**
    * Initialize the PNGMaker object with the output stream and the default compression level.
    * @param out the OutputStream to write to
    */
    public PNGMaker(OutputStream out) {
        // Every chunk and the signature go through this stream, which encode closes when it
        // finishes; one instance therefore encodes a single image.
        dos = new DataOutputStream(out);
        // Level 3 trades compression ratio for speed; levels run 0 to 9.
        deflater = new Deflater(3);
        ownsDeflater = true;
    }

   /**
    * Initialize the PNGMaker object with the output stream and the compression level
    * @param out the OutputStream to write to
    * @param deflateLevel deflate compression level
    */
    public PNGMaker(OutputStream out, int deflateLevel) {
        dos = new DataOutputStream(out);
        deflater = new Deflater(deflateLevel);
        ownsDeflater = true;
    }

    /**
     * Initialize the PNGMaker with the output stream and the deflater
     * @param out the OutputStream to write to
     * @param def the deflater 
     */
    public PNGMaker(OutputStream out, Deflater def) {
        dos = new DataOutputStream(out);
        // The deflater is used as given and never reset, so passing one that has already finished
        // produces broken IDAT data.
        deflater = def;
    }

    /**
     * Set the color as transparent
     * @param color transparent color
     */
    public void setTransparentColor(Color color) {
        transparentColor = color;
    }

    /**
     * Encode the RenderedImage
     * @param ri RenderedImage to be encoded
     * @throws IOException on errors
     */
    public void encode(RenderedImage ri) throws IOException {
        image = ri;
        width = image.getWidth();
        height = image.getHeight();
        sm = image.getSampleModel();
        cm = image.getColorModel();

        // A palette model is checked first, because an indexed image has a single band and would
        // otherwise be classed as grey.
        if (cm instanceof IndexColorModel) {
            colorType = COLOR_PALETTE;
            // The pixel size, for example 1, 2, 4 or 8, becomes the PNG bit depth of the palette
            // indices.
            bitDepth = ((IndexColorModel) cm).getPixelSize();
            numOutBands = 1;
        } else if (sm.getNumBands() < 3) {
            if (cm instanceof ComponentColorModel)
                bitDepth = cm.getComponentSize(0);
            else
                bitDepth = sm.getSampleSize(0);
            if (cm.hasAlpha()) {
                colorType = COLOR_GRAY_ALPHA;
                numOutBands = 2;
            } else {
                colorType = COLOR_GRAY;
                numOutBands = 1;
            }

        } else {
            bitDepth = sm.getSampleSize(0);
            if (cm.hasAlpha()) {
                colorType = COLOR_RGB_ALPHA;
                numOutBands = 4;
            } else {
                colorType = COLOR_RGB;
                numOutBands = 3;
            }
        }

        // Rounds odd sample sizes up to a legal PNG depth, for example 5 bits to 8 and 12 bits to
        // 16; depths of 1 and 2 are kept unchanged.
        if (bitDepth > 2 && bitDepth <= 4)
            bitDepth = 4;
        else if (bitDepth > 4 && bitDepth <= 8)
            bitDepth = 8;
        else if (bitDepth > 8 && bitDepth <= 16)
            bitDepth = 16;
        else if (bitDepth > 16)
            throw new RuntimeException("Bit depth too large for PNG encoding");

        // Chunk order is fixed by PNG: IHDR first, PLTE before tRNS, tRNS before IDAT, and IEND
        // last.
        writeMagic();
        writeIHDR();
        writePLTE();
        writeTRNS();
        writeIDAT();
        writeIEND();

        // Closing also closes the caller's stream, so nothing more can be written to it
        // afterwards.
        dos.flush();
        dos.close();
        // The transparent colour applies to one encode only and must be set again before the next
        // call.
        transparentColor = null;
    }

    /**
     * Return the row filter type: 
     * 	ROW_FILTER_NONE = 0;
     * 	ROW_FILTER_SUB = 1;
     * 	ROW_FILTER_UP = 2;
     *  ROW_FILTER_AVERAGE = 3;
     *  ROW_FILTER_PAETH = 4;
     *
     * @return filter type
     * @see #setFilterType
     */
    public int getFilterType() {
        return filterType;
    }

    /**
     * Set the row filter type: 
     *	ROW_FILTER_NONE = 0;
     * 	ROW_FILTER_SUB = 1;
     * 	ROW_FILTER_UP = 2;
     *  ROW_FILTER_AVERAGE = 3;
     *  ROW_FILTER_PAETH = 4;
     *
     * @param filterType row filter type
     * @see #getFilterType
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    private void writeMagic() throws IOException {
        dos.write(PNG_MAGIC);
    }

    private void writeIHDR() throws IOException {
        ChunkStream chunk = new ChunkStream("IHDR");

        chunk.writeInt(width);
        chunk.writeInt(height);
        chunk.writeByte(bitDepth);
        chunk.writeByte(colorType);
        chunk.writeByte(COMPRESSION_DEFLATE);
        chunk.writeByte(FILTER_ADAPTIVE);
        // Rows are written top to bottom in a single pass, so there is no Adam7 interlace.
        chunk.writeByte(INTERLACE_NONE);

        chunk.writeToStream(dos);
    }

    private void writePLTE() throws IOException {
        if (colorType != COLOR_PALETTE)
            return;

        IndexColorModel icm = (IndexColorModel) cm;

        int numPal = icm.getMapSize();

        // PNG allows at most 256 palette entries; an 8-bit index cannot address more.
        if (numPal > 256)
            throw new RuntimeException("Palette too large for PNG encoding");

        byte[] red = new byte[numPal];
        icm.getReds(red);
        byte[] green = new byte[numPal];
        icm.getGreens(green);
        byte[] blue = new byte[numPal];
        icm.getBlues(blue);


        ChunkStream chunk = new ChunkStream("PLTE");
        for (int i = 0; i < numPal; i++) {
            chunk.writeByte(red[i]);
            chunk.writeByte(green[i]);
            chunk.writeByte(blue[i]);
        }

        chunk.writeToStream(dos);
    }

    private void writeTRNS() throws IOException {
        int numAlpha = 0;
        if (colorType == COLOR_PALETTE) {
            IndexColorModel icm = (IndexColorModel) cm;

            numAlpha = icm.getMapSize();

            if (numAlpha > 256)
                log.severe("Alpha palette too large for PNG8 encoding");

            byte[] alpha = new byte[numAlpha];
            icm.getAlphas(alpha);
            // Output alpha entries up to the last non-opaque one; trailing opaque entries are omitted.
            for (int i = numAlpha - 1; i >= 0; i--) {
                if (alpha[i] != (byte) 255) {
                    ChunkStream chunk = new ChunkStream("tRNS");
                    for (int j = 0; j <= i; j++)
                        chunk.writeByte(alpha[j]);
                    chunk.writeToStream(dos);
                    break;
                }
            }
        } else if (colorType == 2 && transparentColor != null) {
            ChunkStream chunk = new ChunkStream("tRNS");
            int r = transparentColor.getRed();
            int g = transparentColor.getGreen();
            int b = transparentColor.getBlue();
            chunk.writeShort(r);
            chunk.writeShort(g);
            chunk.writeShort(b);
            chunk.writeToStream(dos);
        }
    }

    private void writeIDAT() throws IOException {
        ChunkStream chunk = new ChunkStream("IDAT");
        // Compressed rows are collected into a single IDAT chunk, which is written only after
        // finish().
        DeflaterOutputStream chunON = new DeflaterOutputStream(chunk, deflater);

        // A BufferedImage exposes its raster directly, so no copy is made; other images are copied
        // out through getData.
        Raster tile = image instanceof BufferedImage ?
            ((BufferedImage)image).getRaster() : image.getData();

        int tX = tile.getMinX();
        int tY = tile.getMinY();

	// Samples per byte, for example 8/2 = 4 at depth 2; this is only meaningful below 8 bits.
	int bitPack = 8 / bitDepth;
	int padding = 0;
	if (bitDepth < 8)
	    padding = bitPack - width%bitPack;
	// Sized with the source band count, because getPixels fills every band of the raster.
	int[] tSamples = new int[width*sm.getNumBands()+padding];
	
	// Bytes per row at depth 8. Packed depths use the ceiling division below, and depth 16 doubles
	// the count.
	int bytesPerRow = width*numOutBands;

	// PNG requires left-over bits in packed rows to be left-justified
	// so we may not be able to do simple bitposition arithmetic.
	if (bitDepth < 8)
	  bytesPerRow = (width + bitPack - 1)/bitPack;
	else if (bitDepth == 16)
	    bytesPerRow *= 2;
  
	byte[] rowOut = new byte[bytesPerRow];

        for (int j = 0; j < height; j++) {
	    getScanline(tile, tX, tY + j, tSamples, rowOut);
	    // every row is written unfiltered
	    chunON.write(0);
	    chunON.write(rowOut);
	}
        chunON.finish();
        if (ownsDeflater)
            deflater.end();

        chunk.writeToStream(dos);
    }

    private void writeIEND() throws IOException {
        ChunkStream chunk = new ChunkStream("IEND");

        chunk.writeToStream(dos);
    }

  private void getScanline(Raster ras, int startX, int startY,
                             int[] scanlineInt, byte[] scanlineByte) {
	// Reads one row, with all bands interleaved per pixel, into the int buffer; the padding slots
	// keep their old values.
	ras.getPixels(startX, startY, width, 1, scanlineInt);

	int pixel = 0;

	// Repack to appropriate band interleaving.
	switch(bitDepth) {
	case 1:
	    // Packs eight 1-bit samples per byte, with the leftmost pixel in the high bit as PNG
	    // requires.
	    for (int i = 0; i < scanlineByte.length; i++)
		scanlineByte[i] =
		    (byte)(((scanlineInt[pixel++] & 1) << 7) |
			   ((scanlineInt[pixel++] & 1) << 6) |
			   ((scanlineInt[pixel++] & 1) << 5) |
			   ((scanlineInt[pixel++] & 1) << 4) |
			   ((scanlineInt[pixel++] & 1) << 3) |
			   ((scanlineInt[pixel++] & 1) << 2) |
			   ((scanlineInt[pixel++] & 1) << 1) |
			   ((scanlineInt[pixel++] & 1)));
	    break;
	case 2:
	    for (int i = 0; i < scanlineByte.length; i++)
		scanlineByte[i] =
		    (byte)(((scanlineInt[pixel++] & 3) << 6) |
			   ((scanlineInt[pixel++] & 3) << 4) |
			   ((scanlineInt[pixel++] & 3) << 2) |
			   ((scanlineInt[pixel++] & 3)));
	    break;
	case 4:
	     for (int i = 0; i < scanlineByte.length; i++)
		 scanlineByte[i] =
		     (byte)(((scanlineInt[pixel++] & 0x0f) << 4) |
			    ((scanlineInt[pixel++] & 0x0f)));
	    break;
	case 8:
	    // Copies one sample to one byte; the row length equals width times the output bands.
	    for (int i = 0; i < scanlineByte.length; i++)
		scanlineByte[i] = (byte) scanlineInt[i];
	    break;
	case 16:
	    // Loops over the whole sample buffer, which includes the padding. Each sample is written
	    // big-endian as two bytes.
	    for (int i = 0; i < scanlineInt.length; i ++) {
		scanlineByte[pixel++] = (byte) (scanlineInt[i] >> 8);
		scanlineByte[pixel++] = (byte) (scanlineInt[i] & 0x000000ff);
	    }
	    break;
	default:
	    break;
	}
    }
}
