/*
 * Lists the entries of one day from a multi-day data block and lets the user scroll them, switch
 * days and open an entry in a dialog. parse copies the given byte range into the static rawData
 * and decodes day 0 into pages and title. Every day change decodes another day again from that
 * same copy. Drawing uses scrollIndex, the first visible entry, and selectedRow, the offset of the
 * highlight within the visible rows. paintItems records visibleCount and atEnd for the scroll
 * methods. In time mode the entries are time slots, and the screen tries to keep the slot holding
 * the current or last chosen time selected across day changes.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Advert;
import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.DataUtils;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ForecastListScreen extends BaseScreen implements CommandListener {
	/**
	 * When true, the next draw also repaints the header and softkey bar; draw clears it, and
	 * showItemDetail, the day changes and onShow set it again.
	 */
	private boolean firstPaint = true;

	private int screenWidth = BaseCanvas.getScreenWidth();
	private int screenHeight = 0;
	private int listHeight = 0;
	private int headerHeight = Ui.computeMenuHeight(screenWidth);
	private int footerHeight = Ui.getSoftkeyBarHeight();
	/**
	 * Index in pages of the top visible row; the highlighted entry is always pages[scrollIndex +
	 * selectedRow].
	 */
	private int scrollIndex = 0;
	private int selectedRow = 0;
	/**
	 * Number of rows that fitted completely in the list area on the last paint; set by paintItems
	 * and read by scrollDown.
	 */
	private int visibleCount = 0;
	/**
	 * True when the last fully visible row of the last paint was the final entry.
	 */
	private boolean atEnd = false;
	protected int dayIndex = 0;
	protected String title;

	private EditionReader owner;
	/**
	 * Time as HH:MM used to pick the selected slot in time mode; plain string comparison orders
	 * these correctly only because both parts are zero-padded.
	 */
	private String selectedTime = "00:00";
	/**
	 * Set by every scroll, so the next day change takes the time from the selected entry instead
	 * of keeping the old selectedTime.
	 */
	private boolean timeNeedsUpdate = false;
	
	private static final Command C_REMIND = new Command("Remind me", Command.OK, 1);
	private static final Command C_SELECT = new Command("Start", Command.OK, 1);
	private static final Command C_CONNECT = new Command("Connect", Command.OK, 1);
	private static final Command C_NEXT = new Command("Next", Command.ITEM, 1);

	/**
	 * Number of days in rawData, read from its first byte.
	 */
	protected static int dayCount = 0;
	/**
	 * These are static, so each parse call replaces the block and day count for every instance.
	 */
	protected static byte[] rawData;

	/**
	 * Selects time-slot behaviour: name and sub-label rows, no wrap-around when scrolling,
	 * selection by time and different dialog commands.
	 */
	private boolean timeMode = false;

	public ForecastListScreen(EditionReader owner, int screenId, byte[] data, int start, int length, boolean timeMode) throws DataException {
		super(screenId, data, start, length);
		this.owner = owner;
		this.timeMode = timeMode;
		initLayout();
	}

	private void initLayout() {
		this.screenHeight = BaseCanvas.getScreenHeight();
		this.listHeight = screenHeight - headerHeight - footerHeight;

		// Time mode starts on the slot that holds the current clock time, padded to HH:MM to match
		// the prefixes compared in findTimeIndex; e.g. 9:5 becomes 09:05.
		if (this.timeMode) {
			final Calendar calendar = Calendar.getInstance();
			String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			String min = String.valueOf(calendar.get(Calendar.MINUTE));
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			if (min.length() == 1) {
				min = "0" + min;
			}
			this.selectedTime = hour + ":" + min;
			this.scrollToTime(this.selectedTime);
		}
	}

	protected final void parse(final byte[] raw, final int offset, final int length) {
		// rawData is a private copy of the range, so later day changes do not depend on the
		// caller's buffer.
		rawData = new byte[length];
		System.arraycopy(raw, offset, rawData, 0, length);
		this.parseEntries(0, rawData);
	}

	/**
	 * Decodes one day's entries into pages and title. The block holds a day count byte, then for
	 * each day a two-byte size followed by that day's bytes: a title with a one-byte length, an
	 * entry count byte, and for each entry four strings with two-byte lengths, which are the name,
	 * title, notes and link.
	 */
	private void parseEntries(final int dayIndex, final byte[] data) {
		int dataIndex = 0;

		this.dayIndex = dayIndex;

		dataIndex += 1; // skip the day count byte
		dayCount = DataUtils.toUnsigned(data[0x00]);

		Advert[] parsed = null;
		try {
			// skip the records of the preceding days
			for (int i = 0; i < dayIndex; i++) {
				// Each size field does not count itself, hence the extra 2; e.g. for dayIndex 2
				// with day sizes 40 and 55 the offset goes 1, 43, 100.
				dataIndex += DataUtils.readUnsignedShort(data, dataIndex) + 2;
			}
			// Skip the size field of the requested day itself.
			dataIndex += 2;

			// variable length day name
			final int length = DataUtils.toUnsigned(data[dataIndex++]);
			title = DataUtils.decodeCp1252(data, dataIndex, length);
			dataIndex += length;

			// A day holds at most 255 entries, since the count is one unsigned byte.
			parsed = new Advert[DataUtils.toUnsigned(data[dataIndex++])];
			int len; // variable length
			for (int i = 0; i < parsed.length; i++) {
				parsed[i] = new Advert();
				len = DataUtils.readUnsignedShort(data, dataIndex);
				dataIndex += 2;
				parsed[i].setName(DataUtils.decodeCp1252(data, dataIndex, len));
				dataIndex += len;
				len = DataUtils.readUnsignedShort(data, dataIndex);
				dataIndex += 2;
				parsed[i].setTitle(DataUtils.decodeCp1252(data, dataIndex, len));
				dataIndex += len;
				len = DataUtils.readUnsignedShort(data, dataIndex);
				dataIndex += 2;
				parsed[i].setNotes(DataUtils.decodeCp1252(data, dataIndex, len));
				dataIndex += len;
				len = DataUtils.readUnsignedShort(data, dataIndex);
				dataIndex += 2;
				// The fourth string becomes text 0, later read as the entry's link; slots 1 and 2
				// stay null.
				parsed[i].setTexts(new String[]{DataUtils.decodeCp1252(data, dataIndex, len), null, null});
				dataIndex += len;
			}
		} catch (final OutOfMemoryError oome) {
			// a part-filled day would leave null entries: the day is shown empty instead
			parsed = new Advert[0];
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
		}

		// swap and clean
		this.pages = null;
		System.gc();
		this.pages = parsed;
		System.gc();
	}

	public final void draw(final Graphics g) {
		// When Ui.drawLoading returns true, the list is not painted on this pass.
		if (Ui.drawLoading(g, EditionReader.host.getSecondColor(), EditionReader.host.getFirstColor())) {
			return;
		}
		try {
			// Header and softkeys are drawn only on the first paint or after firstPaint is set
			// again by the detail dialog, a day change or onShow.
			if (firstPaint) {
				g.setClip(0, 0, screenWidth, BaseCanvas.getScreenHeight());
				// With a host header the header index follows the day; otherwise the screen id is
				// used.
				if (EditionReader.host.hasHeader()) {
					owner.getRenderer().drawHeaderWithText(g, this.dayIndex, screenWidth, this.title);
				}
				else {
					owner.getRenderer().drawHeaderWithText(g, screenId, screenWidth, this.title);
				}
				owner.getRenderer().drawSoftKeysBar(g, screenWidth, screenHeight - footerHeight, "View", "Back");

				firstPaint = false;
			}

			// The list band is cleared on every paint, so rows leave no trace when the list
			// scrolls.
			g.setClip(0, headerHeight, screenWidth, listHeight);
			g.setColor(EditionReader.host.getBackgroundColor());
			g.fillRect(0, headerHeight, screenWidth, listHeight);


			paintItems(g, headerHeight, screenHeight - footerHeight, this.scrollIndex, this.selectedRow);
		} catch (final OutOfMemoryError oome) {
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
		}
	}

	/**
	 * Draws rows from startIndex until yEnd or the last entry; each row is unitHeight tall plus a
	 * one-pixel separator. A row counts in visibleCount only if its bottom line lies above yEnd,
	 * so a cut-off row is drawn but cannot be highlighted; e.g. a 200 pixel band with 30 pixel
	 * rows starts rows at 0, 31, up to 186, drawing seven and counting six.
	 */
	private void paintItems(final Graphics g, final int yStart, final int yEnd, final int startIndex, final int selectedIndex) {
		int y = yStart;
		// row height: title line, sub-label line and spacing
		int unitHeight = AppSettings.boldFontHeight + AppSettings.smallFontHeight + 5;
		int padding = 2;
		int subLabelOffset = padding + AppSettings.boldFontHeight;
		int i = startIndex;
		visibleCount = 0;
		while (y < yEnd && i < pages.length) {
			// The highlighted row is startIndex + selectedIndex, the same index the key handlers
			// and dialogs use.
			if ((i == startIndex + selectedIndex)) {
				g.setColor(EditionReader.host.getTabColors()[0]);
				g.fillRect(0, y, screenWidth, unitHeight);
			}
			g.setColor(0x000000);

			if (this.timeMode) {

				g.setFont(AppSettings.boldFont);
				g.drawString(pages[i].getName(), 5, y + padding, Graphics.TOP | Graphics.LEFT);
				// sublabel
				g.setFont(AppSettings.smallFont);
				g.drawString(pages[i].getTitle(), 5, y + subLabelOffset, Graphics.TOP | Graphics.LEFT);

				// The separator under each row takes this colour, which differs between the two
				// modes.
				g.setColor(0xFFFFFF);
			}
			else {
				// title wrapped within two bold lines
				Ui.drawWrappedTextInColor(pages[i].getTitle(), g, AppSettings.boldFont, 5, y + padding, screenWidth - 10,
				                   AppSettings.boldFontHeight << 1, 0);

				g.setColor(EditionReader.host.getSecondColor());
			}
			g.drawLine(0, y + unitHeight, screenWidth, y + unitHeight);
			i++;
			// atEnd is updated only for fully visible rows, so it reflects whether the last
			// selectable row is the final entry.
			if (y + unitHeight < yEnd) {
				visibleCount++;
				if (i == pages.length) {
					atEnd = true;
				}
				else {
					atEnd = false;
				}
			}
			y += unitHeight + 1;
		}
	}

	// Process user action
	protected final void handleKeyPress(final int keyCode) {
		switch (Ui.mapKeyToAction(keyCode)) {
			case 101: { // next row
				scrollDown();
				break;
			}
			case 100: { // previous row
				scrollUp();
				break;
			}
			case 102: { // previous day
				// Day changes, selection and back each clear the host banner first.
				EditionReader.host.clearBanner();
				previousDay();
				break;
			}
			case 103: { // next day
				EditionReader.host.clearBanner();
				nextDay();
				break;
			}
			case 104:
			case 105: { // select
				EditionReader.host.clearBanner();
				this.showItemDetail();
				break;
			}
			case 106: { // back
				EditionReader.host.clearBanner();
				// Back reloads the owning reader instead of popping this screen.
				owner.reload();
				break;
			}
		}
	}
	
	/**
	 * Moves the highlight up within the visible rows, then scrolls the list up; at the very top,
	 * outside time mode, it wraps so the last entry sits at the top and is selected.
	 */
	private void scrollUp() {
		timeNeedsUpdate = true;
		
		if (selectedRow > 0) {
			selectedRow--;
		}
		else if (scrollIndex > 0) {
			scrollIndex--;
		}
		else if (!this.timeMode && selectedRow == 0 && scrollIndex == 0) {
			selectedRow = 0;
			setScrollIndex(pages.length - 1);
		}
		MMobi.getCanvas().repaint();		
	}

	private void scrollDown() {
		timeNeedsUpdate = true;

		// The highlight moves down to the last fully visible row, then the list scrolls by one
		// until atEnd, and outside time mode the final entry wraps back to the top; e.g. with
		// visibleCount 6, selectedRow goes from 0 to 5 before scrollIndex grows.
		if (visibleCount - 1 > selectedRow) {
			selectedRow++;
		}
		else if (!atEnd) {
			scrollIndex++;
		}
		else if (!this.timeMode && scrollIndex + selectedRow == pages.length - 1) {
			selectedRow = 0;
			setScrollIndex(0);
		}
		MMobi.getCanvas().repaint();
		// serviceRepaints runs the paint now, so visibleCount and atEnd match the new position
		// before the next scroll.
		MMobi.getCanvas().serviceRepaints();
	}

	/**
	 * This method displays the content of the 'selected' item
	 */
	private void showItemDetail() {
		final StringBuffer buffer;
		Advert selectedItem;
		String link = null;
		try {
			final int index = scrollIndex + selectedRow;
			selectedItem = pages[scrollIndex + selectedRow];
			link = selectedItem.getTextAt(0);
			// The view is logged with the day, entry index, day count and entry count before the
			// dialog opens.
			owner.adManager.logView(this.dayIndex, index, ForecastListScreen.dayCount, pages.length);

			// Time-mode dialogs use name and title as the heading and offer Remind me when the
			// entry has a link, otherwise Next; other entries use the title, and with a link the
			// notes get a prompt and a Connect command.
			if (this.timeMode) {
				if (link == null || link.length() <= 0) {
					MMobi.showCommandDialog(
							selectedItem.getName() + "\n" + selectedItem.getTitle(),
							selectedItem.getNotes(),
							EditionReader.host.getAccentColor(),
							this, C_NEXT, new Command("Back", Command.CANCEL, 2));
				}
				else {
					MMobi.showCommandDialog(
							selectedItem.getName() + "\n" + selectedItem.getTitle(),
							selectedItem.getNotes(),
							EditionReader.host.getAccentColor(),
							this, C_REMIND, new Command("Back", Command.CANCEL, 2));
				}
			}
			else {
				if (link != null && link.length() > 0) {
					buffer = new StringBuffer(selectedItem.getNotes());
					buffer.append("\n\nHit 'Connect' for full story online.");

					MMobi.showCommandDialog(
							selectedItem.getTitle(),
							buffer.toString(),
							EditionReader.host.getSecondColor(),
							this, C_CONNECT, new Command("Back", Command.CANCEL, 2));
				}
				else {
					MMobi.showCommandDialog(
							selectedItem.getTitle(),
							selectedItem.getNotes(),
							EditionReader.host.getSecondColor(),
							this, C_NEXT, new Command("Back", Command.CANCEL, 2));
				}
			}
			// The dialog covers the header, so the next paint has to redraw it.
			firstPaint = true;
		} catch (final OutOfMemoryError outOfMemoryError) {
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
		}
	}

	private void previousDay() {
		if (this.timeMode && this.timeNeedsUpdate) {
			// Keeps the HH:MM start of the selected slot so the same time is looked for in the new
			// day.
			this.selectedTime = pages[scrollIndex + selectedRow].getName().substring(0, 5);
			this.timeNeedsUpdate = false;
		}

		dayIndex--;
		// Wraps from the first day to the last.
		if (dayIndex < 0) {
			dayIndex = dayCount - 1;
		}
		// The new day must be decoded before scrollToTime searches its entries.
		parseEntries(dayIndex, rawData);
		scrollIndex = 0;
		if (this.timeMode) {
			this.scrollToTime(this.selectedTime);
		}
		else {
			selectedRow = 0;
		}
		firstPaint = true;
		MMobi.getCanvas().repaint();
	}

	private void nextDay() {
		if (this.timeMode && this.timeNeedsUpdate) {
			// Reads the selected name only when that index lies inside the current list.
			if (pages.length > scrollIndex + selectedRow) {
				this.selectedTime = pages[scrollIndex + selectedRow].getName().substring(0, 5);
				this.timeNeedsUpdate = false;
			}
		}

		// Wraps past the last day to day 0; e.g. with 7 days, day 6 goes to 0.
		dayIndex = (dayIndex + 1) % dayCount;
		scrollIndex = 0;
		if (!this.timeMode) {
			selectedRow = 0;
		}
		parseEntries(dayIndex, rawData);
		// Runs in both modes: the list scrolls to the entry whose range holds selectedTime, or to
		// the top when none does.
		this.scrollToTime(this.selectedTime);
		firstPaint = true;
		MMobi.getCanvas().repaint();
	}

	/**
	 * Only up and down repeat, so holding a key scrolls but does not keep switching days or
	 * opening dialogs.
	 */
	protected final void handleKeyRepeat(final int keyCode) {
		final int gameAction = MMobi.getCanvas().getGameAction(keyCode);
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			handleKeyPress(keyCode);
		}
	}

	/**
	 * headerHeight and footerHeight keep their earlier values; only the list height follows the
	 * new size.
	 */
	protected final void onSizeChanged(final int width, final int height) {
		screenHeight = height;
		screenWidth = width;
		listHeight = screenHeight - headerHeight - footerHeight;
	}

	public final void update() {
	}

	public final void onHide() {

	}

	protected final void onShow() {
		// mark for repaint
		firstPaint = true;
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
	}

	/**
	 * Keeps the highlight on the same screen row where it can. If the found index is at least
	 * selectedRow, the list scrolls so the found entry lands under the highlight; if it is
	 * smaller, the list starts at 0 and the highlight moves to it; if nothing matches, both go to
	 * the top. E.g. a match at 7 with selectedRow 2 gives scrollIndex 5.
	 */
	private void scrollToTime(final String time) {
		// Find the item whose time range contains the given time, and scroll to it
		int index = this.findTimeIndex(time);

		if (index >= selectedRow) {
			index -= selectedRow;
		}
		else if (index == -1) {
			selectedRow = 0;
			index = 0;
		}
		else {
			selectedRow = index;
			index = 0;
		}
		if (index != -1) {
			setScrollIndex(index);
		}
		else {
			MMobi.getCanvas().repaint();
		}
	}

	/**
	 * Reads characters 0 to 4 of each name as the slot start and 8 to 12 as the end, and skips
	 * names shorter than 13 characters. The start is inclusive and the end exclusive, so the first
	 * slot with start <= time < end wins; e.g. 09:05 matches a slot from 09:00 to 10:00 but not
	 * one that ends at 09:05. Returns -1 when nothing matches.
	 */
	private int findTimeIndex(final String time) {
		int index = -1;
		try {
			// Find the item whose time range contains the given time
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].getName().length() < 13) {
					continue;
				}

				final String start = pages[i].getName().substring(0, 5);
				final String end = pages[i].getName().substring(8, 13);

				if (time.compareTo(start) >= 0
						&& time.compareTo(end) < 0) {
					index = i;
					break;
				}
			}
		} catch (final OutOfMemoryError outOfMemoryError) {
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");

		}

		return index;
	}

	private void setScrollIndex(final int value) {
		scrollIndex = value;
		MMobi.getCanvas().repaint();
	}

	/**
	 * Handles commands from the detail dialog; the entry is found again from scrollIndex +
	 * selectedRow.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		Advert selectedItem;
		if (c == C_REMIND) {
			// Remind me closes the dialog first, then opens the entry's link.
			MMobi.getCanvas().popScreen();

			final int index = scrollIndex + selectedRow;
			selectedItem = pages[index];
			final String link = selectedItem.getTextAt(0);
			owner.openLink(link);
		}
		else if (c == C_SELECT) {
			// Start logs the selection before opening the link and returning to the root screen.
			final int index = scrollIndex + selectedRow;
			owner.adManager.logSelection(this.dayIndex, index, 0, ForecastListScreen.dayCount, pages.length);

			selectedItem = pages[index];
			final String link = selectedItem.getTextAt(0);
			owner.openLink(link);
			MMobi.getCanvas().popToRoot();
		}
		else if (c == C_CONNECT) {
			final int index = scrollIndex + selectedRow;
			selectedItem = pages[index];
			final String link = selectedItem.getTextAt(0);

			owner.openLink(link);

		}
		else if (c == C_NEXT) {
			// Next closes the dialog, moves one entry down and opens that entry's dialog; in time
			// mode at the last entry scrollDown changes nothing, so the same entry opens again.
			MMobi.getCanvas().popScreen();
			scrollDown();
			showItemDetail();
		}
		else if (c.getCommandType() == Command.CANCEL) {
			MMobi.getCanvas().popToRoot();
		}
	}


}
