package com.brinerex.mobizines.j2me.spitc;

import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

/**
 * Tracks what the reader of one Mobizine did with its pages and adverts (page views, link clicks,
 * advert impressions and dismissals). Each event is kept at once in the SPITC_<appid> record, so
 * it survives a restart, and goes into the next sync request as the XML from getSyncXml.
 */
public final class ImportTask {

	private final String appId;

	private StringBuffer events;

	public ImportTask(EditionReader reader, String appId) {
		this.appId = appId;
		reset();
	}

	/** Drops the stored events of appId once its new edition is imported. */
	public static void reset(String appId) {
		StoreHelper.deleteRecord("SPITC_" + appId);
	}

	/** Reads the stored events again. */
	public final void reset() {
		byte[] data = StoreHelper.readRecord("SPITC_" + appId);
		events = new StringBuffer(data == null ? "" : new String(data));
	}

	public final void release() {
		events = null;
	}

	public final String getSyncXml() {
		return events == null || events.length() == 0 ? null : new StringBuffer("<syncitem command=\"tracking\" appid=\"")
				.append(appId).append("\" >\n").append(events).append("</syncitem>\n").toString();
	}

	public final void logPageView(int channel, int page, int pages, int total) {
		log("pageview", channel, page, -1, pages, total);
	}

	public final void logLinkClick(int channel, int page, int link, int pages, int total) {
		log("linkclick", channel, page, link, pages, total);
	}

	public final void reportView(int channel, int page, int pages, int total) {
		logPageView(channel, page, pages, total);
	}

	public final void logView(int day, int item, int days, int items) {
		logPageView(day, item, days, items);
	}

	public final void logSelection(int day, int item, int link, int days, int items) {
		logLinkClick(day, item, link, days, items);
	}

	public final void recordImpression(int advert, int pages, int total) {
		log("impression", advert, -1, -1, pages, total);
	}

	public final void recordDismissal(int advert, int pages, int total) {
		log("dismissal", advert, -1, -1, pages, total);
	}

	private void log(String type, int channel, int page, int link, int pages, int total) {
		if (events == null) {
			return;
		}
		events.append("<event type=\"").append(type).append("\" channel=\"").append(channel).append("\" page=\"").append(page)
				.append("\" link=\"").append(link).append("\" pages=\"").append(pages).append("\" total=\"").append(total)
				.append("\" time=\"").append(System.currentTimeMillis()).append("\" />\n");
		try {
			StoreHelper.writeRecord("SPITC_" + appId, events.toString().getBytes());
		} catch (Exception e) {}
	}
}
