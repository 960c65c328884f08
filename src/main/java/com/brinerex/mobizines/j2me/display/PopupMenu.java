/*
 * A popup command menu drawn above the softkey bar. layoutMenu sizes it from the widest command
 * label or the title (plus icon), onShow slides it up from the softkey bar to its open position,
 * and key actions move a wrapping selection, cancel, or pop the menu and pass the chosen Command
 * to the listener. The title row is 28 pixels high and each item row is the font height plus 4.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu extends BaseCanvas {
    private final int barHeight = Ui.getSoftkeyBarHeight();
    private int screenHeight = 0;
    private int width = BaseCanvas.getScreenWidth();
    private int currentY = 0;
    private int openY = 0;
    private int menuHeight = 0;
    private int menuWidth = 0;
    private String title;
    private Image icon;
    private Command[] commands;
    private CommandListener listener;
    /**
     * These are read from AppSettings once, at class initialization, so font changes made in
     * AppSettings after this class loads do not reach the menu.
     */
    private static final Font menuFont = AppSettings.smallFont;
    private static final int fontHeight = AppSettings.smallFontHeight;
    private static final int itemHeight = fontHeight + 4;
    /**
     * Static, so shared by all menus; while it is set, draw paints only the box and title.
     */
    private static boolean opening = false;
    private int selectedIndex = 0;
    private boolean firstPaint = true;

    public PopupMenu(String title, Image icon, Command[] items,
                     CommandListener listener) {

        this.title = title;
        this.icon = icon;
        commands = items;

        this.listener = listener;

        layoutMenu();
    }

    /**
     * Example: three items with a font 12 high give itemHeight 16 and menuHeight 28 + 48 = 76. On
     * a 320-high screen with a 20-high softkey bar, openY = 320 - 20 - 76 - 1 = 223, and the slide
     * starts at currentY 300.
     */
    private void layoutMenu() {
        screenHeight = BaseCanvas.getScreenHeight();
        int itemWidth = 0;

        for (int i = 0; i < commands.length; i++) {
            itemWidth = menuFont.stringWidth(commands[i].getLabel());

            // does this item's text length exceed the current menu width?
            if (itemWidth > menuWidth) {
                menuWidth = itemWidth;
            }
        }

        itemWidth = menuFont.stringWidth(title);
        if (icon != null) {
            // Adds a 4-pixel gap plus the icon width, because the title sits to the right of the
            // icon.
            itemWidth += 4 + icon.getWidth();
        }

        if (itemWidth > menuWidth) {
            menuWidth = itemWidth;
        }

        // give a bit of extra space for the ends
        menuWidth += 6;

        // Example: a widest label of 80 becomes 86 after the end padding; the extra 15 is added
        // only while 86 + 17 stays below the screen width.
        if (menuWidth + 15 + 2 < width) {
            menuWidth += 15;
        }

        menuHeight = 28 + (commands.length * itemHeight);
        openY = screenHeight - barHeight - menuHeight - 1;
        currentY = screenHeight - barHeight;
    }

    /**
     * Soft keys are painted only on the first frame. Later frames are clipped to the area above
     * the bar, so the sliding box never paints over the keys.
     */
    public final void draw(Graphics g) {
        if (firstPaint) {
            g.setClip(0, 0, width, BaseCanvas.getScreenHeight());
            Ui.drawSoftKeys(g, width, screenHeight - barHeight, "Select",
                    "Cancel", 0x3A3A3A, 0xFFFFFF);
            firstPaint = false;
        }

        g.setClip(0, 0, width, screenHeight - barHeight);

        g.setColor(0xebebeb);
        g.fillRect(2, currentY, menuWidth, menuHeight);

        g.setColor(0x000000);
        g.drawRect(2, currentY, menuWidth, menuHeight);

        g.setFont(menuFont);

        if (icon == null) {
            // Centres the text in the 28-pixel title row; with an icon, the title moves right to
            // icon width + 12.
            g.drawString(title, 8, currentY + (28 - fontHeight) / 2,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(icon, 8, currentY + (28 - icon.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(title, 4 + icon.getWidth() + 2 + 6, currentY
                    + (28 - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
        }

        if (opening) {
            return;
        }

        // iterate our menu item area
        for (int i = 0; i < commands.length; i++) {
            // draw a white separator line above each item
            g.setColor(0xFFFFFF);
            // Item i's row starts at currentY + 28 + i * itemHeight, and its separator line is
            // drawn on that top edge.
            g.drawLine(3, currentY + 28 + (i * itemHeight), 2 + menuWidth - 1,
                    currentY + 28 + (i * itemHeight));

            // do we need to render this one in selected state?
            if (i == selectedIndex) {
                g.setColor(AppSettings.appColor);
                g.fillRect(3, currentY + 28 + (i * itemHeight),
                        menuWidth - 1, itemHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }

            g.drawString(commands[i].getLabel(), 8, currentY + 28 + 3
                    + (i * itemHeight), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * These actions need at least one command, since they index commands and take the remainder by
     * its length. Actions 104 and 105 pop the menu before notifying the listener, so screen
     * changes the listener makes happen with the menu already gone; the Displayable argument is
     * null.
     */
    protected final void handleKeyPress(int keyCode) {
        switch (Ui.mapKeyToAction(keyCode)) {
            case 104:
            case 105:
                MMobi.getCanvas().popScreen();
                listener.commandAction(commands[selectedIndex], null);
                break;
            case 106:
                MMobi.getCanvas().popScreen();
                break;
            case 101:
                selectedIndex = (selectedIndex + 1) % commands.length;
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();
                break;
            case 100:
                selectedIndex = selectedIndex - 1;
                if (selectedIndex < 0) {
                    selectedIndex = commands.length - 1;
                }
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();
                break;
        }
    }

    /**
     * Runs synchronously inside onShow, which setScreen calls after making this menu current, so
     * each repaint draws the menu. Example: from 300 toward openY 223 it moves 8 pixels a step to
     * 228, which is within 8 of 223, and then snaps to 223 after nine steps.
     */
    private void animateOpen() {
        opening = true;

        while (opening) {
            currentY -= 8;

            if (currentY <= openY + 8) {
                currentY = openY;
                opening = false;
            }

            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();
        }
    }

    protected final void onShow() {
        animateOpen();
    }

    /**
     * Only the stored size changes; the menu is not laid out again, so openY and currentY keep
     * their values.
     */
    protected final void onSizeChanged(int width, int height) {
        this.screenHeight = height;
        this.width = width;
    }
}
