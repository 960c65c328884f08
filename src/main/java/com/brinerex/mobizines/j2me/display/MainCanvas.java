/*
 * Hosts one active BaseCanvas on a full-screen GameCanvas and forwards paint, key, visibility and
 * size events to it. Earlier screens wait on a stack for push and pop navigation, and a remembered
 * root screen is the target of popToRoot. Screen size and a narrow, centred drawing mode are
 * worked out from the device width in getWidth and kept in static fields that every instance
 * shares. Construction also picks font sizes into AppSettings from the screen height. Dialogs are
 * EggTimerScreen instances pushed onto the same stack and tracked by one open flag, and pushDialog
 * closes any tracked dialog before pushing a new one.
 */
package com.brinerex.mobizines.j2me.display;

import java.util.Stack;

import com.brinerex.mobizines.j2me.AppSettings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    /**
     * Receives every forwarded event; it is static, so all MainCanvas instances share it.
     */
    private static BaseCanvas currentScreen;
    /**
     * Holds the screens that pushScreen covered, the most recent on top; the raw Stack means
     * entries are cast back to BaseCanvas when popped.
     */
    private static Stack screenStack = new Stack();
    private static int screenHeight = 0;
    private static int screenWidth = 0;
    /**
     * Set between pushDialog and closeDialog; closeDialog pops only while it is set, on the
     * assumption that the dialog is on top of the stack.
     */
    private static boolean dialogOpen = false;
    /**
     * Set by getWidth when the width comes out as 208; paint then clears the full display once and
     * draws screens inside a 176-wide area shifted right by offsetX.
     */
    private static boolean narrowMode = false;
    private static int offsetX = 0;

    /**
     * Lets narrow mode repaint the black background once per visibility; showNotify sets it again.
     */
    private boolean firstShow = true;
    /**
     * Bottom screen used by popToRoot; replaceScreen sets it, or the first pushScreen does when it
     * is still null.
     */
    private BaseCanvas rootScreen;

    public MainCanvas() {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
        super(false);
        initFonts();
    }

    /**
     * Switches to full-screen mode before measuring, so the width and height cover the whole
     * display.
     */
    private void initFonts() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Tries larger fonts only on displays taller than 230 pixels that already fit more than 20
        // lines of the current bold font. Example: at height 320, a large bold font 17 high gives
        // 18 lines, so bold drops to medium; a medium font 14 high gives 22 lines, so the small
        // font becomes medium too.
        if (screenHeight > 230) {
            if (screenHeight / AppSettings.boldFontHeight > 20) {
                AppSettings.boldFont = Font.getFont(Font.FACE_MONOSPACE,
                        Font.STYLE_BOLD, Font.SIZE_LARGE);
                AppSettings.boldFontHeight = AppSettings.boldFont
                        .getHeight();

                // Re-checks the line count with the bold font just chosen, because its height
                // replaced the one used in the outer test.
                if (screenHeight / AppSettings.boldFontHeight > 20) {
                    AppSettings.smallFont = Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    AppSettings.smallFontHeight = AppSettings.smallFont.getHeight();
                } else {
                    AppSettings.boldFont = Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    AppSettings.boldFontHeight = AppSettings.boldFont
                            .getHeight();

                    // When even medium bold leaves 20 or fewer lines, both fonts end up small.
                    if (screenHeight / AppSettings.boldFontHeight > 20) {
                        AppSettings.smallFont = Font.getFont(
                                Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                Font.SIZE_MEDIUM);
                        AppSettings.smallFontHeight = AppSettings.smallFont
                                .getHeight();
                    } else {
                        AppSettings.smallFont = Font.getFont(
                                Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL);
                        AppSettings.smallFontHeight = AppSettings.smallFont
                                .getHeight();

                        AppSettings.boldFont = Font.getFont(
                                Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                Font.SIZE_SMALL);
                        AppSettings.boldFontHeight = AppSettings.boldFont
                                .getHeight();
                    }
                }
            }
        }
    }

    /**
     * Overrides getWidth, so the constructor's initFonts and setFullScreen also go through it. The
     * clip width is used when it is wider than the reported width, and a width of 208 becomes 176
     * with offsetX (208 - 176) / 2 = 16. A failure inside the inner block keeps the width found so
     * far.
     */
    public final int getWidth() {
        int width = super.getWidth();

        try {
            // Clip measuring is skipped when the platform name contains the checked substring. A
            // null property makes indexOf throw, and the outer handler then falls back to the
            // plain width and clears narrow mode.
            if (System.getProperty("microedition.platform").indexOf(
                    "intent JTE") == -1) {
                try {
                    int clipWidth = this.getGraphics().getClipWidth();
                    if (clipWidth > width) {
                        width = clipWidth;
                    }

                    if (width == 208) {
                        offsetX = (width - 176) / 2;
                        width = 176;
                        screenWidth = 176;
                        narrowMode = true;
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t2) {
            width = super.getWidth();
            narrowMode = false;
        }

        return width;
    }

    /**
     * A null argument leaves the current screen in place. The old screen is hidden before the new
     * one gets onShow, and serviceRepaints paints the new screen before this returns.
     */
    public final void setScreen(BaseCanvas canvas) {
        if (canvas == null) {
            return;
        }

        if (currentScreen != null) {
            currentScreen.onHide();
            currentScreen = null;
        }

        currentScreen = canvas;

        currentScreen.onShow();

        repaint();
        serviceRepaints();
    }

    /**
     * Any Throwable from a screen's draw is swallowed and followed by a garbage collection, so
     * that frame is simply skipped.
     */
    public final void paint(Graphics g) {
        try {
            if (narrowMode) {
                if (firstShow) {
                    // clear the screen background
                    g.setColor(0x000000);

                    // draw the full screen
                    g.fillRect(0, 0, super.getWidth(), super.getHeight());

                    // don't do this again...
                    firstShow = false;
                }

                // translate the graphics context by the specified amount
                g.translate(offsetX, 0);

                // only draw the center region given the specified size
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (currentScreen != null) {
                currentScreen.draw(g);
            }
        } catch (Throwable t) {
            System.gc();
        }
    }

    /**
     * Also reached through resume; the current screen gets onShow again each time the canvas
     * becomes visible.
     */
    protected final void showNotify() {
        // reset the first show flag
        firstShow = true;

        if (currentScreen != null) {
            currentScreen.onShow();
        }
    }

    protected final void hideNotify() {
        if (currentScreen != null) {
            currentScreen.onHide();
        }
    }

    protected final void keyPressed(int keyCode) {
        if (currentScreen != null) {
            currentScreen.handleKeyPress(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (currentScreen != null) {
            currentScreen.handleKeyRepeat(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (currentScreen != null) {
            // The release key code is not passed on.
            currentScreen.handleKeyRelease();
        }
    }

    /**
     * The stored height only grows, so a smaller reported height is ignored. A width of 208 is
     * again stored as 176, but offsetX and narrowMode are left as they are. The screen is notified
     * and a repaint requested only when one is current.
     */
    protected final void sizeChanged(int screenWidth, int screenHeight) {
        if (MainCanvas.screenHeight < screenHeight) {
            MainCanvas.screenHeight = screenHeight;
        }

        MainCanvas.screenWidth = screenWidth;

        if (MainCanvas.screenWidth == 208) {
            MainCanvas.screenWidth = 176;
        }

        if (currentScreen != null) {
            currentScreen.onSizeChanged(MainCanvas.screenWidth,
                    MainCanvas.screenHeight);
            repaint();
        }
    }

    /**
     * Zero means not yet measured; the overridden getWidth then fills it in, including the
     * 208-to-176 mapping.
     */
    public final int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = getWidth();
        }

        return screenWidth;
    }

    public final int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = super.getHeight();
        }

        return screenHeight;
    }

    /**
     * Empties the stack so the new screen becomes the only way back, records it as root, and then
     * collects garbage because the dropped screens are now unreferenced.
     */
    public final void replaceScreen(BaseCanvas canvas) {
        while (!screenStack.empty()) {
            screenStack.pop();
        }

        rootScreen = canvas;

        setScreen(canvas);

        System.gc();
    }

    /**
     * Pushing does nothing while the current screen's toString is "EggTimer", so no screen can be
     * stacked above such a screen. Otherwise the covered screen is saved, and the first one
     * covered becomes root when none is set.
     */
    public final void pushScreen(BaseCanvas canvas) {
        if (currentScreen != null && "EggTimer".equals(currentScreen.toString())) {
            return;
        }

        if (currentScreen != null) {
            if (rootScreen == null) {
                rootScreen = currentScreen;
            }
            screenStack.push(currentScreen);
        }

        setScreen(canvas);
    }

    /**
     * With no root recorded, the bottom entry of the stack, which is the last one popped, becomes
     * root. If the stack is also empty, setScreen receives null and the current screen stays.
     */
    public final void popToRoot() {
        if (rootScreen == null) {
            while (!screenStack.empty()) {
                rootScreen = (BaseCanvas) screenStack.pop();
            }
        } else {
            while (!screenStack.empty()) {
                screenStack.pop();
            }
        }

        setScreen(rootScreen);
    }

    /**
     * An empty stack leaves the current screen showing.
     */
    public final void popScreen() {
        if (!screenStack.empty()) {
            setScreen((BaseCanvas) screenStack.pop());
        }
    }

    public final void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            super.setFullScreenMode(true);
        } else {
            super.setFullScreenMode(false);
        }

        if (currentScreen != null) {
            // The new size comes from the overridden getWidth, which can switch narrow mode on
            // again.
            currentScreen.onSizeChanged(getWidth(), getHeight());
            this.repaint();
            this.serviceRepaints();
        }
    }

    public final void resume() {
        showNotify();
    }

    public final void showMessage(boolean animated, String message) {
        pushDialog(new EggTimerScreen(animated, message));
    }

    public final EggTimerScreen showDialog(boolean animated, CommandListener listener,
                                     Command okayCommand, Command exitTimerCommand, String message) {

        return pushDialog(new EggTimerScreen(animated, listener, okayCommand,
                exitTimerCommand, message));
    }

    /**
     * The close-then-push order keeps at most one dialog tracked by dialogOpen.
     */
    private EggTimerScreen pushDialog(EggTimerScreen dialog) {
        // close any dialog that is already open
        if (dialogOpen) {
            closeDialog();
        }

        // mark the dialog as open
        dialogOpen = true;

        // push the screen onto the stack
        pushScreen(dialog);

        // return the dialog canvas
        return dialog;
    }

    public final void closeDialog() {
        // pop the dialog off the stack
        if (dialogOpen) {
            popScreen();
        }

        // mark the dialog as closed
        dialogOpen = false;
    }
}
