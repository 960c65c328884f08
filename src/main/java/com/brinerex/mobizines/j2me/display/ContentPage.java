/*
 * Shows one Edition from the parent Panel's page array, or an extra item placed after its end, as
 * a scrolling page with a heading, an image, a title, wrapped body text and a links section.
 * loadContent builds the per-page state: the text, the image, the links, and the line and scroll
 * estimates. advance either opens the selected link or steps pageIndex round the items and
 * reloads. paint rebuilds the heading and soft keys only while needsRedraw is set, then redraws
 * the content area at scrollOffset; drawText wraps the body lazily and sets atEnd. Scroll keys
 * start a thread that shifts scrollOffset or selectedLink and repaints until the static scrolling
 * flag is cleared or a newer scroller thread replaces it.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.Controller;
import com.brinerex.mobizines.j2me.Edition;
import com.brinerex.mobizines.j2me.Panel;
import com.brinerex.mobizines.j2me.SessionData;
import com.brinerex.mobizines.j2me.Settings;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a content page: a title, an optional image, wrapped body text
 * and up to three links.
 */
public final class ContentPage extends Screen {

	private final Controller app;

	/**
	 * While true, the next paint clears the whole screen and redraws heading and soft keys;
	 * otherwise only the content area is repainted.
	 */
	private boolean needsRedraw = true;
	private int width;
	private int height;
	private int contentHeight;
	/**
	 * Default layout box for the image area, used when no image loads; loadContent replaces it
	 * with the real image size, and sets it back for a page without an image.
	 */
	private int imageWidth = 68;
	private int imageHeight = 58;
	private int lineHeight;
	private static final int softKeyBarHeight = DisplayUtil.getSoftKeyBarHeight();
	private static final int contentTop = DisplayUtil.getContentTop();
	private int pageIndex;
	private final int themeIndex;
	private int highlightColor;
	/**
	 * Y of the top of the scrolled content: starts at lineHeight, just under the heading, and
	 * shrinks as the page scrolls toward its end.
	 */
	private int scrollOffset;
	private final Edition[] items;
	private final Edition extraItem;
	private String title;
	private String heading;
	/**
	 * Cache of body lines already wrapped, grown by drawText only as far as the page has been
	 * drawn.
	 */
	private Vector wrappedLines;
	/**
	 * One-element array holding the body text not yet wrapped; drawText shortens element 0 in
	 * place.
	 */
	private String[] bodyLines;
	private String[] linkLabels;
	private String[] linkUrls;
	private int linkCount = 0;
	private Image image;
	private boolean linksShown = false;
	/**
	 * totalLines is an estimate of body lines; scrollStep is its pixel height and scales the
	 * scrollbar; visibleLines is how many plain lines fit the content area.
	 */
	private int totalLines = 0;
	private int scrollStep = 0;
	private int visibleLines = 0;
	private boolean atEnd = false;
	/**
	 * -1 hides the links section, 0 shows only the "Scroll down for links" strip, and 1..linkCount
	 * highlights that link.
	 */
	private int selectedLink = -1;
	/**
	 * Static, so these are shared by every instance and by the scroller thread; scrollPosition
	 * measures how long a scroll has run, to shorten the delays.
	 */
	private static boolean scrolling = false;
	private static boolean scrollDown = false;
	private static int scrollPosition = 0;
	/** The latest scroller thread; an older one leaves its loop when it sees it is replaced. */
	private static Thread scroller;

	private Font font;

	/** Creates a new instance */
	public ContentPage(Controller app, Panel parent, Edition extra,
			int pageIndex, Font font) {
		this.width = Screen.getScreenWidth();
		this.lineHeight = DisplayUtil.getHeaderHeight(width);
		this.scrollOffset = lineHeight;
		this.app = app;
		this.items = parent.getPages();
		this.themeIndex = parent.getScreenId();
		this.pageIndex = pageIndex;
		this.heading = parent.getHeading();
		this.extraItem = extra;
		// A null font argument keeps the bold default.
		this.font = Settings.boldFont;
		if (font != null)
			this.font = font;
		loadContent();
	}

	private void loadContent() {
		// pageIndex equal to items.length selects extraItem; advance reaches that index only when
		// extraItem is non-null.
		Edition item = pageIndex < items.length ? items[pageIndex] : extraItem;
		selectedLink = -1;

		height = Screen.getScreenHeight();
		contentHeight = height - softKeyBarHeight - lineHeight;
		// The highlight colour is taken from the host's heading colour table at this panel's
		// screen id.
		highlightColor = Controller.host.getHeading()[themeIndex];
		title = item.getName() != null ? item.getName() : "";
		// Body text is wrapped in an array so drawText can consume it in place.
		bodyLines = new String[1];
		bodyLines[0] = item.getTitle() != null ? item.getTitle() : "";
		int textLength = bodyLines[0].length();
		wrappedLines = new Vector(100);
		// Clearing the cache and scrollOffset makes a newly loaded page start at the top.
		scrollOffset = lineHeight;
		this.image = null;
		// Only items from the array try a thumbnail; the extra item and any failed thumbnail fall
		// through to the scaled image.
		if (pageIndex < items.length) {
			try {
				image = item.getThumbnail();
			} catch (OutOfMemoryError ex) {
				image = null;
				System.gc();
			}
		}
		try {
			// If there is no thumb image, fetch the scaled image
			if (image == null) {
				image = item.getScaledImage(width);
			}
		}
		catch (OutOfMemoryError ex) {
			image = null;
			System.gc();
		}
		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		} else {
			imageWidth = 68;
			imageHeight = 58;
		}
		// Estimates lines as text length times the width of "a" over the usable width: 300 chars,
		// 6 px, width 240 gives 1800 / 231 = 7 lines. Both values are clamped to at least 1, so
		// drawScrollbar never divides by zero.
		if (textLength > 0) {
			int charWidth = Settings.plainFont.stringWidth("a");
			totalLines = (textLength * charWidth) / (width - 9);
			scrollStep = totalLines * Settings.plainFontHeight;
			if (scrollStep <= 0) {
				scrollStep = 1;
			}
			if (totalLines <= 0) {
				totalLines = 1;
			}
		} else {
			totalLines = 1;
			scrollStep = 1;
		}
		visibleLines = contentHeight / Settings.plainFontHeight;
		String[] textNames = item.getTitles();
		SessionData data = app.loadSession(false);
		String[] keys = data.names;
		Vector linkLabelVector = new Vector(3);
		Vector linkUrlVector = new Vector(3);

		// Up to three link slots: slot i uses the item's title and text when the title is
		// non-empty, otherwise, for array pages only, the session's name and value at i. Slots
		// with neither are skipped, so linkCount is 0 to 3.
		for (int i = 0; i < 3; i++) {
			if (textNames.length > i && !"".equals(textNames[i])) {
				linkLabelVector.addElement(textNames[i]);
				linkUrlVector.addElement(item.getTextAt(i));
			} else if (pageIndex < items.length && keys.length > i
					&& !"".equals(keys[i])) {
				linkLabelVector.addElement(data.names[i]);
				linkUrlVector.addElement(data.values[i]);
			}
		}

		// Labels and URLs are copied into arrays of equal length so the same index pairs them.
		linkCount = linkLabelVector.size();
		linkLabels = new String[linkCount];
		linkUrls = new String[linkCount];
		linkLabelVector.copyInto(linkLabels);
		linkUrlVector.copyInto(linkUrls);
		needsRedraw = true;

		System.gc();
	}

	public final void paint(Graphics g) {
		// While the overlay is painted, needsRedraw is set so the full frame is rebuilt once it
		// closes.
		if (DisplayUtil.paintOverlay(g, Controller.host.getScreenId(), Controller.host
				.isOverlayShown()))
			needsRedraw = true;
		else {
			if (needsRedraw) {
				g.setClip(0, 0, width, height);
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);

				app.getRenderer().drawHeading(g, themeIndex, width, heading);
				app.getRenderer().drawSoftKeys(g, width, height - softKeyBarHeight, "Next", "Back");
				needsRedraw = false;
			}
			try {
				// Clipping to the band between heading and soft key bar keeps scrolled content
				// from painting over either.
				g.setClip(0, lineHeight, width, contentHeight);
				g.setColor(Controller.host.getBackgroundColor());
				g.fillRect(0, lineHeight, width, height);
				g.setColor(0x000000);

				// Images wider than 100 px are centred with the title in two bold lines below;
				// narrower ones sit at the left with the title beside them in an image-high box.
				boolean bigImage = false;
				if (image != null) {
					if(imageWidth > 100) {
						bigImage = true;
					}
					if(bigImage) {
						int ix = (width - imageWidth) / 2;
						g.drawImage(image, ix, 2 + scrollOffset, Graphics.TOP
								| Graphics.LEFT);
						g.drawRect(ix, 2 + scrollOffset, imageWidth - 1,
								imageHeight - 1);

					} else {
						g.drawImage(image, 2, 2 + scrollOffset, Graphics.TOP
								| Graphics.LEFT);
						g.drawRect(2, 2 + scrollOffset, imageWidth - 1,
								imageHeight - 1);
					}
				}
				g.setColor(Controller.host.getForegroundColor());
				if(bigImage) {
					DisplayUtil.drawColoredTextBlock(title, g, font, 2, imageHeight + 4 + scrollOffset, width - 3,
							Settings.boldFontHeight<<1, Controller.host.getForegroundColor());
				} else {
					DisplayUtil.drawColoredTextBlock(title, g, font, 4 + imageWidth, 2 + scrollOffset, width -
							imageWidth - 4 - 3, imageHeight,
							Controller.host.getForegroundColor());
				}
				// The body starts below the image, plus the two title lines in the big-image
				// layout.
				drawText(g, Settings.plainFont, wrappedLines, bodyLines, 0,
						2, imageHeight + 4 + scrollOffset + (bigImage ? (Settings.boldFontHeight<<1) : 0), width - 3, height
								- softKeyBarHeight);
				// A selected link draws the full panel, four plain lines tall, above the soft
				// keys; selectedLink 0 draws only the header strip.
				if (selectedLink > 0) {
					drawLinks(g, selectedLink, height - softKeyBarHeight - Settings.plainFontHeight * 4);
				}
				else if (selectedLink > -1) {
					drawLinksHeader(g, height - softKeyBarHeight - Settings.plainFontHeight);
				}
				drawScrollbar(g);
			} catch (OutOfMemoryError ex) {
				System.gc();
			}
		}
	}

	/**
	 * Steps down from firstTop one font height at a time until past height. Each line index reads
	 * wrappedLines if cached, or otherwise wraps more of pendingTextLines[0] and appends it. Lines
	 * above contentTop are skipped undrawn.
	 */
	private void drawText(Graphics g, Font plainFont, Vector wrappedTextLines,
			String[] pendingTextLines, int i, int firstLeft, int firstTop,
			int width, int height) {
		try {
			boolean doScanTextLines = (pendingTextLines != null && pendingTextLines[0] != null);

			int length = 0;
			int nextTop = firstTop;
			int lineHeight = plainFont.getHeight();
			atEnd = false;
			g.setFont(plainFont);
			while (nextTop <= height) {
				String wrappedLine = null;
				String pendingTextLine;
				if (nextTop < contentTop) {
					// lines above the content area are neither wrapped nor drawn
				} else if (wrappedTextLines.size() > length) {
					wrappedLine = (String) wrappedTextLines.elementAt(length);
				} else if (!doScanTextLines
						|| pendingTextLines[0].length() <= 0) {
					// Cache and pending text are both used up, so atEnd tells the scroller to move
					// on to the links.
					atEnd = true;
					return;
				} else {
					pendingTextLine = pendingTextLines[0];
					wrappedLine = wrapLine(pendingTextLine, width,
							plainFont);
					if (wrappedLine != null) {
						wrappedTextLines.addElement(wrappedLine);
						// The rest of the text after the wrapped prefix becomes the new pending
						// text.
						pendingTextLines[0] = pendingTextLine
								.substring(wrappedLine.length());
					} else {
						// Only whitespace is left, so the body is at its end as well.
						atEnd = true;
						return;
					}
				}
				// The line is trimmed to drop the trailing space or line break that wrapLine keeps
				// in the prefix.
				if (length >= i && nextTop >= contentTop) {
					g.drawString(wrappedLine.trim(), firstLeft, nextTop,
							Graphics.LEFT | Graphics.TOP);
				}
				nextTop += lineHeight;
				length++;
			}
		} catch (OutOfMemoryError ex) {
			System.gc();
		}
	}

	/**
	 * Returns a prefix of text to show as one line, so the caller can cut it off by length. This
	 * is the whole text if it fits and has no line break, or text up to and including the first
	 * '\n' (else '\r') if that fits. Otherwise it is the longest run of space-ended words narrower
	 * than width; failing that, as many characters as fit.
	 */
	private static String wrapLine(String text, int width, Font font) {
		if (text == null || text.trim().length() == 0)
			return null;
		if (font.stringWidth(text) <= width && text.indexOf('\n') == -1
				&& text.indexOf('\r') == -1)
			return text;
		int index = text.indexOf('\n');
		String line;
		if (index != -1) {
			line = text.substring(0, index + 1);
			if (font.stringWidth(line) < width) {
				return line;
			}
		} else {
			index = text.indexOf('\r');
		}
		if (index != -1) {
			line = text.substring(0, index + 1);
			if (font.stringWidth(line) < width) {
				return line;
			}
		}
		line = "";
		StringBuffer term = new StringBuffer(64);
		int length = 0;
		int i = 0;
		// line always holds the words before the last append. With "one two three" and room only
		// for "one two ", the loop finds no space after index 8 and returns "one two ".
		while (length < width) {
			line = term.toString();
			if ((index = text.indexOf(' ', i)) == -1) {
				break;
			}
			term.append(text.substring(i, ++index));
			i = index;
			length = font.stringWidth(term.toString());
		}

		// If a line could not be found,having width less than the screen size
		// that means we the text has big words. So we break it
		if (line.length() == 0 && text.length() > 0) {
			term.setLength(0);
			int j = 0;
			length = 0;
			while (j < text.length() && length < width) {
				line = term.toString();
				term.append(text.charAt(j++));
				length = font.stringWidth(term.toString());
			}
		}
		return line;
	}

	private void drawScrollbar(Graphics g) {
		// y is the number of pixels scrolled past the top.
		int y = lineHeight - scrollOffset;

		// The thumb offset is y as a percentage of scrollStep, applied to the track (contentHeight
		// minus the 10 px thumb). For y=50, scrollStep=200, contentHeight=250: 25% of 240 = 60.
		int posY = ((100 * y) / scrollStep * (contentHeight - 10)) / 100;
		if (totalLines > visibleLines) {
			g.setColor(0xAAAAAA);
			g.fillRect(width - 3, lineHeight, 3, contentHeight);
			g.setColor(0x000000);
			if (posY > (contentHeight - 10)) {
				posY = (contentHeight - 10);
			}
			g.fillRect(width - 3, lineHeight + posY, 3, 10);
		}
	}

	/**
	 * The header sits in the first of four rows and links fill rows 1 to 3, so row selectedLink is
	 * the highlighted link.
	 */
	private void drawLinks(Graphics g, int selectedLink, int top) {
		int linkHeight = Settings.plainFontHeight;
		g.setColor(this.highlightColor);
		g.fillRect(0, top, width, 4 * linkHeight);
		drawLinksHeader(g, top);
		try {
			Font linkFont = Settings.boldFont;
			// On screens under 200 px, one bold label wider than width minus 18 switches all
			// labels to the plain font.
			if (width < 200) {
				for (int i = 0; i < linkCount; i++) {
					if (linkFont.stringWidth(linkLabels[i]) > width - 18) {
						linkFont = Settings.plainFont;
						break;
					}
				}
			}

			g.setColor(0xffffff);
			g.fillRect(0, top + (selectedLink * linkHeight), width,
					Settings.plainFontHeight);
			g.setColor(0x000000);
			g.setFont(linkFont);
			for (int i = 0; i < linkCount; i++) {
				try {
					g.drawString(linkLabels[i], 8,
							top + linkHeight * (i + 1) + 1, Graphics.LEFT | Graphics.TOP);
				} catch (Throwable ex) {
				}

			}
		} catch (Throwable ex) {
		}

		// The content clip excludes the soft key bar, so it is reset here before the bar is
		// redrawn with a label taken from the selected link's URL.
		int softSize = DisplayUtil.getSoftKeyBarHeight();
		int l = Screen.getScreenHeight() - softSize; 
        g.setClip(0, l, width, softSize);
		app.getRenderer().drawSoftKeys(g, width, l, DisplayUtil.toSoftKeyLabel(linkUrls[selectedLink - 1]), "Back");
	}

	private void drawLinksHeader(Graphics g, int top) {
		g.setColor(Controller.host.getAccentColors()[themeIndex]);
		g.fillRect(0, top, width, Settings.plainFontHeight);
		g.setColor(0xffffff);
		g.setFont(Settings.boldFont);
		g.drawString("Scroll down for links", 8, top + 1, Graphics.LEFT | Graphics.TOP);
	}

	protected final void onKeyHeld(int key) {
		if (linksShown)
			handleKey(key);
	}

	protected final void handleKey(int key) {
		// Actions 100 and 101 choose a direction and start a scroller thread; 102 and 103 hand
		// over to the controller's previous or next page; 104 and 105 both call advance; 106
		// restarts the app.
		switch (DisplayUtil.toAction(key)) {
		case 100:			
			scrollDown = true;
			scrolling = true;
			startScrolling();
			break;
		case 101:
			scrollDown = false;
			scrolling = true;
			startScrolling();
			break;
		
		case 102:
			if (Settings.active)
				beforeAction();
			app.previousPage();
			break;
		case 103: {
			if (Settings.active)
				beforeAction();
			app.nextPage();
			break;
		}
		case 104:
			if (!linksShown && Settings.active)
				beforeAction();
			advance();
			break;
		case 105:
			if (!linksShown && Settings.active)
				beforeAction();
			advance();
			break;
		case 106:
			beforeAction();
			Controller.restartApp();
			break;
		}
	}

	private void startScrolling() {
		// Direction scrollDown walks back: from link n>1 to n-1, from link 1 to the header
		// (content shifts down three lines), from the header to hidden (one more line), then moves
		// content 10 px toward the top, snapping to lineHeight. The other direction mirrors this
		// once atEnd is set, so the offsets match the four-row panel.
		Thread scrollerThread = new Thread() {
			public final void run() {
				scrollPosition = 0;
				while (scrolling && scroller == Thread.currentThread()) {
					if (scrollDown) {
						if (selectedLink > 1) { // traversal of individual links items
							selectedLink--;
						} else if (selectedLink == 1) { // traversal of first link items
							selectedLink--;
							needsRedraw = true;
							scrollOffset += 3 * Settings.plainFontHeight;
						} else if (selectedLink == 0) { // traversal of 'scroll down' item
							selectedLink--;
							needsRedraw = true;
							scrollOffset += Settings.plainFontHeight;
						} else {
							if (scrollOffset < lineHeight - 10) { // simple scrolling of the content
								scrollOffset += 10;
							} else {
								scrollOffset = lineHeight;
								needsRedraw = true;
							}
						}
					}
					else { 
						if (!atEnd) {
							if (scrollOffset == lineHeight) {
								needsRedraw = true;
							}
							scrollOffset -= 10;
						} else if (selectedLink == -1 && linkCount > 0) {
							selectedLink++;
							scrollOffset -= Settings.plainFontHeight;
						} else if (selectedLink == 0) {
							selectedLink++;
							scrollOffset -= 3 * Settings.plainFontHeight;
						} else if (selectedLink > 0 && selectedLink < linkCount) {
							selectedLink++;
						}
					}
					((Canvas) MMobi.getCanvas()).repaint();
					((Canvas) MMobi.getCanvas()).serviceRepaints();
					// Screens wider than 230 px step every 10 ms. Others wait 60 ms for 16 steps
					// (to 1040), then 40 ms for 32 steps (to 2000), then 10 ms, so a held key
					// speeds up.
					try {
						if (width > 230) {
							Thread.sleep(10);
						}
						else if (scrollPosition < 1000) {
							Thread.sleep(60);
							scrollPosition += 65;
						}
						else if (scrollPosition < 2000) {
							Thread.sleep(40);
							scrollPosition += 30;
						}
						else {
							Thread.sleep(10);
						}
					}
					catch (InterruptedException ie) {
					}

					// stop scrolling once a link is selected
					if (selectedLink > 0) {
						// Stopping once a link is selected makes each later press move by one
						// link.
						scrolling = false;
					}
				}
			}
		};
		scroller = scrollerThread;
		scrollerThread.start();

	}

	protected final void stopScrolling() {
		scrolling = false;
	}

	/**
	 * With a link selected, records the link use and shows its URL, staying on the page. Otherwise
	 * moves to the next item round a cycle that includes the extra slot when present: with 4 items
	 * it goes 3, 4 (extra), 0.
	 */
	private void advance() {
		if (selectedLink > 0) {
			System.gc();
			int linkIndex = this.selectedLink - 1;
			app.syncManager
					.trackLink(this.themeIndex, this.pageIndex, linkIndex,
							Controller.getPageCount(), items.length + 1);
			app.showAlert(linkUrls[linkIndex]);
			return;
		}

		if (extraItem == null) {
			pageIndex++;
			pageIndex = pageIndex % items.length;
		} else {
			pageIndex++;
			pageIndex = pageIndex % (items.length + 1);
		}

		app.syncManager.trackPage(themeIndex, pageIndex,
				Controller.getPageCount(), items.length + 1);
		loadContent();
		((Canvas) MMobi.getCanvas()).repaint();
		((Canvas) MMobi.getCanvas()).serviceRepaints();
	}

	protected final void setSize(int width, int height) {
		this.height = height;
		// Only the content band is recomputed here; the image and wrapped lines keep their earlier
		// layout.
		this.contentHeight = this.height - lineHeight - softKeyBarHeight;
		this.width = width;
		needsRedraw = true;
		((Canvas) MMobi.getCanvas()).repaint();
	}

	protected final void refresh() {
		needsRedraw = true;
		((Canvas) MMobi.getCanvas()).repaint();
	}
}
