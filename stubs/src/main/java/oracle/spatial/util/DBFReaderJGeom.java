/*
 * Replacement for the Oracle Spatial Java API's dBase (.dbf) reader of shapefile attributes, which
 * is not served here. It reads the field descriptors of the file's header and the fixed-width
 * records that follow it. Text is decoded in the charset named by a .cpg file beside it, else in
 * ISO-8859-1.
 */
package oracle.spatial.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DBFReaderJGeom {
  private RandomAccessFile file;
  private Charset charset = StandardCharsets.ISO_8859_1;
  private int recordCount;
  private int headerLength;
  private int recordLength;
  private String[] names;
  private char[] types;
  private int[] offsets;
  private int[] lengths;

  /** Opens baseName.dbf (or .DBF). */
  public DBFReaderJGeom(String baseName) throws IOException {
    file = new RandomAccessFile(ShapefileReaderJGeom.sibling(baseName, "dbf"), "r");
    File cpg = ShapefileReaderJGeom.sibling(baseName, "cpg");
    if (cpg.exists()) {
      try {
        charset = Charset.forName(new String(Files.readAllBytes(cpg.toPath()),
                                             StandardCharsets.US_ASCII).trim());
      } catch (RuntimeException e) {
        // an unknown charset name keeps the default
      }
    }
    byte[] head = new byte[32];
    file.readFully(head);
    ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
    recordCount = b.getInt(4);
    headerLength = b.getShort(8) & 0xffff;
    recordLength = b.getShort(10) & 0xffff;
    int count = (headerLength - 33) / 32;
    byte[] desc = new byte[Math.max(0, count) * 32];
    file.readFully(desc);
    names = new String[count];
    types = new char[count];
    offsets = new int[count];
    lengths = new int[count];
    int offset = 1; // each record starts with its deletion flag
    int n = 0;
    for (; n < count && desc[n * 32] != 0x0D; n++) {
      int d = n * 32;
      int end = 0;
      while (end < 11 && desc[d + end] != 0) {
        end++;
      }
      names[n] = new String(desc, d, end, StandardCharsets.ISO_8859_1).trim();
      types[n] = (char) desc[d + 11];
      lengths[n] = desc[d + 16] & 0xff;
      offsets[n] = offset;
      offset += lengths[n];
    }
    if (n < count) {
      names = java.util.Arrays.copyOf(names, n);
      types = java.util.Arrays.copyOf(types, n);
      offsets = java.util.Arrays.copyOf(offsets, n);
      lengths = java.util.Arrays.copyOf(lengths, n);
    }
  }

  public int numFields() {
    return names.length;
  }

  public int numRecords() {
    return recordCount;
  }

  /** The dBase type letter of a field: C, N, F, L, D, I, M, … */
  public char getFieldType(int field) {
    return types[field];
  }

  public String getFieldName(int field) {
    return names[field];
  }

  /** The bytes of record row (from 0), its deletion flag first. */
  public byte[] getRecord(int row) throws IOException {
    if (row < 0 || row >= recordCount) {
      throw new IOException("No record " + row + " in the dbf file.");
    }
    byte[] record = new byte[recordLength];
    file.seek((long) headerLength + (long) row * recordLength);
    file.readFully(record);
    return record;
  }

  /**
   * The value of a field in a record read by getRecord, as text without padding: a binary integer
   * field (I) gives its decimal value.
   */
  public String getFieldData(int field, byte[] record) {
    if (types[field] == 'I' && lengths[field] == 4) {
      return Integer.toString(ByteBuffer.wrap(record, offsets[field], 4)
                                        .order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
    return new String(record, offsets[field], lengths[field], charset).trim();
  }

  public void closeDBF() throws IOException {
    file.close();
  }
}
