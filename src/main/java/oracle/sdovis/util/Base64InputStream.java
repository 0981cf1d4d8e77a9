package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads base64 text from the stream beneath and gives back the bytes it encodes. Line breaks and
 * other characters outside the base64 alphabet are skipped. The whole text is decoded on the
 * first read, so one read into a large enough buffer returns everything.
 */
public class Base64InputStream extends FilterInputStream
{
  private byte[] decoded = null;
  private int pos = 0;

  public Base64InputStream(InputStream in)
  {
    super(in);
  }

  private void decode() throws IOException
  {
    if (decoded != null)
      return;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; )
      text.write(b, 0, n);
    try
    {
      decoded = Base64.getMimeDecoder().decode(text.toByteArray());
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("invalid base64 data: " + e.getMessage(), e);
    }
  }

  @Override
  public int read() throws IOException
  {
    decode();
    return pos < decoded.length ? (decoded[pos++] & 0xff) : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    decode();
    if (len == 0)
      return 0;
    if (pos >= decoded.length)
      return -1;
    int n = Math.min(len, decoded.length - pos);
    System.arraycopy(decoded, pos, b, off, n);
    pos += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException
  {
    decode();
    long k = Math.max(0, Math.min(n, decoded.length - pos));
    pos += (int)k;
    return k;
  }

  @Override
  public int available() throws IOException
  {
    decode();
    return decoded.length - pos;
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }
}
