/*
 * Shows a titled message in a rounded white box between the menu area and the soft-key bar, and
 * lets the user scroll the wrapped body text and dismiss it. The constructors pick one of three
 * modes: a plain notice, a notice carrying a URL that is handed to the host on OK, or a dialog
 * whose OK and Cancel go to a caller's CommandListener. layout and onSizeChanged derive the box
 * geometry from the screen size. draw paints the soft keys, box, title and body, and records
 * whether the last body line is in view so scrollDown knows when to stop.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends BaseCanvas {
    /**
     * Captured at construction and changed only by onSizeChanged; all box geometry is derived from
     * these two values.
     */
    private int screenWidth = getCanvasWidth();
    private int screenHeight = getCanvasHeight();
    private String title;
    private String message;
    private int textX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int borderColor = EditionReader.themeColor;
    private int barColor = 0x003a3a3a;
    private CommandListener listener;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Index of the first body line drawn; scrollUp and scrollDown change it and draw passes it to
     * the text wrapper.
     */
    private int scrollOffset = 0;
    /**
     * Written by every draw and read by scrollDown, so it always reflects the most recently
     * painted frame.
     */
    private boolean atEnd = false;

    private String targetUrl;
    /**
     * True only when the URL constructor got a non-empty URL, and it is what gives the OK and
     * Cancel soft-key labels.
     */
    private boolean hasTarget = false;
    private MMobi host;

    public MessageScreen(String title, String message, int borderColor) {
        this.title = title;
        this.message = message;
        this.borderColor = borderColor;
        // The soft-key bar colour always follows the border colour.
        this.barColor = borderColor;
        layout();
    }

    /**
     * A null or empty URL leaves hasTarget false and host unset, so the result behaves as a plain
     * notice.
     */
    public MessageScreen(String title, String message, String targetUrl, MMobi host) {
        this(title, message, EditionReader.themeColor);
        layout();
        if (targetUrl != null && targetUrl.length() > 0) {
            this.targetUrl = targetUrl;
            this.hasTarget = true;
            this.host = host;
        }
    }

    /**
     * In listener mode draw reads both command labels and key handling forwards to the listener,
     * so both commands must be non-null whenever the listener is.
     */
    public MessageScreen(String title, String message, int borderColor, CommandListener listener,
                         Command okCommand, Command cancelCommand) {
        this.title = title;
        this.message = message;
        this.borderColor = borderColor;
        this.barColor = borderColor;
        this.listener = listener;
        this.okCommand = okCommand;
        this.cancelCommand = cancelCommand;
        layout();
    }

    /**
     * Null title and message are replaced so draw never wraps null. Example: on a 176-wide screen
     * the box is inset 5 on each side, giving width 166, and it runs from 5 below the menu height
     * to 5 above the soft-key bar.
     */
    private void layout() {
        if (title == null) {
            title = "Mobizines";
        }
        if (message == null) {
            message = "";
        }

        this.textX = 5;
        this.boxWidth = screenWidth - (this.textX<<1);

        this.boxY = Ui.computeMenuHeight(screenWidth) + this.textX;
        this.boxHeight = screenHeight - boxY - Ui.getSoftkeyBarHeight() - textX;
    }

    public final void draw(Graphics g) {
        if (this.listener != null) {
            Ui.drawSoftKeys(g, screenWidth, screenHeight - Ui.getSoftkeyBarHeight(),
                okCommand.getLabel(), cancelCommand.getLabel(), barColor, 0x00ffffff);
        } else {
            if (hasTarget) {
                Ui.drawSoftKeys(g, screenWidth, screenHeight - Ui.getSoftkeyBarHeight(),
                    "OK", "Cancel", barColor, 0x00ffffff);
            } else {
                Ui.drawSoftKeys(g, screenWidth, screenHeight - Ui.getSoftkeyBarHeight(),
                    "", "OK", barColor, 0x00ffffff);
            }
        }

        g.setColor(0x00ffffff);
        g.fillRoundRect(textX, boxY, boxWidth, boxHeight, 15, 10);

        g.setColor(borderColor);
        g.drawRoundRect(textX, boxY, boxWidth, boxHeight, 15, 10);

        int space = 3;
        // The title gets two bold lines of space. Example: a bold height of 14 gives offset 28, so
        // the body starts at boxY + 34.
        int offset = AppSettings.boldFontHeight << 1;
        Ui.drawWrappedTextInColor(title, g, AppSettings.boldFont, textX + space, boxY + space, boxWidth - (space<<1), offset, borderColor);

        int offY = boxY + space + offset + space;
        // The 2 pixels kept back stop the last body line from touching the border.
        int height = boxY + boxHeight - offY - 2;
        atEnd = Ui.drawWrappedTextLines(message, g, AppSettings.smallFont, textX + space, offY, boxWidth - (space<<1), height, 0, scrollOffset);

    }

    protected final void handleKeyPress(int keyCode) {
        int act = Ui.mapKeyToAction(keyCode);

        switch (act) {
            case 100:
                scrollUp();
                break;
            case 101:
                scrollDown();
                break;
            case 102:
            // Actions 102 and 103 are accepted and ignored.
            case 103:
                break;
            case 104:
                // A listener dialog can only be closed through its own commands, so this action
                // does nothing in that mode.
                if (listener == null) {
                    MMobi.getCanvas().popScreen();
                }
                break;
            case 105:
                if (listener != null) {
                    listener.commandAction(okCommand, null);
                } else if (hasTarget && host != null) {
                    // The screen is popped first, so the host handles the URL with this message
                    // already gone.
                    MMobi.getCanvas().popScreen();
                    host.handleUrl(targetUrl);
                } else {
                    MMobi.getCanvas().popScreen();
                }
                break;
            case 106:
                if (listener != null) {
                    listener.commandAction(cancelCommand, null);
                } else {
                    MMobi.getCanvas().popScreen();
                }
                break;
        }
    }

    /**
     * Holding a key repeats the press, so a held scroll key keeps scrolling.
     */
    protected final void handleKeyRepeat(int keyCode) {
        handleKeyPress(keyCode);
    }

    /**
     * Repeats the geometry from layout with the new size; scrollOffset is kept.
     */
    protected final void onSizeChanged(int w, int h) {
        this.screenHeight = h;
        this.screenWidth = w;

        this.textX = 5;
        this.boxWidth = screenWidth - (this.textX<<1);

        this.boxY = Ui.computeMenuHeight(screenWidth) + this.textX;
        this.boxHeight = screenHeight - boxY - Ui.getSoftkeyBarHeight() - textX;
        MMobi.getCanvas().repaint();
    }

    private void scrollUp() {
        // Stops at 0, so the first line is the highest the text can scroll.
        if (scrollOffset > 0) {
            scrollOffset--;
        }
        MMobi.getCanvas().repaint();
        // serviceRepaints forces the paint now, so atEnd is current before the next key arrives.
        MMobi.getCanvas().serviceRepaints();
    }

    private void scrollDown() {
        // atEnd comes from the last draw, so the offset grows only while more lines remain below.
        if (!atEnd) {
            scrollOffset++;
        }
        MMobi.getCanvas().repaint();
        MMobi.getCanvas().serviceRepaints();
    }

}
