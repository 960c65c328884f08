/*
 * Shows a scrollable list of adverts as fixed 66-pixel rows, each with a framed thumbnail and a
 * wrapped title, under a header and above a soft-key bar. parse reads the adverts from the byte
 * buffer into pages, and initLayout must run after pages is set because updateLayout reads its
 * length. The selected item is tracked as a window offset plus a row inside that window. Key
 * presses move the selection, open a detail page, reload or turn pages, and each change repaints
 * at once. An optional pending item adds one more row at the end and is passed to the detail page.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Advert;
import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.DataUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen extends BaseScreen {
    /**
     * Supplies the renderer, the ad manager and the reload and page-turn calls used here.
     */
    private final EditionReader app;

    /**
     * Not final because onSizeChanged replaces it; it fixes the soft-key bar position and the
     * bottom of the list area.
     */
    private int height = BaseCanvas.getCanvasHeight();
    private final int width = BaseCanvas.getCanvasWidth();

    /**
     * listTop is the header height from Ui.computeMenuHeight; listHeight is the space between that
     * and the soft-key bar.
     */
    private int listHeight;
    private int listTop;

    /**
     * While true, the next draw also repaints the background, header and soft-key bar; otherwise
     * only the list area is redrawn.
     */
    private boolean dirty = true;
    /**
     * The selected item is firstVisible + selectedIndex, where selectedIndex is the row inside the
     * window and firstVisible the first item shown.
     */
    private int selectedIndex = 0;
    private int firstVisible = 0;
    /**
     * Extra item placed after the adverts; updateLayout counts it in totalCount and openDetail
     * hands it to ArticlePage.
     */
    private Advert pendingItem;

    /**
     * visibleCount counts the rows in the list area, including a partly visible last row;
     * totalCount counts the selectable items.
     */
    private int visibleCount = 0;
    private int totalCount;
    private static final int ITEM_HEIGHT = 66;
    private Font font = AppSettings.boldFont;

    public ListScreen(EditionReader reader, int screenId, byte[] data, int offset, int length)
            throws DataException {
        super(screenId, data, offset, length);
        this.app = reader;
        initLayout();
    }

    private void initLayout() {
        // Switches to a plain monospace medium font when the sample phrase is wider than the
        // screen width less 70 px.
        if (font.stringWidth("he agreed tooo") > width - 70) {
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        updateLayout();
        visibleCount = 0;
        int y = 0;
        // Rounds up, so with listHeight 200 y goes 66, 132, 198, 264 and visibleCount ends at 4;
        // zero or negative height gives 0 rows.
        while (y < listHeight) {
            y += ITEM_HEIGHT;
            visibleCount++;
        }
    }

    protected final void parse(byte[] data, int offset, int length)
            throws DataException {
        try {
            // Layout is one unsigned count byte (0 to 255), then for each item a two-byte length
            // followed by that many bytes, which Advert reads from pos.
            int count = DataUtils.toUnsigned(data[offset]);
            int pos = offset + 1;
            pages = new Advert[count];
            for (int idx = 0; idx < count; idx++) {
                int len = DataUtils.readUnsignedShort(data, pos);
                pos += 2;

                pages[idx] = new Advert(data, pos);
                pos += len;
            }
        } catch (OutOfMemoryError e) {
            // The error is absorbed here, so construction still completes, with an empty list
            // rather than one with null rows.
            pages = new Advert[0];
            // The partly filled array is dropped before collection is asked for, so the memory can
            // be reclaimed before the message is shown.
            System.gc();
            MMobi.showMessage("Sorry, out of memory, attempting to recover.");
        }
    }

    public final void draw(Graphics g) {
        // When the loading indicator was drawn, the whole frame is skipped.
        if (Ui.drawLoading(g, EditionReader.host.getAccentColor(),
                EditionReader.host.getTextColor()))
            return;

        if (dirty) {
            g.setClip(0, 0, width, BaseCanvas.getCanvasHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            
            app.getRenderer().drawHeaderFull(g, screenId, width, heading, EditionReader.getPageCount() > 1);
            app.getRenderer().drawSoftKeysBar(g, width, height - Ui.getSoftkeyBarHeight(), "View", "Back");

            dirty = false;
        }

        // The clip keeps rows from painting over the header and the soft-key bar.
        g.setClip(0, listTop, width, listHeight);

        // When the last item is selected and the list is taller than the area, rows are anchored
        // to the bottom so the last row sits fully above the soft-key bar.
        boolean needsAlign = false;
        if (firstVisible + selectedIndex == totalCount - 1)
            if (totalCount * ITEM_HEIGHT > listHeight)
                needsAlign = true;

        for (int row = 0; row < visibleCount; row++) {
            int rowY;
            // For example, with height 320, bar height 17 and visibleCount 4, row 3 gets rowY 240.
            if (needsAlign)
                rowY = height - Ui.getSoftkeyBarHeight() - ITEM_HEIGHT * (visibleCount - row) + 3;
            else
                rowY = listTop + ITEM_HEIGHT * row + 3;

            if (row == selectedIndex)
                g.setColor(EditionReader.host.getAccentColor());
            else
                g.setColor(0xffffff);

            // The fill spans rowY-3 to rowY+61, so the separator at rowY+62 falls in the gap
            // before the next row's fill at rowY+63.
            g.fillRect(0, rowY - 3, width, ITEM_HEIGHT - 1);

            drawItem(row + firstVisible, rowY, g);

            // The line is drawn white and solid first and then grey and dotted over it, so the
            // gaps in the dotted line show white.
            g.setColor(0xffffff);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0, rowY + ITEM_HEIGHT - 4, width, rowY + ITEM_HEIGHT - 4);
            g.setColor(0x808080);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(0, rowY + ITEM_HEIGHT - 4, width, rowY + ITEM_HEIGHT - 4);
        }
    }

    /**
     * Indexes inside pages get a left-aligned framed thumbnail and a title. Any index past the end
     * uses pendingItem, drawn as a centred image with no title.
     */
    private void drawItem(int index, int y, Graphics g) {
        Advert item = null;
        boolean isPending = false;

        if (index < pages.length) {
            item = pages[index];
        } else {
            item = pendingItem;
            // rows past the end of a short list have nothing to draw
            if (item == null)
                return;
            Image img = item.getScaledImage(width);
            g.drawImage(img, (width - img.getWidth()) / 2, y + 3, Graphics.TOP | Graphics.LEFT);
            isPending = true;
        }

        if (!isPending) {
            int imgWidth = 0;
            // Any failure while drawing the thumbnail is swallowed, and imgWidth stays 0 so the
            // title takes the full row width.
            try {
                Image img = item.getScaledImage(width);
                if (img != null) {
                    g.drawImage(img, 2, y, Graphics.TOP | Graphics.LEFT);
                    imgWidth = img.getWidth() + 1;
                    g.setColor(0);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawRect(2, y, imgWidth - 1, img.getHeight());
                }
            } catch (Throwable e) {
            }

            // The title starts 4 px right of the image, and its width is the screen width less 5
            // and the image width.
            Ui.drawWrappedText(item.getTitle(), g, font, imgWidth + 4, y, width - 4 - 1 - imgWidth, ITEM_HEIGHT - 2);
        }
    }

    protected final void handleKeyPress(int keyCode) {
        int action = Ui.mapKeyToAction(keyCode);

        // action codes as returned by Ui.mapKeyToAction
        switch (action) {
            case 105: // left soft key
            case 104: // fire
                EditionReader.host.clearBanner();
                openDetail();
                break;
            case 106: // right soft key
                if (AppSettings.enabled)
                    EditionReader.host.clearBanner();
                app.reload();
                break;
            case 103: // right
                if (EditionReader.getPageCount() > 1) {
                    if (AppSettings.enabled)
                        EditionReader.host.clearBanner();
                    // The pending item is dropped before the page changes.
                    update();
                    app.nextPage();
                }
                break;
            case 102: // left
                if (EditionReader.getPageCount() > 1) {
                    if (AppSettings.enabled)
                        EditionReader.host.clearBanner();
                    update();
                    app.previousPage();
                }

                break;
            case 101: // down
                scrollDown();
                break;
            case 100: // up
                scrollUp();
                break;
        }
    }

    private void openDetail() {
        // The item index is absolute, the window offset plus the selected row, and it is passed to
        // both the view report and the detail page.
        if (totalCount > 0) {
            int index = firstVisible + selectedIndex;
            try {
                app.adManager.reportView(screenId, index, EditionReader.getPageCount(), totalCount + 1);
                // Asks for collection before the detail page is built, and running out of memory
                // leaves the list showing with a message.
                System.gc();
                ArticlePage detail = new ArticlePage(app, this, pendingItem, index, font);
                MMobi.getCanvas().pushScreen(detail);
            } catch (OutOfMemoryError e) {
                MMobi.showMessage("Sorry, out of memory, attempting to recover.");
            }
        }
    }

    /**
     * On the top row the window shifts back one item; otherwise the selection moves up. At item 0
     * nothing happens.
     */
    private void scrollUp() {
        if (selectedIndex == 0) {
            if (firstVisible > 0) {
                firstVisible--;
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();
            }
        } else if (selectedIndex > 0) {
            selectedIndex--;
            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();
        }
    }

    private void scrollDown() {
        // On the second-to-last visible row, the window scrolls while at least two items lie
        // beyond the selection. With visibleCount 4, selectedIndex 2, firstVisible 0 and
        // totalCount 10, firstVisible becomes 1. Near the end the selection itself moves down to
        // the last item.
        if (selectedIndex == visibleCount - 2 && firstVisible + selectedIndex < totalCount - 2) {
            firstVisible++;
            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();
        } else if (firstVisible + selectedIndex < totalCount - 1) {
            if (++selectedIndex > visibleCount)
                selectedIndex = visibleCount;
            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();
        }
    }

    private void updateLayout() {
        // The pending item adds one row, and the selection and window reset to the top.
        totalCount = pages.length;
        if (pendingItem != null)
            totalCount++;
        listTop = Ui.computeMenuHeight(width);
        listHeight = height - Ui.getSoftkeyBarHeight() - listTop;
        selectedIndex = firstVisible = 0;
        dirty = true;
    }

    private void requestRedraw() {
        dirty = true;
        MMobi.getCanvas().repaint();
        MMobi.getCanvas().serviceRepaints();
    }

    /**
     * Drops the pending item reference and asks for collection.
     */
    public final void update() {
        pendingItem = null;
        System.gc();
    }

    protected final void onSizeChanged(int w, int h) {
        // Only the height follows size changes; width is fixed when the screen is created. The
        // list area and row count follow the new height.
        height = h;
        initLayout();
        requestRedraw();
    }

    protected final void onShow() {
        requestRedraw();
    }

    public final Image getThumbnail() {
        return null;
    }

    /**
     * Setting the item also recounts totalCount and resets the scroll position to the top.
     */
    public final void setPendingItem(Advert item) {
        pendingItem = item;
        updateLayout();
    }

    public final void scrollToEnd() {
        // With totalCount 10 and visibleCount 4, firstVisible becomes 6 and selectedIndex 3, which
        // selects item 9, the last. A list shorter than visibleCount stays at the top.
        firstVisible = Math.max(0, totalCount - visibleCount);
        selectedIndex = totalCount - 1 - firstVisible;
        MMobi.getCanvas().repaint();
        MMobi.getCanvas().serviceRepaints();
    }
}
