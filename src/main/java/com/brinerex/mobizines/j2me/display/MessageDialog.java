/*
 * Shows a full-screen dialog: a rounded box with a title and word-wrapped body text that the up
 * and down keys scroll one step of scrollOffset at a time, above a command bar. The constructor
 * picks one of three modes. With a CommandListener, the OK and cancel keys are forwarded to it.
 * With a non-empty link, OK dismisses the dialog and opens the URL through MMobi. Otherwise the
 * select, OK and cancel keys just dismiss it. paint records whether the end of the text is
 * visible, and scrollDown relies on that value from the last paint.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Controller;
import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * The MessageDialog class is a dialog box that displays a message to the user
 * before continuing, optionally with a link or with OK/cancel commands.
 *
 */
public final class MessageDialog extends Screen {

	// Screen size:
	private int screenWidth = getCanvasWidth();
	/**
	 * Both sizes are read when the dialog is built and change only through onSizeChanged.
	 */
	private int screenHeight = getCanvasHeight();
	// The title of the message to be displayed:
	private String title;
	// The full body text of the message. 
	private String body;
	// x position of the text:
	private int textX;
	private int bodyTop;
	// width of the content area
	private int bodyWidth;
	// Height available for displaying the main body of the message:
	private int bodyHeight;
	// Border color (Used for the outline and the text):
	private int borderColor = Controller.appId;
	// Bar color (Used for the bottom bar):
	private int barColor = 3815994;
	
	private CommandListener listener;
	private Command okCommand, cancelCommand;

	// Scroll offset:
	private int scrollOffset = 0;
	// True if we're at the end of the text
	private boolean atEnd = false;

	// If we have a link then it goes here:
	private String linkUrl;
	// If we have a linkUrl then we have the ability to transfer the user to that page:
	private boolean hasLink = false;
	// The reference to main for linking:
	private MMobi mobi;

	/**
	 * Create a new message dialog box with a title, a body, and a border color
	 * @param title The title of the message
	 * @param body The full body text of the message
	 * @param borderColor The color of the border of the box
	 */
	public MessageDialog(String title, String body, int borderColor) {
		// Set the properties:
		this.title = title;
		this.body = body;
		this.borderColor = borderColor;
		// The bottom bar takes the border colour, replacing the default bar colour.
		this.barColor = borderColor;
		// Set up the layout:
		layoutBody();
	}

	/**
	 * Create a new message dialog box with a title, a body and an optional link
	 * @param title The title of the message
	 * @param body The full body text of the message
	 * @param linkUrl The link to open when the user presses OK (may be null or empty)
	 * @param mobi The application used to open the link
	 */
	public MessageDialog(String title, String body, String linkUrl, MMobi mobi) {
		// The border colour comes from Controller.appId. The link is stored only when it is
		// non-null and non-empty; otherwise OK just dismisses.
		this(title, body, Controller.appId);
		// Set up the layout:
		layoutBody();
		// Add a link url if we found one:
		if ((linkUrl != null)
            && (linkUrl.length() > 0)
		) {
			this.linkUrl = linkUrl;
			this.hasLink = true;
			// Save the handle to MMobi so we can open the link url later:
			this.mobi = mobi;
		}
	}

	/**
	 * Create a new message dialog box with a title, a body, a border color, and an OK command and cancel command:
	 * @param title
	 * @param body
	 * @param borderColor
	 * @param listener
	 * @param okCommand
	 * @param cancelCommand
	 */
	public MessageDialog(String title, String body, int borderColor, CommandListener listener, Command okCommand, Command cancelCommand) {
		// Set the properties:
		this.title = title;
		this.body = body;
		this.borderColor = borderColor;
		this.barColor = borderColor;
		this.listener = listener;
		this.okCommand = okCommand;
		this.cancelCommand = cancelCommand;
		// Set up the layout:
		layoutBody();
	}

	/**
	 * Lays out the body text of the message box according to the screen size:
	 */
	private void layoutBody() {
		// Ensure no nulls:
		if (title == null) {
			// A null title falls back to a fixed title and a null body to an empty string, so
			// paint never draws null text.
			title = "Mobizines";
		}
		if (body == null) {
			body = "";
		}
		// Set up the width:
		textX = 5;
		// The box is inset 5 pixels on each side, so a 240 pixel screen gives a 230 pixel box.
		bodyWidth = screenWidth - (textX << 1);
		bodyTop = DisplayUtil.getTitleBarHeight(screenWidth) + 5;
		// The box spans from 5 pixels below the title bar to 5 pixels above the bottom bar.
		bodyHeight = (screenHeight - bodyTop - DisplayUtil.getBottomBarHeight()) - 5;
	}

	/**
	 * Paint the message box on the screen
	 */
	public final void paint(Graphics g) {
		// Draw the OK/Cancel bar at the bottom of the screen:
		if (listener != null) {
			// In listener mode the bar shows the labels of the supplied commands, so both must be
			// set.
			DisplayUtil.drawCommandBar(g, screenWidth, screenHeight - DisplayUtil.getBottomBarHeight(), okCommand.getLabel(), cancelCommand.getLabel(), barColor, 0xffffff);
		} else if (hasLink) {
			DisplayUtil.drawCommandBar(g, screenWidth, screenHeight - DisplayUtil.getBottomBarHeight(), "OK", "Cancel", barColor, 0xffffff);
		} else {
			// Plain mode shows a single OK on the right side.
			DisplayUtil.drawCommandBar(g, screenWidth, screenHeight - DisplayUtil.getBottomBarHeight(), "", "OK", barColor, 0xffffff);
		}
		// Paint the body area:
		g.setColor(0xffffff);
		// Draw the rounded rect as a fill:
		g.fillRoundRect(textX, bodyTop, bodyWidth, bodyHeight, 15, 10);
		g.setColor(borderColor);
		// And as an outline:
		g.drawRoundRect(textX, bodyTop, bodyWidth, bodyHeight, 15, 10);
		// Draw the title of the body box:
		int titleHeight = Settings.boldFontHeight << 1;
		DisplayUtil.drawTitle(title, g, Settings.boldFont, 
                    textX + 3, bodyTop + 3, bodyWidth - 6, titleHeight, borderColor);
		
		// Set up the body text:
        int bodyY = bodyTop + 3 + titleHeight + 3;
        // With bodyTop 30, bodyHeight 250 and a 14 pixel bold font, the title takes 28 pixels, the
        // text starts at y 64 and may use 214 pixels. The wrapped-text call below returns whether
        // the last line fit, which becomes atEnd.
        int bodyMaxHeight = (bodyTop + bodyHeight) - bodyY - 2;
		// Draw the body:
		atEnd = DisplayUtil.drawWrappedText(body, g, Settings.plainFont, textX + 3, bodyY, bodyWidth - 6, bodyMaxHeight, 
                0, scrollOffset);
	}

	/**
	 * Handle the user pressing a button on the screen
	 * @param keyCode The key the user pressed down to cause this action
	 */
	protected final void keyPressed(int keyCode) {
		// Handle scrolling up and down
		switch (DisplayUtil.mapKey(keyCode)) {
		    case 100: scrollUp(); break;
		    case 101: scrollDown(); break;
		    // Left and right are consumed without any effect.
		    case 102:
            case 103:
            	break;
		    case 104:
            	// Dismiss the dialog if nobody listens for commands:
				if (listener == null) {
	            	MMobi.getCurrent().dismiss();
				}
				break;
		    case 105:
				// Handle OK
				if (listener != null) {
					// The listener receives a null Displayable and must dismiss the dialog itself;
					// EditionScreen.commandAction does so.
					listener.commandAction(okCommand, null);
				} else if ((hasLink) && (mobi != null)) {
					MMobi.getCurrent().dismiss();
					// The dialog is dismissed first, then the URL is opened.
					mobi.openUrl(this.linkUrl);
				} else {
					MMobi.getCurrent().dismiss();
				}
				break;
			case 106:
				// Handle cancel:
				if (listener != null) {
					listener.commandAction(cancelCommand, null);
				} else {
					MMobi.getCurrent().dismiss();
				}
				break;
		    default:
		        break;
		}
	}

	/**
	 * Handle the user pressing a button on the screen and holding it down.
	 * In this case we simply handle the repeated event the same way we handle
	 * the initial event (e.g. for scrolling up and down).
	 * @param keyCode The key the user pressed down for this event to be triggered
	 */
	protected final void keyRepeated(int keyCode) {
		// Holding up or down keeps scrolling, and holding OK or cancel repeats that action.
		keyPressed(keyCode);
	}

	/**
	 * Function to be called when the screen size changes to make sure we deal with
	 * the resulting new size:  This simply re-lays out the body text of the message box.
	 * @param newWidth The new screen width
	 * @param newHeight The new screen height
	 */
	protected final void onSizeChanged(int newWidth, int newHeight) {
		this.screenHeight = newHeight;
		this.screenWidth = newWidth;
		// Set up the width:
		textX = 5;
		// Same geometry as layoutBody, without the null checks on title and body.
		bodyWidth = screenWidth - (textX << 1);
		bodyTop = DisplayUtil.getTitleBarHeight(screenWidth) + 5;
		bodyHeight = (screenHeight - bodyTop - DisplayUtil.getBottomBarHeight()) - 5;
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
	}

	/**
	 * Scroll up if possible, then repaint.
	 *
	 */
	private void scrollUp() {
		// The offset stops at 0, but the screen is repainted even when it does not move.
		if (scrollOffset > 0) {
			scrollOffset--;
		}
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).serviceRepaints();
	}

	/**
	 * Scroll down.  If we can't scroll down we do nothing
	 *
	 */
	private void scrollDown() {
		// atEnd was set by the last paint; serviceRepaints paints at once, so atEnd is current
		// before the next key press.
		if (!atEnd) {
			scrollOffset++;
			((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
			((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).serviceRepaints();
		}
	}

}
