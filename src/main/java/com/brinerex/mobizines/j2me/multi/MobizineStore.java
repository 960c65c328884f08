/*
 * Keeps one shared store that knows which Mobizines are installed and which can still be added,
 * each held as an array of EditionRecord sorted by header flags. Both arrays are static caches
 * where null means "rebuild on the next read". install, uninstall, remove, refresh and release
 * reset them. Records are read from the record store under a TEMPLATE_ key, falling back to a
 * bundled resource of the same name; a stored record that fails to parse is deleted and
 * unsubscribed. refresh hands work to SyncManager, whose callbacks rebuild the caches and notify
 * the waiting list screen.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.MobizineListScreen;
import com.brinerex.mobizines.j2me.sync.ReportQueue;
import com.brinerex.mobizines.j2me.sync.SyncCallback;
import com.brinerex.mobizines.j2me.sync.SyncManager;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

import java.io.IOException;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Implements singleton functionality for managing the store
 * of mobizines. 
 * Available Mobizines are not pre-loaded
 */

public final class MobizineStore implements SyncCallback
{
	/**
	 * Set lazily by getInstance; release drops it so the next call builds a new store.
	 */
	private static MobizineStore instance;
	
	/**
	 * Belongs to the instance, while the two caches below are static. clear, called by release,
	 * nulls all three.
	 */
	private SubscriptionList subscriptionList = new SubscriptionList();
    private static EditionRecord[] templates;
    private static EditionRecord[] availableTemplates;
	
    /**
     * The list screen from the latest refresh. It is null when refresh is called with null, as
     * commandAction does, and the sync callbacks then skip the notice.
     */
    private MobizineListScreen callback;
    
	public static MobizineStore getInstance()
	{
		if (instance == null)
		{
			instance = new MobizineStore();
		}
		
		return instance;
	}
	
	private MobizineStore()
	{
	}
	
	public final String[] getNames()
	{
		return subscriptionList.getSubscriptions();
	}
	
	/* Returns a list of what Mobizines are installed */
	public final EditionRecord[] getTemplates()
	{
		// Any Throwable while loading is swallowed, and whatever the cache holds, possibly still
		// null, is returned.
		try {
            // A null cache means reload. Names that fail to load count as blanks and are dropped:
            // 3 names with one unreadable give 2 records. With no names the cache stays null. The
            // records are gathered apart from the cache, which uninstalling a corrupt one resets.
            if (templates == null)
            {
                String[] names = getNames();
                
                if (names != null && names.length > 0)
                {
                    EditionRecord[] loaded = new EditionRecord[names.length];
                    int blanks = 0;
                    
                    for (int i = 0; i < loaded.length; ++i)
                    {
                        loaded[i] = loadTemplate(names[i]);
                        
                        if (loaded[i] == null) ++blanks;
                    }
                    
                    if (blanks > 0)
                    {
                    	loaded = compactTemplates(loaded, blanks);
                    }
                    
                    templates = sortByOrder(loaded);
                }
            }
        } catch (Throwable t) {}
        
        return templates;
	}
	
	/**
	 * Merges stored TEMPLATE_ keys with bundled ids, skipping bundled ids already stored, then
	 * drops installed names and loads the rest. For example, stored A and B, bundled B and C,
	 * installed A give candidates A, B, C and available B, C.
	 */
	public final EditionRecord[] getAvailableTemplates()
	{
		try {
            if (availableTemplates == null)
            {
            	String[] storedKeys = StoreHelper.readKeys("TEMPLATE_");
            	
        		// A null key list is treated as empty, so only bundled ids are offered.
        		if (storedKeys == null) storedKeys = new String[0];
        		
            	/* Concat stored mobs with bundled mobs */
            	String[] bundled = SubscriptionList.getDefaultIds();
            	// Sized for the worst case. pos counts the filled slots, and later loops stop at
            	// pos, so any trailing nulls are never read.
            	String[] all = new String[bundled.length + storedKeys.length];
            	int offset = "TEMPLATE_".length(), pos = 0;
            	
            	for (int i = 0; i < storedKeys.length; ++i)
            	{
            		all[i] = storedKeys[i].substring(offset);
            	}
            	pos += storedKeys.length;
            	
            	/* Fill with mobizines distributed in app */
            	for (int x = 0; x < bundled.length; ++x)
            	{
            		boolean contains = false;
            		
            		for (int y = 0; y < storedKeys.length; ++y)
            		{
            			// Only the stored entries, all[0] to all[storedKeys.length-1], are compared, so
            			// bundled names are not checked against each other.
            			if (all[y].equals(bundled[x]))
            			{
            				contains = true;
            				break;
            			}
            		}
            		if (!contains)
            		{
            			all[pos++] = bundled[x];
            		}
            	}
            	
                String[] names = getNames();
                // Sized for every candidate; pos2 counts those not installed: 5 candidates with 2
                // installed gives 3, also when other installed names are not candidates.
                String[] filtered = new String[pos];
                
        		int blanks = 0, pos2 = 0;

        		/* Filter list so that available ones are identified */
                if (filtered.length > 0)
                {
                    for (int s = 0; s < pos; ++s)
                    {
                        boolean stripped = false;
                        
                        for (int t = 0; t < names.length; ++t)
                        {
                            if (all[s].equals(names[t]))
                            {
                                stripped = true;
                                break;
                            }
                        }
                        
                        // The bound check keeps the fill inside the array.
                        if (!stripped && filtered.length > pos2) filtered[pos2++] = all[s];
                    }
                }
			
        		// With nothing left to add, the cache stays null and the next call scans again.
        		if (pos2 > 0)
                {
                    EditionRecord[] loaded = new EditionRecord[pos2];
                    
                    for (int i = 0; i < loaded.length; ++i)
                    {
                    	loaded[i] = loadTemplate(filtered[i]);
                        
                        if (loaded[i] == null) ++blanks;
                    }
                    
                    if (blanks > 0)
                    {
                    	loaded = compactTemplates(loaded, blanks);
                    }
                    
                    availableTemplates = sortByOrder(loaded);
                }
			}
            
        } catch (Throwable t) {}
        
        return availableTemplates;
	}
	
	/**
	 * Copies non-null entries in order into an array shorter by blanks, so [A, null, C] with
	 * blanks 1 becomes [A, C]. blanks must equal the real number of nulls.
	 */
	private static EditionRecord[] compactTemplates(EditionRecord[] input, int blanks)
	{
        int pos = 0;
        EditionRecord[] filtered = new EditionRecord[input.length - blanks];
        
        for (int i = 0; i < input.length; ++i)
        {
        	if (input[i] != null) filtered[pos++] = input[i];
        }
        
        return filtered;
	}
	
	/**
	 * Bubble sort, in place and ascending by getHeaderFlags. Each pass sinks the largest remaining
	 * value past top, which then shrinks, and a pass without swaps ends it. Flags [3, 1, 2] become
	 * [1, 2, 3] after one pass, and the second pass confirms it. Equal flags are never swapped,
	 * and an empty array returns at once.
	 */
	private static EditionRecord[] sortByOrder(EditionRecord[] input)
	{
		try {
	        int top = input.length - 1;
	        for (;;)
	        {
	            boolean sorted = true;
	            
	            for (int i = 0; top > i; ++i)
	            {
	                if (input[i].getHeaderFlags() > input[i + 1].getHeaderFlags())
	                {
	                    sorted = false;
	                    
	                    EditionRecord temp = input[i];
	                    input[i] = input[i + 1];
	                    input[i + 1] = temp;
	                    temp = null;
	                }
	            }
	                        
	            if (sorted) break;
	            
	            --top;
	        }
	        
		} catch (Throwable t) {}
		
		return input;
	}

	/* Will try and load from store or from JAR */
	private EditionRecord loadTemplate(String name)
	{
		// A stored copy wins over the bundled one. A failed resource read triggers a collection
		// and yields null, which callers count as a blank.
		EditionRecord er = loadStoredTemplate(name);
		
		if (er == null)
		{
			try {
	            byte[] in = DataUtils.readResourceBytes(getClass(),"TEMPLATE_" + name);
	            if (in != null) er = new EditionRecord(in);
	            
	        } catch (Throwable t) {
	            System.gc();
	        }
		}
		
		return er;
	}
	
	/**
	 * A record that exists but cannot be parsed is deleted and its name uninstalled. That resets
	 * and rebuilds the installed cache and shows then closes a dialog.
	 */
	private EditionRecord loadStoredTemplate(String name)
	{
		String key = "TEMPLATE_" + name;
		byte[] input = StoreHelper.readRecord(key);
		
        EditionRecord t = null;
        
        if (input != null)
        {
            try {
                t = new EditionRecord(input);
                
            } catch (Exception e) {
                StoreHelper.deleteRecord(key);
                uninstall(name);
                t = null;
            }
        }
        
        return t;
	}
	
	/**
	 * Drops both caches before starting the sync, so reads made meanwhile rebuild them from local
	 * data. The result reaches the caller later through onSyncSucceeded or onSyncFailed. Only a
	 * sync that fails to start reports false here.
	 */
	public final void refresh(MobizineListScreen caller)
	{
		callback = caller;
		
        try {
            // Caches are dropped before syncing; onSyncSucceeded or onSyncFailed later reports to the
            // caller.
            availableTemplates = null;
            templates = null;
    		System.gc();
    		
            /* Start Sync Manager */
            SyncManager sm = new SyncManager();
            sm.startSync("templates",this,false);
    
        } catch (Exception e) {
        	MMobi.showMessage("Sorry, the download has failed, please try again later.");
        	
        	if (callback != null) callback.onLoadFinished(false);
        }
        
        System.gc();
	}

	/**
	 * Rebuilds both caches right away, so the list screen finds them ready when told the load
	 * succeeded.
	 */
	public final void onSyncSucceeded()
	{
		MMobi.showMessage("The list of Mobizines available to you has been updated.");
		
		templates = null;
		availableTemplates = null;
		templates = getTemplates();
		availableTemplates = getAvailableTemplates();
		
		if (callback != null) callback.onLoadFinished(true);
	}
	
	/**
	 * No message is shown here; the caller decides how to report the failure.
	 */
	public final void onSyncFailed()
	{
		if (callback != null) callback.onLoadFinished(false);
	}
	
	public static void release()
	{
		if (instance != null) instance.clear();
		
		// The next getInstance builds a fresh store with a new subscription list.
		instance = null;
        System.gc();
	}
	
    private void clear()
    {
    	subscriptionList = null;
    	templates = null;
        availableTemplates = null;
    }
    
    /**
     * Nulls each slot before dropping the array, so any other holder of the same array sees only
     * empty entries.
     */
    public static void clearAvailable()
    {
        if (availableTemplates != null)
        {
            for (int i = 0; i < availableTemplates.length; ++i)
            {
            	availableTemplates[i] = null;
            }
            
            availableTemplates = null;
        }
    }
    
	/**
	 * Adds the subscription, records it for reporting, rebuilds the installed cache and leaves the
	 * available cache to be rebuilt on the next read. Every path closes the dialog opened at the
	 * start.
	 */
	public final void install(String mobizineId)
	{
		MMobi.getCanvas().showMessage(false,null);
		
		try {
			/* Add Mobizine to apps list and refresh */
			subscriptionList.addSubscription(mobizineId);
			
			ReportQueue.addApp(mobizineId);
			
			templates = null;
			templates = getTemplates();
			availableTemplates = null;
			
			MMobi.getCanvas().closeDialog();
			
		} catch (IOException io) {
			MMobi.getCanvas().closeDialog();
			MMobi.showMessage("Sorry, there has been an error, please restart Mobizines and try again. If the problem persists please check http://www.reader.example/faq for help.");
			
		} catch (RecordStoreFullException rsf) {
			MMobi.getCanvas().closeDialog();
			MMobi.showMessage("Out of storage space, please free some space and try again.");
        }
	}
	
	
	/**
	 * Mirrors install. Only the subscription is removed here; the stored TEMPLATE_ record stays,
	 * unlike in remove.
	 */
	public final void uninstall(String mobizineId)
	{
		MMobi.getCanvas().showMessage(false,null);
		
		try {
			/* Remove Mobizine from apps list and refresh */
			subscriptionList.removeSubscription(mobizineId);
			
			ReportQueue.removeApp(mobizineId);
			
			templates = null;
			templates = getTemplates();
			availableTemplates = null;
			
			MMobi.getCanvas().closeDialog();
			
		} catch (IOException io) {
			MMobi.getCanvas().closeDialog();
			MMobi.showMessage("Sorry, there has been an error, please restart Mobizines and try again. If the problem persists please check http://www.reader.example/faq for help.");
			
		} catch (RecordStoreFullException rsf) {
			MMobi.getCanvas().closeDialog();
			MMobi.showMessage("Out of storage space, please free some space and try again.");
			
        }
	}

	/**
	 * Null ids give null. With no installed cache it loads the record only if the id is
	 * subscribed, without filling the cache. Otherwise it searches the cache by each record's app
	 * id.
	 */
	public final EditionRecord findTemplate(String mobizineId)
	{
		if (mobizineId == null) return null;
		
		if (templates == null)
		{
			boolean loadable = false;
			
			/* But still check that it is installed */
			String[] installed = getNames();
			int count = installed.length;
			
			for (int i = 0; i < count; ++i)
			{
				if (mobizineId.equals(installed[i]))
				{
					loadable = true;
					break;
				}
			}
			
			/* Load template */
			if (loadable)
			{
				return loadTemplate(mobizineId);
			}
			else
			{
				return null;
			}
		}
		else
		{
			EditionRecord t;
			int count = templates.length;
			
			for (int i = 0; i < count; ++i)
			{
				t = templates[i];

				if (mobizineId.equals(t.getAppId()))
				{
					return t;
				}
			}
			
			return null;
		}
	}
	
	public final void remove(String key)
	{
		// The key is trimmed before use; the record is deleted only once the subscription is
		// removed, and a failing removeSubscription is ignored.
		key = key.trim();

		try {
			subscriptionList.removeSubscription(key);
			StoreHelper.deleteRecord("TEMPLATE_" + key);
        } catch (Exception e) {
        }
		// Both caches are reset even when the removal failed.
		templates = null;
		availableTemplates = null;
	}
}
