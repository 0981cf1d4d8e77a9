package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * An output stream that collects what is written to it and gives it back as a string in the
 * character set it was made with (UTF-8 when that is null).
 */
public class StringOutputStream extends ByteArrayOutputStream
{
  private final Charset charset;

  public StringOutputStream(String charset)
  {
    this.charset = Charset.forName(charset == null ? "UTF-8" : charset);
  }

  /** What has been written so far, decoded. */
  public synchronized String getString()
  {
    return new String(buf, 0, count, charset);
  }
}
