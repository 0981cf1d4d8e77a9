package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for JAI's codec ByteArraySeekableStream (JAI is not served): a stream over a byte
 * array that JAI.create("stream", ...) decodes through ImageIO (TIFF included, which the JDK
 * reads).
 */
public class ByteArraySeekableStream extends ByteArrayInputStream {
  public ByteArraySeekableStream(byte[] src) {
    super(src);
  }
}
