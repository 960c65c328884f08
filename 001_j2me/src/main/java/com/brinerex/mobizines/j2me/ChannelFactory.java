/*
 * Builds the Panel subclass that matches a stored page buffer, whose first byte selects the type.
 * The rest of the buffer, from offset 1, is handed to the chosen screen's constructor.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.ArticleScreen;
import com.brinerex.mobizines.j2me.display.ForecastListScreen;
import com.brinerex.mobizines.j2me.display.ItemListScreen;
import com.brinerex.mobizines.j2me.display.TickerScreen;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;

public final class ChannelFactory
{
	
	// Factory method for panels
	public static Panel create(Controller controller, int screenId,
			final byte[] data) throws DataException
	{
		Panel panel = null;
		
		// The first byte holds the panel type.
		final int type = DataUtils.toUnsigned(data[0]);
		
		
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
				// Types 2 and 3 both build a ForecastListScreen and differ only in the flag passed.
				panel = new ForecastListScreen(controller, screenId, data, 1, length, true);
				break;
			}
			case 3 :
			{
				panel = new ForecastListScreen(controller, screenId, data, 1, length, false);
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
