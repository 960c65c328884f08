/*
 * Parses the session header from a byte buffer: a title, a banner, a URL, a notice text, a counted
 * list of name and value pairs, and a closing page count byte.
 * parsedLength records how many bytes were consumed, so a caller can read what follows. Any
 * failure becomes a DataException with a fixed message.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;

/**
 * This class represents the Session header information.
 */
public final class ArchiveReader
{
 public int          pageCount    = 0;
	public String       title      = "";
	private String      banner;
	public String[]     names;
	public String[]     values;
	public String       url        = "";
	public String       copyright  = "";

	private int         parsedLength;

	/**
	 * Default header with three empty names and values and a page count of 0.
	 */
	public ArchiveReader()
	{
		names = new String[] { "", "", "" };
		values = new String[] { "", "", "" };
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 * @throws DataException
	 */
	public ArchiveReader(final byte[] data) throws DataException
	{
		this(data, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 * @param offset
	 * @throws DataException
	 */
	public ArchiveReader(final byte[] data, int offset) throws DataException
	{
		try
		{
			final int start = offset;

			// Title
			final int tl = DataUtils.toUnsigned(data[offset++]);
			title = new String(data, offset, tl);
			offset += tl;

			// Banner
			final int bannerLength = DataUtils.readUnsignedShort(data, offset);
			offset += 2;
			banner = DataUtils.decodeCp1252(data, offset, bannerLength);
			// Only the banner gets a second pass through DataUtils.decodePlusEscapes.
			banner = DataUtils.decodePlusEscapes(banner);
			offset += bannerLength;

			// URL
			final int urlLength = DataUtils.readUnsignedShort(data, offset);
			offset += 2;
			url = DataUtils.decodeCp1252(data, offset, urlLength);
			offset += urlLength;

			// Notice
			final int nl = DataUtils.readUnsignedShort(data, offset);
			offset += 2;
			copyright = DataUtils.decodeCp1252(data, offset, nl);
			offset += nl;

			// Loop through the field text entries.
			final int pairCount = data[offset++];
			final String[] pairNames = new String[pairCount];
			final String[] pairValues = new String[pairCount];

			for (byte i = 0; i < pairCount; ++i)
			{
				final int nl2 = DataUtils.readUnsignedShort(data, offset);
				offset += 2;
				pairNames[i] = DataUtils.decodeCp1252(data, offset, nl2);
				offset += nl2;

				final int vl = DataUtils.readUnsignedShort(data, offset);
				offset += 2;
				pairValues[i] = DataUtils.decodeCp1252(data, offset, vl);
				offset += vl;
			}

			names = pairNames;
			values = pairValues;

			// Read as a signed byte, so a stored value above 127 becomes negative and Controller
			// then sees no pages.
			pageCount = data[offset++];

			// E.g. a 2-byte title, an empty banner, URL and notice, and no pairs give 3 + 2 + 2 +
			// 2 + 1 + 1 = 11.
			this.parsedLength = offset - start;
		}
		catch (Throwable e)
		{
			throw new DataException("Failed to parse ArchiveReader");
		}
	}

	/**
	 * @return the parsedLength
	 */
	public final int getParsedLength()
	{
		return parsedLength;
	}

	/**
	 * @return the banner
	 */
	public final String getBanner()
	{
		// Without a parsed banner, the host title is shown between "+++" marks; this needs
		// EditionReader.host to be set.
		if (banner == null)
		{
			banner = "+++ "+EditionReader.host.getFullName()+" +++";
		}
		
		return banner;
	}

	/**
	 * Drops all texts but keeps pageCount.
	 */
	public final void clear()
	{
		this.title = null;
		this.banner = null;
		this.names = null;
		this.values = null;
		this.url = null;
		this.copyright = null;
	}

}
