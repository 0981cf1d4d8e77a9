package oracle.sdovis.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes what it is given base64-encoded to the stream beneath. Bytes are encoded in groups of
 * three; flush() and close() write the last partial group with its padding. With line breaks on
 * (the default), the text is cut into lines of 76 characters.
 */
public class Base64OutputStream extends FilterOutputStream
{
  private static final int LINE_LENGTH = 76;

  private final boolean lineBreaks;
  private final byte[] group = new byte[3];
  private int groupSize = 0;
  private int column = 0;
  private boolean closed = false;

  public Base64OutputStream(OutputStream out)
  {
    this(out, true);
  }

  public Base64OutputStream(OutputStream out, boolean lineBreaks)
  {
    super(out);
    this.lineBreaks = lineBreaks;
  }

  @Override
  public void write(int b) throws IOException
  {
    group[groupSize++] = (byte)b;
    if (groupSize == 3)
      encodeGroup();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    for (int i = 0; i < len; i++)
      write(b[off + i]);
  }

  @Override
  public void flush() throws IOException
  {
    if (groupSize > 0)
      encodeGroup();
    out.flush();
  }

  @Override
  public void close() throws IOException
  {
    if (closed)
      return;
    closed = true;
    flush();
    out.close();
  }

  private void encodeGroup() throws IOException
  {
    byte[] in = groupSize == 3 ? group : java.util.Arrays.copyOf(group, groupSize);
    byte[] enc = Base64.getEncoder().encode(in);
    groupSize = 0;
    if (lineBreaks && column + enc.length > LINE_LENGTH)
    {
      out.write('\r');
      out.write('\n');
      column = 0;
    }
    out.write(enc);
    column += enc.length;
  }
}
