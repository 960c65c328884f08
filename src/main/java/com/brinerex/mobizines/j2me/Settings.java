/*
 * Keeps app-wide settings in static fields. The fonts and their heights are built when the class
 * loads. A user id, app version, auto-update flag, download URL and token persist through Storage
 * as a five-string array. loadSettings reads the array into the fields and fills in defaults when
 * it is missing or too short. Each setter writes all five values back through saveSettings in the
 * same order.
 */
package com.brinerex.mobizines.j2me;

import com.brinerex.mobizines.j2me.utils.Storage;

import javax.microedition.lcdui.Font;

public final class Settings
{
	
	public static boolean active = false;
	
	private static final int[] colors  = new int[]
	                                       { 6956642 };
	
	public static final int    textColor    = colors[0];
	/**
	 * Font.getFont(32, 0, 8) asks for a monospace, plain, small font; the bold font differs only
	 * in style 1.
	 */
	public static Font         plainFont = Font
	                                       .getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int          plainFontHeight = plainFont.getHeight();
	public static Font         boldFont = Font
	                                       .getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int          boldFontHeight = boldFont.getHeight();

	public static final String[] weekdays  = {
		"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
	};

	private static String      userId;

	public static String       appVersion;
	
	/** Stored as "on" or "off". */
	public static boolean autoUpdate = false;
	public static String       downloadUrl;
	public static String       downloadToken;

	public static void loadSettings()
	{
		final String[] vals = Storage.loadSettings();
		// Fewer than five stored values counts as no settings; empty URL or token values are
		// replaced by the defaults.
		if (vals != null && vals.length > 4)
		{
			userId = vals[0];
			appVersion = vals[1];
			autoUpdate = "on".equals(vals[2]);
			downloadUrl = vals[3];
			
			if (downloadUrl == null || downloadUrl.length() == 0)
				downloadUrl = "http://download.publisher.example/ph";
			
			downloadToken = vals[4];
			
			if (downloadToken == null || downloadToken.length() == 0)
				downloadToken = "gqnip";
		}
		else
		{
			appVersion = "31";
			downloadUrl = "http://download.publisher.example/ph";
			downloadToken = "gqnip";
			
			// The user id comes from its own store. Settings are written only when an id is found,
			// and a failure leaves the defaults set above.
			try
			{
				userId = Storage.loadUserId();
				if (userId != null && userId.length() > 0)
				{
					saveSettings();
				}
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	public static void saveSettings()
	{
		try
		{
			Storage.saveSettings(new String[] {
					userId, appVersion, autoUpdate ? "on" : "off",
					downloadUrl, downloadToken });
		}
		catch (Exception e)
		{

		}
	}

	public static void setUserId(final String id)
	{
		try
		{
			// Null or empty ids are ignored. The id is saved to its own store before the field and
			// the full settings are updated, so a failed save leaves both unchanged.
			if (id != null && id.length() > 0)
			{
				Storage.saveUserId(id);
				userId = id;
				saveSettings();
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static String getUserId()
	{
		// Each call retries loading while the id is still null, so with no stored id it returns
		// null every time.
		if (userId == null)
			loadSettings();
		
		return userId;
	}

	public static String getAppVersion()
	{
		if (appVersion == null)
			loadSettings();
		
		return appVersion;
	}
		
	public static void setAppVersion(final String ver)
	{
		try
		{
			if (ver != null && ver.length() > 0)
			{
				appVersion = ver;
				saveSettings();
			}
		}
		catch (Exception e)
		{
			return;
		}
	}
	
	/**
	 * @param url
	 */
	public static void setDownloadUrl(final String url)
	{
		// Only null is rejected, so an empty URL is saved, and the next loadSettings replaces it
		// with the default.
		if (url != null)
		{
			downloadUrl = url;
			saveSettings();
		}
	}
	
}
