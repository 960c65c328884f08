package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.PromoScreen;
import com.brinerex.mobizines.j2me.display.RefreshEditionScreen;
import com.brinerex.mobizines.j2me.display.Ui;
import com.brinerex.mobizines.j2me.multi.EditionRecord;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.spitc.ImportTask;
import com.brinerex.mobizines.j2me.sync.SyncManager;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

/**
 * This class is responsible for displaying the pages of the locally stored edition.
 * <p>
 * Adverts for each page are prefetched in a low priority background thread, and an
 * advert is shown ahead of its page where one is available.
 */
public final class EditionReader {
	/** The locally cached data. */
	private ArchiveReader edition;
	/** The number of pages in the edition. */
	private static int pageCount = 0;
	/** The current page number. */
	public int currentPage = 0;
	/** The main display screen. */
	private RefreshEditionScreen display;
	/** The renderer. */
	private Ui renderer;
	/** The adverts manager. */
	public ImportTask adManager;
	
	/** The calling reference. */
	private MMobi mobi;
	/** The current host record. */
	public static EditionRecord host;
	/** The colour taken from the current record. */
	public static int themeColor = AppSettings.appColor;
	/** Whether this reader is paused or not. */
	public boolean paused = false;
	/* Prefetched adverts, one per page. */
	private Advert[] pageCache;

    // Main reader constructor ...
	public EditionReader(MMobi mobi, EditionRecord record) {
		this.mobi = mobi;
		// Host and format code are static and shared by all readers, so they must be set before
		// init reads the host's app id.
		EditionReader.host = record;
		EditionReader.themeColor = record.getThirdColor();
		this.renderer = new Ui(record);
		this.adManager = new ImportTask(this, record.getAppId());
		init();
	}
	
	// Load content and display to user.
	private void init() {
		MMobi.supportsAlpha();
		edition = StoreHelper.readSession(EditionReader.host.getAppId());
		// The page count is static, so hasPages and getPageCount answer without an instance, and a
		// newer reader overwrites it. No session read counts as no pages.
		pageCount = (edition != null) ? edition.pageCount : 0;
		display = new RefreshEditionScreen(this);
		if (pageCount > 0) {
			try {
				// Frees memory before the full load, the heaviest step here.
				System.gc();
				setEdition(edition);
				display.refreshEdition();
			} catch (Exception e) {
				// Any load failure counts as a corrupt session: the session and every channel for
				// this app are deleted and the count zeroed, so the prompt below asks for a
				// download.
				edition = null;
				StoreHelper.deleteSession(EditionReader.host.getAppId());
				StoreHelper.deleteChannels(EditionReader.host.getAppId());
				pageCount = 0;
			}
		}
		// The display is made current before prompting, so the prompt appears on it.
		MMobi.getCanvas().replaceScreen(display);		
		if (!hasPages()) {
			display.promptDownload();
		}
		prefetchPages();
	}

	// Attempt to free resources.
	public static void releaseMemory() {
		System.gc();
		MMobi.getCanvas().popToRoot();
	}

	/** Load the given page, deleting it if its data is corrupt. */
	private BaseScreen loadPage(int i) {
		try {
			return StoreHelper.readChannel(this, i);
		} catch (DataException e) {
			MMobi.showMessage("Sorry, some corrupted data has been found" +
					" and has had to be deleted. It is recommended you" +
					" refresh this edition.");
			// Only the failing page is deleted; returning null makes showPage skip it and leaves
			// the edition display in place.
			StoreHelper.deleteChannel(i);
			MMobi.getCanvas().replaceScreen(display);
		}
		return null;
	}

	/** Display the given page in the main canvas. */
	public final void showPage(final int i) {
		MMobi.waitForMemory(60000);
		Advert advert = null;
		// A prefetched advert is used when present; otherwise it is read from the store on this
		// thread. The cache is read once, as the prefetch thread may replace it meanwhile.
		final Advert[] cache = pageCache;
		if (cache != null && cache.length > i && cache[i] != null) {
			advert = cache[i];
		} else {
			advert = StoreHelper.readAd(EditionReader.host.getAppId(), i);
		}
		PromoScreen promo = null;
		// Show advert.
		if (advert != null && advert.hasImage()) {
			promo = new PromoScreen(this, i, advert);
			MMobi.getCanvas().pushScreen(promo);
		}
		// Show article.
		MMobi.waitForMemory(60000);
		BaseScreen page;
		if ((page = loadPage(i)) != null) {
			if (advert != null) {
				page.setEdition(advert);
			}
			if (promo != null) {
				// The promo receives the page so the page follows the advert, rather than being
				// shown at once.
				promo.start(page);
			} else {
				MMobi.getCanvas().setScreen(page);
			}
		}
		System.gc();
	}	

	/* Cache pre-fetching. */
	private void prefetchPages() {
		// Prefetch runs only when unpaused, with pages, a host, and over 400000 bytes free.
		if (!paused &&
				pageCount > 0 &&
				host != null &&
				Runtime.getRuntime().freeMemory() > 400000) {			
			host.startPreload();
			Thread t = new Thread() {	// Use a low priority thread.
				public final void run() {
					try {
						pageCache = new Advert[pageCount];
						for (int i = 0; i < pageCache.length; i++) {
							// Clearing the host or pausing aborts the loop and drops the partial
							// cache.
							if (host == null || paused) {
								pageCache = null;
								return;
							}
							pageCache[i] = StoreHelper.readAd(host.getAppId(), i);
						}
					} catch (Throwable t) {
						// Any throwable, including running out of memory, discards the cache;
						// showPage then reads adverts from the store.
						pageCache = null;
					}
				}
			}; t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Moves to the next page, wrapping around to the first.
	 */
	public final void nextPage() {
		if (pageCount > 0) {
			// With 5 pages, page 4 wraps to 0. With one page the index is unchanged, so only a
			// repaint happens.
			int newPage = (currentPage + 1)%pageCount;
			if (newPage != currentPage) {
				currentPage = newPage;
				showPage(currentPage);
			} else {
				MMobi.getCanvas().repaint();
				MMobi.getCanvas().serviceRepaints();
			}
		}
	}

	/**
	 * Moves to the previous page, wrapping around to the last.
	 */
	public final void previousPage() {
		if (pageCount > 0) {
			int newPage = currentPage-1;
			if (newPage<0) {
				// From page 0 this wraps to the last page.
				newPage = pageCount-1;
			}
			if (newPage != currentPage) {
				currentPage = newPage;
				showPage(currentPage);
			} else {
				MMobi.getCanvas().repaint();
				MMobi.getCanvas().serviceRepaints();
			}
		}
	}

	/**
	 * Moves to the first page.
	 */
	public final void firstPage() {
		if (pageCount > 0) {
			// Starting at -1 makes nextPage land on 0 and always differ, so page 0 is shown even
			// in a one-page edition.
			currentPage = -1;
			nextPage();
		}
	}


	/**
	 * Moves to the last page.
	 */
	public final void lastPage() {
		if (pageCount > 0) {
			// Starting past the end makes previousPage land on the last page and always show it.
			currentPage = pageCount;
			previousPage();
		}
	}

	/** Return whether there are any pages in this edition. */
	public static boolean hasPages() {
		if (pageCount > 0) {
			return true;
		}
		return false;
	}

	/** Reloads the edition and its main display. */
	public final void reload() {
		System.gc();
		MMobi.getCanvas().popToRoot();
		display = new RefreshEditionScreen(this);
		loadEdition(false);
		if (edition != null) {
			setEdition(edition);
			display.refreshEdition();
		}
		MMobi.getCanvas().pushScreen(display);
	}

	/** Set the local edition. */
	public final void setEdition(ArchiveReader stash) {
		edition = stash;
		pageCount = stash.pageCount;
		// A new edition restarts at the first page and refetches adverts.
		currentPage = 0;
		prefetchPages();
	}

	/** Return the id of the current edition. */
	public final String getEditionId() {
		loadEdition(false);
		// "0" stands for no stored edition.
		return (edition != null) ? edition.title : "0";
	}

	/** Show status text on the main edition page if display loaded. */
	public final void showStatus(String text) {
		if (display != null) {
			display.setStatusText(text);
		}
	}

	/* Opens the given link. */
	public final void openLink(String url) {
		mobi.handleUrl(url);
	}

	/** Resets the format code and ad manager, then leaves the reader. */
	public final void shutdown() {
		try {
			// Failures are ignored so the reader always returns to the menu.
			EditionReader.themeColor = AppSettings.appColor;
			if (adManager != null) {
				adManager.reset();
			}
			if (EditionReader.host != null) {
				EditionRecord.clearHeaderCache();
			}
		} catch (Exception e) { }
		mobi.releaseMemory();
	}

	/** Loads the locally stored edition. */
 	public final ArchiveReader loadEdition(boolean force) {
		if (edition == null || force) {
			edition = StoreHelper.readSession(EditionReader.host.getAppId());
		}
		return edition;
	}

	public static boolean isSyncing() {
		return SyncManager.isSyncing();
	}

	public final Ui getRenderer() {
		return renderer;
	}

	/** Clean up active resources. */
	public final void dispose() {
		// Needs a loaded edition; afterwards loadEdition reads the session again.
		edition.clear();
		edition = null;
		display = null;
		renderer = null;
	}

	public final static int getPageCount() {
		return pageCount;
	}

	public final MMobi getMobi() {
		return mobi;
	}

	public final void refreshAds() {
		if (adManager != null) {
			adManager.reset();
		}
	}

}
