/*
 * Full-screen loading view: fills the background, centres /loading.png above a 20 px strip, and
 * draws a progress bar along the bottom. setProgress sets the bar width from a percentage and
 * repaints at once.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the loading image with a progress bar.
 */
public final class LoadingScreen extends Screen {
	private int screenWidth;
	private int screenHeight;
	private int imageX = 0;
	private int imageY = 0;
	private int progressWidth = 0;
	private Image loadingImage;

	private static final int backgroundColor = Settings.textColor;

	public LoadingScreen() {
		screenHeight = Screen.getScreenHeight();
		screenWidth = Screen.getScreenWidth();
		progressWidth = 0;
		try {
			loadingImage = Image.createImage("/loading.png");
		}
		catch (Throwable e) {
		}
		// The image is centred horizontally and centred vertically in the height left above the 20
		// px bar strip.
		imageX = (screenWidth - loadingImage.getWidth()) / 2;
		imageY = (screenHeight - 20 - loadingImage.getHeight()) / 2;
	}

	public final void paint(Graphics g) {
		g.setColor(LoadingScreen.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (loadingImage != null) {
			g.drawImage(loadingImage, imageX, imageY, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setColor(0xffffff);
		// The bar is a 3 px white line above a 15 px grey block, both progressWidth wide.
		g.fillRect(0, screenHeight - 18, progressWidth, 3);
		g.setColor(0x565656);
		g.fillRect(0, screenHeight - 15, progressWidth, 15);
	}

	/**
	 * 0 empties the bar, and values up to 100 scale to the screen width (50% of 240 px is 120 px).
	 * Values above 100 keep the previous width but still repaint.
	 */
	public final void setProgress(int percentage) {
		if (percentage == 0) {
			progressWidth = 0;
		} else if (percentage <= 100) {
			progressWidth = (screenWidth * percentage) / 100;
		}
		((Canvas) MMobi.getCanvas()).repaint();
		((Canvas) MMobi.getCanvas()).serviceRepaints();
	}

	protected final void setSize(int width, int height) {
		this.screenHeight = height;
		this.screenWidth = width;
		imageX = (screenWidth - loadingImage.getWidth()) / 2;
		imageY = (screenHeight - 20 - loadingImage.getHeight()) / 2;
	}
}
