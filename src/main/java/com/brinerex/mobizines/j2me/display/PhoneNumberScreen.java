package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog to type a phone number for the recipient. Digits come from raw key codes.
 */
public final class PhoneNumberScreen extends BaseCanvas {
    private final KeyHandler target;
    private final String recipient;
    /**
     * The box is five bold lines tall and vertically centred. The number field starts three bold
     * lines down.
     */
    private int fieldHeight = AppSettings.boldFontHeight * 5;
    private final int screenWidth = getCanvasWidth();
    private final int screenHeight = getCanvasHeight();
        
    private final int boxWidth = screenWidth - 10;
    private final int boxY = (screenHeight - fieldHeight)/2;
    private final int fieldOffset = AppSettings.boldFontHeight * 3;

    private String number;
    
    public PhoneNumberScreen(String rec, KeyHandler target) {
        this.number = "";
        this.recipient = rec;
        this.target = target;
    }
    
    public final void draw(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        Ui.drawSoftKeys(g, screenWidth, screenHeight - Ui.getSoftkeyBarHeight(),
                    "Send", "Cancel", 0x003a3a3a, 0x00ffffff);
        
        g.setColor(0x00ffffff);
        g.fillRoundRect(5, boxY, boxWidth, fieldHeight, 15, 10);

        g.setColor(0x00000000);
        g.drawRoundRect(5, boxY, boxWidth, fieldHeight, 15, 10);
        
        // number field box
        
        g.drawRect(10, boxY + fieldOffset, boxWidth - 11, AppSettings.smallFontHeight + 4);
        
        // recipient in bold
        Ui.drawWrappedTextOffset(recipient, g, AppSettings.boldFont, 8, boxY + 3, boxWidth - 6, fieldOffset, EditionReader.formatCode);

        g.setColor(0);
        // Clipping to the field cuts long numbers at its edges. The number is centred, so it grows
        // both ways.
        g.setClip(10, boxY + fieldOffset, boxWidth - 12, AppSettings.smallFontHeight + 4);
                
        g.setFont(AppSettings.smallFont);
        g.drawString(number, (screenWidth - AppSettings.smallFont.stringWidth(number)) / 2, boxY + 4 + fieldOffset, Graphics.TOP | Graphics.LEFT);
    }

    protected final void handleKeyPress(int keyCode) {

        // Raw codes are the MIDP keypad constants (KEY_NUM0 is 48, KEY_STAR 42, KEY_POUND 35).
        // They are matched before action mapping, so digits never trigger Send or Cancel.
        switch (keyCode) {
            case 35: //#
                // # deletes the last character; an empty number stays empty.
                if (number.length() > 1) {
                    number = number.substring(0, number.length() - 1);
                }
                else {
                    number = "";
                }
                break;
            case 42: //*
                number += "+";
                break;
            case 48: //0
                number += "0";
                break;
            case 49: //1
                number += "1";
                break;
            case 50: //2
                number += "2";
                break;
            case 51: //3
                number += "3";
                break;
            case 52: //4
                number += "4";
                break;
            case 53: //5
                number += "5";
                break;
            case 54: //6
                number += "6";
                break;
            case 55: //7
                number += "7";
                break;
            case 56: //8
                number += "8";
                break;
            case 57: //9
                number += "9";
                break;
            default:
                int act = Ui.mapKeyToAction(keyCode);
                // Send closes the screen before passing on the number, which may be empty. Cancel
                // discards it.
                if (act == 105) {
                    MMobi.getCanvas().popScreen();
                    target.onNumberEntered(number);
                } else if (act == 106) {
                    MMobi.getCanvas().popScreen();
                }
                break;
        }
        ((Canvas)MMobi.getCanvas()).repaint();
        ((Canvas)MMobi.getCanvas()).serviceRepaints();
    }
        
}
