/*
 * Home screen with header images, an edition timestamp, a scrolling status line and three buttons
 * that open the first page, resume the current page or refresh the edition. layout scales the
 * images and computes the clip area, row height and button position; draw works at three levels,
 * where fullRedraw repaints everything, dirty repaints the buttons and sectionDirty repaints only
 * the status strip. A scroller thread started in onShow moves the shared static scrollX and sets
 * sectionDirty, and stops when the running flag is cleared or a newer scroller replaces it.
 * Choosing Refresh starts a SyncManager with this screen as callback, and both sync outcomes force
 * a full redraw.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.sync.SyncCallback;
import com.brinerex.mobizines.j2me.sync.SyncManager;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RefreshEditionScreen extends BaseCanvas implements CommandListener, SyncCallback {
  private EditionReader app;
  /**
   * Focused button, 0 to 2; it is forced to 2, the refresh button, when there are no pages.
   */
  private int selected = 0;

  /**
   * Static so the static accessors used by the scroller thread can read it. scrollX holds the
   * current x of the status text.
   */
  private static int screenWidth;
  /**
   * Canvas height less the soft-key bar.
   */
  private int contentHeight;

  private String statusText = "";
  private static int statusWidth = 0;
  private static int scrollX = 0;
  /**
   * Height of each button row and of the status strip.
   */
  private int gap;

  /**
   * Base from which the rows are laid out; row k, from 1 to 3, sits at buttonsY + k * (gap + 1).
   */
  private int buttonsY;
  private int clipY;
  private int clipHeight;

  private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private int textY = 0;
  /**
   * Set by focus changes so the next draw repaints only the buttons.
   */
  private boolean dirty = true;
  private static boolean sectionDirty = false;
  /**
   * Set by resetSelection; the next draw repaints the whole screen and clears it.
   */
  private boolean fullRedraw = true;
  /**
   * Used to centre the status text vertically within its strip.
   */
  private final int textHalfHeight = font.getHeight() / 2;
  

  private Image singleImage;
  private Image bottomImage;
  private Image topImage;

  /**
   * Static and compared by identity in commandAction, so the dialog must be built with these exact
   * instances.
   */
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  private static final Command getEditionCommand = new Command("Get Edition", Command.ITEM, 1);

  private String editionText = "";
  private String previousEdition = "";

  public RefreshEditionScreen(EditionReader app) {
    this.app = app;
    layout();
  }

  /**
   * Picks a two-image layout when both a top image and a bottom banner exist, otherwise a
   * single-banner layout. scrollX is reset to the right edge so the status text enters from the
   * right, and without pages focus is forced onto the refresh button.
   */
  private void layout() {
    screenWidth = getCanvasWidth();
    contentHeight = getCanvasHeight() - Ui.getSoftkeyBarHeight();
    topImage = EditionReader.host.getMainImage();
    if (topImage != null) {
        int fontHeight     = Ui.getFontHeight();

        /* scale the top image to the screen width */
        if (screenWidth != topImage.getWidth()) {
            topImage   = Ui.scaleImage(topImage, screenWidth);
        }

        /* now resize the bottomImage */
        bottomImage  = EditionReader.host.getSpecialBanner();
        if (bottomImage != null &&
            bottomImage.getWidth() != screenWidth) {
            bottomImage   = Ui.scaleImage(bottomImage, screenWidth);
        }

        // Example: a top image of 40, a bottom image of 30 and a font height of 20 give
        // verticalSpace 90. With contentHeight 300, freeSpace is 210 and gap is 70. Without a
        // bottom image the single header layout below replaces these values.
        int verticalSpace = topImage.getHeight() + (bottomImage != null ? bottomImage.getHeight() : 0) +
                            fontHeight;
        int freeSpace     = contentHeight - verticalSpace;

        clipY     = verticalSpace - font.getHeight();
        clipHeight  = contentHeight - verticalSpace + font.getHeight();
        gap         = freeSpace/3;
        // Example continued: with this font 20 high, clipY is 70, clipHeight 230 and buttonsY 70 -
        // 50 + 1 = 21, so the first row sits at 21 + 71 = 92.
        buttonsY    = clipY - (gap - font.getHeight()) + 1;
    }
    // bottomImage is only loaded in the branch above, so this branch also runs when no top image
    // exists and bottomImage is still unset.
    if (bottomImage == null) {
        topImage = null;
        singleImage  = EditionReader.host.loadBanner(screenWidth);
        if (singleImage != null &&
            (screenWidth < singleImage.getWidth() ||
             screenWidth == singleImage.getWidth()*2)) {
            singleImage   = Ui.scaleImage(singleImage, screenWidth);
        }
        // With no header image at all the buttons start right under the title bar.
        buttonsY    = Ui.getTotalBarHeight() + (singleImage != null ? singleImage.getHeight() : 0) + 1;
        clipY     = buttonsY;
        clipHeight  = contentHeight - clipY;
        // Example: buttonsY 60 and contentHeight 300 give clipHeight 240 and gap 60.
        gap         = clipHeight/4;
    }
    scrollX = screenWidth;
    statusWidth = font.stringWidth(statusText);
    if (!EditionReader.hasPages()) selected = 2;
    updateEditionText();
  }

  /**
   * Reads the edition id as a millisecond timestamp and formats it as day-month-year hour:minute.
   * Calendar months start at 0, hence the plus one, and a one-digit minute such as 5 is padded to
   * 05. A missing id or any exception, such as a non-numeric id, leaves the text empty.
   */
  private void updateEditionText() {
      try {
        Calendar cal = Calendar.getInstance();

        String ed = app.getEditionId();
        if (ed != null && ed.length() > 0) {
            cal.setTime(new Date(Long.parseLong(ed)));

            String min = cal.get(Calendar.MINUTE)+"";
            if (min.length() == 1) {
                min = '0' + min;
            }

            StringBuffer b = new StringBuffer();
            b.append("Edition").append(" ").append(cal.get(Calendar.DAY_OF_MONTH)).append('-');
            b.append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.YEAR));
            b.append(' ').append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(min);

            editionText = b.toString();
        } else {
            editionText = "";
        }
    } catch (Exception e) {
        editionText = "";
    }
  }

  /**
   * Restarts the text at the right edge and caches its width for the scroller's wrap test; it does
   * not repaint by itself.
   */
  public final void setStatusText(String text) {
    if (text == null) text = "";

    scrollX = screenWidth;
    statusText = text;
    statusWidth = font.stringWidth(statusText);
  }

  public final void draw(Graphics g) {
    if (fullRedraw) {
        // While the loading indicator is shown nothing else is painted and fullRedraw stays set,
        // so the full paint is retried on a later frame.
        if (Ui.drawLoading(g, EditionReader.host.getFifthColor(), EditionReader.host.getSixthColor())) {
            return;
        }
        g.setClip(0, 0, screenWidth, getCanvasHeight());
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
        
        if (bottomImage != null) {

            g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // In the two-image layout the edition text bar sits between the top image and the
            // bottom banner.
            app.getRenderer().drawCenteredBar(g, topImage.getHeight(), screenWidth, editionText);
                                    
            // draw the bottomImage
            int bottomY = topImage.getHeight() + 1 + Ui.getFontHeight();
            g.drawImage(bottomImage, 0, bottomY, Graphics.TOP | Graphics.LEFT);

        } else {
            app.getRenderer().drawTitleBar(g, screenWidth, editionText);

            int imageWidth = singleImage != null ? singleImage.getWidth() : screenWidth;
            int imageX  = 0;
            // A null banner counts as screen width, so the background fill runs only for a banner
            // narrower than the screen.
            if (imageWidth < screenWidth) { // draw a rectangle
                // background behind the narrower image
                g.setColor(EditionReader.host.getBackgroundColor());
                g.fillRect(0, Ui.getTotalBarHeight() + 1, screenWidth, singleImage.getHeight());
                // center the image
                imageX  = (screenWidth - imageWidth)/2;
            
            }
            if (singleImage != null) {
                g.drawImage(singleImage, imageX, Ui.getTotalBarHeight() + 1, Graphics.TOP | Graphics.LEFT);
            }
        }

        app.getRenderer().drawSoftKeysBar(g, screenWidth, contentHeight, "Select", "Back");

        // From here on painting is limited to the status and button area below the header.
        g.setClip(0, clipY, screenWidth, clipHeight);
        drawStatusLine(g, clipY, gap);
        drawButtons(g);

        fullRedraw = false;
    }
    else if (dirty) {

        if (Ui.drawLoading(g, EditionReader.host.getFifthColor(), EditionReader.host.getSixthColor())) {
            return;
        }

        g.setClip(0, clipY, screenWidth, clipHeight);
        drawButtons(g);
        dirty = false;
    // only the scrolling status line needs redrawing
    } else if (sectionDirty) {

        // Only the status strip, gap pixels tall, is repainted, so the buttons are left as they
        // are.
        g.setClip(0, clipY, screenWidth, gap);
        drawStatusLine(g, clipY, gap);
        sectionDirty = false;
    }
  }

  /**
   * With pages, the first button shows the host version and the second the title from
   * loadEdition(false); without pages both show a dash and cannot be focused. Rows are one pixel
   * apart.
   */
  private void drawButtons(Graphics g) {
    if (EditionReader.hasPages()) {
        drawButton(g, EditionReader.host.getVersion(), buttonsY + (gap+1), gap, selected == 0);
        drawButton(g, app.loadEdition(false).title, buttonsY + ((gap+1) << 1), gap, selected == 1);
    } else {
        this.selected = 2;
        drawButton(g, " - ", buttonsY + (gap+1), gap, false);
        drawButton(g, " - ", buttonsY + ((gap+1) << 1), gap, false);
    }
    drawButton(g, "Refresh Edition", buttonsY + ( ((gap+1) * 3 )), gap, selected == 2 || !EditionReader.hasPages());
  }

  /**
   * The single-banner layout fills the strip and centres the text in it; the two-image layout
   * redraws the bottom banner behind the text and puts the text at the strip's top. textY is
   * computed on the first call and reused after that.
   */
  private void drawStatusLine(Graphics g, int y, int drawH) {
      if (bottomImage == null) {
        g.setColor(EditionReader.host.getBackgroundColor());
        g.fillRect(0, y, screenWidth, drawH);
        if (textY == 0) {
            textY = y + (drawH/2) - this.textHalfHeight;
        }
        g.setColor(EditionReader.host.getTextColor());
      }
      else {
        g.drawImage(bottomImage, 0, topImage.getHeight() + 1 + Ui.getFontHeight(),
                    Graphics.TOP | Graphics.LEFT);
        if (textY == 0) {
            textY = y;
        }
        g.setColor(EditionReader.host.getTextColor());
      }


      g.setFont(font);
      g.drawString(statusText, scrollX, textY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Static, so it uses the static screenWidth. A focused button gets the fifth and sixth host
   * colours plus a dark top and left edge.
   */
  private static void drawButton(Graphics g, String label, int y, int h, boolean focused) {
    if (focused) {
      g.setColor(EditionReader.host.getFifthColor());
    }
    else {
      g.setColor(EditionReader.host.getAccentColor());
    }
    g.fillRect(0, y, screenWidth, h);

    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Centres the label vertically. Example: a row 60 high and a font 16 high give offY 22.
    int offY = (h - font.getHeight()) / 2;
    g.setFont(font);

    if (focused) {
        g.setColor(EditionReader.host.getSixthColor());
    }
    else {
        g.setColor(EditionReader.host.getTextColor());
    }

    g.drawString(label, 10, y + offY, Graphics.TOP | Graphics.LEFT);

    if (focused) {
      g.setColor(0x00030303);
      g.drawLine(0, y, screenWidth, y);
      g.drawLine(0, y + 1, 0, y + h - 1);
    }
  }

  protected final void handleKeyPress(int keyCode) {
    // Keys are ignored while the loading indicator is shown or a sync is running.
    if (Ui.loading) return;

    if (EditionReader.isSyncing()) return;
    int act = Ui.mapKeyToAction(keyCode);

    switch (act) {
      case 100:
        // previous button
        if (EditionReader.hasPages()) {
            selected--;
            // Wraps from the first button back to the refresh button; the next-button case below
            // wraps from 2 back to 0.
            if (selected < 0) selected = 2;
            dirty = true;
            MMobi.getCanvas().repaint();
        }

        break;
      case 101:
            // next button
            if (EditionReader.hasPages()) {
                selected = (selected + 1) % 3;
                dirty = true;
                MMobi.getCanvas().repaint();
            }
        break;
      case 102:
        // Clearing running stops the scroller before the screen is left; memory is released here
        // only when AppSettings.enabled is set.
        running = false;
        if (AppSettings.enabled) EditionReader.releaseMemory();
        EditionReader.host.resetHeaderCheck();
        app.lastPage();
        break;
      case 103:
        running = false;
        if (AppSettings.enabled) EditionReader.releaseMemory();
        EditionReader.host.resetHeaderCheck();
        app.firstPage();
        break;
      case 104:
      case 105:
        // Acts on the focused button: 0 releases memory unconditionally and opens the first page,
        // 1 reopens the current page and 2 starts a sync.
        switch (selected) {
            case 0:
                running = false;
                EditionReader.releaseMemory();
                EditionReader.host.resetHeaderCheck();
                app.firstPage();
                break;
            case 1:
                running = false;
                app.showPage(app.currentPage);
                break;
            case 2:
                running = false;

                startDownload();
                break;
        }
        break;
      case 106:
        // Releases memory, stops the scroller and shuts the app down.
        EditionReader.releaseMemory();
        running = false;
        app.shutdown();
        break;
    }
  }

  /**
   * Waits for memory and frees it before syncing, and keeps the current edition text so
   * onSyncSucceeded can tell whether the edition changed.
   */
  private void startDownload() {
    MMobi.waitForMemory(100000);

    EditionReader.releaseMemory();

    previousEdition = editionText;


    String servId = EditionReader.host.getAppId();
    SyncManager sm = new SyncManager(app);
    sm.startSync(servId, this, false);
  }

  public final void onSyncSucceeded() {
    String message = app.loadEdition(true).getBanner();
    setStatusText(message);

    updateEditionText();

    MMobi.vibrate(1000);

    // The user is prompted when there was no previous edition, or when old and new texts are both
    // non-empty and differ.
    boolean promptUser = false;
    if ("".equals(previousEdition)) {
        promptUser = true;
    } else if (editionText != null && previousEdition != null && editionText.length() > 0 && previousEdition.length() > 0 &&
               !editionText.equals(previousEdition)) {
        promptUser = true;
    }

    if (promptUser)
        MMobi.showMessage("This Mobizine is now up to date. Remember to press 'Refresh Edition' to check for your regular updates.");

    resetSelection(true);
  }

  /**
   * Only resets focus and redraws; the status text is left as it was.
   */
  public final void onSyncFailed() {
    resetSelection(true);
  }

  /**
   * Errors while reloading the banner are ignored, and the focused button is kept.
   */
  public final void refreshEdition() {
    try {
        setStatusText(app.loadEdition(false).getBanner());
    } catch (Exception e) {}
    resetSelection(false);
  }

  public final void promptDownload() {
    MMobi.showCommandDialog ("Mobizines", "Would you like to download the latest edition now?", EditionReader.themeColor, this, okCommand, cancelCommand);
  }

  /**
   * okCommand pops the dialog and starts a download; any CANCEL-type command only pops it;
   * getEditionCommand also stops the scroller before downloading.
   */
  public final void commandAction(Command c, Displayable d) {
    if (okCommand == c) {
        MMobi.getCanvas().popScreen();
        startDownload();
    } else if (c.getCommandType() == Command.CANCEL) {
        MMobi.getCanvas().popScreen();
    } else if (getEditionCommand == c) {
        MMobi.getCanvas().popScreen();
        running = false;
        startDownload();
    }
  }

  /**
   * One static flag shared by every instance and scroller thread. Only the latest scroller keeps
   * running once the flag is set again.
   */
  private static volatile boolean running = false;
  private static volatile Thread scroller;

  /**
   * The loop moves the text left 3 pixels every 40 ms and exits once running is cleared or a newer
   * thread has been assigned to scroller. Example: with a status width of 100 the text jumps back
   * to the right edge once scrollX drops below -100. It sets only sectionDirty, so draw repaints
   * just the strip unless a heavier flag is set, and any exception ends the thread quietly.
   */
  private final void startScroller() {
    running = true;
    Thread t = new Thread() {
      public final void run() {
        try {
          while (running && scroller == this) {
            scrollBy(3);
            if (getScroll() < -getStatusWidth()) {
                setScroll(getScreenWidth());
            }
            setRedraw(true);
            MMobi.getCanvas().repaint();
            try {
              Thread.sleep(40);
            }
            catch (InterruptedException e) {
              running = false;
            }
          }
        }
        catch (Exception e) {
        }
      }
    };
    t.setPriority(Thread.NORM_PRIORITY);
    // scroller is assigned before start, so the new thread passes its own identity check on its
    // first loop.
    scroller = t;
    t.start();
  }

  /**
   * Always forces a full repaint; the focus returns to the first button only when asked.
   */
  private void resetSelection(boolean resetSelected) {
    if (resetSelected) {
      selected = 0;
    }
    fullRedraw = true;
    MMobi.getCanvas().repaint();
  }

  protected final void onShow() {
    // Clearing the flag and waiting one scroller tick lets an earlier thread see it and exit
    // before a new one starts; one that sleeps longer ends once it sees the new scroller.
    running = false;
    try {
        Thread.sleep(40);
    } catch (InterruptedException e) {
    }
    startScroller();
    resetSelection(false);
  }

  protected final void onHide() {
    running = false;
  }

  /**
   * Recomputes only the clip height and row height from the existing clipY; the button position
   * and images stay as layout left them.
   */
  protected final void onSizeChanged(int w, int h) {
    contentHeight = h - Ui.getSoftkeyBarHeight();
    this.screenWidth = w;

    clipHeight = contentHeight - clipY;
    gap         = clipHeight/4;

    resetSelection(false);
  }

  static boolean isRunning() {
    return running;
  }

  /**
   * Used by the scroller thread, since its run method reaches the static position only through
   * these accessors.
   */
  static int scrollBy(int value) {
    return scrollX -= value;
  }

  static int getScroll() {
    return scrollX;
  }

  static int getStatusWidth() {
    return statusWidth;
  }

  static int setScroll(int value) {
    return scrollX = value;
  }

  public static int getScreenWidth() {
    return screenWidth;
  }

  /**
   * Setting this true asks the next draw to repaint the status strip.
   */
  static boolean setRedraw(boolean flag) {
    return sectionDirty = flag;
  }

  static boolean setRunning(boolean running) {
    return RefreshEditionScreen.running = running;
  }
}
