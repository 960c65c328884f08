/*
 * Collects a number typed on the keypad in a centred box with a prompt and passes it to an
 * InputHandler. Digit, star and hash keys are read from raw key codes. Every other key goes
 * through DisplayUtil.mapKey, where 105 sends and 106 cancels. Each key press ends with an
 * immediate repaint.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Controller;
import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Graphics;

/**
 * The NumberInputScreen class is a dialog box that lets the user type a number
 * on the keypad and passes it to a handler when the user presses "Send".
 *
 */
public final class NumberInputScreen extends Screen {
	
	
	// The handler that is to receive the final input value
	private final InputHandler handler;
	// The prompt that is to be displayed to the user:
	private final String prompt;
	// The height of the dialog:
	private int boxHeight = Settings.boldFontHeight * 5;
	// The width of the canvas:
	private final int screenWidth = getCanvasWidth();
	// The height of the canvas:
	private final int screenHeight = getCanvasHeight();
	// The width of the dialog:
	private final int boxWidth = screenWidth - 10;
	// The y position of the dialog:
	private final int boxTop = (screenHeight - boxHeight) / 2;
	// The height of the prompt area above the input field:
	private final int fieldHeight = Settings.boldFontHeight * 3;
	// The input from the user so far:
	private String input = "";

	/**
	 * Create a new number input dialog with a prompt and a handler to receive the final result
	 * @param prompt The prompt shown to the user
	 * @param handler the handler to receive the final String result
	 */
	public NumberInputScreen(String prompt, InputHandler handler) {
		// The box size and position come from the field initialisers, using the canvas size at
		// construction.
		this.prompt = prompt;
		this.handler = handler;
	}

	/**
	 * Paint the dialog on the screen
	 */
	public final void paint(Graphics g) {
		// Restore the clip:
		g.setClip(0, 0, screenWidth, screenHeight);
		// Draw the Send/Cancel bar at the bottom of the screen:
		DisplayUtil.drawCommandBar(g, screenWidth, screenHeight - DisplayUtil.getBottomBarHeight(), "Send", "Cancel", 3815994, 0xffffff);
		// First the dialog area - draw a rounded outline:
		g.setColor(0xffffff);
		// The box is five bold lines high and vertically centred: with a 16 pixel font on a 320
		// pixel screen it is 80 pixels high at y 120.
		g.fillRoundRect(5, boxTop, boxWidth, boxHeight, 15, 10);
		g.setColor(0);
		g.drawRoundRect(5, boxTop, boxWidth, boxHeight, 15, 10);
		// Draw the area where the input will go:
		g.drawRect(10, boxTop + fieldHeight, boxWidth - 11, Settings.plainFontHeight + 4);
		// Draw the prompt of the dialog:
		DisplayUtil.drawTitle(prompt, g, Settings.boldFont, 8, 
                    boxTop + 3, boxWidth - 6, fieldHeight, Controller.appId);
		// Now the input:
		// Set the clip to be only the area we are drawing input for: 
		g.setColor(0x000000);
		// The clip keeps a long number inside the input field.
		g.setClip(10, boxTop + fieldHeight, boxWidth - 12, Settings.plainFontHeight + 4);
		// Draw the number the user has entered:
		g.setFont(Settings.plainFont);
        // The text is centred horizontally: a 40 pixel number on a 240 pixel screen starts at x
        // 100, while a number wider than the screen starts left of 0 and is cut by the clip.
        g.drawString(this.input,
        		(screenWidth - Settings.plainFont.stringWidth(this.input)) / 2, 
                boxTop + fieldHeight + 4, 
                Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Handle the user pressing a button on the screen
	 * @param keyCode The key the user pressed down to cause this action
	 */
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			// Key codes 48 to 57 are the character codes of the digits 0 to 9, as sent by the
			// number keys.
			case 48:
				this.input += "0";
				break;
			case 49:
				this.input += "1";
				break;
			case 50:
				this.input += "2";
				break;
			case 51:
				this.input += "3";
				break;
			case 52:
				this.input += "4";
				break;
			case 53:
				this.input += "5";
				break;
			case 54:
				this.input += "6";
				break;
			case 55:
				this.input += "7";
				break;
			case 56:
				this.input += "8";
				break;
			case 57:
				this.input += "9";
				break;
			case 42:
				// The star key (code 42) adds a plus sign.
				this.input += "+";
				break;
			case 35:
				// The hash key (code 35) deletes the last character. One character or none leaves
				// an empty string, and "123" becomes "12".
				if (this.input.length() > 1) {
					this.input = this.input.substring(0, this.input.length() - 1);
				} else {
					this.input = "";
				}
				break;
			default:
				// Handle OK or Cancel
				switch (DisplayUtil.mapKey(keyCode)) {
				    case 105:
				    	// Send the content
				    	MMobi.getCurrent().dismiss();
				    	// The dialog is dismissed before the handler gets the text, which may be
				    	// empty.
				    	handler.onInput(input);    	
				    	break;
					case 106:
		            	// Handle cancel - simply return to the last screen:
		            	MMobi.getCurrent().dismiss();
				    	// Cancel discards the input without calling the handler.
				    	break;
				    default:
					    break;
				}
				break;
		}
        // Repaint the screen
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).serviceRepaints();
	}

}
