/*
 * Shows one record from the parent screen's pages, or the fallback record once pageIndex reaches
 * the end of that array: its heading, an optional image, body text and up to three links. loadPage
 * fills the fields for the current pageIndex, and draw then paints the content shifted by scrollY.
 * Painting wraps the body into rows only as they come into view, and sets scrollEnd when the text
 * runs out. Key presses start a scroller thread that moves scrollY and, after scrollEnd, steps
 * selectedLink through a link panel. openNext either opens the selected link or moves to the next
 * page and calls loadPage again, while the UI and scroller threads share the instance fields and
 * the static flags.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Advert;
import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.ArchiveReader;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArticlePage extends BaseCanvas {
	private final EditionReader app;

	/**
	 * When true, draw repaints the whole screen, header and soft-key bar included; loadPage,
	 * onShow, onSizeChanged and some scroller steps set it.
	 */
	private boolean dirty;

	/**
	 * imageWidth and imageHeight keep their 68x58 defaults when no image loads, so the heading and
	 * body still leave that space; contentTop is the menu height, where the scrolling area begins.
	 */
	private int screenWidth, screenHeight, contentHeight, imageWidth,
			imageHeight, contentTop;

	/**
	 * Read once in the static block below, so later changes to the bar sizes are not picked up.
	 */
	private static final int softKeyHeight;

	/**
	 * Rows whose y lies above this are neither wrapped nor drawn by drawWrappedText.
	 */
	private static final int viewTop;

	/**
	 * An index equal to pages.length selects fallbackPage in loadPage.
	 */
	private int pageIndex;

	private final int styleIndex;

	private final Advert[] pages;

	private final Advert fallbackPage;

	private String heading;

	private String headerText;

	/**
	 * Cache of body rows already wrapped, in row order; loadPage replaces it, so every page is
	 * wrapped afresh.
	 */
	private Vector lines;

	/**
	 * A one-element array holding the body text not yet wrapped; drawWrappedText cuts rows off its
	 * front in place.
	 */
	private String[] bodyLines;

	/**
	 * linkTexts and linkTargets are parallel arrays of linkCount entries, at most three.
	 */
	private String[] linkTexts;

	private String[] linkTargets;

	private int linkCount;

	private Image image;

	private boolean inLinkMode;

	/**
	 * An estimate from character count, not a count of wrapped rows; at least 1.
	 */
	private int totalRows;

	/**
	 * Used as the divisor in drawScrollbar, so loadPage keeps it at 1 or more.
	 */
	private int totalHeight;

	private int visibleRows;

	/**
	 * Set by drawWrappedText when the text ends above the soft-key bar; the scroller then stops
	 * moving the text and moves into the links.
	 */
	private boolean scrollEnd;

	/**
	 * -1 shows no panel, 0 shows only the scroll hint row, and 1 to linkCount highlights that
	 * link, counted from 1.
	 */
	private int selectedLink;

	private int bgColor;

	/**
	 * Equals contentTop at the top of the page and decreases as the text scrolls up.
	 */
	private int scrollY;

	/**
	 * Grows with each scroller step on narrow screens to shorten the delay; reset when a scroller
	 * thread starts.
	 */
	private static int frameCounter;

	private static boolean autoScroll;

	/** The latest scroller thread; an older one ends when it sees a newer one. */
	private static volatile Thread scrollThread;

	/**
	 * True moves the content back toward contentTop and out of the link panel; false moves further
	 * into the text and then into the links.
	 */
	private static boolean scrollDown;

	/**
	 * Used for the heading, not for the body, which is drawn in AppSettings.smallFont.
	 */
	private Font bodyFont;

	static {
		softKeyHeight = Ui.getSoftkeyBarHeight();
		viewTop = Ui.getStatusBarHeight();
	}

	/**
	 * The parent supplies the pages, the style index and the header text; page may equal the page
	 * count to show the fallback, and a null asFont keeps the bold font.
	 */
	public ArticlePage(EditionReader app, BaseScreen parent, Advert fallback, int page, Font asFont) {
		super();
		this.dirty = true;
		this.screenWidth = BaseCanvas.getScreenWidth();
		this.contentHeight = 0;
		this.imageWidth = 68;
		this.imageHeight = 58;
		this.contentTop = Ui.computeMenuHeight(this.screenWidth);
		this.scrollY = this.contentTop;
		this.linkCount = 0;
		this.inLinkMode = false;
		this.totalRows = 0;
		this.totalHeight = 0;
		this.visibleRows = 0;
		this.scrollEnd = false;
		this.selectedLink = -1;
		this.bodyFont = AppSettings.boldFont;
		this.app = app;
		this.pages = parent.getPages();
		this.styleIndex = parent.getScreenId();
		this.pageIndex = page;
		this.headerText = parent.getHeading();
		this.fallbackPage = fallback;
		if (asFont != null) {
			this.bodyFont = asFont;
		}
		this.loadPage();
	}

	private void loadPage() {
		final Advert rec = (this.pageIndex < this.pages.length)? this.pages[this.pageIndex] : this.fallbackPage;
		this.selectedLink = -1;
		this.screenHeight = BaseCanvas.getScreenHeight();
		// The scrolling area lies between contentTop and the soft-key bar.
		this.contentHeight = this.screenHeight - softKeyHeight - this.contentTop;
		this.bgColor = EditionReader.host.getLinkBarColors()[this.styleIndex];
		this.heading = (rec.getTitle() == null)? "" : rec.getTitle();
		// Held in an array so drawWrappedText can shorten the text in place as it wraps rows.
		this.bodyLines = new String[] { (rec.getName() == null)? "" : rec.getName() };
		final int charCount = this.bodyLines[0].length();

		this.lines = new Vector(100);

		this.scrollY = this.contentTop;

		this.image = null;
		// Regular pages try the image first; the next block tries again whenever the image is
		// still null, which includes the fallback page and a first try that ran out of memory.
		if (this.pageIndex < this.pages.length) {
			try {
				this.image = rec.getScaledImage(this.screenWidth);
			} catch (OutOfMemoryError ex) {
				this.image = null;
				System.gc();
			}
		}
		try {
			if (this.image == null) {
				this.image = rec.getScaledImage(this.screenWidth);
			}
		} catch (OutOfMemoryError ex) {
			this.image = null;
			System.gc();
		}

		if (this.image != null) {
			this.imageWidth = this.image.getWidth();
			this.imageHeight = this.image.getHeight();
		}

		// The row count is estimated from the width of "a"; for example 600 characters of width 6
		// on a 240 px screen give 3600 / 231 = 15 rows.
		if (charCount > 0) {
			final int charWidth = AppSettings.smallFont.stringWidth("a");
			final int textAreaWidth = this.screenWidth - 9;
			this.totalRows = charCount * charWidth / textAreaWidth;

			this.totalHeight = AppSettings.smallFontHeight * this.totalRows;
			if (this.totalHeight <= 0) {
				this.totalHeight = 1;
			}
			if (this.totalRows <= 0) {
				this.totalRows = 1;
			}
		} else {
			this.totalHeight = (this.totalRows = 1);
		}

		// drawScrollbar compares this with totalRows to decide whether to show the bar.
		this.visibleRows = this.contentHeight / AppSettings.smallFontHeight;

		final String[] rawLinkTexts = rec.getTitles();
		final ArchiveReader archive = this.app.loadEdition(false);
		final String[] defaultLinkTexts = archive.names;
		final Vector filteredTexts = new Vector(3);
		final Vector filteredTargets = new Vector(3);
		// Each of the three slots uses the record's own title with getTextAt(i) as target, or
		// else, on regular pages only, the edition's default name and value for that slot; empty
		// slots are dropped, so titles {"A",""} with defaults {"x","y","z"} give A and y.
		for (int i = 0; i < 3; ++i) {
			if (rawLinkTexts.length > i && !"".equals(rawLinkTexts[i])) {
				filteredTexts.addElement(rawLinkTexts[i]);
				filteredTargets.addElement(rec.getTextAt(i));
			} else if (this.pageIndex < this.pages.length && defaultLinkTexts.length > i && !"".equals(defaultLinkTexts[i])) {
				filteredTexts.addElement(archive.names[i]);
				filteredTargets.addElement(archive.values[i]);
			}
		}

		this.linkCount = filteredTexts.size();
		this.linkTexts = new String[this.linkCount];
		this.linkTargets = new String[this.linkCount];
		filteredTexts.copyInto(this.linkTexts);
		filteredTargets.copyInto(this.linkTargets);
		this.dirty = true;

		System.gc();
	}

	public final void draw(final Graphics g) {
		// While Ui.drawLoading draws instead, dirty stays set so the full screen is repainted
		// afterwards.
		if(Ui.drawLoading(g, EditionReader.host.getFirstColor(), EditionReader.host.getTextColor())) {
			this.dirty = true;
			return;
		}
		if (this.dirty) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);

			this.app.getRenderer().drawHeaderWithText(g, this.styleIndex, this.screenWidth, this.headerText);

			this.app.getRenderer().drawSoftKeysBar(g, this.screenWidth, this.screenHeight - softKeyHeight,
					"Next", "Back");
			this.dirty = false;
		}
		try{

		// The clip keeps the scrolled content off the header and the soft-key bar.
		g.setClip(0, this.contentTop, this.screenWidth, this.contentHeight);
		g.setColor(EditionReader.host.getBackgroundColor());
		g.fillRect(0, this.contentTop, this.screenWidth, this.screenHeight);
		g.setColor(0);

		// Wide images are centred with the heading placed below them
		boolean wideImage = false;
		if (this.image != null) {
			// Images wider than 100 px push the body down by two bold-font rows, the room given to
			// the heading beneath them.
			if (this.imageWidth > 100) {
				wideImage = true;
			}
			if (wideImage) {
				final int imgX = (this.screenWidth - this.imageWidth) / 2;
				g.drawImage(this.image, imgX, this.scrollY + 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawRect(imgX, this.scrollY + 2, this.imageWidth - 1,
						this.imageHeight - 1);
			} else {
				g.drawImage(this.image, 2, this.scrollY + 2, Graphics.TOP
                        | Graphics.LEFT);
				g.drawRect(2, this.scrollY + 2, this.imageWidth - 1,
						this.imageHeight - 1);
			}
		}

		g.setColor(EditionReader.host.getTextColor());

		if (wideImage) {
			Ui.drawWrappedTextInColor(this.heading, g, this.bodyFont, 2, 4 + this.imageHeight + this.scrollY, this.screenWidth - 3, AppSettings.boldFontHeight * 2, EditionReader.host.getTextColor());
		} else {
            // Beside a 68 px image on a 240 px screen the heading starts at x 72 and is 165 px
            // wide.
            final int headlineXOffset = imageWidth + 4;
            final int headlineWidth = screenWidth - imageWidth - 4 - 3;

			Ui.drawWrappedTextInColor(this.heading, g, this.bodyFont, headlineXOffset, this.scrollY + 2, headlineWidth, this.imageHeight, EditionReader.host.getTextColor());
		}
		// The body starts 4 px below the image and runs down to the top of the soft-key bar.
		drawWrappedText(g, AppSettings.smallFont, this.lines, this.bodyLines, 0, 2, 4 + this.imageHeight + this.scrollY + (wideImage?AppSettings.boldFontHeight * 2 : 0), this.screenWidth - 3, this.screenHeight - softKeyHeight);
		// A selected link shows the four-row link panel; selectedLink 0 shows only the hint row.
		if (this.selectedLink > 0) {
			drawLinks(g, this.selectedLink, this.screenHeight - softKeyHeight - AppSettings.smallFontHeight * 4);
		} else if (this.selectedLink > -1) {
			drawScrollHint(g, this.screenHeight - softKeyHeight - AppSettings.smallFontHeight);
		}
		// drawLinks leaves the clip on the soft-key bar
		g.setClip(0, this.contentTop, this.screenWidth, this.contentHeight);
		drawScrollbar(g);
		}catch (OutOfMemoryError err){
			System.gc();	
		}
	}

	/**
	 * Steps down from startY one row at a time until maxY, reusing cached rows and wrapping new
	 * ones from src[0] only when a row is reached, so long text is wrapped as the user scrolls.
	 */
	private void drawWrappedText(final Graphics g, final Font font, final Vector lines, final String[] src, final int skipRows, final int x, final int startY, final int width, final int maxY) {
		try{	
		int rowIndex = 0;
		int yPos = startY;
		final int rowHeight = font.getHeight();
		// Cleared on every paint, so scrollEnd reflects only the current scroll position.
		this.scrollEnd = false;
		g.setFont(font);
		while (yPos <= maxY) {
			String rowText = null;
			if (yPos >= viewTop) {
				if (lines.size() > rowIndex) {
					rowText = (String) lines.elementAt(rowIndex);
				} else {
					if (src != null && src[0] != null
							&& src[0].length() > 0) {
						rowText = ArticlePage.wrapLine(src[0], width, font);
						if (rowText == null) {
							// only blanks are left: the text has ended
							this.scrollEnd = true;
							return;
						}
						lines.addElement(rowText);
						// The row may end with its space or line break; the drawString call trims
						// it.
						src[0] = src[0].substring(rowText.length());
					} else {
						this.scrollEnd = true;
						return;
					}
				}
			}
			if (rowIndex >= skipRows && yPos >= viewTop) {
				g.drawString(rowText.trim(), x, yPos, Graphics.TOP | Graphics.LEFT);
			}
			yPos += rowHeight;
			++rowIndex;
		}
		}catch (OutOfMemoryError err){
			System.gc();	
		}
	}

	// Returns the next line of src that fits maxWidth, breaking at a newline, a space or a character
	private static String wrapLine(final String src, final int maxWidth, final Font font) {
		// A null result means only blanks remain and tells drawWrappedText that the text has
		// ended.
		if (src == null || src.trim().length() == 0) {
			return null;
		}
		if (font.stringWidth(src) <= maxWidth && src.indexOf('\n') == -1
				&& src.indexOf('\r') == -1) {
			return src;
		}
		// A newline is looked for first, then a carriage return; the segment includes the break
		// only if it fits, else word wrapping is used.
		int breakPos = src.indexOf('\n');
		if (breakPos == -1) {
			breakPos = src.indexOf('\r');
		}
		if (breakPos != -1) {
			final String segment = src.substring(0, breakPos + 1);
			if (font.stringWidth(segment) < maxWidth) {
				return segment;
			}
		}
		// result trails accumulated by one word, so it holds the words that fit; for "one two
		// three" where "one two three" is too wide, the loop yields "one two " and leaves "three"
		// for the next row, because a last word without a following space is never taken here.
		String result = "";
		String accumulated = "";
		int lastSpacePos = 0;
		final StringBuffer sb = new StringBuffer(64);
		while (font.stringWidth(accumulated) < maxWidth) {
			result = sb.toString();
			final int spacePos = src.indexOf(' ', lastSpacePos);
			if (spacePos == -1) {
				break;
			}
			final String word = src.substring(lastSpacePos, spacePos + 1);
			sb.append(word);
			lastSpacePos = spacePos + 1;
			accumulated = sb.toString();
		}
		// If the first word alone is too wide, the row is cut character by character instead,
		// starting again from an empty buffer.
		if (result.length() == 0 && src.length() > 0) {
			// result again trails by one character, giving the longest prefix narrower than
			// maxWidth.
			int ci = 0;
			accumulated = "";
			sb.setLength(0);
			while (ci < src.length() && font.stringWidth(accumulated) < maxWidth) {
				result = sb.toString();
				sb.append(src.charAt(ci++));
				accumulated = sb.toString();
			}
		}
		return result;
	}

	private void drawScrollbar(final Graphics g) {
		// The scrolled distance becomes a percentage of totalHeight mapped onto a track of
		// contentHeight - 10 for a 10 px thumb; 300 of 600 px with contentHeight 250 puts the
		// thumb at 120, clamped to the track end.
		final int scrolledPixels = this.contentTop - this.scrollY;
		final int scrolledPercent = scrolledPixels * 100 / this.totalHeight;
		final int scrollStart = scrolledPercent * (this.contentHeight - 10) / 100;
		if (this.totalRows > this.visibleRows) {
			g.setColor(11184810);
			g.fillRect(this.screenWidth - 3, this.contentTop, 3, this.contentHeight);
			g.setColor(0);
			int thumbY = scrollStart;
			if (thumbY > this.contentHeight - 10) {
				thumbY = this.contentHeight - 10;
			}
			g.fillRect(this.screenWidth - 3, thumbY + this.contentTop, 3, 10);
		}
	}

	/**
	 * type is the 1-based selected link; the panel holds the hint row at startY and one row per
	 * link below it, and the row at y + type * lineHeight is highlighted.
	 */
	private void drawLinks(final Graphics g, final int type, final int startY) {
		final int y = startY;
		final int lineHeight = AppSettings.smallFontHeight;
		g.setColor(this.bgColor);
		g.fillRect(0, y, this.screenWidth, lineHeight * 4);
		drawScrollHint(g, startY);
		try {
			Font font = AppSettings.boldFont;
			// On screens under 200 px the small font is used for every link when any text is wider
			// than the screen minus 18 px.
			if (this.screenWidth < 200) {
				for (int li = 0; li < this.linkCount; ++li) {
					if (font.stringWidth(this.linkTexts[li]) > this.screenWidth - 18) {
						font = AppSettings.smallFont;
						break;
					}
				}
			}
			g.setColor(16777215);
			g.fillRect(0, y + type * lineHeight, this.screenWidth, AppSettings.smallFontHeight);
			g.setColor(0);
			g.setFont(font);

			final Image[] iconImages = Ui.loadLinkIcons(this.linkTargets);
			for (int i = 0; i < this.linkCount; ++i) {
				int xPos = 8;
				try {
					if (iconImages != null && iconImages.length > i
							&& iconImages[i] != null) {
						// An icon moves that link's text from x 8 to x 18 and is centred in its
						// row.
						xPos = 18;
						final int iy = y + (i + 1) * lineHeight + (lineHeight - iconImages[i].getHeight())
								/ 2;
						g.drawImage(iconImages[i], 3, iy, Graphics.TOP
								| Graphics.LEFT);
					}
				} catch (Throwable t) {}
				try {
					g.drawString(this.linkTexts[i], xPos, y + (i + 1) * lineHeight + 1, Graphics.TOP
                            | Graphics.LEFT);
				} catch (Throwable t2) {}
			}
		} catch (Throwable t3) {}
		// The soft-key bar is redrawn with a label for the selected link's target in place of
		// "Next".
		final int barHeight = Ui.getSoftkeyBarHeight();
		final int barY = BaseCanvas.getScreenHeight() - barHeight;
		g.setClip(0, barY, this.screenWidth, barHeight);
		app.getRenderer().drawSoftKeysBar(g, this.screenWidth, barY,
                Ui.getLinkLabel(this.linkTargets[type - 1]), "Back");
	}

	private void drawScrollHint(final Graphics g, final int y) {
		// Both the hint colour and the link bar colour are chosen by styleIndex.
		g.setColor(EditionReader.host.getScrollHintColors()[this.styleIndex]);
		g.fillRect(0, y, this.screenWidth, AppSettings.smallFontHeight);
		g.setColor(16777215);
		g.setFont(AppSettings.boldFont);
		g.drawString("Scroll down for links", 8, y + 1, Graphics.TOP
				| Graphics.LEFT);
	}

	protected final void handleKeyRepeat(final int keyCode) {
		// Held keys repeat only while inLinkMode is set.
		if (this.inLinkMode) {
			handleKeyPress(keyCode);
		}
	}

	protected final void handleKeyPress(final int keyCode) {
		// 100 and 101 start the scroller in opposite directions, 102 and 103 turn the page through
		// app, 104 and 105 call openNext, and 106 clears the banner and frees memory.
		switch (Ui.mapKeyToAction(keyCode)) {
		case 100:
			ArticlePage.scrollDown = true;
			ArticlePage.autoScroll = true;
			// Every press starts a new scroller; publishing it in scrollThread ends any older one
			// at its next loop check.
			this.startScrollThread();
			break;
		case 101:
			ArticlePage.scrollDown = false;
			ArticlePage.autoScroll = true;
			this.startScrollThread();
			break;		
		case 103:
			if (AppSettings.enabled) {
				EditionReader.host.clearBanner();
			}
			app.nextPage();
			break;
		case 102:
			if (AppSettings.enabled) {
				EditionReader.host.clearBanner();
			}
			app.previousPage();
			break;
		case 104:
		case 105:
			if (!this.inLinkMode && AppSettings.enabled) {
				EditionReader.host.clearBanner();
			}
			this.openNext();
			break;
		case 106:
			EditionReader.host.clearBanner();
			EditionReader.releaseMemory();
			break;
		}
	}

	// Scrolls the text and moves through the link bar until scrolling is stopped
	private void startScrollThread() {
		// The flags are static, so they are shared by every page and every scroller thread.
		// stopAutoScroll, reaching a link above 0, or a newer scroller ends the loop.
		final Thread scroller = new Thread() {
			public final void run() {
				ArticlePage.frameCounter = 0;
				while (ArticlePage.autoScroll && ArticlePage.scrollThread == this) {
					// Leaving link 1 moves the content back three rows and leaving 0 moves it back
					// one, undoing the shifts made on the way in; after that the text moves 10 px
					// per step and snaps to contentTop.
					if (ArticlePage.scrollDown) {
						if (ArticlePage.this.selectedLink > 1) {
							--ArticlePage.this.selectedLink;							
						} else if (ArticlePage.this.selectedLink == 1) {
							--ArticlePage.this.selectedLink;
							ArticlePage.this.dirty = true;
							ArticlePage.this.scrollY += AppSettings.smallFontHeight * 3;
						} else if (ArticlePage.this.selectedLink == 0) {
							--ArticlePage.this.selectedLink;
							ArticlePage.this.dirty = true;	
							ArticlePage.this.scrollY += AppSettings.smallFontHeight;
						} else if (ArticlePage.this.scrollY < ArticlePage.this.contentTop - 10) {
							ArticlePage.this.scrollY += 10;
						} else {
							ArticlePage.this.scrollY = ArticlePage.this.contentTop;
							ArticlePage.this.dirty = true;
						}
					} else if (!ArticlePage.this.scrollEnd) {
						if (ArticlePage.this.scrollY == ArticlePage.this.contentTop) {
							ArticlePage.this.dirty = true;
						}
						ArticlePage.this.scrollY -= 10;
					} else if (ArticlePage.this.selectedLink == -1 && ArticlePage.this.linkCount > 0) {
						++ArticlePage.this.selectedLink;
						ArticlePage.this.scrollY -= AppSettings.smallFontHeight;
					} else if (ArticlePage.this.selectedLink == 0) {
						++ArticlePage.this.selectedLink;
						ArticlePage.this.scrollY -= AppSettings.smallFontHeight* 3;
					} else if (ArticlePage.this.selectedLink > 0 && ArticlePage.this.selectedLink < ArticlePage.this.linkCount) {
						++ArticlePage.this.selectedLink;
					}
					// The repaint is serviced at once, so scrollEnd is updated before the next
					// step reads it.
					MMobi.getCanvas().repaint();
					MMobi.getCanvas()
							.serviceRepaints();
					try {
						// Wide screens step every 10 ms; narrow ones wait 60 ms for 16 steps (1040
						// in the counter), 40 ms for 32 more (2000), then 10 ms.
						if (ArticlePage.this.screenWidth > 230) {
							Thread.sleep(10L);
						} else if (ArticlePage.frameCounter < 1000) {
							Thread.sleep(60L);
							ArticlePage.frameCounter += 65;
						} else if (ArticlePage.frameCounter < 2000) {
							Thread.sleep(40L);
							ArticlePage.frameCounter += 30;
						} else {
							Thread.sleep(10L);
						}
					} catch (InterruptedException ex) {}
					// Any step that leaves a link selected ends the loop, so inside the link panel
					// each key press moves one link.
					if (ArticlePage.this.selectedLink > 0) {
						ArticlePage.autoScroll = false;
					}
				}
			}
		};
		// Set before start so the new thread's loop condition holds from its first check.
		ArticlePage.scrollThread = scroller;
		scroller.start();
	}

	/**
	 * Clears the shared flag, which stops whichever scroller is running.
	 */
	protected final void stopAutoScroll() {
		ArticlePage.autoScroll = false;
	}

	private void openNext() {
		// The click is logged with the link index counted from 0, then its target is opened.
		if (this.selectedLink > 0) {
			System.gc();
			this.app.adManager.logLinkClick(this.styleIndex, this.pageIndex, this.selectedLink - 1, EditionReader.getPageCount(),
					this.pages.length + 1);
			this.app.openLink(this.linkTargets[this.selectedLink - 1]);
			return;
		}
		// The index wraps around; with a fallback the extra slot is included, so with four pages 3
		// goes to 4, the fallback, and 4 goes to 0.
		if (this.fallbackPage == null) {
			this.pageIndex = ++this.pageIndex % this.pages.length;
		} else {
			this.pageIndex = ++this.pageIndex % (this.pages.length + 1);
		}
		this.app.adManager.logPageView(this.styleIndex, this.pageIndex, EditionReader.getPageCount(),
				this.pages.length + 1);
		this.loadPage();
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
	}

	/**
	 * Only the sizes change here; contentTop and the rows already wrapped into lines are kept.
	 */
	protected final void onSizeChanged(final int scrWidth, final int scrHeight) {
		this.screenHeight = scrHeight;
		this.contentHeight = this.screenHeight - this.contentTop - softKeyHeight;
		this.screenWidth = scrWidth;
		this.dirty = true;
		MMobi.getCanvas().repaint();
	}

	/**
	 * Showing the page again forces a full repaint of header and soft keys.
	 */
	protected final void onShow() {
		this.dirty = true;
		MMobi.getCanvas().repaint();
	}
}
