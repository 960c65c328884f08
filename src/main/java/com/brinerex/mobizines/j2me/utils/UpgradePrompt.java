/*
 * Shows an upgrade question with OK and Cancel and acts on the answer. OK pops the dialog, asks
 * the platform to open the upgrade URL, then ends the MIDlet; Cancel only pops the dialog. The
 * text is the given message, or a default question when none is given.
 */
package com.brinerex.mobizines.j2me.utils;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class UpgradePrompt implements CommandListener {

	/**
	 * Static and compared by identity in commandAction, so only these two instances are
	 * recognised.
	 */
	private final static Command okCommand = new Command("OK", Command.ITEM, 1);

	private final static Command cancelCommand = new Command("Cancel", Command.ITEM, 2);

	private MIDlet midlet;

	String upgradeUrl;

	String message;

	public UpgradePrompt(MIDlet midlet, String message, String upgradeUrl) {

		this.midlet = midlet;

		this.message = message;

		this.upgradeUrl = upgradeUrl;
	}

	public final void show() {
		if (message != null && message.length() > 0) {
		MMobi.showCommandDialog("Mobizines", message, EditionReader.themeColor, this, okCommand, cancelCommand);

		}
		else {
			// default attempt to download it from the site...
			MMobi.showCommandDialog("Mobizines", "A new free version of Mobizines is needed to continue receiving service. Upgrade now?", EditionReader.themeColor,
					this, okCommand, cancelCommand);
		}
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == okCommand) {
			MMobi.getCanvas().popScreen();

			try {
				// With no URL supplied, a default is built from the product id, token and version.
				if (upgradeUrl == null) {
					upgradeUrl = new StringBuffer("http://download.magazine-app.example/mobi_upgrade.jsp?&group=").append(
							AppSettings.getProductId()).append("&custid=").append(
							AppSettings.getToken()).append("&version=").append(MMobi.getVersion()).toString();
				}
				// notifyDestroyed runs only if platformRequest returns normally; on
				// ConnectionNotFoundException the app keeps running with the dialog already gone.
				midlet.platformRequest(upgradeUrl);
				midlet.notifyDestroyed();
			}
			catch (javax.microedition.io.ConnectionNotFoundException e) {
				// the platform cannot handle the request
			}
		}
		else if (cmd == cancelCommand) {
			MMobi.getCanvas().popScreen();
		}
	}

}
