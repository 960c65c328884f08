/*
 * Shows today's forecast for one region: the region name, today's date, a large icon, and three
 * rows with a day name, an icon and min and max temperatures. The rows come from
 * DataPacket.getRows for the region. Each row holds the day name at index 0, min and max at 1 and
 * 2, an icon name at 3, and three further temperature and icon pairs at 4 to 9, which
 * openDayDetail passes to DayOutlookScreen. The static part is drawn once until needsRedraw is set
 * again, while the day-name column with the highlight is repainted on every draw.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.DataPacket;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForecastScreen extends BaseCanvas {
	/**
	 * Owning edition reader
	 */
	private final EditionReader owner;

	/**
	 * Screen dimensions
	 */
	private final int screenWidth;
	private final int contentHeight;
	private final int headerHeight;

	/**
	 * Drawing metrics
	 */
	private int textX = 0, marginX = 2;

	/**
	 * Title pieces
	 */
	private final String regionName;
	private String dateText;

	/**
	 * Focus state
	 */
	private int selectedIndex = 0;

	/**
	 * Large icon for the current day
	 */
	private Image icon;

	/**
	 * Whether the background/header needs a refresh
	 */
	private boolean needsRedraw = true;

	/**
	 * Rows for the three forecast days
	 */
	private String[][] forecastRows;

	/**
	 * Layout calculations
	 */
	private int rowHeight;
	private int boxWidth;

	/**
	 * Index passed on to the header drawing
	 */
	private int screenId;

	public ForecastScreen(EditionReader editionViewer, int regionIndex, String regionName,
	                      Image bigIcon, DataPacket data, int screenId) {
		this.owner = editionViewer;
		this.regionName = regionName;
		this.icon = bigIcon;
		this.screenId = screenId;

		screenWidth = BaseCanvas.getScreenWidth();
		headerHeight = Ui.computeMenuHeight(screenWidth);
		contentHeight = BaseCanvas.getScreenHeight() - headerHeight - Ui.getSoftkeyBarHeight();

		final Calendar calendar = Calendar.getInstance();
		// The date is built as day/month/year with no zero padding.
		String date = "" + calendar.get(Calendar.DATE);
		date += "/" + (calendar.get(Calendar.MONTH) + 1); // calendar returns month offset from 0
		date += "/" + calendar.get(Calendar.YEAR);
		this.dateText = date;

		this.forecastRows = data.getRows(regionIndex);

		// The width of a typical max line fixes the temperature column; e.g. on a 240 pixel screen
		// with a 60 pixel sample, textX is 178 and boxWidth is 152.
		final String sample = "max: 20 \u00b0C";
		textX = screenWidth - AppSettings.smallFont.stringWidth(sample) - 2;
		// The content is split into four bands: the title uses the first and the three rows use
		// the rest; e.g. a content height of 200 gives rows starting 50, 100 and 150 below the
		// header.
		rowHeight = contentHeight / 4;

		boxWidth = textX - 25 - 1;
	}

	public final void draw(final Graphics g) {
		if (needsRedraw) {
			owner.getRenderer().drawHeader(g, screenId, BaseCanvas.getScreenWidth());
			owner.getRenderer().drawSoftKeysBar(g, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight() - Ui.getSoftkeyBarHeight(), "Forecast", "Back");

			g.setClip(0, Ui.computeMenuHeight(screenWidth), screenWidth, contentHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, headerHeight, screenWidth, contentHeight);

			g.setColor(0x000000);
			g.setFont(AppSettings.boldFont);
			g.drawString(regionName, marginX, 1 + headerHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString("TODAY ", marginX, headerHeight + AppSettings.boldFontHeight, Graphics.TOP | Graphics.LEFT);

			// Draw today's date
			g.setColor(0x333333);
			g.setFont(AppSettings.smallFont);
			g.drawString(dateText, marginX + AppSettings.boldFont.stringWidth("TODAY ") + 5,
			             1 + headerHeight + AppSettings.boldFontHeight, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);

			// Draw the big icon for the current day
			if (icon != null) {
				g.drawImage(icon, screenWidth - icon.getWidth() - 3, 3 + headerHeight, Graphics.TOP | Graphics.LEFT);
			}

			Image image;
			for (int y = 0; y < 3; y++) {
				g.setFont(AppSettings.smallFont);
				g.drawString("min: " + this.forecastRows[y][1] + " \u00b0C",
				             textX, headerHeight + 3 + (y + 1) * rowHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString("max: " + this.forecastRows[y][2] + " \u00b0C",
				             textX, headerHeight + 3 + (y + 1) * rowHeight + AppSettings.smallFontHeight - 1, Graphics.TOP | Graphics.LEFT);
				// A null image leaves the row icon out.
				if ((image = Ui.loadImage(this.forecastRows[y][3], 0)) != null) {
					g.drawImage(image, 1, headerHeight + (y + 1) * rowHeight - 1, Graphics.TOP | Graphics.LEFT);
				}
			}

			needsRedraw = false;
		}

		// Only the day-name column is cleared and redrawn here, so moving the selection leaves the
		// header, icons and temperatures untouched.
		g.setClip(25 - 2, headerHeight + rowHeight, boxWidth + 1, 1 + rowHeight * 3);
		g.setColor(0xFFFFFF);
		g.fillRect(25 - 2, headerHeight + rowHeight, boxWidth + 1, 1 + rowHeight * 3);
		g.setColor(0x000000);
		String s;
		for (int j = 0; j < 3; j++) {
			s = this.forecastRows[j][0];
			// Names too wide for the column are shortened, first to the initial, an apostrophe and
			// the text from index 3, then by removing the character at index 2 until the name
			// fits; e.g. Saturday becomes S'urday, then S'rday.
			if (AppSettings.boldFont.stringWidth(s) > boxWidth - 5) {
				s = s.charAt(0) + "'" + s.substring(3);
			}
			while (AppSettings.boldFont.stringWidth(s) > boxWidth - 5) {
				s = s.substring(0, 2) + s.substring(3);
			}
			// The highlight is one small line plus 3 pixels tall, at the top of the selected row
			// band.
			if (j == selectedIndex) {
				g.setColor(0xD3E8FF);
				g.fillRoundRect(25 - 2, headerHeight + (j + 1) * rowHeight,
				                boxWidth, AppSettings.smallFontHeight + 3, 8, 8);
				g.setColor(0x808E9C);
				g.drawRoundRect(25 - 2, headerHeight + (j + 1) * rowHeight,
				                boxWidth, AppSettings.smallFontHeight + 3, 8, 8);
				g.setColor(0x333333);
			}

			g.setFont(AppSettings.boldFont);
			g.drawString(s, 25, headerHeight + j * rowHeight + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void handleKeyPress(final int keyCode) {
		switch (Ui.mapKeyToAction(keyCode)) {
			case 101: { // next row
				selectedIndex = (selectedIndex + 1) % 3;
				MMobi.getCanvas().repaint();
				break;
			}
			case 100: { // previous row
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
				MMobi.getCanvas().repaint();
				break;
			}
			case 102: { // previous page
				// Page changes first return to the root screen, then the reader moves on.
				MMobi.getCanvas().popToRoot();
				owner.previousPage();
				break;
			}
			case 103: { // next page
				MMobi.getCanvas().popToRoot();
				owner.nextPage();
				break;
			}
			case 104:
			case 105: { // select
				this.openDayDetail();
				break;
			}
			case 106: { // back
				MMobi.getCanvas().popScreen();
				break;
			}
		}
	}

	private void openDayDetail() {
		final String[] icons = {
				this.forecastRows[this.selectedIndex][5],
				this.forecastRows[this.selectedIndex][7],
				this.forecastRows[this.selectedIndex][9]
		};

		final String[] temps = {
				this.forecastRows[this.selectedIndex][4],
				this.forecastRows[this.selectedIndex][6],
				this.forecastRows[this.selectedIndex][8]
		};

		// Set before pushing, so this screen repaints fully when it is shown again.
		needsRedraw = true;
		MMobi.getCanvas().pushScreen(new DayOutlookScreen(owner, this.forecastRows[this.selectedIndex][0], icons, temps, this.screenId));
	}
}
