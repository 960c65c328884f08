/*
 * Builds the Panel subclass that matches a stored page buffer, whose first byte selects the type.
 * The rest of the buffer, from offset 1, is handed to the chosen screen's constructor.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.ArticleScreen;
import com.brinerex.mobizines.j2me.display.ChartScreen;
import com.brinerex.mobizines.j2me.display.ItemListScreen;
import com.brinerex.mobizines.j2me.display.TickerScreen;
import com.brinerex.mobizines.j2me.utils.ByteReader;
import com.brinerex.mobizines.j2me.utils.ParseException;

public final class PanelFactory
{
	
	// Factory method for panels
	public static Panel create(Controller controller, int screenId,
			final byte[] data) throws ParseException
	{
		Panel panel = null;
		
		// The first byte holds the panel type.
		final int type = ByteReader.toUnsigned(data[0]);
		
		
		final int length = data.length - 1;
		
		switch (type)
		{
			case 0 :
				panel = new ItemListScreen(controller, screenId, data, 1, length);
				break;
			case 1 :
				panel = new ArticleScreen(controller, screenId, data, 1, length);
				break;
			case 2 :
			{
				// Types 2 and 3 both build a ChartScreen and differ only in the flag passed.
				panel = new ChartScreen(controller, screenId, data, 1, length, true);
				break;
			}
			case 3 :
			{
				panel = new ChartScreen(controller, screenId, data, 1, length, false);
				break;
			}
			case 4 :
				panel = new TickerScreen(controller, screenId, data, 1, length);
				break;
			// Any type other than 0 to 4 yields null.
			default :
		}
		
		return panel;
		
	}
	
	
}
