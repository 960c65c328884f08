/*
 * Base for the screens built from a stored page. The constructor reads a heading with a one-byte
 * unsigned length and passes the remaining bytes to the subclass's parse, which fills in the
 * content. Subclasses also supply paint and update.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.Ui;
import com.brinerex.mobizines.j2me.display.BaseCanvas;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends BaseCanvas
{
	protected Advert[] pages;

	protected String heading;

	protected DataPacket table;
	
	protected int screenId;

	public BaseScreen(int screenId, final byte[] data, final int offset,
			final int length) throws DataException
	{
		this.screenId = screenId;
		
		// E.g. a heading length of 5 makes parse start at offset + 6 with length - 6.
		final int headingLength = DataUtils.toUnsigned(data[offset]);
		heading = DataUtils.decodeCp1252(data, 1 + offset, headingLength);
		
		try
		{
			parse(data, offset + 1 + headingLength, length - 1 - headingLength);
		}
		catch (OutOfMemoryError e)
		{
		}
	}

	public final String getHeading()
	{
		// Replaces a missing heading with an empty string once, so callers never get null.
		if (heading == null)
			heading = "";

		return heading;
	}
	
	protected abstract void parse(final byte[] data, final int offset,
			final int length) throws DataException;
	
	public void onEnter()
	{
	}

	public abstract void draw(Graphics g);

	public void setEdition(final Advert advert)
	{
		
	}
	
	public final Advert[] getPages()
	{
		return pages;
	}

	public final int getScreenId()
	{
		return screenId;
	}
	/**
	 * serviceRepaints blocks until the pending repaint has been painted, so the canvas is current
	 * when this returns.
	 */
	protected final void refreshCanvas()
	{
		MMobi.getCanvas()
				.repaint();
		MMobi.getCanvas().serviceRepaints();
	}
	
	public abstract void update();

	public Image getIcon()
	{
		return null;
	}

	public void onClosed()
	{
	}

	public final Image captureImage()
	{
		final Image image = Image.createImage(getScreenWidth(), getScreenHeight());
		draw(image.getGraphics());
		return image;
	}
}
