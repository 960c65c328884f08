/*
 * A Panel listing the Editions parsed from a byte block, in rows of 66 px: a 64 px cell with
 * thumbnail and title, then a 2 px gap. An optional extra entry is appended as a centred image
 * row. firstIndex is the item shown in the top visible row and selectedRow the highlighted row
 * within that window; moveUp and moveDown shift them, and opening an item shows a ContentPage over
 * this panel's pages. updateCounts recomputes itemCount and resets the window to the top.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Controller;
import com.brinerex.mobizines.j2me.Edition;
import com.brinerex.mobizines.j2me.Panel;
import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.ByteReader;
import com.brinerex.mobizines.j2me.utils.ParseException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item List Screen is a matrix of two colums. The first column is the logo 
 * or the image of items and the second column is for title. 
 */
public final class ItemListScreen extends Panel {

	private final Controller app;
	private int height;
	private final int width;
	private int listAreaHeight;
	private int listTop;
	private boolean needsRedraw = true;
	private int selectedRow = 0;
	private int firstIndex = 0;
	private Edition newEntry;
	private int visibleCount = 0;
	private int itemCount;

	private Font titleFont;

	/** Creates a new instance */
	public ItemListScreen(Controller app, int screenId, byte[] data,
			int offset, int length) throws ParseException {
		super(screenId, data, offset, length);
		height = Screen.getScreenHeight();
		this.width = Screen.getScreenWidth();

		titleFont = Settings.boldFont;
		this.app = app;
		// If the sample string in bold is wider than the width left beside a thumbnail, titles use
		// a medium plain monospace font.
		if (titleFont.stringWidth("he agreed tooo") > width - 70) {
			titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}
		
		updateCounts();

		// Counts the 66 px rows needed to cover the list area, rounding up, so a partial last row
		// counts: 250 px needs 4.
		visibleCount = 0;
		int n = 0;
		while (n < listAreaHeight) {
			n += 64 + 2;
			visibleCount++;
		}
	}

	/**
	 * Layout: an unsigned count byte, then per entry a 2-byte length followed by that many bytes,
	 * which the Edition constructor reads from the offset.
	 */
	protected final void parse(byte[] data, int i, int len) throws ParseException {
		try {
			int count = ByteReader.toUnsigned(data[i++]);
			pages = new Edition[count];
			for (int n = 0; n < count; n++) {
				int entryLength = ByteReader.readShort(data, i);
				i += 2;
				pages[n] = new Edition(data, i);
				i += entryLength;
			}
		}
		catch (OutOfMemoryError ex) {
			// The list is shown empty rather than with entries that were never parsed.
			pages = new Edition[0];
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
		}
	}

	public final void paint(Graphics g) {
		if (DisplayUtil.paintOverlay(g, Controller.host.getScreenId(), Controller.host
				.isOverlayShown()))
		{
			return;
		}
		if (needsRedraw) {
			g.setClip(0, 0, width, Screen.getScreenHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);

			app.getRenderer().drawListHeading(g, screenId, width, heading, Controller.host.getTabCount() > 1);
			app.getRenderer().drawSoftKeys(g, width, height - DisplayUtil.getSoftKeyBarHeight(), "View", 
					"Back");
			needsRedraw = false;
		}
		g.setClip(0, listTop, width, listAreaHeight);
		// when the last item is selected and the list overflows, align the rows to the bottom
		boolean alignToBottom = false;
		// When the last item is selected and the list is taller than the area, rows are laid out
		// upward from the soft key bar so the last row ends at the bottom.
		if ((firstIndex + selectedRow) == (itemCount - 1)) {
			if (itemCount * (64 + 2) > (listAreaHeight)) {
				alignToBottom = true;
			}
		}
		for (int i = 0; i < visibleCount; i++) {
			int iconY;
			if (alignToBottom) {
				// Example: height 320, bar 30, 4 visible rows, row 3: 290 - 66 + 3 = 227.
				iconY = (height - DisplayUtil.getSoftKeyBarHeight()) - (64 + 2) * (visibleCount - i) + 3;
			} else {
				iconY = listTop + (64 + 2) * i + 3;
			}
			if (i == selectedRow) {
				g.setColor(Controller.host.getHeading()[screenId]);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, iconY - 3, width, 64 + 1);
			drawItem(i + firstIndex, iconY, g);
			g.setColor(0xffffff);
			g.setStrokeStyle(Graphics.SOLID);
			// The same line is drawn solid white, then dotted grey, giving grey dots on white.
			g.drawLine(0, iconY + 64 + 2 - 4, width, iconY + 64 + 2 - 4);
			g.setColor(0x808080);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(0, iconY + 64 + 2 - 4, width, iconY + 64 + 2 - 4);
		}
	}

	/**
	 * Indices past pages are the extra entry, drawn as a centred image only. Others get a bordered
	 * thumbnail at the left and the title in the remaining width; if the image fails, the title
	 * starts at the left edge. Rows past itemCount, below a short list, stay empty.
	 */
	private void drawItem(int index, int iconY, Graphics g) {
		Edition entry = null;
		Image image = null;
		boolean centerImage = false;
		if (index >= itemCount)
			return;
		if (index < this.pages.length)
			entry = this.pages[index];
		else {
			entry = newEntry;
			image = entry.getScaledImage(width);
			centerImage = true;
		}

		if (!centerImage) {
			int rightMargin = 0;
			try {
				if ((image = entry.getScaledImage(width)) != null) {
					g.drawImage(image, 2, iconY, Graphics.TOP | Graphics.LEFT);
					rightMargin = image.getWidth() + 1;
					g.setColor(0x000000);
					g.setStrokeStyle(Graphics.SOLID);
					g.drawRect(2, iconY, rightMargin - 1, image.getHeight());
				}
			} catch (Throwable t) {
			}

			DisplayUtil.drawTextBlock(entry.getName(), g, titleFont, 4 + rightMargin, iconY, width - 4 - 1
					- rightMargin, 64);
		} else {
			g.drawImage(image, (width - image.getWidth()) / 2, iconY + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void handleKey(int key) {
		switch (DisplayUtil.toAction(key)) {
		case 100:
			moveUp();
			break;
		case 101:
			moveDown();
			break;
		case 102:
			// Page switching only happens when the controller has more than one page, and clears
			// the extra entry first.
			if (Controller.getPageCount() > 1) {
				if (Settings.active)
					beforeAction();

				update();
				app.previousPage();
			}
			break;
		case 103:
			if (Controller.getPageCount() > 1) {
				if (Settings.active)
					beforeAction();

				update();
				app.nextPage();
			}
			break;
		case 104:
		case 105:
			beforeAction();
			openItem();
			break;
		case 106:
			if (Settings.active)
				beforeAction();
			app.reload();
			break;
		}
	}

	private void openItem() {
		if(itemCount > 0) {
			int index = firstIndex + selectedRow;
			try {
				app.syncManager.trackPage(screenId, index,
						Controller.getPageCount(), itemCount + 1);
				System.gc();
				// The extra entry goes along so ContentPage can page onto it; index is the
				// absolute list position.
				MMobi.getCanvas().showScreen(new ContentPage(app, this, newEntry, index, titleFont));

			} catch (OutOfMemoryError ex) {
				MMobi.showMessage("Sorry, out of memory, attempting to recover.");
			}
		}
	}

	private void moveUp() {
		boolean dirty = true;
		// On the top row the window scrolls up; otherwise the highlight moves; at the first item
		// nothing is repainted.
		if (selectedRow == 0 && firstIndex > 0) {
			firstIndex--;
		} else if (selectedRow > 0) {
			selectedRow--;
		} else {
			dirty = false;
		}
		if (dirty) {
			((Canvas) MMobi.getCanvas()).repaint();
			((Canvas) MMobi.getCanvas()).serviceRepaints();
		}
	}

	private void moveDown() {
		boolean dirty = true;
		// The highlight stops on the second-to-last visible row and the window scrolls instead,
		// while the selection is before the last two items. After that the highlight moves down to
		// the last item.
		if (selectedRow == (visibleCount - 2)
				&& ((firstIndex + selectedRow) < itemCount - 2)) {
			firstIndex++;
		} else if ((firstIndex + selectedRow) < itemCount - 1) {
			selectedRow++;
			if (selectedRow > visibleCount) {
				selectedRow = visibleCount;
			}
		} else {
			dirty = false;
		}
		if (dirty) {
			((Canvas) MMobi.getCanvas()).repaint();
			((Canvas) MMobi.getCanvas()).serviceRepaints();
		}
	}

	private void updateCounts() {
		itemCount = this.pages.length;
		if (newEntry != null)
			itemCount++;

		listTop = DisplayUtil.getHeaderHeight(width);

		listAreaHeight = height - DisplayUtil.getSoftKeyBarHeight() - listTop;
		firstIndex = 0;
		selectedRow = 0;
		needsRedraw = true;
	}

	private void requestRepaint() {
		needsRedraw = true;
		((Canvas) MMobi.getCanvas()).repaint();
		((Canvas) MMobi.getCanvas()).serviceRepaints();
	}

	public final void update() {
		newEntry = null;
		updateCounts();
		System.gc();
	}

	protected final void setSize(int width, int height) {
		if (this.height != height) {
			this.height = height;
			// A new height lays the list out again from the top, with the same count of 66 px
			// rows, rounded up, as the constructor's loop.
			updateCounts();
			visibleCount = (listAreaHeight + 64 + 1) / (64 + 2);
		}
		requestRepaint();
	}

	protected final void refresh() {
		requestRepaint();
	}

	public final Image getIcon() {
		return null;
	}

	/**
	 * Setting the entry recounts items and returns the list to the top.
	 */
	public final void setEdition(Edition newEntry) {
		this.newEntry = newEntry;
		updateCounts();
	}	

	/**
	 * Positions the window so the last visibleCount items are shown and highlights the last item,
	 * on the bottom row; a list shorter than the window starts at its first item.
	 */
	public final void onEnter() {
		firstIndex = Math.max(itemCount - visibleCount, 0);
		selectedRow = itemCount - 1 - firstIndex;
		((Canvas) MMobi.getCanvas()).repaint();
		((Canvas) MMobi.getCanvas()).serviceRepaints();
	}
}
