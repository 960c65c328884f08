/*
 * Shows a map image scrolled to one of seven regions, with three marker dots, the region name, a
 * temperature and a weather icon taken from the parsed table. Actions 100 and 101 start a
 * timer-driven scroll of ten 50 ms steps to the previous or next region, and the overlays are
 * hidden until it completes. Other actions turn pages, reload, or push a ForecastScreen for the
 * region. onHide stops the timer and onShow resumes an unfinished scroll.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.DataPacket;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherMapScreen extends BaseScreen {
    /**
     * Scroll position of each region, indexed like regionNames; the region count is taken from
     * regionOffsetX.length.
     */
    private static final int[] regionOffsetX = new int[]{58, 96, 110, 125, 62, 75, 0};
    private static final int[] regionOffsetY = new int[]{0, 100, 150, 200, 200, 170, 120};
    private static final String[] regionNames = new String[]{"Scotland", "The North", "The Midlands & Anglia", "The South-East", "The South-West", "Wales", "Ireland"};
    /**
     * Three dots per region in map-image coordinates: region i uses entries 3i to 3i + 2, which is
     * 21 entries for seven regions.
     */
    private static final int[] dotX = new int[]{162, 144, 120, 174, 180, 159, 187, 228, 164, 205, 204, 179, 127, 139, 155, 143, 133, 129, 41, 81, 86};
    private static final int[] dotY = new int[]{54, 100, 105, 131, 172, 177, 201, 217, 223, 248, 268, 260, 283, 270, 249, 246, 241, 221, 233, 189, 140};
    private EditionReader owner;
    /**
     * One row per region index: [i][0] is shown as the temperature and [i][1] is the image name
     * passed to Ui.loadImage.
     */
    private String[][] weatherData;
    private int width = 0;
    private int height = 0;
    private int mapTop;
    private int mapHeight;
    private Image mapImage;
    private int regionIndex = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int stepX = 1;
    private int stepY = 1;
    /**
     * False while a scroll is running; draw leaves out dots and region info until it turns true.
     */
    private boolean scrollDone = true;
    private int animFrame = 0;
    private boolean needsRedraw = true;
    private Timer animTimer;
    private TimerTask animTask;

    /**
     * The map image is loaded first; initLayout then sets the scroll to region 0's offset and
     * reads the table's pairs.
     */
    public WeatherMapScreen(final EditionReader owner, final int screenId, final byte[] data, final int offset, final int length) throws DataException {
        super(screenId, data, offset, length);
        this.owner = owner;
        this.loadMapImage();
        this.initLayout();
    }

    private void initLayout() {
        this.width = BaseCanvas.getScreenWidth();
        this.height = BaseCanvas.getScreenHeight();
        this.scrollX = WeatherMapScreen.regionOffsetX[this.regionIndex];
        this.scrollY = WeatherMapScreen.regionOffsetY[this.regionIndex];
        this.weatherData = this.table.getPairs();
        this.mapTop = Ui.computeMenuHeight(this.width);
        this.mapHeight = this.height - this.mapTop - Ui.getSoftkeyBarHeight();
    }

    /**
     * Collects garbage before the allocation to free room. An IOException leaves mapImage null,
     * and draw tries to load it again on each paint.
     */
    private void loadMapImage() {
        System.gc();
        try {
            this.mapImage = Image.createImage("/weathermap.png");
        } catch (IOException ex) {
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
            MMobi.showMessage("Sorry, out of memory, attempting to recover.");
        }
    }

    /**
     * On OutOfMemoryError the table keeps its previous value.
     */
    protected final void parse(final byte[] data, final int offset, final int length) {
        try {
            this.table = new DataPacket(data, offset, length);
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
        }
    }

    /**
     * Page-turn actions 102 and 103 clear the banner first when AppSettings.enabled is set; 104
     * and 105 open the region detail; 106 reloads.
     */
    protected final void handleKeyPress(final int keyCode) {
        switch (Ui.mapKeyToAction(keyCode)) {
            case 100:
                this.showPreviousRegion();
                break;
            case 101:
                this.showNextRegion();
                break;
            case 102:
                if (AppSettings.enabled) {
                    EditionReader.host.clearBanner();
                }
                this.owner.previousPage();
                break;
            case 103:
                if (AppSettings.enabled) {
                    EditionReader.host.clearBanner();
                }
                this.owner.nextPage();
                break;
            case 104:
            case 105:
                this.openRegionDetail();
                break;
            case 106:
                this.owner.reload();
                break;
        }
    }

    /**
     * Only region stepping repeats, and not while Ui.loading is set.
     */
    protected final void handleKeyRepeat(final int keyCode) {
        if (Ui.loading) {
            return;
        }
        switch (Ui.mapKeyToAction(keyCode)) {
            case 100:
                this.showPreviousRegion();
                break;
            case 101:
                this.showNextRegion();
                break;
        }
    }

    public final void update() {
    }

    public final void onClosed() {
    }

    /**
     * needsRedraw is set so the header and soft keys are repainted when this screen shows again
     * after the forecast.
     */
    private void openRegionDetail() {
        this.needsRedraw = true;
        MMobi.getCanvas().pushScreen(new ForecastScreen(this.owner, this.regionIndex, WeatherMapScreen.regionNames[this.regionIndex], Ui.loadImage(this.weatherData[this.regionIndex][1], 0), this.table, this.screenId));
    }

    private void showNextRegion() {
        // Wraps from the last region back to 0.
        this.startScroll((this.regionIndex + 1) % WeatherMapScreen.regionOffsetX.length);
    }

    private void showPreviousRegion() {
        int regionIndex;
        if ((regionIndex = this.regionIndex - 1) < 0) {
            regionIndex = WeatherMapScreen.regionOffsetX.length - 1;
        }
        this.startScroll(regionIndex);
    }

    /**
     * Each step is a tenth of the distance, truncated, and the eleventh tick snaps to the target
     * to make up for it. Example: region 0 (58, 0) to region 1 (96, 100) gives steps 3 and 10,
     * reaches (88, 100) after ten ticks, then snaps to (96, 100).
     */
    private void startScroll(final int regionIndex) {
        this.scrollDone = false;
        this.animFrame = 0;
        this.targetX = WeatherMapScreen.regionOffsetX[regionIndex];
        this.targetY = WeatherMapScreen.regionOffsetY[regionIndex];
        this.regionIndex = regionIndex;
        try {
            this.stepX = (this.targetX - this.scrollX) / 10;
            this.stepY = (this.targetY - this.scrollY) / 10;
        } catch (Exception ex) {
        }
        // Cancels any running timer so only one scroll moves the map at a time.
        if (this.animTimer != null) {
            this.animTimer.cancel();
            this.animTimer = null;
        }
        this.animTimer = new Timer();
        // moves the map towards the selected region, then shows the region overlays again
        this.animTask = new TimerTask() {
            public final void run() {
                if (!scrollDone) {
                    if (animFrame < 10) {
                        scrollX += stepX;
                        scrollY += stepY;
                        animFrame++;
                    } else {
                        scrollX = targetX;
                        scrollY = targetY;
                        scrollDone = true;
                        if (animTimer != null) {
                            animTimer.cancel();
                            animTimer = null;
                        }
                    }
                }
                // Repaints on every tick, including the final one, so the overlays appear as soon
                // as scrollDone is set.
                MMobi.getCanvas().repaint();
            }
        };
        // The first tick runs at once and later ticks every 50 ms, so a full scroll takes about
        // 500 ms.
        this.animTimer.scheduleAtFixedRate(this.animTask, 0L, 50L);
    }

    public final void draw(final Graphics graphics) {
        if (this.needsRedraw) {
            graphics.setClip(0, 0, this.width, this.height);
            this.owner.getRenderer().drawHeader(graphics, this.screenId, this.width);
            this.owner.getRenderer().drawSoftKeysBar(graphics, this.width, this.height - Ui.getSoftkeyBarHeight(), "Select", "Back");
            this.needsRedraw = false;
        }
        graphics.setClip(0, this.mapTop, this.width, this.mapHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, this.mapTop, BaseCanvas.getScreenWidth(), this.mapHeight);
        try {
            if (this.mapImage == null) {
                this.loadMapImage();
            }
            if (this.mapImage != null) {
                // Shifting the image by the scroll puts the region offset at the top-left of the map
                // area.
                graphics.drawImage(this.mapImage, -this.scrollX, this.mapTop - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
        }
        // Dots and region info use the scroll position, so they are drawn only after the scroll
        // settles.
        if (this.scrollDone) {
            this.drawDots(graphics);
            this.drawRegionInfo(graphics);
        }
    }

    /**
     * Each dot is a white 7 by 7 rounded square with a black 3 by 3 one inside it, both shifted by
     * the scroll so they stay on their map positions.
     */
    private void drawDots(final Graphics graphics) {
        final int mapTop = this.mapTop;
        final int offsetY = -this.scrollY;
        final int firstDot = this.regionIndex * 3;
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(16777215);
            graphics.fillRoundRect(WeatherMapScreen.dotX[firstDot + i] - this.scrollX - 2, WeatherMapScreen.dotY[firstDot + i] + mapTop + offsetY - 2, 7, 7, 4, 4);
            graphics.setColor(0);
            graphics.fillRoundRect(WeatherMapScreen.dotX[firstDot + i] - this.scrollX, WeatherMapScreen.dotY[firstDot + i] + mapTop + offsetY, 3, 3, 2, 2);
        }
    }

    /**
     * The name box is 8 pixels wider than the name. A 30-pixel circle below it carries the
     * temperature with a degree sign, and the icon sits 5 pixels right of the box; the icon is
     * loaded again on every draw.
     */
    private void drawRegionInfo(final Graphics graphics) {
        final int top = Ui.computeMenuHeight(this.width) + 5;
        final int labelWidth = AppSettings.boldFont.stringWidth(WeatherMapScreen.regionNames[this.regionIndex]) + 8;
        graphics.setColor(13887743);
        graphics.fillRoundRect(2, top, labelWidth, AppSettings.boldFont.getHeight() + 3, 8, 8);
        graphics.setColor(8425116);
        graphics.drawRoundRect(2, top, labelWidth, AppSettings.boldFont.getHeight() + 3, 8, 8);
        graphics.setColor(0);
        graphics.setFont(AppSettings.boldFont);
        graphics.drawString(WeatherMapScreen.regionNames[this.regionIndex], 6, top, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(14024961);
        graphics.fillArc(2, top + AppSettings.boldFont.getHeight() + 5, 30, 30, 0, 360);
        graphics.setColor(16768477);
        graphics.drawString(this.weatherData[this.regionIndex][0] + " \u00b0C", 4, top + AppSettings.boldFontHeight + 12, Graphics.TOP | Graphics.LEFT);
        final Image weatherIcon;
        if ((weatherIcon = Ui.loadImage(this.weatherData[this.regionIndex][1], 0)) != null) {
            graphics.drawImage(weatherIcon, 2 + labelWidth + 5, top - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void repaintCanvas() {
        MMobi.getCanvas().repaint();
    }

    protected final void onShow() {
        // Set so the header and soft keys are painted again on the next draw.
        this.needsRedraw = true;
        // A scroll that onHide stopped midway goes on to its region.
        if (!this.scrollDone) {
            this.startScroll(this.regionIndex);
        }
        repaintCanvas();
    }

    /**
     * scrollDone is left false, so onShow can restart the scroll from the current position.
     */
    protected final void onHide() {
        if (this.animTimer != null) {
            this.animTimer.cancel();
            this.animTimer = null;
        }
    }

    protected final void onSizeChanged(final int width, final int height) {
        // The height is read from BaseCanvas.getScreenHeight rather than from the parameter.
        this.height = BaseCanvas.getScreenHeight();
        this.width = width;
        this.mapTop = Ui.computeMenuHeight(this.width);
        this.mapHeight = this.height - this.mapTop - Ui.getSoftkeyBarHeight();
        this.needsRedraw = true;
    }
}
