/*
 * Performs one HTTP request on its own thread and hands the result to a DownloadListener. The
 * constructor stores a timestamped URL, the post body, listener, progress screen and gzip flag.
 * run() posts or gets, reads the body in 1 KB chunks while updating progress, then calls onData or
 * onError once all streams are closed. The request settings are static fields, so all instances
 * share them and run() uses the most recent constructor's values. cancel() only sets a flag; a
 * cancelled run stops reading and calls neither listener method.
 */
package com.brinerex.mobizines.j2me.utils;

import com.brinerex.mobizines.j2me.display.EggTimerScreen;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Thread based http download.
 */
public final class DownloadThread extends Thread {

	private boolean cancelled = false;

	private static String url;

	private static DownloadListener listener;

	private static EggTimerScreen display;

	private static boolean gzipped;

	private static String postBody;

	protected DownloadThread(String url, String body, DownloadListener listener, EggTimerScreen display,
			boolean gzipped) {
		// Example: "host/path" becomes "host/path?&ts=" followed by the current millis; a URL
		// already holding '?' gets "&ts=" instead.
		this.url = url;
		// append a timestamp so each request url is unique
		if (this.url.indexOf("?") == -1) {
			this.url = new StringBuffer(this.url).append("?&ts=").toString();
		}
		else {
			this.url = new StringBuffer(this.url).append("&ts=").toString();
		}
		this.url += System.currentTimeMillis();

		postBody = body;
		DownloadThread.listener = listener;
		DownloadThread.display = display;
		DownloadThread.gzipped = gzipped;
		cancelled = false;
	}

	public final void run() {
		MMobi.waitForMemory(100000);

		HttpConnection conn = null;

		InputStream in = null;

		OutputStream out = null;

		String errorMsg = null;

		byte[] gotData = null;

		request: try {
			if (MMobi.sonyEricssonDevice) {
				MMobi.getCanvas().setFullScreen(false);
			}

			// A non-null post body makes this a text/plain POST; otherwise a GET.
			conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

			// if sending some data
			if (postBody != null) {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "text/plain");
				out = conn.openOutputStream();
				out.write(postBody.getBytes());
			}
			else {
				conn.setRequestMethod(HttpConnection.GET);
			}

			int status = conn.getResponseCode();
			
			if (MMobi.sonyEricssonDevice) {
				MMobi.getCanvas().setFullScreen(true);
			}
			MMobi.getCanvas().repaint();
			MMobi.getCanvas().serviceRepaints();
			// 406 and 302 produce the declined-subscription message without an exception; any
			// other non-200 code is thrown as an IOException whose message is the code, ending
			// with the network message.
			if (status != HttpConnection.HTTP_OK) {
				if (status != HttpConnection.HTTP_NOT_ACCEPTABLE && status != HttpConnection.HTTP_MOVED_TEMP) {
					// any other status is treated as a network failure
					throw new IOException(status + "");
				}
				errorMsg = "Your Mobizines subscription has been declined.  Please contact customer service.";
				break request;
			}

			// getLength gives -1 when the server sends no length; then progress stays
			// indeterminate and the loop reads until end of stream.
			final int totalSize = (int) conn.getLength();

			listener.onStart();
			// A zero length skips reading; gotData and errorMsg stay null, so the listener gets
			// onStart and then onData(null).
			if (totalSize == 0) {
				break request;
			}

			if (totalSize > 0 && display != null) {
					// switch to determinate
					display.setDeterminate(true);
			}

			in = conn.openInputStream();

			if (gzipped) {
				in = new GZIPInputStream(in);
			}

			// collect the response into a growable buffer
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			int read = 0;
			int total = 0;
			byte[] socketBuffer = new byte[1024];
			// cancel() is checked after each read, so a cancel stops the loop within one 1024-byte
			// chunk.
			while ((read = in.read(socketBuffer)) >= 0 && !cancelled) {
				buff.write(socketBuffer, 0, read);
				total += read;
				// update the eggtimer progress bar
				if (display != null && totalSize > 0) {
					// Progress reaches 80 when the stated length has been read, e.g. 512 of 1024
					// bytes gives 40, and maximizeProgress then fills the bar. The cap at 100
					// covers a gzip body whose decompressed count exceeds the stated length.
					int progress = total * 80 / totalSize;
					display.setProgress((progress < 100) ? progress : 100);
				}
			}

			// A cancelled read leaves gotData null.
			if (!cancelled) {
				// only assign to result if succesfully completed
				gotData = buff.toByteArray();
				buff.flush();
				if (display != null) {
					display.maximizeProgress();
				}

			}
			// release the temp buffer
			buff.close();

		}
		catch (java.io.IOException e) {

			// URLs containing the marker in this check get a content-lock message instead of the
			// network message.
			if (url.indexOf("adultmobizines") == -1) {
				errorMsg = "Sorry there was a problem accessing the internet. Please check you have a good network signal, if you do then restart Mobizines and try again, if the problem persists please see http://www.magazine-app.example/faq for help with configuring your phone.";
			}
			else {
				errorMsg = "Sorry, the download has failed. As this is an adult service, please check with your operator that there is not an adult content lock on your account.";
			}
		}
		catch (OutOfMemoryError memEx) {
			errorMsg = "Sorry, out of memory, attempting to recover.";
		}
		catch (SecurityException secEx) {
			errorMsg = "You must allow Mobizines to access the network for updates.";
		}
		catch (Exception e) {
			// catch-all
			errorMsg = "Sorry, the download has failed, please try again later.";
		}
		finally {
			// Full-screen mode is restored even on failure, and all streams close before the
			// listener is told.
			if (MMobi.sonyEricssonDevice) {
				MMobi.getCanvas().setFullScreen(true);
			}
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception e) {}
		}

		// Nothing is reported after a cancel; otherwise exactly one of onError or onData runs.
		if (!cancelled) {
			if (errorMsg != null) {
				// we've cleared all up so inform the listener
				listener.onError(errorMsg);
				System.gc();
			}
			else {
				listener.onData(gotData);
			}
		}

	}

	protected final void cancel() {
		cancelled = true;
	}

}
