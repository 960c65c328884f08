/*
 * Collects a phone number from the keypad for a named recipient and hands it to a KeyHandler.
 * Digit keys append their digit, star appends a plus and pound deletes the last character; any
 * other key goes through the action mapping, where action 105 pops the screen and calls
 * onNumberEntered and action 106 pops it without a call. Every key press repaints at once. draw
 * centres a dialog box vertically, with the recipient in the theme colour above a framed field
 * showing the number.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PhoneNumberScreen extends BaseCanvas {
    private final KeyHandler target;
    private final String recipient;
    /**
     * The box is five bold lines tall and the recipient gets the first three. Example: a bold
     * height of 14 gives a 70-high box with the field 42 below its top.
     */
    private int boxHeight = AppSettings.boldFontHeight * 5;
    /**
     * Computed once at construction, like every layout value below.
     */
    private final int screenWidth = getCanvasWidth();
    private final int screenHeight = getCanvasHeight();
        
    private final int boxWidth = screenWidth - 10;
    /**
     * Field initialisers run in order, so the screen size above is already set here. Example: a
     * 208-high screen with a 70-high box gives boxY 69.
     */
    private final int boxY = (screenHeight - boxHeight)/2;
    private final int fieldOffset = AppSettings.boldFontHeight * 3;

    private String number;
    
    public PhoneNumberScreen(String rec, KeyHandler target) {
        this.number = "";
        this.recipient = rec;
        this.target = target;
    }
    
    public final void draw(Graphics g) {
        // The previous draw ended with the clip narrowed to the field, so it is reset before
        // painting the whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);

        Ui.drawSoftKeys(g, screenWidth, screenHeight - Ui.getSoftkeyBarHeight(),
                    "Send", "Cancel", 0x003a3a3a, 0x00ffffff);
        
        g.setColor(0x00ffffff);
        g.fillRoundRect(5, boxY, boxWidth, boxHeight, 15, 10);

        g.setColor(0x00000000);
        g.drawRoundRect(5, boxY, boxWidth, boxHeight, 15, 10);
        
        // number field box
        
        g.drawRect(10, boxY + fieldOffset, boxWidth - 11, AppSettings.smallFontHeight + 4);
        
        // recipient in bold
        Ui.drawWrappedTextInColor(recipient, g, AppSettings.boldFont, 8, boxY + 3, boxWidth - 6, fieldOffset, EditionReader.themeColor);

        g.setColor(0);
        // Clipping to the field interior cuts a long number off at the field edges.
        g.setClip(10, boxY + fieldOffset, boxWidth - 12, AppSettings.smallFontHeight + 4);
                
        g.setFont(AppSettings.smallFont);
        // Centred on the screen. Example: a 60-wide number on a 176-wide screen starts at x 58; a
        // number wider than the screen gets a negative x and the clip hides both ends.
        g.drawString(number, (screenWidth - AppSettings.smallFont.stringWidth(number)) / 2, boxY + 4 + fieldOffset, Graphics.TOP | Graphics.LEFT);
    }

    protected final void handleKeyPress(int keyCode) {

        switch (keyCode) {
            case Canvas.KEY_POUND:
                // A one-character or empty number becomes empty, so substring is never called on
                // an empty string.
                if (number.length() > 1) {
                    number = number.substring(0, number.length() - 1);
                }
                else {
                    number = "";
                }
                break;
            case Canvas.KEY_STAR:
                number += "+";
                break;
            case Canvas.KEY_NUM0:
                number += "0";
                break;
            case Canvas.KEY_NUM1:
                number += "1";
                break;
            case Canvas.KEY_NUM2:
                number += "2";
                break;
            case Canvas.KEY_NUM3:
                number += "3";
                break;
            case Canvas.KEY_NUM4:
                number += "4";
                break;
            case Canvas.KEY_NUM5:
                number += "5";
                break;
            case Canvas.KEY_NUM6:
                number += "6";
                break;
            case Canvas.KEY_NUM7:
                number += "7";
                break;
            case Canvas.KEY_NUM8:
                number += "8";
                break;
            case Canvas.KEY_NUM9:
                number += "9";
                break;
            default:
                int act = Ui.mapKeyToAction(keyCode);
                if (act == 105) {
                    // The screen is popped before the callback, and the handler may receive an
                    // empty string.
                    MMobi.getCanvas().popScreen();
                    target.onNumberEntered(number);
                } else if (act == 106) {
                    MMobi.getCanvas().popScreen();
                }
                break;
        }
        // Runs for every key, including ones that have just popped the screen.
        MMobi.getCanvas().repaint();
        MMobi.getCanvas().serviceRepaints();
    }
        
}
