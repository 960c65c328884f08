/*
 * Runs one sync round. handleDownload decodes the server's XML reply, may register a customer id,
 * and turns each idp_details tag with an app id and an accepted host into a DownloadEntry. Entries
 * are fetched one at a time: downloadNext starts a NetworkFetcher with this object as listener,
 * and onData or onError records the outcome in the ReportQueue, advances entryIndex and calls
 * downloadNext again, so the chain runs through callbacks rather than a loop. When the list runs
 * out or a failure stops it, finish applies the reply's delete, group-change, error, upgrade, info
 * and next-sync directives and reports to SyncManager.
 */
package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.multi.MobizineStore;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.DownloadListener;
import com.brinerex.mobizines.j2me.utils.NetworkFetcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

public final class SyncDownloader implements DownloadListener {
    private final ReportQueue reportQueue;
    private final EditionReader appContext;
    /**
     * Stays null until handleDownload parses the reply. It is never an empty array, since
     * parseEntries returns null instead.
     */
    private DownloadEntry[] entries;
    /**
     * Index of the entry whose fetch is in progress. It moves only after a callback for that
     * entry.
     */
    private int entryIndex = 0;
    /**
     * Success messages of processed entries, shown together by finish unless the run is silent.
     */
    private final Vector pendingMessages = new Vector(4);
    /**
     * Starts true and is cleared by any failed entry. Nothing sets it back during the round.
     */
    private boolean succeeded = true;
    private String responseText;
    private final SyncManager syncManager;
    /**
     * Suppresses every user-facing message from this round.
     */
    private boolean silent = false;
    /**
     * In update mode, SyncManager is told after each entry and a failed entry does not stop the
     * chain.
     */
    private boolean updating = false;
    private boolean cancelled = false;
    /**
     * Kept so cancel can abort the fetch in progress.
     */
    private NetworkFetcher fetcher;

    protected SyncDownloader(EditionReader parent, SyncManager syncManager, ReportQueue reportQueue, boolean isUpdating) {
        this.reportQueue = reportQueue;
        this.appContext = parent;
        this.syncManager = syncManager;
        this.updating = isUpdating;
        // finish calls appContext.getMobi() only when not silent, so a missing context must make
        // the run silent.
        if (this.appContext == null || isUpdating) {
            this.silent = true;
        }
    }

    protected final void handleDownload(byte[] downloadedData) {
        this.syncManager.display.setStatus("Downloading...");
        this.syncManager.display.setDeterminate(false);
        this.syncManager.display.setBusy(false);
        // A missing reply ends the round through onFinish directly, so none of the reply's
        // directives run.
        if (downloadedData == null) {
            this.syncManager.onFinish(false, null);
            return;
        }
        this.responseText = DataUtils.decodeCp1252(downloadedData, 0, downloadedData.length);
        // Only unregistered installs take a customer id from a register tag. Failures while
        // loading the session or saving settings are ignored.
        if (!MMobi.isRegistered()) {
            String custId = parseCustomerId(this.responseText);
            if (custId != null && custId.length() > 0) {
                try {
                    MMobi.loadSession(custId);
                    AppSettings.productId = "31";
                    AppSettings.saveSettings();
                } catch (Exception e) {
                }
            }
        }

        // A reply without accepted entries still goes through finish, so its delete, group and
        // sync directives are applied.
        this.entries = parseEntries(this.responseText);
        if (this.entries == null || this.entries.length <= 0) {
            finish(true);
        } else {
            this.entryIndex = 0;
            downloadNext();
        }
    }

    private void downloadNext() {
        if (!cancelled) {
            if (this.entries == null || this.entries.length <= this.entryIndex) {
                finish(succeeded);
            } else {
                MMobi.waitForMemory(200000);
                String queueId;
                String downloadUrl;
                DownloadEntry current = this.entries[this.entryIndex];
                // An entry with a null or empty queue id starts no fetch, so no callback arrives
                // to move the chain forward.
                if ((queueId = current.getQueueId()) != null && queueId.length() > 0) {
                    // Falls back to the host edition URL when the entry gives no download URL.
                    if ((downloadUrl = current.getDownloadUrl()) == null) {
                        downloadUrl = EditionReader.host.getEditionUrl();
                    }
                    StringBuffer sb = new StringBuffer("Downloading...");
                    // For the third of five entries the label reads "Downloading... 3/5". A single
                    // entry gets no counter.
                    if (this.entries.length > 1) {
                        sb.append(' ').append(this.entryIndex + 1).append('/').append(this.entries.length);
                    }

                    this.syncManager.display.setDeterminate(true);
                    this.syncManager.display.setStatus(sb.toString());
                    this.syncManager.display.setBusy(true);
                    // A new fetcher is made for each entry and kept in the field so cancel aborts
                    // the current one.
                    this.fetcher = null;
                    this.fetcher = new NetworkFetcher();
                    this.fetcher.start(downloadUrl, null, this, this.syncManager.display, current.isCompressed(), false);
                }
            }
        }
    }

    /**
     * Splits the reply at each idp_details tag and reads the attributes of each piece only up to
     * its first '>', as extractTag allows. Pieces without an app id are skipped. The compressed
     * flag defaults to true and is false only when the attribute contains "false".
     */
    private static DownloadEntry[] parseEntries(String xmlText) {
        DownloadEntry[] result = null;
        int idx = xmlText.indexOf("<idp_details");
        if (idx != -1) {
            String[] parts = DataUtils.splitString(xmlText.substring(idx), "<idp_details");
            int count = parts.length;
            Vector downloadItems = new Vector(count);

            for (int i = 0; i < count; i++) {
                DownloadEntry entry = new DownloadEntry();
                if (parts[i] != null && parts[i].length() > 0) {
                    entry.setAppId(extractTag(parts[i], "app_id=\""));
                    if (entry.getAppId() != null && entry.getAppId().length() > 0) {
                        String url;
                        // only entries from known hosts are downloaded
                        if (isKnownHost(url = extractTag(parts[i], "url=\""))) {
                            // Entries whose URL fails isKnownHost are dropped here. The compressed
                            // flag is still set on the dropped object but never used.
                            entry.setUrl(url);
                            entry.setSuccessMessage(extractTag(parts[i], "successmessage=\""));
                            entry.setQueueId(extractTag(parts[i], "q_id=\""));
                            downloadItems.addElement(entry);
                        }

                        String compAttr;
                        if ((compAttr = extractTag(parts[i], "compressed=\"")) != null && compAttr.length() > 0 && compAttr.indexOf("false") != -1) {
                            entry.setCompressed(false);
                        } else {
                            entry.setCompressed(true);
                        }
                    }
                }
            }

            // Nothing accepted gives null rather than an empty array, which handleDownload and
            // downloadNext both check.
            if (downloadItems.size() > 0) {
                result = new DownloadEntry[downloadItems.size()];
                downloadItems.copyInto(result);
            }
        }
        return result;
    }

    private static boolean isKnownHost(String url) {
        if (url == null) {
            return false;
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        if (at != -1) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon != -1) {
            host = host.substring(0, colon);
        }
        host = host.toLowerCase();
        String[] domains = {"mags.example", "adultmags.example", "textalerts.example", "mags-uk.example", "adultmags-uk.example"};
        for (int i = 0; i < domains.length; i++) {
            if (host.equals(domains[i]) || host.endsWith("." + domains[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns three slots: next-sync interval, next app id and sync URL. A missing or empty
     * attribute, or a reply with no sync_response, leaves that slot null.
     */
    private static String[] parseSyncResponse(String xmlText) {
        String[] values = new String[3];
        int startIdx;
        if ((startIdx = xmlText.indexOf("sync_response")) != -1) {
            String section = xmlText.substring(startIdx);
            String nextSyncTime;
            if ((nextSyncTime = extractTag(section, "nst=\"")) != null && nextSyncTime.length() > 0) {
                values[0] = nextSyncTime;
            }

            String nextAppId;
            if ((nextAppId = extractTag(section, "nsappid=\"")) != null && nextAppId.length() > 0) {
                values[1] = nextAppId;
            }

            String syncUrl;
            if ((syncUrl = extractTag(section, "nsurl=\"")) != null && syncUrl.length() > 0) {
                values[2] = syncUrl;
            }
        }

        return values;
    }

    /**
     * The search starts at an attribute value beginning with "register", so customerid is read
     * only from within that tag.
     */
    private static String parseCustomerId(String xmlText) {
        String result = null;
        int start;
        if ((start = xmlText.indexOf("=\"register")) != -1) {
            String section = xmlText.substring(start);
            String custId;
            if ((custId = extractTag(section, "customerid=\"")) != null && custId.length() > 0) {
                result = custId;
            }
        }

        return result;
    }

    /**
     * Each pass cuts the text just after the keyword, so the next search moves forward and every
     * infomessage tag is visited once.
     */
    private static void showInfoMessages(String xmlText, MMobi appRef) {
        int pos = xmlText.indexOf("infomessage");

        while (pos != -1) {
            String rawMessage;
            byte[] rawBytes;
            // A tag without a message attribute gives no text.
            String msgText = (rawMessage = extractTag(xmlText = xmlText.substring(pos + "infomessage".length()), "message=\"")) == null ? null : DataUtils.decodeCp1252(rawBytes = rawMessage.getBytes(), 0, rawBytes.length);
            // A message with a link goes to an alert that can open the link. Otherwise it is shown
            // as a plain message.
            String linkUrl = extractTag(xmlText, "link=\"");
            if (msgText != null && msgText.length() > 0) {
                if (linkUrl != null && linkUrl.length() > 0) {
                    appRef.showAlert(msgText, linkUrl);
                } else {
                    MMobi.showMessage(msgText);
                }
            }

            pos = xmlText.indexOf("infomessage");
        }
    }

    private void deleteMobizines(String xmlText) {
        int pos;
        if ((pos = xmlText.indexOf("deletemobizine")) != -1) {
            MobizineStore store = MobizineStore.getInstance();

            while (pos != -1) {
                xmlText = xmlText.substring(pos + "deletemobizine".length());
                String queueId = extractTag(xmlText, "q_id=\"");
                String appId = extractTag(xmlText, "appid=\"");
                // The queue id is acknowledged even when the app id is empty or the removal
                // throws.
                ReportQueue.acknowledge(queueId);

                try {
                    if (appId != null && appId.length() > 0) {
                        store.remove(appId);
                    }
                } catch (Exception e) {
                }

                pos = xmlText.indexOf("deletemobizine");
            }
        }
    }

    /**
     * Every tag is acknowledged in turn, and the last non-empty groupid becomes the product id.
     */
    private void changeGroups(String xmlText) {
        for (int pos = xmlText.indexOf("groupchange"); pos != -1; pos = xmlText.indexOf("groupchange")) {
            xmlText = xmlText.substring(pos + "groupchange".length());
            String grpId = extractTag(xmlText, "groupid=\"");
            String qid;
            qid = extractTag(xmlText, "q_id=\"");
            ReportQueue.acknowledge(qid);
            if (grpId != null && grpId.length() > 0) {
                AppSettings.setProductId(grpId);
            }
        }
    }

    /**
     * Returns true if any errormessage tag has non-empty text, whether or not it was shown. finish
     * shows the messages only when an app context exists.
     */
    private static boolean showErrorMessages(String xmlText, boolean showMessages) {
        boolean hasErrors = false;

        for (int pos = xmlText.indexOf("errormessage"); pos != -1; pos = xmlText.indexOf("errormessage")) {
            String errMsg;
            if ((errMsg = extractTag(xmlText = xmlText.substring(pos + "errormessage".length()), "message=\"")) != null && errMsg.length() > 0) {
                if (showMessages) {
                    MMobi.showMessage(errMsg);
                }
                hasErrors = true;
            }
        }

        return hasErrors;
    }

    /**
     * Only the first upgrademessage tag is used, and its message and URL are passed on even if
     * either is null.
     */
    private static void showUpgradeMessage(MMobi appRef, String xmlText) {
        int pos;
        if ((pos = xmlText.indexOf("upgrademessage")) != -1) {
            String section = xmlText.substring(pos + "upgrademessage".length());
            String msg = extractTag(section, "message=\"");
            String url = extractTag(section, "url=\"");
            appRef.startConnectivityCheck(msg, url);
        }
    }

    // returns the quoted value of an attribute if it lies within the current tag
    private static String extractTag(String xmlText, String attrName) {
        int tagEnd = xmlText.indexOf('>');
        int pos;
        // Worked example: for the text ` app_id="7" url="u">`, the search for url=" finds it
        // before the '>' and returns "u". With no '>' at all, tagEnd is -1, so every lookup gives
        // null.
        if ((pos = xmlText.indexOf(attrName)) != -1 && pos < tagEnd) {
            int quoteStart = pos + attrName.length();
            int quoteEnd;
            if ((quoteEnd = xmlText.indexOf("\"", quoteStart)) != -1) {
                return xmlText.substring(quoteStart, quoteEnd);
            }
        }

        return null;
    }

    /**
     * The directives run in a fixed order: pending messages, deletions, group changes, error
     * messages (which can turn success into failure), upgrade and info messages, then the
     * next-sync schedule. SyncManager is told last.
     */
    private void finish(boolean isSuccess) {
        MMobi.getCanvas().closeDialog();
        Enumeration messages = this.pendingMessages.elements();

        // The silent check sits in the loop condition, so a silent run drops every pending
        // message.
        while (messages.hasMoreElements() && !this.silent) {
            String message;
            if ((message = (String) messages.nextElement()) != null && message.length() > 0) {
                MMobi.showMessage(message);
            }
        }

        // deleteMobizines and changeGroups run even in silent mode, so their queue ids are always
        // acknowledged.
        deleteMobizines(this.responseText);
        changeGroups(this.responseText);
        if (showErrorMessages(this.responseText, this.appContext != null)) {
            isSuccess = false;
        }

        if (!this.silent) {
            showUpgradeMessage(this.appContext.getMobi(), this.responseText);
            showInfoMessages(this.responseText, this.appContext.getMobi());
        }

        try {
            String[] syncData;
            if ((syncData = parseSyncResponse(this.responseText)) != null) {
                String syncFreq = syncData[0];
                String syncVal = syncData[1];
                String syncUrl;
                if ((syncUrl = syncData[2]) != null) {
                    AppSettings.setDownloadUrl(syncUrl);
                }

                int freqSeconds;
                // The schedule changes only when both the interval and the app id are present. A
                // non-numeric interval throws into the catch and leaves the schedule as it was,
                // though a sync URL may already have been saved.
                if (syncFreq != null && (freqSeconds = Integer.parseInt(syncFreq)) > 0 && syncVal != null) {
                    // For nst="3600", the next sync is due one hour from now. The long literal
                    // keeps the multiplication from overflowing int.
                    AppSettings.lastSyncTime = System.currentTimeMillis() + freqSeconds * 1000L;
                    AppSettings.extraInfo = syncVal;
                }
            }
        } catch (Exception e) {
        }

        this.syncManager.onFinish(isSuccess, null);
    }

    /**
     * Handles one fetched body. A 4-byte "FILE" prefix means records to restore, and anything else
     * is imported as an archive for the entry's app id. The outcome is then acknowledged or marked
     * failed in the ReportQueue before the chain moves on or stops.
     */
    public final void onData(byte[] responseData) {
        if (cancelled) {
            return;
        }
        String statusMsg;
        boolean processed = false;
        StringBuffer sb = new StringBuffer("Processing...");
        // entries is non-null here because a fetch only starts after parseEntries returned
        // entries.
        if (this.entries.length > 1) {
            sb.append(' ').append(this.entryIndex + 1).append('/').append(this.entries.length);
        }
        statusMsg = sb.toString();

        // A body too short to hold a format id counts as no data.
        if (responseData != null && responseData.length >= 4) {
            DownloadEntry currentEntry = this.entries[this.entryIndex];
            // The first four bytes are decoded with the default charset only to compare against
            // "FILE".
            String formatId = new String(responseData, 0, 4);

            try {
                try {
                    this.syncManager.display.setBusy(false);
                    this.syncManager.display.setStatus(statusMsg);
                    this.syncManager.display.setDeterminate(true);

                    if ("FILE".equals(formatId)) {
                        DataUtils.restoreRecords(responseData, this.syncManager.display);
                    } else {
                        DataUtils.importArchive(responseData, currentEntry.getAppId(), this.appContext, this.syncManager.display);
                        // The app id "templates" is excluded from the per-app report clearing and
                        // the per-entry onFinish.
                        if (this.updating && currentEntry.getAppId() != null && !currentEntry.getAppId().equals("templates")) {
                            ReportQueue.clearFor(currentEntry.getAppId());
                        }
                    }

                    // parseEntries keeps only entries with a non-empty app id, so getAppId is
                    // non-null here.
                    if (this.updating && !currentEntry.getAppId().equals("templates")) {
                        this.syncManager.onFinish(this.succeeded, currentEntry.getAppId());
                    }

                    processed = true;
                } catch (DataException de) {
                    MMobi.getCanvas().closeDialog();
                    this.succeeded = false;
                } catch (IOException ioe) {
                    MMobi.getCanvas().closeDialog();
                    this.succeeded = false;
                    if (!this.silent && !cancelled) {
                        MMobi.showMessage("Sorry, there has been an error, please restart MagReader and try again. If the problem persists please check http://www.mags.example/faq for help.");
                    }
                } catch (RecordStoreFullException rse) {
                    MMobi.getCanvas().closeDialog();
                    this.succeeded = false;
                    if (!this.silent && !cancelled) {
                        MMobi.showMessage("Out of storage space, please free some space and try again.");
                    }
                }
            } finally {
                System.gc();
            }
        } else {
            System.gc();
        }

        // Only a processed entry queues its success message and acknowledges its queue id. Every
        // other outcome, including a too-short body, marks it failed.
        if (processed) {
            String successMsg;
            if ((successMsg = this.entries[this.entryIndex].getSuccessMessage()) != null && successMsg.length() > 0) {
                this.pendingMessages.addElement(successMsg);
            }

            ReportQueue.acknowledge(this.entries[this.entryIndex].getQueueId());
        } else {
            this.succeeded = false;
            ReportQueue.markFailed(this.entries[this.entryIndex].getQueueId());
        }

        // A normal run stops at the first failure with finish(false), while an update run moves
        // on. After cancel, a successful entry ends the chain without calling finish.
        if (cancelled || !this.succeeded && !this.updating) {
            if (!this.succeeded) {
                finish(false);
            }
        } else {
            this.entryIndex++;
            downloadNext();
        }
    }

    /**
     * A fetch error always moves to the next entry, even outside update mode, unlike a failed
     * onData. The round ends when the failing entry was the last one.
     */
    public final void onError(String errorMessage) {
        if (!this.silent) {
            MMobi.showMessage(errorMessage);
        }

        this.succeeded = false;
        ReportQueue.markFailed(this.entries[this.entryIndex].getQueueId());
        // succeeded was just cleared, so finish here always reports failure.
        if (this.entryIndex == this.entries.length - 1) {
            finish(this.succeeded);
        } else {
            this.entryIndex++;
            downloadNext();
        }
    }

    /**
     * Nothing is needed at fetch start, because downloadNext sets the progress display before
     * starting.
     */
    public final void onStart() {
    }

    /**
     * The flag is set before aborting, so a late onData returns at once and downloadNext starts
     * nothing more.
     */
    protected final void cancel() {
        this.cancelled = true;
        if (this.fetcher != null) {
            this.fetcher.abort();
        }
    }
}
