package com.brinerex.mobizines.j2me.utils;

/**
 * Receives the outcome of a download made by DownloadThread or NetworkFetcher.
 */
public interface DownloadListener {
    void onStart();

    void onData(byte[] data);

    void onError(String error);
}
