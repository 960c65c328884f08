package com.brinerex.mobizines.j2me;

/**
 * This class contains the app identifiers.
 */
public final class Codes {

	/**
	 * Public array with a final reference only, so any caller can still overwrite entries that
	 * every other reader sees.
	 */
	public static final int ids[] = new int[]{
		200235,
		200309
	};
}
