/*
 * Wraps the RecordStash singleton with record helpers and a naming scheme for specific records.
 * Writes turn failures into IOException, keeping RecordStoreFullException as its own type. Reads,
 * key lists, existence checks and deletes swallow errors and return null, false or nothing. Names
 * use fixed prefixes: GLOBALS, CUSTOMERID, SESSION_<pub>, CHANNEL_<pub>_<index>, HDR_ and AD_ per
 * channel, and SPBNR_ and SPMAIN_ per publication; readers and writers must use the same scheme to
 * find each other's data.
 */
package com.brinerex.mobizines.j2me.utils;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import com.brinerex.mobizines.j2me.Advert;
import com.brinerex.mobizines.j2me.ArchiveReader;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.ChannelFactory;
import com.brinerex.mobizines.j2me.EditionReader;

/**
 * provides persistence access to storage devices.
 */
public final class StoreHelper {

	/**
	 * data must be non-null because its length is read before the store is reached.
	 */
	public static void writeRecord(String recordId, byte[] data) throws IOException, RecordStoreFullException {

		writeRecord(recordId, data, 0, data.length);
	}

	public static void writeRecord(String recordId, byte[] data, int offset, int length) throws IOException,
			RecordStoreFullException {
		try {
			RecordStash.getInstance().save(recordId, data, offset, length);
		}
		catch (RecordStoreFullException e) {
			// Rethrown as the same type so callers can tell a full store from other failures,
			// which become IOException with the original message.
			throw new RecordStoreFullException(e.getMessage());
		}
		catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read a stored record file.
	 */
	public static byte[] readRecord(String recordId) {
		// Null for a null id or when the load throws.
		byte[] result = null;
		if (recordId != null) {
			try {
				RecordStash store = RecordStash.getInstance();
				result = store.load(recordId);
			}
			catch (Exception e) {

			}
		}
		return result;
	}

	public static Image readImage(String recordId) {
		Image image = null;
		// Null when the record is missing or its bytes do not decode as an image.
		final byte[] data = readRecord(recordId);
		if (data != null) {
			try {
				image = Image.createImage(data, 0, data.length);
			}
			catch (Exception me) {}
		}
		return image;
	}

	public static void deleteRecord(String recordId) {
		if (recordId != null) {
			try {
				RecordStash store = RecordStash.getInstance();
				store.delete(recordId);
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * filter is a key prefix; a null filter or a store error gives null rather than an empty
	 * array.
	 */
	public static String[] readKeys(String filter) {
		String[] keys = null;
		if (filter != null) {
			try {
				RecordStash store = RecordStash.getInstance();
				keys = store.listKeysWithPrefix(filter);
			}
			catch (Exception e) {}
		}
		return keys;
	}

	public static boolean hasRecord(String recordId) {
		boolean result = false;
		if (recordId != null) {
			try {
				RecordStash store = RecordStash.getInstance();
				result = store.exists(recordId);

			}
			catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * Unlike the other helpers, any exception here reaches the caller.
	 */
	public static void clearStore() {
		RecordStash store = RecordStash.getInstance();
		store.clearAll();
	}

	// HELPERS FOR SPECIFIC RECORDS

	private static String readString(String recordName) {
		// Decodes with the platform default charset, matching getBytes() in the writers; an empty
		// record reads as null.
		String text = null;
		byte[] data = readRecord(recordName);
		if (data != null && data.length > 0) {
			text = new String(data);
		}
		return text;
	}

	/**
	 * GLOBALS holds '|'-separated fields: "a|b|c|d|e" gives five, while "a|b|c" has fewer than
	 * five, so that record is deleted and null returned.
	 */
	public static String[] readGlobals() {
		String[] g = null;
		try {
			String globals = readString("GLOBALS");
			if (globals != null) {
				g = DataUtils.splitString(globals, "|");
			}
		}
		catch (Exception e) {}
		if (g != null && g.length < 5) {
			// too few fields: discard the stored globals
			g = null;
			deleteRecord("GLOBALS");
		}
		return g;
	}

	/**
	 * Writes nothing unless the first two fields are non-empty; {"a","b","c"} is stored as "a|b|c"
	 * with no trailing separator.
	 */
	public static void writeGlobals(String[] globals) throws RecordStoreFullException, IOException {
		if (globals == null || globals[0] == null || globals[0].length() <= 0 || globals[1] == null
				|| globals[1].length() <= 0) {
			return;
		}

		StringBuffer buff = new StringBuffer(100);
		for (int i = 0; i < globals.length; i++) {
			buff.append(globals[i]);
			if (i != globals.length - 1) {
				buff.append("|");
			}
		}
		writeRecord("GLOBALS", buff.toString().getBytes());

	}

	public static String readCustomerId() {
		return readString("CUSTOMERID");
	}

	public static void writeCustomerId(String customerId) throws IOException, RecordStoreFullException {
		if (customerId != null && customerId.length() > 0) {
			writeRecord("CUSTOMERID", customerId.getBytes());
		}
	}

	/**
	 * Key is SESSION_<pubCode>. A null pubCode falls back to the host pub code; with no host, nothing
	 * is written.
	 */
	public static void writeSession(byte[] session, int offset, int length, String pubCode) throws IOException,
			RecordStoreFullException {
		if (pubCode == null) {
			if (EditionReader.host == null) {
				return;
			}
			pubCode = EditionReader.host.getAppId();
		}
		writeRecord(new StringBuffer("SESSION_").append(pubCode).toString(), session, offset, length);
	}

	/**
	 * Never returns null: a null pubCode, a missing or empty record, or bytes ArchiveReader
	 * rejects all yield an empty ArchiveReader, and a bad record is deleted.
	 */
	public static ArchiveReader readSession(String pubCode) {

		ArchiveReader aReader = null;
		if (pubCode != null) {
			String recordName = new StringBuffer("SESSION_").append(pubCode).toString();
			if (hasRecord(recordName)) {

				final byte[] data = readRecord(recordName);

				if (data != null && data.length > 0) {
					try {
						aReader = new ArchiveReader(data);
					}
					catch (DataException e) {
						deleteRecord(recordName);
						aReader = new ArchiveReader();
					}
				}
				else {
					deleteRecord(recordName);
					aReader = new ArchiveReader();
				}
			}
			else {
				aReader = new ArchiveReader();
			}
		}
		else {
			aReader = new ArchiveReader();
		}
		return aReader;
	}

	public static void deleteSession(String pubCode) {
		deleteRecord(new StringBuffer("SESSION_").append(pubCode).toString());
	}

	/**
	 * Requires EditionReader.host. Returns null when the record is absent or empty, deleting the
	 * empty one, and lets a DataException from ChannelFactory reach the caller.
	 */
	public static BaseScreen readChannel(EditionReader appState, int id) throws DataException {
		final String pubCode = EditionReader.host.getAppId();
		String recordName = new StringBuffer("CHANNEL_").append(pubCode).append("_").append(id).toString();
		BaseScreen channel = null;
		if (hasRecord(recordName)) {
			final byte[] data = readRecord(recordName);
			if (data != null && data.length > 0) {
				channel = ChannelFactory.create(appState, id, data);
				System.gc();
			}
			else {
				deleteRecord(recordName);
			}
		}
		return channel;
	}

	public static void deleteChannel(int channelIdx) {
		final String recordName = new StringBuffer("CHANNEL_").append(EditionReader.host.getAppId()).append("_").append(
				channelIdx).toString();
		deleteRecord(recordName);
	}

	public static void writeChannel(byte[] data, int channelIdx, int offset, int length, String pub)
			throws IOException, RecordStoreFullException {
		// A null pub falls back to the host's app id, so the host must be set in that case.
		if (pub == null) {
			pub = EditionReader.host.getAppId();
		}
		final String recordName = new StringBuffer("CHANNEL_").append(pub).append("_").append(channelIdx).toString();
		writeRecord(recordName, data, offset, length);

	}

	/**
	 * Removes the channel, HDR_ and AD_ records for indices 0 to 3, e.g. CHANNEL_x_2, HDR_x_2 and
	 * AD_x_2, then SPBNR_x and SPMAIN_x. The first exception from delete stops the remaining
	 * deletes.
	 */
	public static void deleteChannels(String pubCode) {
		if (pubCode != null) {
			try {
				RecordStash store = RecordStash.getInstance();
				// check only upto the max channel index (i.e. 0-3)
				for (int i = 0; i < 4; i++) {
					final String nickName = new StringBuffer(pubCode).append("_").append(i).toString();
					final String name = new StringBuffer("CHANNEL_").append(nickName).toString();
					store.delete(name);
					// also advert record
					final String adRecord = new StringBuffer("HDR_").append(nickName).toString();
					store.delete(adRecord);
					final String adImage = new StringBuffer("AD_").append(nickName).toString();
					store.delete(adImage);
				}
				// delete special channel
				store.delete(new StringBuffer("SPBNR_").append(pubCode).toString());
				store.delete(new StringBuffer("SPMAIN_").append(pubCode).toString());
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Reads AD_<pub>_<type>; a missing record, one that fails to parse, or one that reports itself
	 * invalid yields null.
	 */
	public static Advert readAd(String pubCode, int type) {
		Advert a = null;
		String recordName = new StringBuffer("AD_").append(pubCode).append('_').append(type).toString();
		if (hasRecord(recordName)) {
			byte[] data = readRecord(recordName);
			try {
				a = new Advert(data, 0);
				if (!a.isValid()) {
					a = null;
				}
			}
			catch (DataException e) {
				a = null;
			}
			System.gc();
		}
		return a;
	}
}
