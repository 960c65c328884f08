/*
 * Shows an advert image over a captured snapshot of the parent screen and slides it down until it
 * leaves the screen, then restores the parent or turns the page. The constructor picks a scaled or
 * thumbnail image and records an impression. start captures the parent and launches a thread that
 * runs the slide. Key presses set exitCode and finished, which run reads to stop the slide and
 * choose the outcome. Without an advert or usable image, finished is already set, so run goes
 * straight to its exit branch.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Advert;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromoScreen extends BaseCanvas implements Runnable {
    private Image promoImage;
    private final int width = BaseCanvas.getScreenWidth();
    private int revealY;
    private boolean needsClear = true;
    private final int promoId;
    /**
     * Top of the content area below the header; contentHeight spans from here to the softkey bar.
     */
    private final int contentY = Ui.computeMenuHeight(this.width);
    private final int bottomBarHeight = Ui.getSoftkeyBarHeight();
    private int screenHeight = BaseCanvas.getScreenHeight();
    private int contentHeight = this.screenHeight - this.bottomBarHeight - this.contentY;
    private Image contentImage;
    private BaseScreen parentScreen;
    private int imageX = 0;
    /**
     * Volatile because key handling writes it and the slide thread reads it in its loop.
     */
    private volatile boolean finished = false;
    /**
     * In run, 0 restores the parent, 2 turns to the next page, and any other positive value turns
     * to the previous page.
     */
    private int exitCode = 0;
    private boolean firstFrame = true;
    private boolean bordered = false;

    public PromoScreen(EditionReader r, int id, Advert a) {
        app = r;
        promoId = id;
        if (a != null) {
            // A version scaled to the screen width is preferred; a thumbnail fallback gets a
            // border. An impression is recorded only when some image exists.
            promoImage = a.getScaledImage(width);
            if (promoImage == null) {
                promoImage = a.getThumbnail();
                bordered = true;
            }
            if (promoImage != null) {
                app.adManager.recordImpression(promoId,
                        app.getPageCount(), 6);
            }
        } else {
            finished = true;
        }

        if (promoImage != null) {
            needsClear = true;
            // The image starts with its bottom edge on the softkey bar. Example: screen 320, bar
            // 20 and image 100 give revealY 200; run adds 5 every 15 ms, and after 24 steps
            // revealY reaches 320 and the loop stops.
            revealY = screenHeight - bottomBarHeight - promoImage.getHeight();

            if (width != promoImage.getWidth()) {
                // Centres a narrower image: width 240 and image width 200 give imageX 20.
                imageX = (width - promoImage.getWidth()) / 2;
            }
        } else {
            finished = true;
        }
    }

    /**
     * Nothing slides until this is called. The parent is captured before the thread starts, so the
     * thread's repaints draw the snapshot.
     */
    public final void start(BaseScreen parent) {
        parentScreen = parent;

        contentImage = parentScreen.captureImage();

        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Static, so every instance uses the reader passed to the most recent constructor.
     */
    private static EditionReader app;

    public final void draw(Graphics g) {
        // Drawing stops once a page turn is chosen, so the turn is left to draw the next screen.
        if (exitCode > 0) {
            return;
        }

        // Header and soft keys are painted once; later frames redraw only the clipped content
        // area.
        if (needsClear) {
            g.setClip(0, 0, width, BaseCanvas.getScreenHeight());

            app.getRenderer()
                    .drawHeader(g, promoId, width);
            app.getRenderer()
                    .drawSoftKeysBar(g, width, BaseCanvas.getScreenHeight()
                            - Ui.getSoftkeyBarHeight(), "Promotion", "");

            needsClear = false;
        }

        g.setClip(0, contentY, width, contentHeight);

        if (contentImage == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, contentY, width, contentHeight);
        } else {
            g.drawImage(contentImage, 0, contentY, Graphics.LEFT | Graphics.TOP);
        }

        // Until run has done its first repaint, firstFrame keeps the content area white beneath
        // the advert.
        if (contentImage == null || firstFrame) {

            g.setColor(0xFFFFFF);
            g.fillRect(0, contentY, width, contentHeight);

        } else {

            // clear the area when the captured image does not fill it
            if (contentImage.getHeight() < contentHeight) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, contentY, width, contentHeight);
            }

            g.drawImage(contentImage, 0, contentY, Graphics.LEFT
                    | Graphics.TOP);
        }

        if (promoImage != null) {
            g.drawImage(promoImage, imageX, revealY,
                    Graphics.TOP | Graphics.LEFT);
            if (bordered) {
                g.setColor(0x000000);
                g.drawRect(imageX, revealY, promoImage.getWidth(),
                        promoImage.getHeight());
            }
        }
    }

    /**
     * After the slide, or straight away when finished was already set, exitCode picks the exit: 0
     * restores the parent, and other values close it and turn the page.
     */
    public final void run() {
        if (!finished) {
            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();

            firstFrame = false;

            while (!finished && revealY < screenHeight) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException ie) {
                }
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();

                revealY += 5;
            }
        }

        if (exitCode == 0) {

            // replaceScreen empties the screen stack and makes the parent the root, so the advert
            // cannot be returned to.
            MMobi.getCanvas().replaceScreen(parentScreen);

            promoImage = null;
            contentImage = null;
            System.gc();
        } else {
            parentScreen.onClosed();
            parentScreen = null;
            contentImage = null;

            if (exitCode == 2) {
                app.nextPage();
            } else {
                app.previousPage();
            }
        }
    }

    /**
     * Keys are ignored once finished is set, so only the first of these actions decides the exit.
     */
    protected final void handleKeyPress(int keyCode) {
        if (finished) {
            return;
        }

        switch (Ui.mapKeyToAction(keyCode)) {
            case 102:
                // Page turns apply only with more than one page. Otherwise exitCode stays 0 and
                // the parent is restored. exitCode is set before finished, which the slide thread
                // reads.
                if (app.getPageCount() > 1) {
                    exitCode = 1;
                }
                finished = true;
                break;
            case 103:
                if (app.getPageCount() > 1) {
                    exitCode = 2;
                }
                finished = true;
                break;
            case 105:
                // Action 105 records a dismissal and calls the parent's onEnter, then ends the
                // slide with exitCode 0 so run restores the parent.
                app.adManager.recordDismissal(promoId,
                        app.getPageCount(), 6);
                parentScreen.onEnter();
                finished = true;
                exitCode = 0;
                break;
        }
    }

    /**
     * revealY returns to its starting position for the new height, so the image jumps back to just
     * above the softkey bar.
     */
    protected final void onSizeChanged(int screenWidth, int screenHeight) {
        this.contentHeight = screenHeight - this.bottomBarHeight - this.contentY;
        this.screenHeight = screenHeight;

        if (promoImage != null) {
            revealY = this.screenHeight - bottomBarHeight - promoImage.getHeight();
        }
    }
}
