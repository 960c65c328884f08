/*
 * Drawing and input helpers shared by the reader's screens: header bars, the tab selector, the
 * soft-key bar, key mapping, image scaling, word-wrapped text and link classification. Instance
 * methods draw with the names and colours of the EditionRecord given at construction. Static
 * methods take their colours as arguments and use fonts from AppSettings that are fixed when the
 * class loads. drawHeaderFull prefers the host's header image and otherwise draws a status bar
 * over a tab strip, and computeMenuHeight returns the matching height so screens can place content
 * below it. Raw key codes become the action codes 100 to 106 that screens switch on, and loading
 * is a one-shot flag consumed by drawLoading.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.EditionRecord;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ui {
    private static final Font titleFont = AppSettings.smallFont;
    private static final Font labelFont = AppSettings.boldFont;
    private static final int statusBarHeight = AppSettings.smallFontHeight;
    private static final int tabHeight = AppSettings.boldFontHeight;
    /**
     * Shared by all screens: each computeMenuHeight call overwrites it.
     */
    private static int menuHeight = 0;
    /**
     * The extra pixel is the divider line that drawSoftKeys draws above the bar.
     */
    private static final int softkeyBarHeight = labelFont.getHeight() + 1;

    /**
     * Raw key codes treated as the left soft key, checked before any game action.
     * rightSoftKeyCodes plays the same role for the right soft key.
     */
    private static final int[] leftSoftKeyCodes = {-6,
            -10, -21, 21, 0xe001, -1};
    private static final int[] rightSoftKeyCodes = {-7,
            -11, -22, 22, 0xe002, -4};

    private static final int fontHeight = labelFont.getHeight();

    private final EditionRecord theme;
    /**
     * Set by other code and cleared by drawLoading after one use.
     */
    public static boolean loading = false;
    private Image leftArrow;
    private Image rightArrow;
    
    public Ui(EditionRecord editionRecord) {
        theme = editionRecord;
        loadArrows();
    }
    
    /**
     * If either resource cannot be read, both arrows are left null.
     */
    private void loadArrows() {
        try {
            leftArrow = Image.createImage("/larrow.png");
            rightArrow = Image.createImage("/rarrow.png");
        } catch (IOException e) {
            leftArrow = null;
            rightArrow = null;
        }
    }

    public static int getSoftkeyBarHeight() {
        return softkeyBarHeight;
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    private static int getTabHeight() {
        return tabHeight;
    }

    /**
     * Without a host header the height is the drawn bars. With one it is fixed by width: 352 gives
     * 74, any other width of 240 or more gives 50, and narrower screens give 37.
     */
    public static int computeMenuHeight(int w) {
        if (EditionReader.host == null || !EditionReader.host.hasHeader())
            menuHeight = getTotalBarHeight();
        else {
            if (w == 352) {
                menuHeight = 74;
            } else if (w > 239) {
                menuHeight = 50;
            } else
                menuHeight = 37;
        }

        return menuHeight;
    }

    /**
     * The added pixel is the white line drawn between the status bar and the tab strip.
     */
    public static int getTotalBarHeight() {
        return getStatusBarHeight() + getTabHeight() + 1;
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    public final void drawHeader(Graphics g, int tab, int width) {
        drawHeaderWithText(g, tab, width, null);
    }

    public final void drawHeaderWithText(Graphics g, int tab,
            int width, String text) {
        drawHeaderFull(g, tab, width, text, true);
    }

    /**
     * A host header image is drawn alone, scaled up when narrower than width. If no image is
     * returned, or fetching or scaling it throws or runs out of memory, the status bar and tab
     * selector are drawn instead. Running out of memory in that fallback skips the header for this
     * frame.
     */
    public final void drawHeaderFull(Graphics g, int tab,
            int width, String text, boolean showArrows) {
        try {
            if (EditionReader.host != null && EditionReader.host.hasHeader()) {
                try {
                    Image img = EditionReader.host.getHeaderImage(tab);
                    if (img != null) {
                        if (img.getWidth() < width)
                            img = scaleImage(img, width);
                        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                }
            }

            drawStatusBar(g, width);
            g.setColor(0xffffff);
            g.drawLine(0, statusBarHeight, width, statusBarHeight);
            drawSelector(g, statusBarHeight + 1, tab, width, text,
                    showArrows);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Same status bar as the header, but followed by a centred title bar instead of the tab strip.
     */
    public final void drawTitleBar(Graphics g, int width, String title) {
        drawStatusBar(g, width);
        g.setColor(0xffffff);
        g.drawLine(0, statusBarHeight, width, statusBarHeight);
        drawCenteredBar(g, statusBarHeight + 1, width, title);
    }

    private void drawStatusBar(Graphics g, int width) {
        drawSplitBar(g, width, theme.getFullName(), theme.getShortName(), theme
                .getSecondColor(), theme.getFirstColor(),
                theme.getTextColor(), theme.getBackgroundColor());
    }

    /**
     * leftColor and rightColor fill the two halves; footerColor is the bottom line.
     */
    private static void drawSplitBar(Graphics g, int width, String name,
            String shortName, int leftColor, int rightColor, int textColor,
            int footerColor) {
        try {
            // The left half shows the edition name and the right half shows the date and time.
            int barHalf = (width / 2);

            g.setColor(leftColor);
            g.fillRect(0, 0, barHalf, statusBarHeight);
            g.setColor(rightColor);
            // The right half starts at barHalf + 1, so one pixel column between the halves is not
            // filled.
            g.fillRect(barHalf + 1, 0, barHalf, statusBarHeight);

            g.setColor(textColor);
            // The short name replaces the full one when the full name is wider than half the bar
            // less 3 px.
            if (titleFont.stringWidth(name) > barHalf - 3)
                name = shortName;

            g.setFont(titleFont);
            g.drawString(name, 2, 0, Graphics.TOP | Graphics.LEFT);

            g.setColor(footerColor);
            g.drawLine(0, statusBarHeight, width, statusBarHeight);

            // The date is day.month.year with no zero padding; only the minutes are padded, so 9
            // hours 7 minutes gives "9:07".
            Calendar cal = Calendar.getInstance();
            StringBuffer buffer = new StringBuffer(10);
            buffer.append(cal.get(Calendar.DAY_OF_MONTH)).append('.').append(
                    cal.get(Calendar.MONTH) + 1).append('.').append(
                    cal.get(Calendar.YEAR));
            String minute = cal.get(Calendar.MINUTE) + "";
            if (minute.length() < 2)
                minute = "0" + minute;
            String date = buffer.toString();
            buffer = new StringBuffer(5);
            buffer.append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(
                    minute);
            String time = buffer.toString();
            // If the date and time do not fit together in the right half, only the date is drawn,
            // right-aligned 1 px from the edge. Otherwise the date starts at barHalf + 4 and the
            // time is right-aligned.
            if (titleFont.stringWidth(date + " " + time) > barHalf - 3) {
                int offset = width - titleFont.stringWidth(date) - 1;
                g.drawString(date, offset, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(date, barHalf + 4, 0, Graphics.TOP | Graphics.LEFT);
                int offset = width - titleFont.stringWidth(time)
                        - 1;
                g.drawString(time, offset, 0, Graphics.TOP
                        | Graphics.LEFT);
            }

        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Gives the same H:MM text as the status bar, with the hour unpadded.
     */
    public static String getTimeText() {
        Calendar cal = Calendar.getInstance();
        StringBuffer buffer = new StringBuffer(5);
        String minute = cal.get(Calendar.MINUTE) + "";
        if (minute.length() < 2)
            minute = "0" + minute;
        buffer.append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(minute);
        return buffer.toString();
    }

    /**
     * Fills the strip with the selected tab's colour and writes either the group name or the given
     * text at x 41. With arrows on, earlier tabs become 10 px strips from the left and later tabs
     * 10 px strips from the right. With 4 names, position 1 and width 240, tab 0 sits at x 0 and
     * tabs 2 and 3 at x 220 and 230.
     */
    private void drawSelector(Graphics g, int top, int position, int width,
            String pageNumber, boolean arrows) {
        try {
            int[] colors = theme.getTabColors();
            // position indexes both getTabColors and getGroupNames, so it must lie within both
            // arrays.
            int selectedColor = colors[position];
            g.setColor(selectedColor);
            g.fillRect(0, top, width, tabHeight);
            String[] names = theme.getGroupNames();

            g.setColor(0xffffff);
            g.setFont(labelFont);
            if (pageNumber == null) {
                g.drawString(names[position], 41, top,
                        Graphics.TOP | Graphics.LEFT);
            } else
                g.drawString(pageNumber, 41, top, Graphics.TOP
                        | Graphics.LEFT);

            if (!arrows)
                return;
            
            if (leftArrow == null)
                loadArrows();

            // Both arrows are centred vertically using the left arrow's height.
            int iconY = top + (tabHeight - leftArrow.getHeight()) / 2;

            for (int i = 0; i < names.length; i++) {
                g.setColor(colors[i]);
                if (i < position) {
                    int left = i * 10;
                    g.fillRect(left, top, 10, tabHeight);
                    g.setColor(0xffffff);
                    g.drawLine((i + 1) * 10 - 1, top, (i + 1) * 10 - 1,
                            top + tabHeight);
                    g.drawImage(leftArrow, left + 2, iconY, Graphics.TOP
                            | Graphics.LEFT);
                } else if (i > position) {
                    int left = width - (names.length - i) * 10;
                    g.fillRect(left, top, 10, tabHeight);
                    g.setColor(0xffffff);
                    g.drawLine(left, top, left, top + tabHeight);
                    g.drawImage(rightArrow, left + 4, iconY, Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    // A single group has no other tabs, so both arrows are drawn over the selected
                    // colour.
                    if (names.length == 1) {
                        g.drawImage(leftArrow, 2, iconY, Graphics.TOP
                                | Graphics.LEFT);
                        g.drawImage(rightArrow, width - 10 + 4, iconY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * The bar's height is the label font height, while the text is measured and drawn in the small
     * font, centred horizontally.
     */
    public final void drawCenteredBar(Graphics g, int top, int width,
            String text) {
        g.setColor(theme.getSecondColor());
        g.fillRect(0, top, width, fontHeight);
        if (text != null) {
            int textWidth = AppSettings.smallFont.stringWidth(text);
            g.setColor(theme.getTextColor());
            g.setFont(titleFont);
            g.drawString(text, (width - textWidth) / 2, top + 1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawSoftKeysBar(Graphics g, int width, int top,
            String left, String right) {
        drawSoftKeys(g, width, top, left, right, theme.getThirdColor(), theme
                .getFourthColor());
    }

    /**
     * Draws the divider at top and the background from top + 1. The left label is inset 4 px from
     * the left and the right label is right-aligned 4 px from the edge. A null or empty label is
     * skipped, and the colour is left black afterwards.
     */
    public static void drawSoftKeys(Graphics g, int width, int top,
            String left, String right, int backgroundColor, int dividerColor) {
        try {
            g.setColor(backgroundColor);
            g.fillRect(0, top + 1, width, softkeyBarHeight);
            g.setColor(dividerColor);
            g.drawLine(0, top, width, top);

            g.setFont(labelFont);

            if (left != null && !"".equals(left)) {
                g.drawString(left, 4, top + 1, Graphics.TOP
                        | Graphics.LEFT);
            }

            if (right != null && !"".equals(right)) {
                int offset = width - labelFont.stringWidth(right) - 4;
                g.drawString(right, offset, top + 1, Graphics.TOP
                        | Graphics.LEFT);
            }

            g.setColor(0);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    // Action codes: 100 up, 101 down, 102 left, 103 right, 104 fire,
    // 105 left soft key, 106 right soft key, 0 none.
    public static int mapKeyToAction(int keyCode) {
        int gameAction = 0;
        try {
            // Directions are resolved first by game action. If getGameAction throws, gameAction
            // stays 0 and only the raw soft-key lists can match.
            gameAction = MMobi.getCanvas().getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.UP:
                    return 100;
                case Canvas.LEFT:
                    return 102;
                case Canvas.RIGHT:
                    return 103;
                case Canvas.DOWN:
                    return 101;
                default:
                    break;
            }
        } catch (Exception e1) {
        }

        // Soft keys are tested before FIRE, so a key that matches both maps to the soft key.
        if (isLeftSoftKey(keyCode))
            return 105;
        if (isRightSoftKey(keyCode))
            return 106;
        if (gameAction == Canvas.FIRE)
            return 104;
        return 0;
    }

    /**
     * Matches the raw codes first, then game actions GAME_A or GAME_C; isRightSoftKey uses GAME_B
     * or GAME_D.
     */
    private static boolean isLeftSoftKey(int keyCode) {
        for (int idx = 0; idx < leftSoftKeyCodes.length; idx++)
            if (leftSoftKeyCodes[idx] == keyCode)
                return true;

        try {
            int gameAction = MMobi.getCanvas().getGameAction(keyCode);
            if ((gameAction == Canvas.GAME_A || gameAction == Canvas.GAME_C))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isRightSoftKey(int keyCode) {
        for (int idx = 0; idx < rightSoftKeyCodes.length; idx++)
            if (rightSoftKeyCodes[idx] == keyCode)
                return true;

        try {
            int gameAction = MMobi.getCanvas().getGameAction(keyCode);
            if (gameAction == Canvas.GAME_B || gameAction == Canvas.GAME_D)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Nearest-neighbour scaling to the given width that keeps the aspect ratio, done in two passes
     * through mutable images. It copies one column, then one row, at a time by clipping to a 1 px
     * strip and offsetting the whole source so the sampled line lands there. Running out of memory
     * returns null.
     */
    public static Image scaleImage(Image source, int width) {
        try {
            int w = source.getWidth();
            int h = source.getHeight();
            // The scale is truncated to whole percent: w 200 and width 150 give 75, so h 80
            // becomes h1 60.
            int h1 = h * (width * 100 / w) / 100;
            // The step is 16.16 fixed point, and starting at half a step samples the middle of
            // each source column; sx >> 16 is the source column copied to x.
            int xRatio = (w << 16) / width;
            int sx = xRatio / 2;
            Image inter = Image.createImage(width, h);
            Graphics g = inter.getGraphics();
            for (int x = 0; x < width; x++) {
                g.setClip(x, 0, 1, h);
                g.drawImage(source, x - (sx >> 16), 0, Graphics.TOP
                        | Graphics.LEFT);
                sx += xRatio;
            }
            int yRatio = (h << 16) / h1;
            int sy = yRatio / 2;
            Image dest = Image.createImage(width, h1);
            g = dest.getGraphics();
            for (int y = 0; y < h1; y++) {
                g.setClip(0, y, width, 1);
                g.drawImage(inter, 0, y - (sy >> 16), Graphics.TOP
                        | Graphics.LEFT);
                sy += yRatio;
            }

            // The intermediate image is released before collection is requested, so only the
            // result stays allocated.
            inter = null;
            System.gc();
            return dest;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /**
     * Runs only when loading is set, clearing it so the indicator shows once. It paints the right
     * half of the status bar row, measured from the current clip width, and centres "loading..."
     * in it. For example, clip width 240 and text width 60 give dx 150. Returning true tells the
     * caller to skip its own drawing.
     */
    public static boolean drawLoading(Graphics g, int color, int textColor) {
        if (loading) {
            loading = false;
            int clipWidth = g.getClipWidth();
            int clipMiddleX = clipWidth / 2;

            int middle = clipWidth / 2;
            int dx = middle + (middle - labelFont.stringWidth("loading..."))
                    / 2;

            int height = getStatusBarHeight();
            g.setColor(color);
            g.fillRect(clipMiddleX + 1, 0, middle, height);

            g.setColor(textColor);
            g.setFont(labelFont);

            g.drawString("loading...", dx, 1, Graphics.TOP
                    | Graphics.LEFT);
            return true;
        }

        return false;
    }

    public static void drawWrappedText(String text, Graphics g, Font font,
            int x, int y, int width, int height) {
        drawWrappedTextLines(text, g, font, x, y, width, height, 0, 0);
    }

    public static void drawWrappedTextInColor(String text, Graphics g,
            Font font, int x, int y, int width, int height, int color) {
        drawWrappedTextLines(text, g, font, x, y, width, height, color, 0);
    }

    /**
     * color is the text colour. Lines before
     * firstLine are laid out but not drawn, which allows vertical scrolling. With height 64 and a
     * 16 px font, 4 lines are drawn.
     */
    public static boolean drawWrappedTextLines(String text, Graphics g,
            Font font, int x, int y, int width, int height, int color,
            int firstLine) {
        try {
            if (text == null || text.length() == 0)
                return false;

            if (y + height < 0)
                return false;

            g.setColor(color);
            g.setFont(font);
            if (text != null && !"".equals(text)) {
                int fontHeight = font.getHeight();

                // The number of lines drawn is height divided by the font height; firstLine more
                // are laid out and skipped.
                int ret = height / fontHeight;
                int sp;
                String ts;
                for (int j = 0; j < ret + firstLine; j++) {
                    ts = "";
                    // Searches start at index 1 because the text kept after a break begins with
                    // the separator itself, which the trim below removes.
                    sp = text.indexOf(' ', 1);
                    int nl = text.indexOf('\n', 1);
                    boolean checkNL = false;
                    // A newline ends the line when it comes before the next space, or when no
                    // space is left.
                    if (nl != -1 && nl < sp)
                        checkNL = true;
                    else if (sp == -1 && nl != -1)
                        checkNL = true;

                    if (checkNL)
                        sp = nl;

                    String line;

                    // Grows the line word by word while it fits the width, and ts keeps the last
                    // version that fit. A newline or the last word ends the line at once.
                    for (line = sp == -1 ? text : text
                            .substring(0, sp); font.stringWidth(line) <= width; line += sp == -1 ? text
                            : text.substring(0, sp)) {
                        ts = line;
                        if (checkNL) {
                            text = text.substring(sp);
                            break;
                        } else if (sp == -1) {
                            text = "";
                            break;
                        }
                        text = text.substring(sp);
                        sp = text.indexOf(' ', 1);
                        nl = text.indexOf('\n', 1);
                        checkNL = false;
                        if (nl != -1 && nl < sp)
                            checkNL = true;
                        else if (sp == -1 && nl != -1)
                            checkNL = true;

                        if (checkNL)
                            sp = nl;
                    }

                    // no whole word fits: break the line character by character
                    if (ts.length() == 0) {
                        int i = 0;
                        // Characters are added while the piece is narrower than width, stopping
                        // one short of the end of the text.
                        while (font.stringWidth(ts) < width
                                && i < (text.length() - 1))
                            ts += text.charAt(i++);

                        text = text.substring(i);
                    }

                    line = ts.trim();
                    if (line.length() == 0)
                        return true;

                    // Only lines from firstLine on are drawn, and only while their bottom edge
                    // stays below y + height + 3.
                    if (!(y + ((j - firstLine + 1) * fontHeight) >= y
                            + height + 3)
                            && j >= firstLine)
                        g.drawString(line, x, y + ((j - firstLine)
                                * fontHeight), Graphics.TOP | Graphics.LEFT);
                }

                return false;
            }
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            System.gc();
            MMobi.showMessage("Sorry, out of memory, attempting to recover.");
            return false;
        }

        return true;
    }

    public static Image loadImage(String file, int height) {
        Image image = null;

        try {
            // A height of 42 or more selects the "_big" resource; a missing resource or lack of
            // memory returns null.
            if (height >= 42)
                image = Image.createImage("/" + file + "_big.png");
            else
                image = Image.createImage("/" + file + ".png");
        } catch (IOException ex2) {
            image = null;
        } catch (OutOfMemoryError err) {
            image = null;
            System.gc();
        }

        return image;
    }

    /**
     * Returns null for no links or when the platform name contains the marker string. Each link
     * otherwise gets a 12 by 11 cell of the sprite sheet chosen by its link type, unknown types
     * leave a null entry, and any failure returns null for the whole array.
     */
    public static Image[] loadLinkIcons(String[] links) {
        if (links == null || links.length == 0)
            return null;

        String platform = System.getProperty("microedition.platform");
        if (platform.indexOf("intent JTE") != -1)
            return null;

        Image[] images = new Image[links.length];
        try {
            Image set = Image.createImage("/linkimgs.png");
            for (int idx = 0; idx < links.length; idx++) {
                int linkType = getLinkType(links[idx]);
                if (set == null || linkType == -1)
                    continue;

                // The cell starts at x = 12 × type, so type 3 (sms) is cut from x 36.
                images[idx] = Image.createImage(set, 12 * linkType, 0, 12, 11,
                        0);
            }
        } catch (Throwable e) {
            images = null;
        }

        return images;
    }

    /**
     * Prefixes are tested in order on the trimmed, lowercased link; null or one-character links
     * give -1. getLinkLabel uses the same order, so type and label stay in step.
     */
    private static int getLinkType(String link) {
        int num = -1;

        if (link == null || link.length() <= 1)
            return num;

        String ls = link.trim().toLowerCase();
        if (ls.startsWith("link:") || ls.startsWith("mobi:"))
            return 0;
        else if (ls.startsWith("http:"))
            return 1;
        else if (ls.startsWith("popup:"))
            return 2;
        else if (ls.startsWith("sms"))
            return 3;
        else if (ls.startsWith("tel"))
            return 4;
        else if (ls.indexOf(".3gp") != -1 || ls.indexOf(".mp4") != -1)
            return 5;

        return num;
    }

    /**
     * Gives the soft-key label for a link, falling back to "Next" for short, null or unrecognised
     * links.
     */
    public static String getLinkLabel(String link) {
        String label = "Next";

        if (link == null || link.length() <= 1)
            return label;

        String ls = link.trim().toLowerCase();
        if (ls.startsWith("link:") || ls.startsWith("mobi:"))
            return "Select";
        else if (ls.startsWith("http:"))
            return "Connect";
        else if (ls.startsWith("popup:"))
            return "View";
        else if (ls.startsWith("sms"))
            return "Send text";
        else if (ls.startsWith("tel"))
            return "Call";
        else if (ls.indexOf(".3gp") != -1 || ls.indexOf(".mp4") != -1)
            return "View";

        return label;
    }
}
