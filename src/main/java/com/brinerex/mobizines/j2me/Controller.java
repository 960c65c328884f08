/*
 * Coordinates the reader. The constructor stores the host in a static field that other classes
 * read, builds the renderer and SyncManager, then init loads the saved session, takes its status
 * as the page count and shows EditionScreen as the navigator. Paging methods move pageIndex around
 * a ring of pageCount pages and call showPage. showPage takes the page's Edition from memory or
 * storage, shows a PageSplash for it when suitable, and builds the page's Panel from storage. The
 * static pageCount also answers hasPages and getPageCount.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.display.DisplayUtil;
import com.brinerex.mobizines.j2me.display.EditionScreen;
import com.brinerex.mobizines.j2me.display.PageSplash;
import com.brinerex.mobizines.j2me.multi.Host;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.spitc.SyncManager;
import com.brinerex.mobizines.j2me.sync.SyncTask;
import com.brinerex.mobizines.j2me.utils.ParseException;
import com.brinerex.mobizines.j2me.utils.Storage;

import javax.microedition.lcdui.Canvas;

public final class Controller
{
	private MMobi        midlet;
	private DisplayUtil  renderer;
	public SyncManager       syncManager;
	private EditionScreen  navigator;
	/**
	 * Starts from Settings.textColor, is replaced by the host's value in the constructor and is
	 * set back to Settings.textColor in shutdown.
	 */
	public static int          appId    = Settings.textColor;
	
	private Edition[]    editions;
	private SessionData  session;
	
	/** Current page number, used here for storing the next one to be viewed. */
	private int          pageIndex    = 0;
	/** Number of pages. */
	private static int   pageCount    = 0;
	
	/** The interface to MIDlet capabilities. */
	public static Host host;
	
	/**
	 * Constructor.
	 * 
	 * @param host
	 * @param midlet
	 */
	public Controller(MMobi midlet, Host host)
	{
		this.midlet = midlet;
		// Set before init, whose storage calls read the store id through host.
		Controller.host = host;
		
		appId = host.getAppId();
		
		renderer = new DisplayUtil(host);
		syncManager = new SyncManager(this, host.getStoreId());
		
		init();
	}
	
	private void init()
	{
		MMobi.init();
		
		session = Storage.loadSession(host.getStoreId());
		pageCount = session.pageCount;
		navigator = new EditionScreen(this);
		
		// The banner is shown only when the session has pages. Any Exception here wipes the stored
		// session and pages and resets the count to zero.
		if (pageCount > 0)
		{
			try
			{
				System.gc();
				
				showMessage(session.getBanner());
				
			}
			catch (Exception e)
			{
				session = null;
				Storage.deleteSession(host.getStoreId());
				Storage.deletePages(host.getStoreId());
				pageCount = 0;
			}
		}
		
		MMobi.getCanvas().setScreen(navigator);
		
		// With no pages, the navigator is asked right away to prompt for an update.
		if (!hasPages())
		{
			navigator.onUpdatePrompt();
		}
		
	}
	
	public static void restartApp()
	{
		System.gc();
		MMobi.getCanvas().reset();
	}
	
	/**
	 * Returns null when the stored panel fails to parse; the broken panel is deleted and the
	 * navigator is shown instead.
	 */
	private Panel createPanel(final int panelNum)
	{
		Panel item = null;
		
		try
		{
			item = Storage.loadPanel(this, panelNum);
		}
		catch (ParseException pe)
		{	
			MMobi.showError("Sorry, some corrupted data has been found and has had to be deleted. It is recommended you refresh this edition.");
			Storage.deletePanel(panelNum);
			MMobi.getCanvas().setScreen(navigator);
		}
		
		return item;
	}
	
	/**
	 * Helper method for showing the page whose index is represented <code>pageIndex</code>.
	 */
	private void showPage(int pageNumber)
	{
		Edition item;
		MMobi.ensureMemory(60000);
		
		// An edition cached in editions is reused; otherwise it is loaded from storage and may
		// come back null.
		if (editions == null || editions.length == 0 || editions[pageNumber] == null)
		{
			// Try to fetch from storage
			item = Storage.loadEdition(host.getStoreId(), pageNumber);
		}
		else
		{
			item = editions[pageNumber];
		}
		
		PageSplash splash = null;
		
		// A splash is shown unless the edition is missing or its raw data is exactly one byte
		// long. When there is a splash, the panel built below is handed to it instead of being
		// shown directly.
		if (item != null && (item.getRawData() == null || item.getRawData().length != 1))
		{
			splash = new PageSplash(this, pageNumber, item);
			
			MMobi.getCanvas().showScreen(splash);
		}
			MMobi.ensureMemory(60000);
			
			// create panel
			Panel p = null;
			// If no panel can be made, nothing new is shown beyond the splash, if any.
			if ((p = createPanel(pageNumber)) != null)
			{
				if (item != null)
				{
					p.setEdition(item);
				}
				if (splash != null)
				{
					splash.setPanel(p);
					
				}
				else
				{
					MMobi.getCanvas().setScreen(p);
				}
			}
		
			
			System.gc();
	}
	
	public final void nextPage()
	{
		if (pageCount > 0)
		{
			final int newIndex;
			
			// Wraps around: with 3 pages and pageIndex 2 the new index is 3 % 3 = 0. With a single
			// page the index does not change, so the current screen is only repainted.
			if ((newIndex = (pageIndex + 1) % pageCount) != pageIndex)
			{
				pageIndex = newIndex;
				showPage(pageIndex);
			}
			else
			{
				((Canvas)MMobi.getCanvas()).repaint();
				((Canvas)MMobi.getCanvas()).serviceRepaints();
			}
		}
	}
	
	public final void previousPage()
	{
		if (pageCount > 0)
		{
			int newIndex;
			
			// Going back from page 0 wraps to the last page, pageCount - 1.
			if ((newIndex = pageIndex - 1) < 0)
			{
				newIndex = pageCount - 1;
			}
			
			if (newIndex != pageIndex)
			{
				pageIndex = newIndex;
				showPage(pageIndex);
			}
			else
			{
				((Canvas)MMobi.getCanvas()).repaint();
				((Canvas)MMobi.getCanvas()).serviceRepaints();
			}
		}
	}
	
	public final void restartPaging()
	{
		if (pageCount > 0)
		{
			// Set to -1 so that nextPage computes 0 % pageCount = 0, which always differs from -1,
			// so the first page is shown even when there is only one.
			pageIndex = -1;
			nextPage();
		}
	}
	
	public final void goToLastPage()
	{
		if (pageCount > 0)
		{
			// Set past the end so that previousPage lands on pageCount - 1, which differs from
			// pageCount and is therefore shown.
			pageIndex = pageCount;
			previousPage();
		}
	}
	
	public static boolean hasPages()
	{
		return pageCount > 0;
	}
	
	/**
	 * Loads the session information from storage, and displays it. If session information has already been loaded, then
	 * only redisplays the information.
	 */
	public final void reload()
	{
		System.gc();
		
		MMobi.getCanvas().reset();
		// A fresh navigator is made before showMessage, which does nothing without one.
		navigator = new EditionScreen(this);
		loadSession(false);
		if (session != null)
		{
			showMessage(session.getBanner());
		}

		MMobi.getCanvas().showScreen(navigator);

	}
	
	public final void setSession(final SessionData s)
	{
		session = s;
		pageCount = s.pageCount;
		// Resets to page 0, so a later nextPage shows page 1; restartPaging starts from page 0
		// instead.
		pageIndex = 0;
	}
	
	public final String getSessionTitle()
	{
		loadSession(false);
		
		if (session != null)
		{
			return session.title;
		}
		else
		{
			// Falls back to the text "0" when no session can be loaded.
			return "0";
		}
	}

	
	public final void showMessage(final String s)
	{
		
		if (navigator != null)
		{
			navigator.setMessage(s);
		}
	}
	
	public final void showAlert(final String s)
	{
		midlet.showAlert(s);
	}
	
	public final void shutdown()
	{
		// An Exception while flushing or releasing is ignored so that midlet.exit still runs.
		try
		{
			appId = Settings.textColor;
			
			if (syncManager != null)
				syncManager.flush();
			if (host != null)
				Host.release();
		}
		catch (Exception e)
		{
			;
		}
		
		midlet.exit();
	}
	
	/**
	 * @return the session
	 */
	public final SessionData loadSession(final boolean force)
	{
		// Storage is read only on first use or when force is true; otherwise the cached session is
		// returned.
		if (session == null || force)
		{
			session = Storage.loadSession(host.getStoreId());
		}
		return session;
	}
	
	public static boolean isSyncing()
	{
		return SyncTask.isRunning();
	}
	
	public final DisplayUtil getRenderer()
	{
		return renderer;
	}
	
	public final void release()
	{
		// Clears the session's fields and drops the session, navigator and renderer; getRenderer
		// returns null afterwards.
		session.clear();
		session = null;
		navigator = null;
		renderer = null;
	}
	
	public static int getPageCount()
	{
		return pageCount;
	}
	
	/**
	 * @return the midlet
	 */
	public final MMobi getMidlet()
	{
		return midlet;
	}
	
	public final void flushSync()
	{
		if (syncManager != null)
			syncManager.flush();
	}
}
