/*
 * Base for every screen. Its static getters ask the canvas that MMobi.getCanvas() returns, so a
 * screen can read sizes without holding a reference to that canvas. draw is the one hook a
 * subclass must write, and the other hooks do nothing unless overridden.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by MainCanvas, which calls these hooks for painting, keys, visibility and size.
 */
public abstract class BaseCanvas {
    public static int getScreenWidth() {
        return MMobi.getCanvas().getScreenWidth();
    }

    public static int getScreenHeight() {
        return MMobi.getCanvas().getScreenHeight();
    }

    public static int getCanvasWidth() {
        return MMobi.getCanvas().getWidth();
    }

    public static int getCanvasHeight() {
        return MMobi.getCanvas().getHeight();
    }

    public abstract void draw(Graphics g);

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected void handleKeyPress(int keyCode) {
    }

    protected void handleKeyRepeat(int keyCode) {
    }

    /**
     * Unlike press and repeat, release gets no key code.
     */
    protected void handleKeyRelease() {
    }

    protected void onSizeChanged(int width, int height) {
    }
}
