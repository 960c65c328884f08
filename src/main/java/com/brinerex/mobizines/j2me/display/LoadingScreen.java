package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseCanvas {
	private int screenWidth;

	private int screenHeight;

	private Image loadingImage;

	private static final int backgroundColor;

	private int imageX;

	private int imageY;

	private int progressWidth;

	static {
		// The background colour is taken from AppSettings.appColor once, when the class loads.
		backgroundColor = AppSettings.appColor;
	}

	public LoadingScreen() {
		super();
		this.imageX = 0;
		this.imageY = 0;
		this.progressWidth = 0;
		this.screenHeight = BaseCanvas.getScreenHeight();
		this.screenWidth = BaseCanvas.getScreenWidth();
		this.progressWidth = 0;
		try {
			this.loadingImage = Image.createImage("/loading.png");
		} catch (Throwable t) {
		}
		// The image is centred in the height minus 20 px reserved for the progress bar. For
		// example, 240x320 with a 100x60 image gives x 70 and y 120. Without an image only the
		// bar is drawn.
		if (this.loadingImage != null) {
			this.imageX = (this.screenWidth - this.loadingImage.getWidth()) / 2;
			this.imageY = (this.screenHeight - 20 - this.loadingImage.getHeight()) / 2;
		}
	}

	public final void draw(final Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if (this.loadingImage != null) {
			g.drawImage(this.loadingImage, this.imageX, this.imageY,
					Graphics.TOP | Graphics.LEFT);
		}
		// A 3 px white strip sits directly above the 15 px bar.
		g.setColor(16777215);
		g.fillRect(0, this.screenHeight - 18, this.progressWidth, 3);
		g.setColor(5658198);
		g.fillRect(0, this.screenHeight - 15, this.progressWidth,
				15);
	}

	/**
	 * Values above 100 leave the width unchanged. At 50% on a 240 px screen the bar is 120 px. The
	 * repaint is serviced at once so progress shows during loading.
	 */
	public final void setProgress(final int percent) {
		if (percent == 0) {
			this.progressWidth = 0;
		} else if (percent <= 100) {
			this.progressWidth = this.screenWidth * percent / 100;
		}
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
	}

	protected final void onSizeChanged(final int scrWidth, final int scrHeight) {
		this.screenHeight = scrHeight;
		this.screenWidth = scrWidth;
		if (this.loadingImage != null) {
			this.imageX = (this.screenWidth - this.loadingImage.getWidth()) / 2;
			this.imageY = (this.screenHeight - 20 - this.loadingImage.getHeight()) / 2;
		}
	}
}
