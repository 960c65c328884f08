/*
 * Keeps two lazily built static arrays: the subscribed magazines and the templates that are
 * available but not subscribed. Each entry is loaded by id from a "TEMPLATE_"-prefixed record or,
 * failing that, a bundled resource; ids that load nothing are dropped and the rest are sorted by
 * version. A single instance owns the SubscriptionList that supplies the subscribed ids.
 * subscribe, unsubscribe, deleteTemplate and refresh null the cached arrays, so the next getter
 * call rebuilds them. refresh starts a fetch with this object as its listener, and onSuccess or
 * onFailure then report to the stored list screen.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.MobizineListScreen;
import com.brinerex.mobizines.j2me.sync.SyncController;
import com.brinerex.mobizines.j2me.sync.SyncListener;
import com.brinerex.mobizines.j2me.sync.SyncStore;
import com.brinerex.mobizines.j2me.utils.ByteReader;
import com.brinerex.mobizines.j2me.utils.RecordStore;

import java.io.IOException;

import javax.microedition.rms.RecordStoreFullException;

public final class MobizineRegistry implements SyncListener {

    /**
     * Per-instance, while the magazine arrays are static; clear nulls it when release discards the
     * instance.
     */
    private SubscriptionList subscriptionList = new SubscriptionList();

    private static MobizineRegistry instance;

    /**
     * Null means not built yet; getters rebuild on the next call.
     */
    private static Magazine[] mobizines;
    private static Magazine[] templates;
    private MobizineListScreen listener;

    /**
     * After release, the next call creates a fresh instance with a new, empty SubscriptionList.
     */
    public static MobizineRegistry getInstance() {
        if (instance == null) {
            instance = new MobizineRegistry();
        }
        return instance;
    }

    private MobizineRegistry() {
    }

    public String[] getIds() {        
        return subscriptionList.getSubscriptions();
    }

    /**
     * Builds the list lazily. Ids with neither a cached record nor a bundled resource are dropped.
     * Returns null when there are no ids. The records are gathered apart from the cache, which
     * unsubscribing a corrupt one resets.
     */
    public Magazine[] getMobizines() {
        if (mobizines == null) {
            String[] ids = getIds();
            if (ids != null && ids.length > 0) {

                Magazine[] loaded = new Magazine[ids.length];
                int nullCnt = 0;
                for (int i = 0; i < loaded.length; i++) {
                    loaded[i] = loadMobizine(ids[i]);
                    if (loaded[i] == null) {
                        nullCnt++;
                    }
                }

                // Example: four ids with one unloadable gives nullCnt 1, and removeNulls returns a
                // three-entry array.
                if (nullCnt > 0) {
                    loaded = removeNulls(loaded, nullCnt);
                }
                // sortByOrder reorders the array in place and returns that same array.
                mobizines = sortByOrder(loaded);
            }
        }
        return mobizines;
    }

    public Magazine[] getTemplates() {
        if (templates == null) {

            // Every name returned here starts with "TEMPLATE_", which is why the prefix is cut off
            // below.
            String[] installed = RecordStore.listWithPrefix("TEMPLATE_");
            if (installed == null) {
                installed = new String[0];
            }
            String[] defaults = SubscriptionList.getDefaultIds();
            // Sized for the case where no default is already installed; avCnt counts the filled
            // slots.
            String[] avail = new String[installed.length + defaults.length];
            int prefixLen = "TEMPLATE_".length();

            int avCnt = 0;
            for (int i = 0; i < installed.length; i++) {
                avail[avCnt++] = installed[i].substring(prefixLen);
            }

            for (int i = 0; i < defaults.length; i++) {
                boolean found = false;
                // Only the first installed.length slots are checked, since they hold the installed
                // ids. Example: records TEMPLATE_a and TEMPLATE_b with defaults b and c give avail
                // a, b, c and avCnt 3.
                for (int j = 0; j < installed.length; j++) {
                    if (avail[j].equals(defaults[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    avail[avCnt++] = defaults[i];
                }
            }

            // Remove existing subscribed entries
            String[] subs = subscriptionList.getSubscriptions();

            // Sized for every available id; cnt counts those not subscribed, also when some
            // subscriptions are not among the available ids.
            String[] rest = new String[avCnt];
            int cnt = 0;
            for (int i = 0; i < avCnt; i++) {
                boolean found = false;
                for (int j = 0; j < subs.length; j++) {
                    if (avail[i].equals(subs[j])) {
                        found = true;
                        break;
                    }
                }
                if (!found && rest.length > cnt) {
                    rest[cnt++] = avail[i];
                }
            }

            // Load and sort
            int nullCnt = 0;
            // When every available id is subscribed, templates stays null, null is returned, and
            // the next call repeats the whole scan.
            if (cnt > 0) {
                Magazine[] loaded = new Magazine[cnt];
                for (int i = 0; i < loaded.length; i++) {
                    loaded[i] = loadMobizine(rest[i]);
                    if (loaded[i] == null) {
                        nullCnt++;
                    }
                }

                if (nullCnt > 0) {
                    loaded = removeNulls(loaded, nullCnt);
                }
                templates = sortByOrder(loaded);
            }
        }
        return templates;
    }

    /**
     * nullCnt must equal the real number of null entries, or tmp is too small for the copy or ends
     * with null slots.
     */
    private static Magazine[] removeNulls(Magazine[] list, int nullCnt) {
        int cnt = 0;
        Magazine[] tmp = new Magazine[list.length - nullCnt];
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                continue;
            }
            tmp[cnt++] = list[i];
        }
        return tmp;
    }

    /**
     * Bubble sort by ascending getVersion, in place. sorted stays true when a pass makes no swap,
     * ending the sort early.
     */
    private static Magazine[] sortByOrder(Magazine[] list) {

        int n = list.length;
        boolean sorted;

        // Each pass moves the largest remaining version to index i. Example: versions 3,1,2 become
        // 1,2,3 after the pass with i=2; the pass with i=1 makes no swap and stops the sort.
        for (int i = n - 1; i > 0; i--) {
            sorted = true;
            for (int j = 0; i > j; j++) {
                // The strict comparison leaves entries with equal versions in their existing
                // order.
                if (list[j].getVersion() > list[j + 1].getVersion()) {
                    sorted = false;
                    Magazine temp = list[j];
                    list[j] = list[j + 1];
                    list[j + 1] = temp;
                }
            }
            if (sorted) {
                break;
            }
        }
        return list;
    }

    /**
     * The stored record takes precedence over the bundled resource of the same name.
     */
    private Magazine loadMobizine(String id) {
        Magazine mob = loadCachedMobizine(id);

        if (mob == null) {
            try {
                byte[] bookData = ByteReader.readResource(getClass(), "TEMPLATE_" + id);
                if (bookData != null) {
                    mob = new Magazine(bookData);
                }
            } catch (Throwable t) {
                System.gc();
            }
        }
        return mob;
    }

    /**
     * A record that fails to parse is deleted and its id unsubscribed, so the next rebuild does
     * not hit it again.
     */
    private Magazine loadCachedMobizine(String id) {
        String recId = "TEMPLATE_" + id;
        Magazine mob = null;
        byte[] data = RecordStore.read(recId);
        if (data != null) {
            try {
                mob = new Magazine(data);
            } catch (Exception e) {
                RecordStore.delete(recId);
                mob = null;
                unsubscribe(id);
            }
        }
        return mob;
    }

    /**
     * The listener is stored before the fetch so that onSuccess or onFailure can report to it.
     */
    public void refresh(MobizineListScreen listener) {
        this.listener = listener;
        try {
            mobizines = templates = null;
            System.gc();

            SyncController controller = new SyncController();
            controller.fetch("templates", this, false);
            
        } catch (Exception ex) {
            MMobi.showMessage("Sorry, the download has failed, please try again later.");
            if (listener != null) {
                listener.onStoreLoaded(false);
            }
        }
        System.gc();
    }

    /**
     * Both caches are cleared first, so they are rebuilt from the records the fetch just stored.
     */
    public void onSuccess() {
        MMobi.showMessage("The list of Mobizines available to you has been updated.");
        mobizines = templates = null;
        mobizines = getMobizines();
        templates = getTemplates();

        if (listener != null) {
            listener.onStoreLoaded(true);
        }
    }

    public void onFailure() {
        if (listener != null) {
            listener.onStoreLoaded(false);
        }
    }

    public static void release() {
        if (instance != null) {
            instance.clear();
        }
        instance = null;
        System.gc();
    }

    /**
     * Because the arrays are static, clearing them here affects every caller, not only this
     * instance.
     */
    private void clear() {
        subscriptionList = null;
        mobizines = null;
        templates = null;
    }

    /**
     * Callers still holding the array returned by getTemplates will see its entries turned to
     * null.
     */
    public static void clearTemplates() {
        if (templates != null) {
            for (int i = 0; i < templates.length; i++) {
                templates[i] = null;
            }
            templates = null;
        }
    }

    /**
     * The in-memory list and its record change before the sync request. Nulling templates makes
     * the next getTemplates leave out the newly subscribed id.
     */
    public void subscribe(String appId) {
        MMobi.getCanvas().showProgress(false, null);
        try {
            subscriptionList.addSubscription(appId);
            SyncStore.requestAdd(appId);
            mobizines = null;
            mobizines = getMobizines();
            templates = null;
            MMobi.getCanvas().hideProgress();
        } catch (IOException ioe) {
            MMobi.getCanvas().hideProgress();
            MMobi.showMessage("Sorry, there has been an error, please restart Mobizines and try again. If the problem persists please check http://www.content-app.example/faq for help.");
        } catch (RecordStoreFullException rsf) {
            MMobi.getCanvas().hideProgress();
            MMobi.showMessage("Out of storage space, please free some space and try again.");
        }
    }

    /**
     * removeSubscription also deletes the stored session and channels for appId.
     */
    public void unsubscribe(String appId) {
        MMobi.getCanvas().showProgress(false, null);
        try {
            subscriptionList.removeSubscription(appId);
            SyncStore.requestRemove(appId);
            mobizines = null;
            mobizines = getMobizines();
            templates = null;
            MMobi.getCanvas().hideProgress();
        } catch (IOException ioe) {
            MMobi.getCanvas().hideProgress();
            MMobi.showMessage("Sorry, there has been an error, please restart Mobizines and try again. If the problem persists please check http://www.content-app.example/faq for help.");
        } catch (RecordStoreFullException rsf) {
            MMobi.getCanvas().hideProgress();
            MMobi.showMessage("Out of storage space, please free some space and try again.");
        }
    }

    /**
     * When the list is not built, only the one requested magazine is loaded, and only if its id is
     * subscribed.
     */
    public Magazine findMobizine(String appId) {
        if (appId == null) {
            return null;
        }

        if (mobizines == null) {

            boolean found = false;
            String[] idlist = getIds();
            // getIds cannot be null here, because getSubscriptions replaces null with an empty
            // array.
            int size = idlist.length;
            for (int i = 0; i < size; i++) {
                if (appId.equals(idlist[i])) {
                    found = true;
                    break;
                }
            }

            if (found) {
                return loadMobizine(appId);
            }
        } else {

            int len = mobizines.length;
            for (int i = 0; i < len; i++) {
                if (appId.equals(mobizines[i].getAppId())) {
                    return mobizines[i];
                }
            }
        }
        return null;
    }

    /**
     * The record is deleted only once the subscription is removed; both caches are cleared.
     */
    public void deleteTemplate(String id) {
        // A null id throws here, before the try, so it reaches the caller.
        id = id.trim();
        try {
            subscriptionList.removeSubscription(id);
            RecordStore.delete("TEMPLATE_" + id);
        } catch (Exception ex) {
        }
        // Runs even when the removal or delete above failed.
        mobizines = templates = null;
    }

}
