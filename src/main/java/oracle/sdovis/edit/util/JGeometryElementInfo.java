package oracle.sdovis.edit.util;

/**
 * Provides information for parsing an oracle.spatial.geometry.JGeometry.
 */
public class JGeometryElementInfo
{
	/**
	 * The indexes default to -1 until setInfo is called.
	 */
	private int elementType	 = 0;
	private int elementIndex  = -1;
	private int elemInfoStart = -1;
	private int elemOordStart = -1;
	private int elemInfoEnd   = -1;
	private int elemOordEnd   = -1;

	/**
	 * Sets information for parsing a JGeometry.
	 *
	 * @param geomType the geometry type of the element in the JGeometry.
	 * @param index    the index of the element in the JGeometry.
	 * @param elemInfoStart the start index of the element's elemInfo array.
	 * @param elemInfoEnd the end index of the element's elemInfo array.
	 * @param elemOordStart the start index of the element's oordinate array.
	 * @param elemOordEnd the end index of the element's oordinate array.
	 */
	public void setInfo(int geomType, int index, int elemInfoStart, int elemInfoEnd,
											int elemOordStart, int elemOordEnd)
	{
		this.elementType = geomType;
		this.elementIndex = index;
		this.elemInfoStart = elemInfoStart;
		this.elemInfoEnd = elemInfoEnd;
		this.elemOordStart = elemOordStart;
		this.elemOordEnd = elemOordEnd;
	}

	public int getElementType()
	{
		return elementType;
	}

	public int getElementIndex()
	{
		return elementIndex;
	}

	public int getElementInfoStart()
	{
		return elemInfoStart;
	}

	public int getElementInfoEnd()
	{
		return elemInfoEnd;
	}

	public int getElementOordStart()
	{
		return elemOordStart;
	}

	public int getElementOordEnd()
	{
		return elemOordEnd;
	}

	/**
	 * Writes every field to standard output, one labelled line each.
	 */
	public void print()
	{
		System.out.println("Geometry type: "+elementType);
		System.out.println("index of element in JGeometry: "+elementIndex);
		System.out.println("index for start of element's elemInfo array: "+elemInfoStart);
		System.out.println("index for start of element's ordinate array: "+elemOordStart);
		System.out.println("index for end of element's elemInfo array: "+elemInfoEnd);
		System.out.println("index for end of element's ordiante array: "+elemOordEnd);
	}
}
