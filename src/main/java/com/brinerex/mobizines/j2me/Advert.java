/*
 * Holds one edition page parsed from a byte buffer: a name, a title, parallel arrays of section
 * titles and texts, and an optional image. The parsing constructor walks the buffer with a moving
 * offset. A failure in the text part is reported through MMobi.showError and a DataException,
 * while a broken image is simply dropped. Controller hands an Advert to PromoScreen and to the
 * panel, and getScaledImage falls back to the host's default image when there is no image.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.Ui;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;

import javax.microedition.lcdui.Image;

public final class Advert
{
	private String name;
	private String title;
	private Image image;
	/**
	 * Starts empty so getTitles returns an empty array, not null, before sections are parsed;
	 * texts has no such default, so getTextAt checks it for null.
	 */
	private String[] titles      = new String[0];
	private String[] texts;
	private Image thumbnail;
	
	/** 
	 * raw data
	 */
	private byte[] rawData;
	private String notes;
	
	public Advert()
	{
		;
	}
	
	/**
	 * Reads the raw bytes in the data buffer starting at 
	 * the given offset.<br>
	 * 
	 * An optional "ARTV" marker of 5 bytes is skipped. The name and the title
	 * follow as texts with a 2-byte length, then one byte with the number of
	 * sections, each a title and a text with a 2-byte length, and last an
	 * image with a 2-byte length, which may be zero when there is no image.
	 * 
	 * @param data
	 * @param offset
	 * @throws DataException
	 */
	public Advert(final byte[] data, int offset) throws DataException
	{
		try
		{
			// Only four bytes are compared with the marker, yet five are skipped, so the byte
			// after the marker is consumed as well. The buffer needs at least four bytes from
			// offset even when no marker is present.
			final String marker = new String(data, offset, 4);
			if (marker.equals("ARTV"))
			{
				offset += 5;
			}
			
			// Each text is a 2-byte length read by DataUtils followed by that many bytes; e.g. a
			// three-byte name moves offset forward by 2 + 3 = 5 before the title length is read.
			final int nameLength = DataUtils.readUnsignedShort(data, offset);
			offset += 2;
			this.setName(DataUtils.decodeCp1252(data, offset, nameLength));
			offset += nameLength;
			
			final int titleLength = DataUtils.readUnsignedShort(data, offset);
			offset += 2;
			this.setTitle(DataUtils.decodeCp1252(data, offset, titleLength));
			offset += titleLength;
			
	
			// The count is a signed byte, so a stored value above 127 becomes negative and the
			// array creation throws, which ends in the DataException below.
			final int numOfTexts = data[offset++];
			final String[] titles = new String[numOfTexts];
			final String[] texts  = new String[numOfTexts];
			
			for (byte i = 0; i < numOfTexts; ++i)
			{
	
				final int sectionNameLength = DataUtils.readUnsignedShort(data, offset);
				offset += 2;
				final String sectionName = DataUtils.decodeCp1252(data, offset, sectionNameLength);
				offset += sectionNameLength;
				final int sectionContentLength = DataUtils.readUnsignedShort(data, offset);
				offset += 2;
				String sectionContent = DataUtils.decodeCp1252(data, offset, sectionContentLength);
				offset += sectionContentLength;
	
				titles[i] = sectionName;
				texts[i]  = sectionContent;
	
			}
			
			// The fields are assigned only after every section has been read.
			this.titles = titles;
			this.texts  = texts;
	
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
			throw new DataException(e.getMessage());
		}
		catch (Throwable te)
		{
			MMobi.showMessage("Sorry, some corrupted data has been found and has had to be deleted."
							+ " It is recommended you refresh this edition.");
			throw new DataException(te.getMessage());
		}
	
		// //////////////////////////////////////////////
		// Image
		// //////////////////////////////////////////////
		final int imageLength = DataUtils.readUnsignedShort(data, offset);
		offset += 2;

		System.gc();
	
		// A length of zero means no image; image then stays null and hasImage returns false.
		if (imageLength > 0)
		{
			// Memory is made available before decoding; if decoding fails for any reason, the
			// edition keeps no image rather than failing.
			MMobi.waitForMemory(50000);
			try
			{
				this.image = Image.createImage(data, offset, imageLength);
			}
			catch (Throwable e)
			{
				this.image = null;
			}
	
		}
	
	}
	
	
	/**
	 * Scales only when the requested width is narrower than the current image, and stores the
	 * result in place of the original. Later calls therefore start from the smaller image, and a
	 * wider request afterwards gets the smaller one back. A failed scale keeps the previous image,
	 * and with no image the host's default image is returned.
	 */
	public final Image getScaledImage(int width)
	{
		try
		{
			if (this.image != null
					&& width < this.image.getWidth())
			{
				image = Ui.scaleImage(image, width);
			}
		}
		catch (Throwable e)
		{
			
		}
		
		if (image == null)
			return EditionReader.host.getSplashImage();
				
		return image;
	
	}
	
	/**
	 * @return the thumbnail
	 */
	public final Image getThumbnail()
	{
		return thumbnail;
	}
	
	/**
	 * @return the title
	 */
	public final String getTitle()
	{
		return title;
	}
	
	/**
	 * @return the name
	 */
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Returns null when no texts are set or the index is at or past the end.
	 */
	public final String getTextAt(int index)
	{
		if (texts != null && index < texts.length)
			return texts[index];
		else
			return null;
	}
	
	public final String[] getTitles()
	{
		return titles;
	}
	
	public final boolean hasImage()
	{
		if (image != null)
			return true;
		else
			return false;
	}
	
	/** An advert is worth showing when it holds an image or at least one section. */
	public final boolean isValid()
	{
		return image != null || titles.length > 0;
	}
	
	public final byte[] getRawData()
	{
		return rawData;
	}
	
	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return the notes
	 */
	public final String getNotes()
	{
		return notes;
	}
	
	/**
	 * @param notes
	 *            the notes to set
	 */
	public final void setNotes(String notes)
	{
		this.notes = notes;
	}
	
	/**
	 * @param title
	 *            the title to set
	 */
	public final void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * @param texts
	 *            the texts to set
	 */
	public final void setTexts(String[] texts)
	{
		this.texts = texts;
	}
}
