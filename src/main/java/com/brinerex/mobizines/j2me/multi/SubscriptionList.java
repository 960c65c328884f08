/*
 * Holds the subscribed ids in memory and persists them as one comma-terminated string in the
 * "SUBSCRIPTIONS" record. getSubscriptions reads and parses that record lazily while the in-memory
 * list is empty, and deletes the record when parsing fails. addSubscription, removeSubscription
 * and initDefaults change the array and then call save, which writes the record or deletes it once
 * the list is empty. The default ids are the integers in Codes.ids turned into strings.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.Codes;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

import java.io.IOException;

import javax.microedition.rms.RecordStoreFullException;

public final class SubscriptionList {

    private String[] subscriptions;
    private final static int[] defaultIds = Codes.ids;

    /**
     * subscriptions is always null at this point, so the list starts empty and the record is not
     * read until getSubscriptions.
     */
    public SubscriptionList() {
        if (subscriptions == null) {
            subscriptions = new String[0];
        }
    }

    /**
     * Returns null, not an empty array, when Codes.ids is empty.
     */
    public static String[] getDefaultIds() {
        String[] ids = null;
        if (defaultIds.length > 0) {
            int size = defaultIds.length;
            ids = new String[size];
            for (int i = 0; i < size; i++) {
                ids[i] = defaultIds[i] + "";
            }
        }
        return ids;
    }

    public String[] getSubscriptions() {
        // An empty list counts as not loaded, so after the last id is removed each call reads the
        // record again; save has deleted it, so the list stays empty.
        if (subscriptions == null || subscriptions.length == 0) {
            byte[] sublist = StoreHelper.readRecord("SUBSCRIPTIONS");
            try {
                if (sublist != null && sublist.length > 0) {
                    // Decoded with the platform default charset, matching the getBytes call in
                    // save.
                    subscriptions = parse(new String(sublist));
                }
            } catch (DataException e) {
                MMobi.showMessage("Sorry, some corrupted data has been found and has had to be deleted. It is recommended you refresh this edition.");
                StoreHelper.deleteRecord("SUBSCRIPTIONS");
                subscriptions = null;
            }
        }
        if (subscriptions == null) {
            subscriptions = new String[0];
        }
        return subscriptions;
    }

    /**
     * Builds on whatever is in memory, so the list should have been loaded through
     * getSubscriptions first, or save overwrites the stored ids. Duplicates are not checked. If
     * save throws, the in-memory list still holds the new id.
     */
    public void addSubscription(String id) throws java.io.IOException, RecordStoreFullException {

        String[] newSubs = new String[subscriptions.length + 1];
        System.arraycopy(subscriptions, 0, newSubs, 0, subscriptions.length);
        newSubs[subscriptions.length] = id;
        subscriptions = newSubs;
        save();

    }

    /**
     * A failed save reaches the caller before any app data is deleted; other errors while updating
     * the list are swallowed. App data and records for the id are deleted even when the id was not
     * subscribed.
     */
    public void removeSubscription(String id) throws IOException, RecordStoreFullException {
        try {
            boolean valid = false;
            int size = subscriptions.length;
            for (int i = 0; i < size; i++) {
                if (id.equals(subscriptions[i])) {
                    valid = true;
                    break;
                }
            }
            if (valid && size > 1) {
                String[] newSubs = new String[size - 1];
                int j = 0;
                for (int i = 0; i < size; i++) {
                    if (!id.equals(subscriptions[i])) {
                        newSubs[j++] = subscriptions[i];
                    }
                }
                subscriptions = newSubs;
            } else if (valid) {
                subscriptions = new String[0];
            }

            if (valid) {
                save();
            }
        } catch (RuntimeException e) {
        }
        // Runs whether or not the id was subscribed and whether or not the list update failed.
        StoreHelper.deleteSession(id);
        StoreHelper.deleteChannels(id);
    }

    private void save() throws IOException, RecordStoreFullException {
        if (subscriptions.length > 0) {
            StoreHelper.writeRecord("SUBSCRIPTIONS", serialize().getBytes());
        } else {
            StoreHelper.deleteRecord("SUBSCRIPTIONS");
        }
    }

    private String serialize() {
        StringBuffer sb = new StringBuffer();
        int size = subscriptions.length;
        for (int i = 0; i < size; i++) {
            // Every id is followed by a comma, so ids 12 and 34 serialize to "12,34,".
            sb.append(subscriptions[i]).append(',');
        }
        String str = sb.toString();
        return str == null ? "" : str;
    }

    /**
     * Any failure while splitting becomes a DataException, which getSubscriptions handles by
     * deleting the record.
     */
    private static String[] parse(String data) throws DataException {
        String[] lines = null;
        try {
            lines = DataUtils.splitString(data, ",");
        } catch (Throwable e) {
            throw new DataException("Failed to parse Subscription Data");
        }
        return lines;
    }

    public void initDefaults() throws IOException, RecordStoreFullException {
        // Only fills an empty list. Example: defaults 5 and 7 become ids "5" and "7", saved as
        // "5,7,".
        if (defaultIds.length > 0 && subscriptions.length == 0) {
            int size = defaultIds.length;
            subscriptions = new String[size];
            for (int i = 0; i < size; i++) {
                subscriptions[i] = defaultIds[i] + "";
            }
            save();
        }
    }

}
