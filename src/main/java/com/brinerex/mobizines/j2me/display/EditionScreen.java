/*
 * Shows the edition menu: a header with the last sync time, a logo or banner, a message row whose
 * text scrolls from right to left, and three rows for the start page, the current session page and
 * "Refresh Edition". Key presses move the selection or hand control to the Controller. Refreshing
 * runs a SyncTask, which reports back through onSyncSuccess or onSyncFailure. onShow starts a
 * background thread that shifts the message 3 pixels every 40 ms through the static accessors and
 * sets rowRedraw, so paint redraws only the message row. The static syncing flag keeps that thread
 * alive while it is the latest one started, and navigation, onHide and interrupts clear it to stop
 * the loop.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Controller;
import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.sync.SyncListener;
import com.brinerex.mobizines.j2me.sync.SyncTask;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The edition screen that allows the user to go back to the pages of the
 * current edition or to get the next edition.
 *
 */
public final class EditionScreen extends Screen implements CommandListener, SyncListener {
	// reference to main controller (needed to do actions like get the next page, etc.)
	private Controller app;
	// Variables for rows
	// the index of the currently selected item:
	private int selected = 0;
	// Screen width:
	private static int screenWidth;
	// Height of the content area (above the bottom bar):
	private int contentHeight;
	// The message to be displayed:
	private String message = "";
	// Preferred width of the current message:
	private static int messageWidth = 0;
	// Current x position of the message text:
	private static int messageX = 0;
	// Row height:
	private int rowHeight;
	// Pixel position of the top of the list container:
	private int listTop;
	// Position used as the top of the navigation rows:
	private int rowsTop;
	// Height of the list container:
	private int listHeight;
	// The font used to display the scrolling message:
	private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	// Y position used to render the message text.  This is set on the first paint of the message row,
	// and again after a size change:
	private int textY = 0;
	// Indicates if we need to redraw the navigation rows:
	private boolean needsRedraw = true;
	// Indicates if we need to redraw the message row - used chiefly for animation.
	private static boolean rowRedraw = false;
	// Indicates that we need to redraw the whole screen (this is used for the first paint, or when
	// performing system-level tasks):
	private boolean fullRedraw = true;
    // Midpoint of the font height - used when calculating y positions of text:
	private final int halfFontHeight = font.getHeight() / 2;
    // The image to display above the list (scaled to the screen width if necessary):
	private Image logo;
	// Optional banner images that are drawn instead of the logo:
	private Image banner, scaledBanner;

	// Strings for the menu
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * Both commands are handed to the update dialog in onUpdatePrompt, and commandAction matches
	 * the OK command by identity.
	 */
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static final Command getEditionCommand = new Command("Get Edition", Command.ITEM, 1);


	// Text in the top bar (date and time of last sync):
	private String editionText = "";
	// Date and time of last sync, as known *before* we pressed "Refresh"
	// (to decide if we should display the "You are now up to date" message or not):
	private String lastEditionText = "";
	// Indicates whether the message animation is running:
	private static boolean syncing = false;
	// The latest animation thread; an older one leaves its loop when it sees it is replaced:
	private static Thread animator;

	/**
	 * Create a new edition screen with the necessary controller (for page turning, etc)
	 * @param app the controller for accessing anchors, etc
	 */
	public EditionScreen(Controller app) {
		super();
		this.app = app;
		// Sizes, logo and edition text are worked out once here; a later rotation only updates the
		// row heights through onSizeChanged.
		layout();
	}

	/**
	 * Get the size of the screen and adjust accordingly, creating
	 * appropriate dependent values.
	 *
	 */
	private void layout() {
		screenWidth = getCanvasWidth();
		contentHeight = getCanvasHeight() - DisplayUtil.getBottomBarHeight();
		if (banner == null) {
			scaledBanner = null;
			logo = Controller.host.getLogo(screenWidth);
			if (logo != null) {
				// Resize if the image is too wide for the screen OR exactly half the screen width:
				if ((screenWidth < logo.getWidth())
						|| (screenWidth == (logo.getWidth() << 1))
				) {
					// On a 240 pixel screen, a 300 or a 120 pixel logo is passed to scaleImage,
					// while a 200 pixel logo is kept as it is and centred later in paint.
					logo = DisplayUtil.scaleImage(logo, screenWidth);
				}
			}
			// The list begins one pixel below the header and logo (if any), and its height is split
			// into four equal rows: the message row and the three navigation rows. For example, a
			// content height of 300 with header plus logo of 99 gives listTop 100, listHeight 200
			// and rowHeight 50.
			listTop = DisplayUtil.getHeaderHeight() + (logo != null ? logo.getHeight() : 0) + 1;
			listHeight = contentHeight - listTop;
			rowHeight = listHeight / 4;
			rowsTop = listTop;
		}
		// Start the message at the right edge of the screen:
		messageX = screenWidth;
		// The animation thread needs this width to tell when the text has fully left the screen on
		// the left.
		messageWidth = font.stringWidth(message);
		if (!Controller.hasPages()) {
			// Without pages, "Refresh Edition" (index 2) is the only choice, and the up and down
			// keys leave it there.
			selected = 2;
		}
		updateEditionText();
	}

	/**
	 * Adjust the timestamp text based on the last sync time.
	 */
	private void updateEditionText() {
		try {
			String lastSync;
			Calendar cal = Calendar.getInstance();
			// The session title is read as a sync time in milliseconds since the epoch. A missing
			// or empty title, or one that fails to parse, leaves the top bar text empty.
			if (((lastSync = app.getSessionTitle()) != null) && (lastSync.length() > 0)) {
				cal.setTime(new Date(Long.parseLong(lastSync)));
				StringBuffer syncDate = new StringBuffer("Edition").append(" ");
				String minutes;
				// Only the minutes are zero-padded, so minute 5 becomes "05" while hour 9, the day
				// and the month print without padding.
				if ((minutes = cal.get(Calendar.MINUTE) + "").length() == 1) {
					minutes = '0' + minutes;
				}
				syncDate.append(cal.get(Calendar.DAY_OF_MONTH));
				// Calendar.MONTH counts from zero, hence the plus one.
				syncDate.append('-').append(cal.get(Calendar.MONTH) + 1);
				syncDate.append('-').append(cal.get(Calendar.YEAR));
				syncDate.append(' ').append(cal.get(Calendar.HOUR_OF_DAY));
				syncDate.append(':').append(minutes);
				this.editionText = syncDate.toString();
			} else {
				this.editionText = "";
			}
		} catch (Exception e) {
			this.editionText = "";
		}
	}

	/**
	 * Sets a new message for the message row.  Passing in null sets the message to
	 * be empty.
	 * @param text The new message to display in the message row
	 */
	public final void setMessage(String text) {
		if (text == null) {
			text = "";
		}
		// Resetting x makes each new message scroll in from the right edge instead of continuing
		// from the old text's position.
		messageX = screenWidth;
		message = text;
		messageWidth = font.stringWidth(text);
	}

	/**
	 * Paint the screen visually.  The logic is as follows:
	 * <ol> 
	 * <li>If a full redraw is requested, draw the logo, the bars, the message row and the navigation rows.</li>
	 * <li>If a redraw of the navigation rows is requested (e.g. after moving the selection), draw just
	 * the navigation rows.</li>
	 * <li>If a redraw of just the message row is requested, then draw just this row.</li>
	 * </ol>
	 */
	public final void paint(Graphics g) {
		// Only one branch runs per call. A full redraw does not clear needsRedraw or rowRedraw, so
		// a pending row or message redraw still runs on a later call.
		if (fullRedraw) {
			if (DisplayUtil.paintBusyScreen(g, Controller.host.getHighlightColor(), Controller.host.getHighlightTextColor())) {
				// Returning while the busy screen is shown keeps fullRedraw set, so the whole
				// screen is drawn again on a later paint.
				return;
			}
			int cHeight = getCanvasHeight();
			g.setClip(0, 0, screenWidth, cHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, getCanvasWidth(), cHeight);
			if (banner != null) {
				// Copy the banner:
				g.drawImage(scaledBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
				app.getRenderer().drawEditionBar(g, scaledBanner.getHeight(), screenWidth, editionText);
				g.drawImage(banner, 0, scaledBanner.getHeight() + 1 + DisplayUtil.getEditionBarHeight(), Graphics.LEFT | Graphics.TOP);
			} else {
				app.getRenderer().drawHeader(g, screenWidth, editionText);
				int distanceFromLeft = 0;
				// A logo narrower than the screen sits on a strip of banner colour and is centred;
				// a 200 pixel logo on a 240 pixel screen starts at x 20.
				if (logo != null && logo.getWidth() < this.screenWidth) {
					g.setColor(Controller.host.getBannerColor());
					g.fillRect(
							0, DisplayUtil.getHeaderHeight() + 1,
							this.screenWidth, logo.getHeight()
					);
					distanceFromLeft = (this.screenWidth - logo.getWidth()) / 2;
				}
				if (logo != null) {
					g.drawImage(logo, distanceFromLeft, DisplayUtil.getHeaderHeight() + 1, Graphics.LEFT | Graphics.TOP);
				}
			}
			app.getRenderer().drawSoftKeys(g, screenWidth, contentHeight, "Select", "Back");
			// Set the clip from the top of the row drawing down to the end
			// (so we don't overwrite the buttons at the bottom):
			g.setClip(0, listTop, screenWidth, listHeight);
			// The message row is drawn first at listTop, then the navigation rows below it, all
			// inside the list clip.
			paintRow(g, listTop, rowHeight);
			paintRows(g);
			// The flag is cleared only after a complete paint.
			fullRedraw = false;
		} else if (this.needsRedraw) {
			if (DisplayUtil.paintBusyScreen(g, Controller.host.getHighlightColor(), Controller.host.getHighlightTextColor())) {
				return;
			}
			// Set the clip from the top of the row drawing down to the end
			// (so we don't overwrite the buttons at the bottom):
			g.setClip(0, listTop, screenWidth, listHeight);
			// Only the rows are repainted here; the message row keeps its last frame until the
			// next animation step.
			paintRows(g);
			this.needsRedraw = false;
		} else if (rowRedraw) {
			// Limit the clip to the message row:
			g.setClip(0, listTop, screenWidth, rowHeight);
			// This branch has no busy check, so animation frames keep drawing the message row.
			paintRow(g, listTop, rowHeight);
			rowRedraw = false;
		}
	}

	/**
	 * Draw the navigation rows
	 * @param g the graphics context to draw to
	 */
	private void paintRows(Graphics g) {
		if (Controller.hasPages()) {
			// Rows start at one, two and three times (rowHeight + 1) below rowsTop, which leaves
			// one-pixel gaps: with rowsTop 100 and rowHeight 50 they start at 151, 202 and 253.
			paintItem(g, Controller.host.getStartTitle(), rowsTop + rowHeight + 1, rowHeight, (this.selected == 0));
			paintItem(g, app.loadSession(false).title, rowsTop + ((rowHeight + 1) << 1), rowHeight, (this.selected == 1));
		} else {
			// Forcing index 2 keeps the selection on "Refresh Edition" when there are no pages,
			// and the two other rows show unhighlighted placeholder dashes.
			this.selected = 2;
			paintItem(g, " - ", rowsTop + rowHeight + 1, rowHeight, false);
			paintItem(g, " - ", rowsTop + ((rowHeight + 1) << 1), rowHeight, false);
		}
		paintItem(g, "Refresh Edition", rowsTop + ((rowHeight + 1) * 3), rowHeight, ((this.selected == 2) || (!Controller.hasPages())));
	}

	/**
	 * Draw a navigation row at a given position with a given height and highlighted state.
	 * @param g the graphics context to draw on to
	 * @param txt the text of the row
	 * @param top the top position of the row
	 * @param rowHeight the height of the row
	 * @param state the highlight state (TRUE if the row is currently selected)
	 */
	private static void paintItem(Graphics g, String txt, int top, int rowHeight, boolean state) {
		// Set the color according to whether the row is currently selected or not:
		if (state) {
			g.setColor(Controller.host.getHighlightColor());
		} else {
			g.setColor(Controller.host.getRowColor());
		}
		// Fill the row:
		g.fillRect(0, top, screenWidth, rowHeight);
		Font txtFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int fullTextHeight = txtFont.getHeight();
		// The text is centred vertically: a 50 pixel row with a 16 pixel font gives an offset of
		// 17.
		int yDiff = (((rowHeight - fullTextHeight) / 2));
		g.setFont(txtFont);
		if (state) {
			g.setColor(Controller.host.getHighlightTextColor());
		} else {
			g.setColor(Controller.host.getTextColor());
		}
		// Draw the text for the row:
		g.drawString(txt, 10, top + yDiff, Graphics.LEFT | Graphics.TOP);
		if (state) {
			g.setColor(0x030303);
			// Draw a line above and to the left of the selected row:
			g.drawLine(0, top, screenWidth, top);
			g.drawLine(0, top + 1, 0, top + rowHeight - 1);
		}
	}

	/**
	 * Paint the row that holds the scrolling message
	 * @param g the graphics context to draw to
	 * @param rowTop the top position of the row being painted
	 * @param rowHeight the height of the row being painted
	 */
	private void paintRow(Graphics g, int rowTop, int rowHeight) {
		if (banner == null) {
			g.setColor(Controller.host.getBannerColor());
			g.fillRect(0, rowTop, screenWidth, rowHeight);

			// textY is computed only while it is still 0, so every later frame reuses the position
			// from the first paint until a size change clears it; rowTop 100, rowHeight 50 and
			// halfFontHeight 10 give 115.
			if (textY == 0) {
				textY = rowTop + (rowHeight / 2) - halfFontHeight;
			}
			g.setColor(Controller.host.getTextColor());
		} else {
			// Copy the banner:
			g.drawImage(banner, 0, scaledBanner.getHeight() + 1 + DisplayUtil.getEditionBarHeight(), Graphics.LEFT | Graphics.TOP);

			if (textY == 0) {
				textY = rowTop;
			}
			g.setColor(Controller.host.getBannerTextColor());
		}
		// Plain text
		g.setFont(font);
		// While scrolling, messageX can lie off-screen on either side; the clip set in paint
		// limits what is drawn.
		g.drawString(message, messageX, textY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Respond to a user keypress by doing something - if the key pressed was a "select" key then decide what to do
	 * based on the currently selected item, and if it was a user navigation key like up and down, then
	 * move the currently selected item in the direction requested.
	 * @param keyCode the code of the key that was pressed down
	 */
	protected final void keyPressed(int keyCode) {
		// Keys are ignored while the busy screen is shown or a sync is running.
		if (DisplayUtil.busy) {
			return;
		}
		if (Controller.isSyncing()) {
			return;
		}

		switch (DisplayUtil.mapKey(keyCode)) {
			case 100: // User pressed up
				if (Controller.hasPages()) {
					selected--;
					// Up wraps from the first row to the last.
					if (selected < 0) {
						selected = 2;
					}
					needsRedraw = true;
					((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
				}
				break;
			case 101: // User pressed down
				if (Controller.hasPages()) {
					selected++;
					// The modulo wraps down from row 2 back to 0.
					selected = selected % 3;
					needsRedraw = true;
					((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
				}
				break;
			case 102: // User pressed left
				// Clearing syncing stops the animation thread before leaving. Left and right act
				// without looking at the selection.
				syncing = false;
	            if (Settings.active) {
	            	closeScreen();
	            }
	            Controller.host.prepareNavigation();
	            app.goToLastPage();
	            break;
			case 103: // User pressed right
				syncing = false;
				if (Settings.active) {
					closeScreen();
	            }
				Controller.host.prepareNavigation();
				app.restartPaging();
	            break;
			case 104: // User pressed select
			case 105:
				switch (selected) {
					case 0:
						syncing = false;
						// Row 0 is the start-title row, and choosing it restarts paging from the
						// beginning.
						closeScreen();
						Controller.host.prepareNavigation();
						app.restartPaging();
						break;
					case 1:
						syncing = false;
						// Row 1 reopens the page stored in the current session.
						app.showPage(app.loadSession(false).currentPage);
						break;
					case 2:
						syncing = false;
						// startSync closes this screen, and the result arrives later through the
						// listener methods.
						startSync();
						break;
					default:
						break;
				}
				break;
			case 106: // User pressed cancel (or ESC)
				closeScreen();
				syncing = false;
				// Cancel closes the screen and shuts the application down through the controller.
				app.shutdown();
				break;
			default:
				break;
		}
	}

	/**
	 * Start the thread that animates the row text.  This results in repeated calls to the paint method
	 * after a delay of a few milliseconds.
	 *
	 */
	private void startAnimation() {
		// The flag is set before the thread starts, so the loop condition holds on its first
		// check.
		syncing = true;
		Thread th = new Thread() {
			public final void run() {
				try {
					while (isSyncing() && animator == Thread.currentThread()) {
						scrollBy(3);
						// The text wraps once it has fully left the left edge. A 300 pixel message
						// starting at x 240 wraps after 181 steps of 3 pixels, about 7.2 seconds
						// at 40 ms per step plus paint time.
						if (getScroll() < -getMessageWidth()) {
							setScroll(getScreenWidth());
						}
						// Setting rowRedraw before repaint makes paint take the branch that draws
						// only the message row, unless a larger redraw is pending.
						setRowRedraw(true);
						((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
						try {
							Thread.sleep(40);
						} catch (InterruptedException ie) {
							// An interrupt stops the loop by clearing the shared flag; any other
							// exception ends the thread silently.
							setSyncing(false);
						}
					}
				} catch (Exception e) {
					// Do nothing
				}
			}
		};
		th.setPriority(Thread.NORM_PRIORITY);
		animator = th;
		th.start();
	}

	/**
	 * Requests a full redraw, optionally resetting the selection.
	 * @param resetSelected indicates if the currently selected item should be reset to item ZERO
	 */
	private void requestRepaint(boolean resetSelected) {
		// Set the selected row back to ZERO
		if (resetSelected) {
			// Index 0 is the start-title row.
			selected = 0;
		}
		// With fullRedraw set, the next paint draws the header, the logo or banner, the soft keys
		// and all rows.
		fullRedraw = true;
		((javax.microedition.lcdui.Canvas) MMobi.getCurrent()).repaint();
	}


	/**
	 * Perform the necessary processing required when the screen is shown:
	 * starting the animation and requesting a full repaint.
	 * 
	 */
	protected final void onShow() {
		syncing = false;
		try {
			// The pause lets a thread from an earlier showing, which sleeps 40 ms per step, see
			// the cleared flag and leave its loop before startAnimation sets the flag again; one
			// that wakes later still leaves, as it is no longer the animation thread.
			Thread.sleep(40);
		} catch (InterruptedException ie) {
		}
		startAnimation();
		requestRepaint(false);
	}


	/**
	 * Tasks to be performed when this screen is hidden away from the user.
	 *
	 */
	protected final void onHide() {
		// Clearing the flag ends the animation thread after its current step.
		syncing = false;
	}

	/**
	 * If the screen size is changed then update the screen size
	 * (this is caused by a switch between portrait and landscape modes)
	 * @param width the new screen width
	 * @param height the new screen height
	 */
	protected final void onSizeChanged(int width, int height) {
		contentHeight = height - DisplayUtil.getBottomBarHeight();
		EditionScreen.screenWidth = width;
		// listTop and the logo keep the values from layout; only the heights below them are
		// recomputed, and textY is cleared so the message is placed in the new row height.
		this.listHeight = contentHeight - listTop;
		this.rowHeight = listHeight / 4;
		this.textY = 0;
	    requestRepaint(false);
	}

	/**
	 * Close the screen and start a sync, remembering the current edition text
	 * so that we can tell afterwards whether the edition changed.
	 */
	private void startSync() {
		MMobi.showProgress(100000);
		closeScreen();
		// The edition text is saved before syncing so that onSyncSuccess can tell whether the
		// edition changed.
		lastEditionText = editionText;
		SyncTask syncTask = new SyncTask(app);
		// This screen is passed as the SyncListener, so the task reports back through
		// onSyncSuccess or onSyncFailure.
		syncTask.execute(Controller.host.getSyncSource(), this, false);
	}

	/**
	 * Indicates that a sync is now complete: updates the message and the edition text,
	 * tells the user if a new edition arrived and resets the selection.
	 */
	public final void onSyncSuccess() {
		// The message and the top bar text are refreshed from the session after the sync, before
		// the comparison below.
		setMessage(app.loadSession(true).getMessage());
		updateEditionText();
		MMobi.hideProgress(1000);
		// The notice shows when there was no edition text before the sync, or when both texts are
		// non-empty and differ. An unchanged edition text shows nothing.
		if (((""
				.equals(lastEditionText))) || 
		(
				(editionText != null) && (lastEditionText != null) && (editionText.length() > 0) && (lastEditionText.length() > 0)
				&& (!editionText.equals(lastEditionText))
		)) {
			MMobi.showMessage("This Mobizine is now up to date. Remember to press 'Refresh Edition' to check for your regular updates.");
		}
		// The selection returns to the start-title row.
		requestRepaint(true);
	}

    
    /**
     * Indicates that a sync did not succeed: shows the message of the
     * current session again and redraws the screen.
     */
	public final void onSyncFailure() {
		try {
			// Any exception while reading the session is ignored, and the previous message stays.
			setMessage(app.loadSession(false).getMessage());
		} catch (Exception e) {
			
		}
		requestRepaint(false);
	}

	/**
	 * Ask the user whether to download the latest edition now.
	 *
	 */
	public final void onUpdatePrompt() {
		// OK and Cancel come back through commandAction on this screen, which is passed as the
		// listener.
		MMobi.showDialog("Mobizines", "Would you like to download the latest edition now?", Controller.appId, this, okCommand, cancelCommand);
	}

	/**
	 * Listen for the user pressing OK or cancel an available update:
	 */
	public final void commandAction(Command c, Displayable d) {
		if (okCommand == c) {
        	MMobi.getCurrent().dismiss();
        	startSync();
		} else if (c.getCommandType() == Command.CANCEL) {
        	MMobi.getCurrent().dismiss();
		} else if (getEditionCommand == c) {
        	MMobi.getCurrent().dismiss();
        	syncing = false;
			startSync();
        }
	}

    /**
     * Accessor used by the animation thread.
     * @return true while the animation should keep running
     */
    static boolean isSyncing() {
        // The animation thread reads this on every step, and false ends its loop.
        return syncing;
    }

  /**
   * Moves the message left by the given number of pixels and returns the new position.
   * @param o the number of pixels to move
   * @return int
   */
  static int scrollBy(int o) {
    // Decreasing x moves the text left; the animation thread calls this with 3 on each step.
    messageX -= o;
    return messageX;
  }

  /**
   * Retrieves the current x position of the message.
   * @return int
   */
  static int getScroll() {
    return messageX;
  }

  /**
   * Retrieves the width of the message.
   * @return int
   */
  static int getMessageWidth() {
    return messageWidth;
  }

  /**
   * Sets the x position of the message and returns it.
   * @return int
   */
  static int setScroll(int x) {
    messageX = x;
    return messageX;
  }

  /**
   * Retrieves the value of screenWidth.
   * @return int
   */
  static int getScreenWidth() {
    return screenWidth;
  }

  /**
   * Sets whether the message row must be redrawn and returns the new value.
   * @param o
   * @return boolean
   */
  static boolean setRowRedraw(boolean o) {
    rowRedraw = o;
    return rowRedraw;
  }

  /**
   * Sets whether the animation keeps running and returns the new value.
   * @param o
   * @return boolean
   */
  static boolean setSyncing(boolean o) {
    syncing = o;
    return syncing;
  }

}
