/*
 * Shows a three-day outlook for one day: a title with the given day name, then three columns, each
 * with a weekday label, an icon and a temperature inside a rounded box, with short connector lines
 * between the columns. The constructor fixes the layout from the screen size and works out the
 * three weekday labels from today's day of the week. draw reads only those fields and the first
 * three entries of the icon and temperature arrays. Key presses either pass page changes to the
 * owning reader or pop this screen off the canvas stack.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DayOutlookScreen extends BaseCanvas {

	/**
	 * Owning edition reader
	 */
	private final EditionReader owner;

	/**
	 * Screen dimensions
	 */
	private final int screenWidth;
	/**
	 * Height left between the header and the softkey bar; all body drawing is clipped to this
	 * band.
	 */
	private final int contentHeight;
	private final int headerHeight;

	/**
	 * Title pieces
	 */
	private final String dayName;

	/**
	 * Three forecast days from full list
	 */
	private final String[] iconNames;
	private final String[] temperatures;

	/**
	 * Three weekday names starting from today, filled once by computeDayLabels in the constructor,
	 * so they stay the same however long the screen remains open.
	 */
	private String[] dayLabels;

	/**
	 * Index passed on to the header drawing
	 */
	private int screenId;

	public DayOutlookScreen(final EditionReader owner, final String dayName, final String[] icons, final String[] temps, final int screenId) {
		this.owner = owner;
		this.dayName = dayName;
		this.iconNames = icons;
		this.temperatures = temps;
		this.screenId = screenId;

		screenWidth = BaseCanvas.getScreenWidth();
		headerHeight = Ui.computeMenuHeight(screenWidth);
		contentHeight = BaseCanvas.getScreenHeight() - headerHeight - Ui.getSoftkeyBarHeight();

		// Must run before any draw, which reads dayLabels[0] to dayLabels[2].
		this.computeDayLabels();
	}

	public final void draw(final Graphics g) {
		owner.getRenderer().drawHeader(g, screenId, BaseCanvas.getScreenWidth());
		owner.getRenderer().drawSoftKeysBar(g, BaseCanvas.getScreenWidth(),
		                                  BaseCanvas.getScreenHeight() - Ui.getSoftkeyBarHeight(), "", "Back");

		// Clipping to the content band keeps the white fill off the header and softkey bar drawn
		// just above.
		g.setClip(0, Ui.computeMenuHeight(screenWidth), screenWidth, contentHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, headerHeight, screenWidth, contentHeight);

		g.setColor(0x000000);
		g.setFont(AppSettings.boldFont);
		g.drawString(this.dayName, 5, headerHeight + 5, Graphics.TOP | Graphics.LEFT);
		g.setFont(AppSettings.smallFont);
		g.drawString("Next three days", 5, headerHeight + 4 + AppSettings.boldFontHeight,
		             Graphics.TOP | Graphics.LEFT);

		// Each column gets a third of the width, and half is the offset of the column centre; on a
		// 240 pixel screen step is 80 and half is 40.
		final int step = screenWidth / 3;
		final int half = step >> 1;
		// Centres two small-font lines in the content band, then moves up by half a column and one
		// line so the label, box and temperature sit near the middle; e.g. contentHeight 200,
		// smallFontHeight 12, headerHeight 30 and half 40 give (176 >> 1) + 24 + 30 - 40 - 12 =
		// 90.
		int y1 = (contentHeight - (AppSettings.smallFontHeight << 1) >> 1) + (AppSettings.smallFontHeight << 1) + headerHeight - half - AppSettings.smallFontHeight;
		// Boxes and icons start one line below the labels; y2 is fixed here, before the clamp
		// below.
		final int y2 = y1 + AppSettings.smallFontHeight;
		// The x offset comes from the width of the first label and is reused for every column's
		// label and temperature.
		final int x = half - (AppSettings.smallFont.stringWidth(this.dayLabels[0]) >> 1);
		// The box side leaves a 3 pixel margin on each side of the column.
		final int size = step - 6;
		Image image;
		// On short screens the labels could run into the title and subtitle lines, so they are
		// moved to just below them; only y1 changes.
		if (y1 <= (AppSettings.smallFontHeight << 1) + headerHeight + 3) {
			y1 = (AppSettings.smallFontHeight << 1) + headerHeight + 1;
		}
		for (int j = 0; j < 3; j++) {
			g.setColor(0xD60101);
			g.setFont(AppSettings.smallFont);
			g.drawString(this.dayLabels[j], step * j + x, y1, Graphics.TOP | Graphics.LEFT);
			// Icons are requested at step - 2 pixels, and a null result leaves the box empty.
			if ((image = Ui.loadImage(this.iconNames[j], step - 2)) != null) {
				// Centres the icon horizontally in its column and vertically within the step-high
				// band below the labels.
				g.drawImage(image, step * j + half, y2 + (step - image.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			}

			g.setColor(0x000000);

			g.setFont(AppSettings.boldFont);
			g.drawString(this.temperatures[j] + " \u00b0C", step * j + x, y2 + step - 1, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x888888);
			g.drawRoundRect(step * j + 3, y2, size, size, 8, 8);
			// Connector lines go only between columns, so the third column has none.
			if (j != 2) {
				g.drawLine(step * (j + 1) - 3, y2 + size / 2, step * (j + 1) + 3, y2 + size / 2);
			}

		}
	}

	/**
	 * Maps the Calendar day-of-week constant to an index from 0 for Sunday to 6 for Saturday and
	 * takes three consecutive names from AppSettings.dayNames, wrapping with modulo 7; e.g. Friday
	 * gives indexes 5, 6 and 0.
	 */
	private void computeDayLabels() {
		int index = 0;
		final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		switch (day) {
			case Calendar.SUNDAY:
				index = 0;
				break;
			case Calendar.MONDAY:
				index = 1;
				break;
			case Calendar.TUESDAY:
				index = 2;
				break;
			case Calendar.WEDNESDAY:
				index = 3;
				break;
			case Calendar.THURSDAY:
				index = 4;
				break;
			case Calendar.FRIDAY:
				index = 5;
				break;
			case Calendar.SATURDAY:
				index = 6;
				break;
		}
		dayLabels = new String[]{AppSettings.dayNames[index], AppSettings.dayNames[(index + 1) % 7], AppSettings.dayNames[(index + 2) % 7]};
	}

	/**
	 * Only these three actions are handled, and any other key is ignored.
	 */
	protected final void handleKeyPress(final int keyCode) {
		switch (Ui.mapKeyToAction(keyCode)) {
			case 102: { // previous page
				owner.previousPage();
				break;
			}
			case 103: { // next page
				owner.nextPage();
				break;
			}
			case 106: { // back
				// Back returns to the screen that pushed this one, such as ForecastScreen, which
				// pushes it from openDayDetail.
				MMobi.getCanvas().popScreen();
				break;
			}
		}
	}
}
