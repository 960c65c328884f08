/*
 * Parses a table of strings. The first byte gives the number of names, the second the variants per
 * name, and the rest is text whose fields each end with character 166. Fields are consumed in
 * order: first a key and a value for each name, then ten cells for every variant of every name.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.utils.DataUtils;

public final class DataPacket
{
	private int          variantCount = 3;
	
	private String       buffer;
	private String[][]   pairs;
	private String[][][] grid;
	
	public DataPacket(final byte[] data, final int offset, final int length)
	{
		// With null data nothing is parsed, pairs stays null and getRows cannot be used.
		if (data != null)
			parse(data, offset, length);
	}
	
	/**
	 * Returns a new array holding copies of the ten cells of each variant, so callers can change
	 * it without touching the grid.
	 */
	public final String[][] getRows(final int colId)
	{
		final String[][] array = new String[variantCount][10];
		for (int i = 0; i < variantCount; ++i)
		{
			System.arraycopy(grid[colId][i], 0, array[i], 0, 10);
		}
		return array;
	}
	
	public final String[][] getPairs()
	{
		return pairs;
	}
	
	private void parse(final byte[] data, final int offset, final int length)
	{
		// Both counts are signed bytes; a name count of 2 with 3 variants consumes 4 pair fields
		// and then 2 * 3 * 10 = 60 grid fields.
		final int nameCount = data[offset];
		
		variantCount = data[offset + 1];
		buffer = DataUtils.decodeCp1252(data, offset + 2, length - 2);
		
		pairs = new String[nameCount][2];
		
		for (int i = 0; i < nameCount; i++)
		{
			pairs[i][0] = nextField();
			pairs[i][1] = nextField();
		}
		
		grid = new String[nameCount][variantCount][10];
		
		for (int i = 0; i < nameCount; i++)
		{
			for (int j = 0; j < variantCount; j++)
			{
				for (int k = 0; k < 10; k++)
				{
					grid[i][j][k] = nextField();
				}
			}
		}
	}
	
	// Fields in the buffer are separated by character 166.
	private String nextField()
	{
		// With a buffer of "a", separator, "b", separator, the first call returns "a" and leaves
		// "b" with its separator. With no separator left, indexOf returns -1 and substring throws,
		// so every field, the last one included, must end with one.
		final int indexOfSplit = buffer.indexOf((char)166);
		final String out = buffer.substring(0, indexOfSplit);
		buffer = buffer.substring(indexOfSplit + 1);
		return out;
	}
}
