package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * One PNG chunk being written: its data is collected through the DataOutputStream methods, and
 * writeToStream writes the chunk with its length, type and CRC.
 */
public class ChunkStream extends DataOutputStream
{
  private final String type;

  public ChunkStream(String type)
  {
    super(new ByteArrayOutputStream());
    this.type = type;
  }

  /** Writes length, type, data and the CRC of type and data to the stream. */
  public void writeToStream(DataOutputStream output) throws IOException
  {
    flush();
    byte[] data = ((ByteArrayOutputStream)out).toByteArray();
    byte[] typeBytes = type.getBytes("US-ASCII");
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    output.writeInt(data.length);
    output.write(typeBytes);
    output.write(data);
    output.writeInt((int)crc.getValue());
  }
}
