/*
 * Runs one sync exchange with the server. startSync shows a cancellable progress dialog, builds an
 * XML request, and posts it through a NetworkFetcher to getSyncUrl. The request is either a
 * templates request or a full one carrying queued package reports, add/remove items and ad data.
 * This instance is also the DownloadListener, so the fetch's results come back to onData and
 * onError; onData hands the bytes to a SyncDownloader with the shared ReportQueue, and onFinish
 * closes the dialog and tells the SyncCallback. The syncing and silent flags are static, so every
 * SyncManager shares them.
 */
package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.display.EggTimerScreen;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.spitc.ImportTask;
import com.brinerex.mobizines.j2me.utils.DownloadListener;
import com.brinerex.mobizines.j2me.utils.NetworkFetcher;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SyncManager implements CommandListener, DownloadListener {

	private EditionReader appState;

	private SyncCallback callback;

	/**
	 * Set when a request starts and cleared on cancel, on data and on error; static, so isSyncing
	 * reports it without an instance.
	 */
	private static boolean syncing = false;

	protected boolean cancelled = false;

	/**
	 * Static: the latest startSync call sets it for every instance, and onError and onFinish read
	 * it to decide whether to show messages or close the dialog.
	 */
	private static boolean silent = false;

	private NetworkFetcher fetcher;

	private SyncDownloader parser;

	/**
	 * True when the last request was the templates request; then a cancel does not report failure
	 * and the report queue is not cleared.
	 */
	private boolean templatesOnly = false;

	private ReportQueue queue;

	protected EggTimerScreen display;

	public SyncManager() {

		this(null);
	}

	public SyncManager(EditionReader state) {

		appState = state;

		queue = new ReportQueue();
	}

	/**
	 * cb is called from onError without a null check, so it must be set for any sync that can
	 * fail.
	 */
	public final void startSync(String appId, SyncCallback cb, boolean isSilent) {
		cancelled = false;
		MMobi.waitForMemory(50000);
		callback = cb;
		silent = isSilent;
		try {
			String requestXml = null;
			syncing = true;
			// The dialog's Cancel command is routed to commandAction on this instance, which can
			// set cancelled while the request is still being built.
			display = MMobi.getCanvas().showDialog(true, this, null, new Command("Cancel",  Command.CANCEL, 0), "Connecting...");
			// True whenever appId is a substring of "templates", so both "templates" and "temp"
			// select the templates request.
			if ("templates".indexOf(appId) != -1) {
				templatesOnly = true;
				requestXml  = buildTemplatesXml();
			}
			else {
				templatesOnly  = false;
				requestXml  = buildRequestXml(appId, silent);
			}
			// Skips the network call when Cancel was pressed during the XML build; commandAction
			// has already closed the dialog.
			if (!cancelled) {
				fetcher = new NetworkFetcher();
				fetcher.start(getSyncUrl(), requestXml, this, display, false, true);
			}
		}
		catch(Exception e) {
			
		}
	}

	/**
	 * Builds the full request: a sync root with token, appid, version and optional silent flag, a
	 * register item for tokens starting with "T", a packagereport item, add/remove items, then ad
	 * XML. For token "T9", appid "x" and silent true the root reads <sync customer_id="T9"
	 * appid="x" appversion="…" silent="true" >. The token must be non-null since startsWith is
	 * called on it.
	 */
	private String buildRequestXml(String appId, boolean silent) {
		// build the request xml
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		String token = AppSettings.getToken();

		buff.append("<sync customer_id=\"").append(token).append(
				"\" appid=\"").append(appId).append("\" appversion=\"").append(MMobi.getVersion());

		if (silent) {
			buff.append("\" silent=\"true");
		}
		buff.append("\" >\n");

		if (token.startsWith("T")) {
			buff.append(buildRegisterItem());
		}
		buff.append("<syncitem command=\"packagereport\" >\n");
		String[] ok = ReportQueue.getSuccessIds();
		String value;
		if (ok != null) {
			for (final String p : ok) {
				if ((value = p) != null && value.length() > 0) {
					buff.append("<file status=\"success\" q_id=\"").append(value).append("\" />\n");
				}
			}
		}
		String[] failed = ReportQueue.getFailedIds();
		if (failed != null) {
			for (final String p : failed) {
				if ((value = p.trim()) != null && value.length() > 0) {
					buff.append("<file status=\"failed\" q_id=\"").append(value).append("\" />\n");
				}
			}
		}
		buff.append("</syncitem>\n");

		// Null or empty ids are skipped, so an array such as {"a", null} yields a single add item.
		String[] addIds = ReportQueue.getAddIds();
		if (addIds != null) {
			for (int i1 = 0, l = addIds.length; i1 < l; i1++) {
				if (addIds[i1] != null && addIds[i1].length() > 0) {
					buff.append("<syncitem command=\"add\" appid=\"").append(addIds[i1]).append("\" />\n");
				}
			}
		}
		String[] removeIds = ReportQueue.getRemoveIds();
		if (removeIds != null) {
			for (int i2 = 0, l = removeIds.length; i2 < l; i2++) {
				if (removeIds[i2] != null && removeIds[i2].length() > 0) {
					buff.append("<syncitem command=\"remove\" appid=\"").append(removeIds[i2]).append("\" />\n");
				}
			}
		}
		// Ad XML comes from the app state's ad manager when both exist, otherwise from a new
		// ImportTask for appId; when the manager exists but returns nothing, no ImportTask is
		// tried.
		if (appState != null && appState.adManager != null) {
			if ((value = appState.adManager.getSyncXml()) != null && value.length() > 0) {
				buff.append(value);
			}
		}
		else {
			ImportTask t = new ImportTask(null, appId);
			if ( (value = t.getSyncXml()) !=null && value.length() > 0) {
				buff.append(value);
			}
		}

		buff.append("</sync>");

		return buff.toString();
	}

	/**
	 * Requests templates only: no appid, an empty packagereport item, and a register item when the
	 * token starts with 'T'; a null token skips registration.
	 */
	private static String buildTemplatesXml() {
		String token = AppSettings.getToken();
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buff.append("<sync customer_id=\"").append(token).append("\" appversion=\"").append(MMobi.getVersion()).append("\" >\n");

		if (token != null && token.charAt(0) == 'T') {
			buff.append(buildRegisterItem());
		}
		buff.append("<syncitem command=\"templates\"></syncitem>");
		buff.append("<syncitem command=\"packagereport\" ></syncitem>");
		buff.append("</sync>");
		return buff.toString();
	}

	/**
	 * Same root and registration rule as the templates request, with a single unsubscribeall item.
	 */
	public static String buildUnsubscribeXml() {
		String token = AppSettings.getToken();
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buff.append("<sync customer_id=\"").append(token).append("\" appversion=\"").append(MMobi.getVersion()).append("\" >\n");
		if (token.startsWith("T")) {
			buff.append(buildRegisterItem());
		}
		buff.append("<syncitem command=\"unsubscribeall\" />\n");
		buff.append("</sync>");
		return buff.toString();
	}

	/**
	 * Builds a register element describing the device: canvas width and height, product id,
	 * version, image type, and an owner string made from the microedition.platform property plus
	 * size markers.
	 */
	private static String buildRegisterItem() {
		String imgType = "PNG";
		String owner = System.getProperty("microedition.platform");
		if (owner == null) {
			owner = new String();
		}
		// Two platform names skip the JPEG probe and the memory check, so they always report PNG
		// and never get the BIGIM marker.
		if (owner.indexOf("BENQ") != -1 || owner.indexOf("Nokia6230") != -1) {
			// these devices skip the image and memory checks
		}
		else {
			try {
				// If the bundled /test.jpg decodes, the device reports JPG; any Throwable leaves
				// PNG.
				Image.createImage("/test.jpg");
				imgType = "JPG";
			}
			catch (Throwable tt) {}

			// check if large image device
			Runtime runtime = Runtime.getRuntime();
			long totalMemory = runtime.totalMemory();
			// Example: 2,000,000 bytes of heap and a screen 176 wide add " BIGIM"; either value at
			// or below its bound adds nothing.
			if (totalMemory > 1000000 && MMobi.getCanvas().getScreenWidth() > 170) {
				owner = owner + " BIGIM";
			}
		}
		// Checked for every device, so a 240-wide screen on a skipped platform still gets " QVGA".
		if (MMobi.getCanvas().getScreenWidth() == 240) {
			owner = owner + " QVGA";
		}

		StringBuffer regText;
		try {
			regText = new StringBuffer("<register ").append("width=\"").append(MMobi.getCanvas().getWidth()).append("\" height=\"")
					.append(MMobi.getCanvas().getHeight()).append("\" ").append("group=\"").append(AppSettings.getProductId()).append(
							"\" psm=\"200235,200309\"").append(" org=\"").append(MMobi.getVersion()).append("\" img=\"").append(
							imgType).append("\" owner=\"").append(owner).append("\" />\n");
			return regText.toString();
		}
		catch (Exception ex) {}
		// Reached when reading the canvas or settings throws, dropping the whole element.
		return "";
	}

	public static boolean isSyncing() {

		return syncing;
	}

	/**
	 * Produces downloadUrl?phVersion=<version>&custid=<token>; each append has its own try, so one
	 * failing part leaves the others in place.
	 */
	public static String getSyncUrl() {

		StringBuffer uri = new StringBuffer(AppSettings.downloadUrl);

		try {
			uri.append("?phVersion=").append(MMobi.getVersion());
		}
		catch (Exception ex) {}

		try {
			uri.append("&custid=").append(AppSettings.getToken());
		}
		catch (Exception ex) {}

		return uri.toString();
	}

	public final void commandAction(Command cmd, Displayable disp) {

		// Only CANCEL-type commands act: they clear syncing, abort any running fetch, cancel any
		// parser and close the dialog, so a later onData sees cancelled.
		switch (cmd.getCommandType()) {
		case Command.CANCEL:
			cancelled = true;
			syncing = false;
			if (fetcher != null) {
				fetcher.abort();
			}
			if (parser != null) {
				parser.cancel();
			}
			MMobi.getCanvas().closeDialog();

			break;
		} // end switch
	}

	/**
	 * After a cancel, only full syncs report failure. Null or empty data does nothing further, so
	 * no callback fires in that case.
	 */
	public final void onData(byte[] data) {
		fetcher = null;
		syncing = false;
		if (cancelled) {
			if (!templatesOnly) {
				callback.onSyncFailed();
			}
			return;
		}
		if (data != null && data.length > 0) {
			if (!templatesOnly) {
				// Reports were sent in this request, so they are cleared before parsing; a
				// templates request sent none and keeps the queue.
				ReportQueue.clearReports();
			}
			parser = new SyncDownloader(appState, this, queue, silent);
			parser.handleDownload(data);
		}
	}

	public final void onStart() {}

	protected final void onFinish(boolean success, String appId) {
		// A successful silent sync of an app ends here without closing the dialog or calling back;
		// templates or a null appId always take the full path.
		if (success && silent && appId != null && !"templates".equals(appId)) {
			// successful silent sync of an app: nothing more to do
			return;
		}

		// hide the progress screen
		MMobi.getCanvas().closeDialog();

		System.gc();

		if (callback != null) {
			if (success) {
				callback.onSyncSucceeded();
			}
			else {
				callback.onSyncFailed();
			}
		}

	}

	/**
	 * The message is shown only for non-silent syncs; failure is always reported, so callback must
	 * be set.
	 */
	public final void onError(String msg) {
		syncing = false;
		MMobi.getCanvas().closeDialog();
		if (!silent && (msg != null && (msg.length() > 0))) {
			MMobi.showMessage(msg);
		}
		callback.onSyncFailed();
	}

}
