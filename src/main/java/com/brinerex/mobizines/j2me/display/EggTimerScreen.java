package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Progress dialog screen with a spinner animation.
 */
public final class EggTimerScreen extends BaseCanvas {
	/** Screen width. */
	private final int width = getScreenWidth();
	/** Screen height. */
	private int height = 0;
	/** Box X, Y positions. */
	private int boxX = 0, boxY = 0;
	/** Box height and width, shared by all instances. */
	private static int boxHeight = 13, boxWidth = 100;
	/** Width of the determinate progress indicator */
	private int progressWidth = 0;
	/** Running spinner flag. */
	private static boolean running = true;
	/** Determinate mode, when true a determinate progres indicator, otherwise indeterminate. */
	private boolean determinate = false;
	/** When this flag is set the display has buttons. */
	private boolean hasButtons = false;
	/** Dialog listener, may be null. */
	private CommandListener listener;
	/** Left Command. */
	private Command leftCommand;
	/** Right Command. */
	private Command rightCommand;
	/** Left and right key labels. */
	private String leftLabel = "", rightLabel = "";
	/** Message to display at top of dialog. */
	private String message;
	/** Indeterminate progress indicator animation. */
	private static Sprite spinner;
	/** X location where the progress message is displayed. */
	private int textX = 0;
	/** Swing offset */
	private int swing = 0;
	/** Swing direction */
	private boolean swingRight = true;

	/**
	 * Constructs an eggtimer dialog with the given parameters.
	 * @param determinate determinate eggtimer flag
	 * @param message progress message, may be null for no message
	 */
	protected EggTimerScreen(final boolean determinate, final String message) {
		// Dialog without softkey commands.
		this.determinate = determinate;
		this.message = message;
		initSprite();
	}

	/**
	 * Constructs an eggtimer dialog with the given parameters.
	 * @param determinate determinate eggtimer flag
	 * @param message progress message, may be null for no message
	 */
	protected EggTimerScreen(final boolean determinate, final CommandListener listener, final Command left, final Command right, final String message) {
		// hasButtons is set even when both commands are null. Key handling then finds nothing to
		// call.
		this.determinate = determinate;
		this.listener = listener;
		leftCommand = left;
		rightCommand = right;
		this.message = message;
		if (leftCommand != null) {
			leftLabel = leftCommand.getLabel();
		}
		if (rightCommand != null) {
			rightLabel = rightCommand.getLabel();
		}
		hasButtons = true;
		initSprite();
	}

	/** Loads the spinner sprite and calculates display geometry. */
	private void initSprite() {
		// Read the screen height
		height = getScreenHeight();
		try {
			Image image = Image.createImage("/spinsprite.png");
			// spinner is static, so a successful load replaces the 60x60 frame set for every
			// instance.
			spinner = new Sprite(image, 60, 60);
		} catch (IOException e) {
		}
		spinner.setPosition(((width - 60) / 2), ((height - 60) / 2));
		// Calcute message and box width/height if message is set
		if (message != null) {
			// The box size is static and only grows. For example, a 150 px message makes boxWidth
			// 154 for all later instances.
			measureMessage();
		}
		// Calculate box rectangle if determinate or message is set
		if (determinate || message != null) {
			centerBox();
		}
	}

	/**
	 * Recalculates message width and the box height/width as necessary.
	 */
	private void measureMessage() {
		// First recalculate the box height
		if (boxHeight < AppSettings.smallFontHeight) {
			boxHeight = AppSettings.smallFontHeight + 2;
		}
		int strwidth;
		// Recalculate box width if necessary
		if ((strwidth = AppSettings.smallFont.stringWidth(message)) >= boxWidth) {
			boxWidth = strwidth + 4;
		}
	}

	/**
	 * Centers the progress dialog box on the screen.
	 */
	private void centerBox() {
		boxX = ((width - boxWidth) / 2);
		// The spinner is centred, so its bottom is at height / 2 + 30. The box starts 7 px below
		// it.
		boxY = (height / 2) + 37;
		if (message != null) {
			textX = boxX + (boxWidth - AppSettings.smallFont.stringWidth(message)) / 2;
		}
	}

	private void recenterBox() {
		int centredX;
		// Moves the box left only when it has become wider, never right.
		if ((centredX = ((width - boxWidth) / 2)) < boxX) {
			boxX = centredX;
		}
		if (message != null) {
			textX = boxX + (boxWidth - AppSettings.smallFont.stringWidth(message)) / 2;
		}
	}

	/** @see BaseCanvas */
	public void draw(final Graphics g) {
		if (MMobi.sonyEricssonDevice) {
			g.setColor(AppSettings.appColor);
			g.fillRect(0, 0, width, height);
		}
		if (listener != null && hasButtons) {
			Ui.drawSoftKeys(g, width, height - Ui.getSoftkeyBarHeight(), leftLabel,
					rightLabel, 0x3a3a3a, 0xffffff);
		} else {
			Ui.drawSoftKeys(g, width, height - Ui.getSoftkeyBarHeight(), null, null,
					0x3a3a3a, 0xffffff);
		}
		spinner.paint(g);
		if (message != null || determinate) {
			g.setColor(0xffffff);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(AppSettings.appColor);
			if (determinate) {
				// progressWidth is in pixels. With the default 100 px box, values act as
				// percentages, as in the 65 and 75 sent from the list screen.
				g.fillRect(boxX, boxY, progressWidth, boxHeight);
			} else {
				g.fillRect(boxX, boxY, boxWidth, boxHeight);
				g.setColor(0xffffff);
				// Two 10 px blocks move apart from the centre and back one step per paint. swing
				// runs from -5 to 4 and reverses at the ends.
				g.fillRect(boxX + (boxWidth / 2) + (swing * 10), boxY, 10, boxHeight);
				g.fillRect(boxX + (boxWidth / 2 - 10) - (swing * 10), boxY, 10, boxHeight);
				swing = (swingRight ? swing + 1 : swing - 1);
				if (swing == 4 || swing == -5) {
					swingRight = !swingRight;
				}
			}
			g.setColor(0x000000);
			g.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
			if (message != null) {
				g.setFont(AppSettings.smallFont);
				g.drawString(message, textX, boxY + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Sets the currently displayed message text.
	 * @param argMessage updated message text
	 */
	public void setStatus(final String argMessage) {
		// Make sure width of box is at least long enough
		// to accomodate the updated message
		message = argMessage;
		measureMessage();
		centerBox();
	}

	public void setBusy(final boolean visible) {
		hasButtons = visible;
	}

	/**
	 * Sets the determinate state.
	 * @param determinate determinate egg timer flag
	 */
	public void setDeterminate(final boolean determinate) {
		this.determinate = determinate;
		if (determinate) {
			// A box not yet placed (no message at construction) is centred.
			if (boxY == 0) {
				centerBox();
			} else {
				recenterBox();
			}
		}
	}

	/**
	 * Sets the width of the determinate progress bar.
	 * @param progresspc progress bar width
	 */
	public void setProgress(final int progresspc) {
		progressWidth = progresspc;
	}

	/**
	 * Sets the progress bar width to 100.
	 */
	public void maximizeProgress() {
		progressWidth = 100;
	}

	/** Implements abstract method from parent. */
	protected void handleKeyPress(final int key) {
		if (!hasButtons) {
			return;
		}
		// Only process left/right for commands
		switch (Ui.mapKeyToAction(key)) {
			// Left soft key
			case 105:
				if (listener != null && leftCommand != null) {
					listener.commandAction(leftCommand, null);
				}
				break;
			// Right soft key
			case 106:
				if (listener != null && rightCommand != null) {
					listener.commandAction(rightCommand, null);
				}
			default:
				break;
		}
	}

	/**
	 * The thread advances a frame and repaints every 500 ms while the static flag stays set.
	 */
	private void startSpinner() {
		running = true;
		final Thread spinnerthrd = new Thread() {
			public void run() {
				while (isRunning()) {
					getSprite().nextFrame();
					MMobi.getCanvas().repaint();
					MMobi.getCanvas().serviceRepaints();
					try {
						sleep(500);
					} catch (InterruptedException iex) {
						setRunning(false);
					}
				}
			}
		};
		spinnerthrd.setPriority(Thread.MIN_PRIORITY);
		spinnerthrd.start();
	}

	/** Restarts the spinner animation when the screen is shown. */
	protected void onShow() {
		// Clears the flag and waits 550 ms, longer than one 500 ms tick. A previous spinner thread
		// sees false and exits before the new one sets the flag again. The caller is blocked for
		// that time.
		running = false;
		try {
			Thread.sleep(550);
		} catch (InterruptedException ex) {
		}
		startSpinner();
	}

	protected void stopAnimation() {
		running = false;
	}

	public String toString() {
		return "EggTimer";
	}

	static boolean isRunning() {
		return running;
	}

	static Sprite getSprite() {
		return spinner;
	}

	static boolean setRunning(final boolean argRunning) {
		return running = argRunning;
	}
}
