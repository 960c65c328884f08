package com.brinerex.mobizines.j2me.utils;

import com.brinerex.mobizines.j2me.display.EggTimerScreen;

/**
 * 
 * Runs a download thread and watches it, reporting an error if no result arrives in time.
 */
public final class NetworkFetcher implements DownloadListener
{
    private DownloadListener listener;
    private boolean finished = false;
    private boolean cancelled = false;
    private DownloadThread worker;
    private EggTimerScreen display;
    private boolean showProgress = true;

    
    /**
     *  Starts the watchdog and the download thread.
     *  @return void
     */
    public final void start(String url, String content, DownloadListener callback, EggTimerScreen egg, boolean gzipped, boolean show)
    {
        listener = callback;
        display = egg;
        cancelled = false;
        showProgress = show;
        startWatchdog();
        worker = new DownloadThread(url, content, this, egg, gzipped);
        worker.start();
    }

    public final void fetch(String url, String content, DownloadListener callback, EggTimerScreen egg, boolean gzipped, boolean show)
    {
        start(url, content, callback, egg, gzipped, show);
    }
    
    /**
    *  Callback for the HTTP thread.
    *  Forwards callback to calling class.
    *  @return void
    */
    public final void onData(byte[] data)
    {
        if (!finished)
            listener.onData(data);
        finished = true;
        worker = null;
    }

    /**
    *  Callback for the HTTP thread.
    *  @return void
    */
    public final void onError(String error)
    {
        if (!finished)
            listener.onError(error);
        finished = true;
        worker = null;
    }

    public final void onStart()
    {
        listener.onStart();
    }


    /**
    *  Marks the operation as cancelled, which stops the watchdog.
    *  @return void
    */
    public final void cancel()
    {
        cancelled = true;
    }
    
    /**
    *  Call this method in order to abort the operation.
    *  Cancels the HTTP thread.
    *  @return void
    */
    public final void abort()
    {
        finished = true;
        worker.cancel();
    }
    
    
    /**
     *  Watches the HTTP thread and reports an error if it hasn't finished after about 30 seconds.
     *  @return void
     */
    private void startWatchdog()
    {
        Thread t = new Thread()
        {
            public final void run()
            {
                try
                {
                    int state = 0;
                    if (display != null)
                    {
                        display.setDeterminate(true);
                        display.setProgress(0);
                    }
                    while (state < 100 && !cancelled && !finished)
                    {
                        Thread.sleep(300);
                        state++;
                        if (showProgress && display != null && !cancelled && !finished)
                            display.setProgress(state);
                    }
                    if (!cancelled && !finished)
                    {
                        String msg = "Your phone doesn't seem able to connect to the internet.";
                        msg += " Please check that you have a good network signal and then check ";
                        msg += "http://help.example/start/index.html for help or call your operator and ask to be provisioned for internet access.";
                        listener.onError(msg);
                        finished = true;
                    }
                }
                catch (InterruptedException iex)
                {

                }
            }
        };
        t.start();
    }
}
