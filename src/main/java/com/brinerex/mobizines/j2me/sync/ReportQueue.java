package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

import java.util.Vector;

/**
 * What the next sync must report: queue ids that succeeded or failed, Mobizines added or removed,
 * and the added ones still shown as new. Kept in the REPORTQUEUE record (one "|"-ended list of
 * comma-joined ids) so it survives a restart.
 */
public final class ReportQueue {

	private static final int SUCCESS = 0, FAILED = 1, ADD = 2, REMOVE = 3, NEW = 4;

	private static Vector[] lists;

	private static Vector[] load() {
		if (lists == null) {
			lists = new Vector[5];
			byte[] data = StoreHelper.readRecord("REPORTQUEUE");
			String[] lines = data == null ? new String[0] : DataUtils.splitString(new String(data), "|");
			for (int i = 0; i < 5; i++) {
				lists[i] = new Vector();
				String[] ids = i < lines.length ? DataUtils.splitString(lines[i], ",") : null;
				for (int j = 0; ids != null && j < ids.length; j++) {
					if (ids[j].length() > 0) {
						lists[i].addElement(ids[j]);
					}
				}
			}
		}
		return lists;
	}

	private static void save() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < lists[i].size(); j++) {
				sb.append(lists[i].elementAt(j)).append(',');
			}
			sb.append("|");
		}
		try {
			StoreHelper.writeRecord("REPORTQUEUE", sb.toString().getBytes());
		} catch (Exception e) {}
	}

	private static void put(int list, String id, boolean add) {
		if (id != null && id.length() > 0) {
			load()[list].removeElement(id);
			if (add) {
				lists[list].addElement(id);
			}
		}
	}

	private static String[] get(int list) {
		String[] ids = new String[load()[list].size()];
		lists[list].copyInto(ids);
		return ids;
	}

	/** Opening a Mobizine keeps its "new" mark: only its synced edition ends it (clearFor). */
	public static void startSession(String appId) {
	}

	public static void addApp(String appId) {
		put(REMOVE, appId, false);
		put(ADD, appId, true);
		put(NEW, appId, true);
		save();
	}

	public static void removeApp(String appId) {
		put(ADD, appId, false);
		put(NEW, appId, false);
		put(REMOVE, appId, true);
		save();
	}

	/** True while an added Mobizine has not had its edition yet ("new" badge). */
	public static boolean isQueued(String appId) {
		return appId != null && load()[NEW].contains(appId);
	}

	public static String[] getSuccessIds() {
		return get(SUCCESS);
	}

	public static String[] getFailedIds() {
		return get(FAILED);
	}

	public static String[] getAddIds() {
		return get(ADD);
	}

	public static String[] getRemoveIds() {
		return get(REMOVE);
	}

	/** The server has had the reports: all but the "new" marks are dropped. */
	public static void clearReports() {
		for (int i = SUCCESS; i <= REMOVE; i++) {
			load()[i].removeAllElements();
		}
		save();
	}

	public static void acknowledge(String queueId) {
		put(FAILED, queueId, false);
		put(SUCCESS, queueId, true);
		save();
	}

	public static void markFailed(String queueId) {
		put(SUCCESS, queueId, false);
		put(FAILED, queueId, true);
		save();
	}

	/** The edition of appId has been synced. */
	public static void clearFor(String appId) {
		put(NEW, appId, false);
		save();
	}
}
