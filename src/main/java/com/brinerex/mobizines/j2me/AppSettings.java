package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.utils.StoreHelper;

import javax.microedition.lcdui.Font;

	/**
	 * This class holds custom app settings.
	 */
	public final class AppSettings {
		/** Whether the app is enabled or not. */	
		public static boolean enabled = true;
		/** Product id used. */
		public static String productId;
		/** The colours to choose from. */
		private static final int[] colors = new int[]{ 
			6956642,
		};
		/** The app's own colour. */
		public static final int appColor = colors[0];
		/** Default small monospace font. */
		public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, 
				 Font.STYLE_PLAIN, Font.SIZE_SMALL);
		/** Default height used. */
		public static int smallFontHeight = smallFont.getHeight();
		/** Default small bold font. */
		public static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, 
				 Font.STYLE_BOLD, Font.SIZE_SMALL);
		/** Default bold height. */
		public static int boldFontHeight = boldFont.getHeight();
		/** Text representations of each day of the week. */
		public static final String[] dayNames = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
		/** The token used to identify the customer. */
		private static String token;
		/** Whether secure links are switched on. */
		public static boolean secureLinks = false;
		/** The download address to use. */
		public static String downloadUrl;
		/** The time of the last sync. */
		public static long lastSyncTime = 0;
		/** Any extra info. */
		public static String extraInfo;
		/** The download key to use. */
		public static String downloadKey;

		/* Loads custom settings, anything we have stored or need to calculate. */
		public static void loadSettings() {
			String[] g = StoreHelper.readGlobals();
			// The stored globals need at least five entries; otherwise defaults are used and the
			// customer id is read separately.
			if (g != null && g.length > 4) {
				token = g[0];
				productId = g[1];
				// Only the exact text "on" enables secure links; saveSettings writes "on" or
				// "off".
				secureLinks = "on".equals(g[2]);
				downloadUrl = g[3];
				// A missing or empty stored address or key falls back to the default.
				if (downloadUrl == null || downloadUrl.length() == 0) {
					downloadUrl = "http://download.example/ph";
				}
				downloadKey = g[4];
				if (downloadKey == null || downloadKey.length() == 0) {
					downloadKey = "gqnip";
				}
			} else {
				productId = "31";
				downloadUrl = "http://download.example/ph";
				downloadKey = "gqnip";
				try {
					token = StoreHelper.readCustomerId();
					// Globals are written only once a customer id exists, so an empty token is not
					// stored.
					if (token != null && token.length() > 0) {
						// Write out the new customer id token.
						saveSettings();
					}
				} catch (Exception e) { }
			}
		}

		/* Save general custom application settings. */
		public static void saveSettings() {
			try {
				// The order must match the indexes read in loadSettings.
				String[] g = new String[] {
					token, productId, secureLinks ? "on" : "off", downloadUrl, 
					downloadKey,
				};
				StoreHelper.writeGlobals(g);
			} catch (Exception e) { }
		}

		/** Saves the token if valid. */
 		public static void saveToken(String code) {
			try {
				if (code != null && code.length() > 0) {
					// The customer id is stored before the token in memory changes; an empty code
					// is ignored.
					StoreHelper.writeCustomerId(code);
					token = code;
					saveSettings();
				}
			} catch (Exception e) {}
		}

		/* Return the id token used to identify this user. */
		public static String getToken() {
			// While no token is known, every call reloads all settings from the store.
			if (token == null) {
				loadSettings();
			}
			return token;
		}
		
		/* Return the updated product id used. */
		public static String getProductId() {
			if (productId == null) {
				loadSettings();
			}
			return productId;
		}

	 	/* Set the new product id to use. */
		public static void setProductId(String id) {
			try {
				if (id != null && id.length() > 0) {
					productId = id;
					saveSettings();
				}
			} catch (Exception e) { }
		}

		/* Set the new download address to use. */
		public static void setDownloadUrl(String url) {
			// Unlike the product id, an empty address is accepted and saved; the next load
			// replaces it with the default.
			if (url != null) {
				downloadUrl = url;
				saveSettings();
			}
		}

	}
