package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.EditionRecord;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.multi.MobizineStore;
import com.brinerex.mobizines.j2me.sync.ReportQueue;
import com.brinerex.mobizines.j2me.sync.SyncCallback;
import com.brinerex.mobizines.j2me.sync.SyncManager;
import com.brinerex.mobizines.j2me.utils.SmsSender;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-tab list screen: tab 0 lists installed Mobizines and tab 1 lists available ones. Every list
 * ends with one extra action row ("Add new Mobizine" or "Update List") at index itemCount. This
 * screen is the listener for its own popup menus and dialogs, and the SyncCallback for list
 * reloads and syncs.
 */
public final class MobizineListScreen extends BaseCanvas implements CommandListener, KeyHandler, SyncCallback {
	/**
	 * Height of the area above the softkey bar. Rows that start at or below it are not painted.
	 */
	private int contentHeight = 0;
	/** Width of the screen. */
	private int screenWidth = 0;
	/** Determines if the header should be repainted. */
	private boolean headerDirty = true;
	/** Index of the selected row relative to the scroll offset. */
	private int selectedIndex = 0;
	/** True when the last entry is fully visible. */
	private boolean lastItemVisible = false;
	/** True when the entry below the selection is fully visible. */
	private boolean nextItemVisible = false;
	/** Current scroll offset in number of items. */
	private int scrollOffset = 0;
	/** Height of the headers in pixels. */
	private int headerHeight;
	/** Height of the banner area above the list. */
	private int itemHeight = 43;
	/** The MMobi instance.*/
	private final MMobi app;
	/** Number of items in the list. */
	private int itemCount = 0;
	/** Vertical text offset used to center text. */
	private static final int textOffset = (28 - AppSettings.smallFontHeight) / 2 + 1;
	/** Labels for each tab. */
	private static final String[] titles = {"My Mobizines", "Add Mobizine"};
	/** Header colors for each tab. */
	private static final int[] headerColors = {0x6A2662, 0x7391};
	/**
	 * Per-tab colors indexed by tab, like headerColors. titleColors and textColors are passed to
	 * the softkey bar.
	 */
	private static final int[] barColors = {0xebebeb, 0xebebeb};
	private static final int[] titleColors = {0x3A3A3A, 0x3A3A3A};
	private static final int[] textColors = {0xFFFFFF, 0xffffff};
	/** Left softkey labels for each tab. */
	private static final String[] leftLabels = {"Exit", "Back"};
	/** Tab currently selected, zero is first. */
	private int tab = 0;
	/** Left softkey label for the active tab. */
	private String leftLabel = leftLabels[tab];
	/** Header color for the active tab. */
	private int headerColor = headerColors[tab];
	/** List color for the active tab. */
	private int barColor = barColors[tab];
	/** Mobizines currently displayed. */
	private EditionRecord[] items;
	/** Mobizine store. */
	private final MobizineStore store;
	/** OK command. */
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	/** Launch menu command. */
	private static final Command launchCommand = new Command("Launch", Command.ITEM, 1);
	/** Add Mobizine menu command. */
	private static final Command addCommand = new Command("Add new Mobizine", Command.ITEM, 1);
	/** Remove menu command. */
	private static final Command removeCommand = new Command("Remove Mobizine", Command.ITEM, 1);
	/** Update all menu command. */
	private static final Command updateAllCommand = new Command("Update All", Command.ITEM, 1);
	/** Unsubscribe all menu command. */
	private static final Command unsubscribeAllCommand = new Command("Unsubscribe All", Command.ITEM, 1);
	/**
	 * Kept apart from okCommand although both read "OK". commandAction compares by identity, so a
	 * remove confirmation never triggers the tab-1 list reload.
	 */
	private static final Command confirmRemoveCommand = new Command("OK", Command.ITEM, 1);
	private static final Command exitCommand = new Command("Exit", Command.ITEM, 1);
	private static final Command addMobizineCommand = new Command("Add Mobizine", Command.ITEM, 1);
	private static final Command updateListCommand = new Command("Update list", Command.ITEM, 1);
	private static final Command backCommand = new Command("Back", Command.ITEM, 1);
	/** Icons for the last list entry of each tab. */
	private final Image[] actionIcons;
	/** Labels for the action icons. */
	private final String[] actionLabels = new String[]{"Add new Mobizine", "Update List"};
	/** Image used as a gradient background for the title. */
	private Image[] gradients;
	/** Icon shown in the upper left hand corner. */
	private Image tabIcon;
	/** Logo image and 'new' badge. */
	private Image logo, newBadge;
	/** X position of the item counter in the header. */
	private int counterX = 0;
	/**
	 * X of the tab title on the second header line, set by updateLayout.
	 */
	private int titleX = 0;
	/**
	 * Height of the logo row. It is 20 when no logo image is available.
	 */
	private int logoHeight;

	/**
	 * Loads shared images, sizes the header and opens the installed tab. The loading screen moves
	 * to 65 here and to 75 in switchTab.
	 */
	public MobizineListScreen(final MMobi app) {
		this.app = app;
		store = MobizineStore.getInstance();
		actionIcons = new Image[2];
		gradients = new Image[2];
		try {
			gradients[0] = Image.createImage("/topgradient.png");
			gradients[1] = Image.createImage("/topgradadd.png");
		} catch (Throwable t) {
			// If either gradient fails, both are dropped and paintHeader fills with the solid
			// header color. Catching Throwable also covers memory errors.
			gradients = null;
		}
		// The first failing image leaves itself and every later one here null. The logo is loaded
		// again per tab in updateLayout.
		try {
			actionIcons[0] = Image.createImage("/addnew.png");
			actionIcons[1] = Image.createImage("/update.png");
			newBadge = Image.createImage("/newed.png");
			logo = Image.createImage("/mobilogo.png");
		} catch (IOException ioe) {
		}

		contentHeight = getScreenHeight() - Ui.getSoftkeyBarHeight();
		screenWidth = getScreenWidth();

		// Header is the logo row plus a bold title line. For example, a 30 px logo with a 16 px
		// bold font gives 30 + 16 + 2 = 48.
		if (logo == null) {
			headerHeight = 22 + AppSettings.boldFontHeight;
		} else {
			headerHeight = logo.getHeight() + AppSettings.boldFontHeight + 2;
		}
		if (app.loadingScreen != null) {
			app.loadingScreen.setProgress(65);
		}
		switchTab(0);
	}

	/**
	 * Reloads the tab icon and logo for the current tab, recomputes header height and title
	 * position, and marks the header for repaint.
	 */
	private void updateLayout() {
		// Load navbar icon.
		try {
			if (tab == 0) {
				tabIcon = Image.createImage("/selicon.png");
			} else {
				tabIcon = Image.createImage("/addicon.png");
			}
		} catch (IOException e1) {
			tabIcon = actionIcons[0];
		}
		try {
			if (tab == 0) {
				logo = Image.createImage("/mobilogo.png");
			} else {
				logo = Image.createImage("/mobilogo-add.png");
			}
		} catch (IOException e) {
			try {
				logo = Image.createImage("/mobilogo.png");
			} catch (Exception ex) {
			}
		}
		logoHeight = 20;
		if (logo != null) {
			logoHeight = logo.getHeight();
		}
		if (logo != null) {
			headerHeight = logo.getHeight() + AppSettings.boldFontHeight + 2;
		} else {
			headerHeight = 22 + AppSettings.boldFontHeight;
		}
		// Update header layout values.
		counterX = screenWidth - AppSettings.boldFont.stringWidth("00/00") - 2;
		titleX = tabIcon.getWidth() - 1;
		int tw = AppSettings.boldFont.stringWidth(titles[tab]);
		// The int 1 is appended to the title as the character "1". The shift therefore starts
		// slightly before the title itself would reach the counter.
		int benchmark = AppSettings.boldFont.stringWidth(titles[tab] + 1);
		// Shift the title left if it would overlap the counter
		if (titleX + benchmark > counterX) {
			// Right-aligns the title one pixel left of the counter. For example, counterX 140 and
			// a 100 px title give titleX 39.
			titleX = counterX - tw - 1;
			// Title too long, does not fit
			if (titleX < 0) {
				titleX = 0;
			}
		}
		headerDirty = true;
	}

	/** Returns the banner for the given item, or the tab's generic banner past the end of the list. */
	private Image loadBanner(int index) {
		Image banner = null;
		String[] BANNERS = {"/addban.png", "/upban.png"};
		if (index < itemCount) {
			banner = items[index].loadBanner(screenWidth);
		} else {
			try {
				banner = Image.createImage(BANNERS[tab]);
				if (banner != null) {
					// Wider banners are scaled down to the screen. A banner exactly half the
					// screen width is scaled up, for example 120 px on a 240 px screen. Other
					// narrower banners stay as they are and are centred in paintScreen.
					if (screenWidth < banner.getWidth() || (screenWidth == banner.getWidth() * 2)) {
						banner = Ui.scaleImage(banner, screenWidth);
					}
				}
			} catch (IOException e) {
			}
		}
		if (banner != null) {
			// Remember the banner height for the list layout
			itemHeight = banner.getHeight();
		}
		return banner;
	}

	/**
	 * Paints the Mobizine list screen.
	 */
	public void draw(final Graphics g) {
		// While loading, the loading indicator replaces the screen. The header is marked dirty so
		// it is fully redrawn once loading ends.
		if (Ui.drawLoading(g, headerColors[tab], 0xffffff)) {
			headerDirty = true;
			return;
		}
		int bannerHeight = 20;
		if (logo != null) {
			bannerHeight = logo.getHeight();
		}
		// Absolute index of the selected row. It equals itemCount when the action row is selected.
		int itemQuery = scrollOffset + selectedIndex;
		// The header and softkeys are redrawn only when dirty, not on every scroll step.
		if (headerDirty) {
			paintHeader(g, titles[tab]);
			if (screenWidth > 175) {
				String timeText = Ui.getTimeText();
				g.drawString(timeText, screenWidth - AppSettings.boldFont.stringWidth(timeText) - 1, 1 + (bannerHeight - AppSettings.boldFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			}
			headerDirty = false;
		}
		g.setClip(0, 0, screenWidth, getScreenHeight());
		g.setColor(0x3a3a3a);
		// The counter area is cleared on every paint because the header above it is not always
		// redrawn.
		g.fillRect(counterX, bannerHeight + 1, screenWidth - counterX, AppSettings.boldFontHeight);
		if (itemQuery < itemCount) {
			g.setColor(0xFFFFFF);
			g.setFont(AppSettings.boldFont);
			String countText = " " + (itemQuery + 1) + "/" + itemCount;
			g.drawString(countText, screenWidth - 1 - AppSettings.boldFont.stringWidth(countText), bannerHeight + 1, Graphics.TOP | Graphics.LEFT);
		}
		// Everything below is clipped to the area between header and softkey bar.
		g.setClip(0, headerHeight + 1, screenWidth, contentHeight - headerHeight);
		g.setColor(barColor);
		g.fillRect(0, 0, screenWidth, contentHeight);
		// Draw the banner, or a colored title bar if there is none
		Image banner;
		// loadBanner sets itemHeight, so it must run before the row lines and row positions below
		// are computed.
		if ((banner = loadBanner(itemQuery)) == null) {
			g.setColor(headerColors[tab]);
			g.fillRect(0, headerHeight + 1, screenWidth, itemHeight);
			g.setColor(0xFFFFFF);
			g.setFont(AppSettings.boldFont);
			// centred by the width and height of the text drawn, in the bold font
			String title = itemQuery < itemCount ? items[itemQuery].getFullName() : actionLabels[tab];
			int w = AppSettings.boldFont.stringWidth(title);
			g.drawString(title, (screenWidth - w) / 2, headerHeight + 1 + (itemHeight - AppSettings.boldFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			int bannerWidth;
			// A narrower banner is centred in a 59 px slot using its own height, for example (59 -
			// 43) / 2 = 8 px down. itemHeight is then forced to 59 so the rows start below the
			// slot.
			if ((bannerWidth = banner.getWidth()) < screenWidth) {
				g.drawImage(banner, (screenWidth - bannerWidth) / 2, headerHeight + 1 + (59 - itemHeight) / 2, Graphics.TOP | Graphics.LEFT);
				itemHeight = 59;
			} else {
				g.drawImage(banner, 0, headerHeight + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Separator lines every 28 px start just below the banner. The last one may fall past
		// contentHeight and is clipped.
		int count = 0;
		int lineY = 0;
		while (lineY < contentHeight) {
			g.setColor(0xFFFFFF);
			lineY = headerHeight + 28 * count++ + 1 + itemHeight;
			g.drawLine(0, lineY, screenWidth, lineY);
		}
		// paintItem sets these flags again. scrollDown reads them, so they always describe the
		// most recent paint.
		nextItemVisible = false;
		lastItemVisible = false;
		// Paint menu for each item
		for (int i = 0; i < itemCount + 1 - scrollOffset; i++) {
			int y;
			if ((y = headerHeight + 28 * i + itemHeight) < contentHeight) {
				paintItem(g, i, y);
			}
		}
	}

	/** Paints the header with the gradient, logo, tab icon and title. */
	private void paintHeader(final Graphics g, final String title) {
		// Paint the soft key bar
		g.setClip(0, 0, screenWidth, getScreenHeight());
		// The softkey bar is drawn here, so it is repainted only together with the header.
		Ui.drawSoftKeys(g, screenWidth, contentHeight, "Options", leftLabel, titleColors[tab], textColors[tab]);
		// Paint header background
		if (gradients != null && gradients[tab] != null) {
			// Each draw starts one pixel right of the previous one and covers it. Only the first
			// column of the gradient stays visible, stretched across the width.
			for (int x = 0; x < screenWidth; x++) {
				// Tile the gradient across the header
				g.drawImage(gradients[tab], x, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(headerColor);
			g.fillRect(0, 0, screenWidth, Ui.computeMenuHeight(screenWidth));
		}
		// Paint header second line
		g.setColor(0x3a3a3a);
		// Dark second header line that holds the title and the item counter.
		g.fillRect(0, logoHeight + 1, screenWidth, AppSettings.boldFontHeight + 1);
		// Draw logo
		g.setColor(0xffffff);
		if (logo == null) {
			g.drawString("Mobizines", tabIcon.getWidth() - 4, (logoHeight - AppSettings.boldFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(logo, tabIcon.getWidth() - 3, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.drawLine(0, logoHeight, screenWidth, logoHeight);
		// Draw active tab bar
		g.drawLine(0, headerHeight, screenWidth, headerHeight);
		// Draw navbar icon
		g.drawImage(tabIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Paint title for active tab
		g.setFont(AppSettings.boldFont);
		g.drawString(title, titleX, logoHeight + 1, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0, headerHeight, screenWidth, headerHeight);
		// Paint current time if the display is wider than 175 pixels
		if (screenWidth > 175) {
			String timeText = Ui.getTimeText();
			g.drawString(timeText, screenWidth - AppSettings.boldFont.stringWidth(timeText) - 1, 1 + (logoHeight - AppSettings.boldFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Paints the Mobizine at the desired height and index. */
	private void paintItem(final Graphics g, final int index, final int top) {
		try {
			
			// Compute item index and text Y position.
			int item = scrollOffset + index;
			// Paint selected item background.
			if (index == selectedIndex) {
				g.setColor(headerColor);
				// The highlight spans top + 2 to top + 28. The separators at top + 1 and top + 29
				// stay visible.
				g.fillRect(0, top + 2, screenWidth, 27);
				g.setColor(0xffffff);
			} else {
				g.setColor(0x000000);
			}
			g.setFont(AppSettings.smallFont);
			// Pick the entry's name and icon.
			String item_text = null;
			int topp = top + 4;
			// The entry past the last Mobizine is the tab's action
			Image bannered = null;
			if (item == itemCount) {
				item_text = actionLabels[tab];
				bannered = actionIcons[tab];
			} else {
				item_text = items[item].getFullName();
				bannered =  items[item].getDecodedBanner();
			}
			if (bannered != null) {
				g.drawImage(bannered, 1, topp, Graphics.TOP | Graphics.LEFT);
				if (item_text != null) {
					g.drawString(item_text, 7 + bannered.getWidth(), top + textOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Mark Mobizines with a 'new' badge
			if (tab == 0 && item < itemCount) {
				if (items[item].getAppId() != null) {
					if (ReportQueue.isQueued(items[item].getAppId())) {
						g.drawImage(newBadge, screenWidth - newBadge.getWidth() - 1, top + 5 + 5, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			int btop = top + 28;
			// Note whether the last entry is fully visible.
			if (item == itemCount && btop < contentHeight) {
				lastItemVisible = true;
			}
			// Note whether the entry below the selection is fully visible.
			if (index == selectedIndex + 1 && btop <= contentHeight) {
				nextItemVisible = true;
			}
		} catch (Exception e) {
		}
	}

	/** Handles key events. */
	protected void handleKeyPress(int key) {
		// Ignore keys while loading
		if (Ui.loading) {
			return;
		}
		switch (Ui.mapKeyToAction(key)) {
			// Scroll up
			case 100:
				scrollUp();
				break;
			// Scoll down
			case 101:
				scrollDown();
				break;
			// Select
			case 104:
				if (tab == 0) {
					launchItem();
				} else {
					// Download items
					downloadSelected();
				}
				break;
			// Options button pressed, render Options screen
			case 105:
				showItemMenu();
				break;
			// Carries out leftLabel: Exit on tab 0 goes through showExpiry, Back on tab 1 returns
			// to the installed tab.
			case 106:
				if (tab == 0) {
					showExpiry();
				} else {
					resetState();
					// Return to My Mobizines tab
					switchTab(0);
				}
				break;
			default:
				break;
		}
	}

	/** Shows the menu for the currently selected item. */
	private void showItemMenu() {
		System.gc();
		int item = selectedIndex + scrollOffset;
		String title = "Options";
		Image bannered = null;
		if (item < itemCount) {
			bannered = items[item].getDecodedBanner();
			title = items[item].getFullName();
		}
		PopupMenu itemMenu = null;
		// My Mobizines
		Command[] commands = null;
		if (tab == 0) {
			if (item < itemCount) {
				commands = new Command[]{launchCommand, addCommand, removeCommand, updateAllCommand, unsubscribeAllCommand, exitCommand};
			} else {
				// This Exit is a new EXIT-typed instance, unlike exitCommand. commandAction
				// therefore closes the app directly instead of calling showExpiry.
				commands = new Command[]{addCommand, new Command("Exit", Command.EXIT, 0)};
			}
		} else if (tab == 1) {
			if (item < itemCount) {
				commands = new Command[]{addMobizineCommand, updateListCommand, backCommand};
			} else {
				commands = new Command[]{updateListCommand, backCommand};
			}
		}
		itemMenu = new PopupMenu(title, bannered, commands, this);
		MMobi.getCanvas().pushScreen(itemMenu);
	}

	/**
	 * Paints before starting the reload so the screen is current during it. The result arrives in
	 * onLoadFinished.
	 */
	private void refreshList() {
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
		resetState();
		// Reload the edition list from the server
		store.refresh(this);
	}

	/** Called when the list of Mobizines has been loaded. */
	public void onLoadFinished(final boolean success) {
		if (success) {
			MMobi.vibrate(1000);
			EditionRecord[] available;
			// Switches to the available tab even when nothing is available, after telling the
			// user.
			if ((available = store.getAvailableTemplates()) == null || available.length == 0) {
				MMobi.showMessage("Sorry, we are currently out of stock of new Mobizines, please try again later.");
			}
			// Switch to 'Add Mobizine' tab
			switchTab(1);
		} else {
			// Back to the regular display
			updateLayout();
			MMobi.getCanvas().repaint();
			MMobi.getCanvas().serviceRepaints();
		}
	}

	/** Moves the list scroll position upward. */
	private void scrollUp() {
		// Moves the selection within the visible rows first and scrolls only from the top row.
		if (selectedIndex > 0) {
			selectedIndex--;
			MMobi.getCanvas().repaint();
		} else if (scrollOffset > 0) {
			scrollOffset--;
			MMobi.getCanvas().repaint();
		}
	}

	/** Moves the list scroll position downward. */
	private void scrollDown() {
		// Relies on the visibility flags from the last paint. When the last row is fully visible
		// and the next one is not, nothing moves.
		if (nextItemVisible) {
			// Next item visible, just move the selection
			nextItemVisible = false;
			selectedIndex++;
			MMobi.getCanvas().repaint();
			MMobi.getCanvas().serviceRepaints();
		} else if (!lastItemVisible) {
			// Set at once so a repeated key press cannot scroll past the end before the next paint
			// recomputes it.
			lastItemVisible = true;
			// Last entry not fully visible, scroll the list by one item
			scrollOffset++;
			MMobi.getCanvas().repaint();
			MMobi.getCanvas().serviceRepaints();
		}
	}

	/** Updates display values and settings. */
	private void refreshLayout() {
		headerDirty = true;
		// Screen height is read again on every show.
		contentHeight = getScreenHeight() - Ui.getSoftkeyBarHeight();
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
	}

	/**
	 * Handle the shown notification by refreshing the display.
	 */
	protected void onShow() {
		refreshLayout();
	}

	/** Updates the layout for the new screen size. */
	protected void onSizeChanged(int w, int h) {
		contentHeight = h - Ui.getSoftkeyBarHeight();
		screenWidth = w;
		refreshLayout();
	}

	/** Clears the paint flags so the next paint redraws the header and recomputes visibility. */
	private void resetState() {
		headerDirty = true;
		nextItemVisible = lastItemVisible = false;
	}

	/** Switches to the specified tab. */
	private void switchTab(int index) {
		// Reset state
		resetState();
		// Wait for free memory
		MMobi.waitForMemory(50000);
		tab = index;
		headerColor = headerColors[index];
		barColor = barColors[index];
		leftLabel = leftLabels[index];
		System.gc();
		if (index == 1) {
			// Show available Mobizines
			items = store.getAvailableTemplates();
		} else {
			// Show My Mobizines
			items = store.getTemplates();
		}
		if (app.loadingScreen != null) {
			app.loadingScreen.setProgress(75);
		}
		if (items == null) {
			items = new EditionRecord[0];
		}
		itemCount = items.length;
		selectedIndex = 0;
		scrollOffset = 0;
		updateLayout();
		MMobi.getCanvas().repaint();
		MMobi.getCanvas().serviceRepaints();
		// The tab is already 1 here, so this dialog's OK reaches the tab-1 branch of commandAction
		// and reloads the list.
		if (tab == 1 && itemCount == 0) {
			// Offer to download the list when nothing is available
			if (store.getNames().length == 0) {
				MMobi.showCommandDialog("Mobizines", "Would you like to download the latest list of Mobizines now?", EditionReader.themeColor, this,
						okCommand, new Command("Cancel", Command.CANCEL, 0));
			}
		}
		System.gc();
	}

	/**
	 * Installs the selected available entry and returns to the installed tab. The action row
	 * reloads the list instead. Running out of memory shows a message and releases memory instead
	 * of propagating.
	 */
	private void downloadSelected() {
		try {
			resetState();
			int item = selectedIndex + scrollOffset;
			if (item < itemCount) {
				// Install the selected Mobizine
				store.install(items[item].getAppId());
				resetState();
				// Move back to My Mobizines tab
				switchTab(0);
			} else {
				refreshList();
			}
		} catch (OutOfMemoryError err) {
			System.gc();
			MMobi.showMessage("Sorry, out of memory, attempting to recover.");
			app.releaseMemory();
		}
	}

	/**
	 * Starts the selected edition. The action row opens the available tab instead.
	 */
	private void launchItem() {
		resetState();
		int item = selectedIndex + scrollOffset;
		if (item < itemCount) {
			EditionRecord selEdition = items[item];
			// Clear Available Mobizines to recover memory
			MobizineStore.clearAvailable();
			// Below 400000 free bytes, banners of all other entries and the list itself are
			// dropped. The selected record is still held in selEdition.
			if (Runtime.getRuntime().freeMemory() < 400000L && items != null) {
				for (int i = 0; i < items.length; i++) {
					// Never clear selected item
					if (i != item) {
						items[i].clearBanner();
					}
				}
				items = null;
			}
			System.gc();
			app.startUpdate(selEdition);
		} else {
			switchTab(1);
		}
	}

	/**
	 * Shows how long until the next edition of the last launched Mobizine if that time is still
	 * ahead. Otherwise the app exits.
	 */
	private void showExpiry() {
		boolean foundMember = false;
		String lastLaunched = AppSettings.extraInfo;
		// Minutes are truncated toward zero, so less than one minute left counts as none.
		int minsLeft = (int) ((AppSettings.lastSyncTime - System.currentTimeMillis()) / 60000);
		if (lastLaunched != null && minsLeft > 0) {
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (lastLaunched.equals(items[i].getAppId())) {
						foundMember = true;
						StringBuffer buffer2 = new StringBuffer(20);
						// For example, 125 minutes reads "2 hours and 5 minutes". Exactly 60 reads
						// "60 minutes".
						if (minsLeft > 60) {
							int hoursLeft = minsLeft / 60;
							buffer2.append(hoursLeft).append(" ").append("hours and").append(" ").append(minsLeft - (hoursLeft * 60)).append(" ").append("minutes");
						} else {
							buffer2 = buffer2.append(minsLeft).append(" minutes");
						}
						MMobi.showCommandDialog("Mobizines", "A new edition of " + " " + items[i].getFullName() + " " + "will be available in" + " "
								+ buffer2 + ". Thanks for your interest, see you later." + ".", EditionReader.themeColor, this, new Command("", Command.ITEM, 0), new Command("Exit", Command.EXIT, 0));
						break;
					}
				}
			}
		}
		if (!foundMember) {
			MobizineStore.release();
			app.destroyApp(true);
		}
	}

	/**
	 * Shared menu commands are matched by identity first. The dialogs' ad hoc Cancel and Exit
	 * instances are matched by command type.
	 */
	public void commandAction(Command c, Displayable d) {
		if (tab == 0) {
			int item = selectedIndex + scrollOffset;
			if (c == launchCommand) {
				MMobi.getCanvas().popScreen();
				launchItem();
			} else if (c == addCommand) {
				MMobi.getCanvas().popScreen();
				// Move to add tab
				switchTab(1);
			} else if (c == removeCommand) {
				MMobi.getCanvas().popScreen();
				// removeCommand is offered only when item < itemCount, so items[item] exists here.
				String mname = items[item].getFullName();
				StringBuffer buffer = new StringBuffer();
				buffer.append("Remove").append(' ').append(mname).append('?');
				StringBuffer buffer2 = new StringBuffer();
				buffer2.append("Would you like to remove").append(' ').append(mname).append(' ').append("from your Mobizines? You can easily add it again later.");
				MMobi.showCommandDialog(buffer.toString(), buffer2.toString(), EditionReader.themeColor, this, confirmRemoveCommand, new Command("Cancel", Command.CANCEL, 1));

			} else if (c == confirmRemoveCommand) {
				MMobi.getCanvas().popScreen();
				resetState();
				// Uses the same selection as the remove prompt that led here.
				store.uninstall(items[item].getAppId());
				switchTab(0);
			} else if (c == updateAllCommand) {
				// Sync now
				SyncManager sync = new SyncManager();
				sync.startSync("0", this, true);
			} else if (c == exitCommand) {
				showExpiry();
			} else if (c.getCommandType() == Command.CANCEL) {
				MMobi.getCanvas().popScreen();
			} else if (c.getCommandType() == Command.EXIT) {
				MobizineStore.release();
				app.destroyApp(true);
			} else if (c == unsubscribeAllCommand) {
				app.confirmUnsubscribe();
			}
		} else if (tab == 1) {
			// Both the download prompt's OK and "Update list" reload the list.
			if (c == okCommand || c == updateListCommand) {
				MMobi.getCanvas().popScreen();
				refreshList();
			} else if (c == backCommand || c.getCommandType() == Command.CANCEL) {
				MMobi.getCanvas().popScreen();
			} else if (c == addMobizineCommand) {
				MMobi.getCanvas().popScreen();
				downloadSelected();
			}
		}
	}

	/**
	 * Called through KeyHandler. ustring is passed to SmsSender along with the install text.
	 */
	public void onNumberEntered(String ustring) {
		SmsSender sender = new SmsSender();
		sender.sendSms(ustring, "You can download Mobizines now from http://download.example/install");
	}

	/**
	 * SyncCallback notification after a successful sync.
	 */
	public void onSyncSucceeded() {
		MMobi.showMessage("The update has completed successfully. Your Mobizines are now up to date, unread Mobizines will have 'new' beside them.");
	}

	/**
	 * SyncCallback notification after a failed sync.
	 */
	public void onSyncFailed() {
		MMobi.showMessage("Sorry the update appears to have failed, please try again later.");
	}
}
