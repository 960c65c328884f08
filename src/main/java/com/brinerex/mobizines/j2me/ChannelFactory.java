/*
 * Builds the BaseScreen subclass that matches a stored page buffer, whose first byte selects the type.
 * The rest of the buffer, from offset 1, is handed to the chosen screen's constructor.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.ForecastListScreen;
import com.brinerex.mobizines.j2me.display.ListScreen;
import com.brinerex.mobizines.j2me.display.SudokuScreen;
import com.brinerex.mobizines.j2me.display.WeatherMapScreen;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;

public final class ChannelFactory
{
	
	// Factory method for panels
	public static BaseScreen create(EditionReader controller, int screenId,
			final byte[] data) throws DataException
	{
		BaseScreen panel = null;
		
		// The first byte holds the panel type.
		final int type = DataUtils.toUnsigned(data[0]);
		
		
		final int length = data.length - 1;
		
		switch (type)
		{
			case 0 :
				panel = new ListScreen(controller, screenId, data, 1, length);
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
			case 5 :
				panel = new SudokuScreen(controller, screenId, data, 1, length);
				break;
			case 6 :
				panel = new WeatherMapScreen(controller, screenId, data, 1, length);
				break;
			// Any other type yields null.
			default :
		}
		
		return panel;
		
	}
	
	
}
