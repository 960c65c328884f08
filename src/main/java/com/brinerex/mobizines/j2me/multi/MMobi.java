/*
 * Runs the MIDlet lifecycle and acts as the app's central dispatcher. startApp puts the shared
 * canvas up behind a loading screen, loads settings, assigns or refreshes the device token, and
 * then swaps in the Mobizine list. Static helpers let other classes push message and command
 * dialogs onto the canvas, switch the display and vibrate. Dialogs shown with this object as
 * listener report to commandAction, which tells buttons apart by identity against the Command
 * objects held in static fields. Network requests started here come back through onData or
 * onError, which read the unsubscribing flag to know which flow has ended.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.EggTimerScreen;
import com.brinerex.mobizines.j2me.display.LoadingScreen;
import com.brinerex.mobizines.j2me.display.MainCanvas;
import com.brinerex.mobizines.j2me.display.MessageScreen;
import com.brinerex.mobizines.j2me.display.MobizineListScreen;
import com.brinerex.mobizines.j2me.display.Ui;
import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.sync.ReportQueue;
import com.brinerex.mobizines.j2me.sync.SyncManager;
import com.brinerex.mobizines.j2me.utils.DownloadListener;
import com.brinerex.mobizines.j2me.utils.NetworkFetcher;
import com.brinerex.mobizines.j2me.utils.SmsSender;
import com.brinerex.mobizines.j2me.utils.StoreHelper;
import com.brinerex.mobizines.j2me.utils.UpgradePrompt;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main entry point for the Mobizine Reader.
 * Sets up the message display.
 */

public class MMobi extends MIDlet implements CommandListener, DownloadListener
{
    private final static String VERSION = "j3.33-gqnip";

    private static Display display;
    /**
     * Shared by every static helper. startApp runs its full set-up only while this is null, and
     * otherwise just resumes. getCanvas also creates it on demand.
     */
    private static MainCanvas mainCanvas;

    /**
     * Only used during start-up; startApp nulls it once the list screen has replaced it.
     */
    public LoadingScreen loadingScreen;
    private EditionReader editionReader;
   
	/**
	 * Both flags are set only by detectDevice. The second one makes each dialog helper switch the
	 * canvas to full screen before pushing its screen.
	 */
	public static boolean lowMemoryDevice = false;
	public static boolean sonyEricssonDevice = false;
	
	/**
	 * Each field is assigned just before its dialog is shown, because commandAction matches the
	 * pressed Command by reference. A button built fresh elsewhere can only reach the CANCEL
	 * branch.
	 */
	private static Command linkCommand;
	private static Command firstRunCommand;
	private static Command updateCommand;
	private static Command unsubscribeCommand;
	private static Command addMobizineCommand;
	
    private static boolean firstRun = true;
    private static boolean displayHidden = false;
    /**
     * Set by initFromStore when the stored download key does not match and the store is wiped;
     * startApp then shows the "list updated" notice instead of resuming.
     */
    private static boolean listUpdated = false;
    /**
     * Tells onData and onError whether the finished request was the unsubscribe post or the
     * connectivity check. It must be set before the fetcher starts.
     */
    private boolean unsubscribing = false;
    
    /**
     * Holds the id between openMobizine's "Add Mobizine" dialog and the user's answer. It is
     * cleared by any CANCEL command.
     */
    private String pendingMobizineId;
    
	/**
	 * On first start it builds the canvas and loading screen, then loads settings, token and
	 * device flags. It advances the progress bar (15, 25, … 95) and finally replaces the loading
	 * screen with the list. Later calls, after a pause, only resume the canvas.
	 */
	public final void startApp()
	{
		if (mainCanvas == null)
        {   
			/* Init mobile classes */
            display = Display.getDisplay(this);
            mainCanvas = new MainCanvas();
                    
            /* Insert loading screen */
            loadingScreen = new LoadingScreen();
            mainCanvas.setScreen(loadingScreen);
            display.setCurrent(mainCanvas);
            loadingScreen.setProgress(15);
            
            // This defaults to true. If loadSettings throws before initFromStore returns, the
            // welcome dialog and connectivity check are still offered.
            boolean firstRunFlag = true;
            
            // Failures here are swallowed so that the store and list screen below are still built.
            try {
	            /* Load in saved settings */
	            AppSettings.loadSettings();
	            loadingScreen.setProgress(25);
	            
	            firstRunFlag = initFromStore();
	            loadingScreen.setProgress(35);
	            
	            /* Detect device */
	    		MMobi.detectDevice();
	            loadingScreen.setProgress(45);
	        	
            } catch (Exception e) {
            }
            
			try {
				/* Set up the Mobizine store */
	            MobizineStore.getInstance();
	            loadingScreen.setProgress(55);
	            
	            /* Create menu screen */
	    		MobizineListScreen menu = new MobizineListScreen(this);
	            loadingScreen.setProgress(80);
			            
	            /* And set to first screen on stack */
	            loadingScreen.setProgress(95);
	            mainCanvas.replaceScreen(menu);
	            
	            /* Null loading screen */
	    		loadingScreen = null;
            	
	    		// Exactly one follow-up runs. A new token gives the welcome dialog tied to
	    		// firstRunCommand, a wiped store gives the update notice, and otherwise Ui.loading
	    		// is cleared and the canvas resumes.
	    		if (firstRunFlag)
	    		{
	    			firstRunCommand = new Command("OK",Command.OK,1);
	    			showCommandDialog("Mobizines","Welcome to Mobizines.\nAs this is the first time you have run Mobizines, an internet connectivity check is recommended.\nPress ok to continue.",AppSettings.appColor,this,firstRunCommand,new Command("Cancel",Command.CANCEL,1));
	    		}
	    		else if (listUpdated)
	    		{
	    			showMessage("The Mobizines available to you have been updated, please go to 'Add Mobizine' then 'Update List' to see the new offerings.");
	    		}
	    		else
	    		{
	    			Ui.loading = false;
	    			getCanvas().resume();
	    		}
	    		
			} catch (Exception e) {
				showMessage("Sorry, there has been an error, please restart Mobizines and try again. If the problem persists please check http://www.reader.example/faq for help.");
			}
        }
		else
        {
           mainCanvas.resume();
        }
	}	
	
	/**
	 * Builds an unregistered id: "T" plus the last 14 digits at most of the current time in
	 * milliseconds. For example, 1234567890123 ms gives "T1234567890123". isRegistered reads the
	 * leading 'T' as "not registered".
	 */
	private static String generateId()
	{
		String suffix = new Long(System.currentTimeMillis()).toString();
		if (suffix.length() > 14) 
		{
			suffix = suffix.substring(suffix.length() - 14);
		}
		return "T" + suffix;
	}
	
	/**
	 * Returns true only when no token (null or empty) is stored. In that case it creates and
	 * stores a "T" id with product "31". An existing token is kept. If the saved download key
	 * differs from the expected constant, the store is cleared, the token is re-saved and
	 * listUpdated is set.
	 */
	private boolean initFromStore()
	{
		// Try and read token and update in this case from memory
        String token = AppSettings.getToken();
        boolean firstRunFlag = false;
        
        if (token == null || token.length() == 0)
        {
        	firstRunFlag = true;
			token = generateId();
			MMobi.storeCode(token,"31");
			firstRun = false;        	
        }
        else
        {
	        /* Token found, first run over */
	        if (token.charAt(0) == 'T')
	        {
	        	firstRun = false;
	        }
	        	
			/* Update code */
			if (!"gqnip".equals(AppSettings.downloadKey))
			{
				// The store is cleared first, so storeCode must run afterwards to write the token
				// and default subscriptions back.
				StoreHelper.clearStore();
				MMobi.storeCode(token, "31");
				listUpdated = true;
				firstRun = false;
			}
        }
        
        return firstRunFlag;
	}
	
	/**
	 * Reads the microedition.platform property. Only four specific models of one vendor set both
	 * flags. Any other platform, a missing property or any Throwable leaves the flags false.
	 */
	private static void detectDevice()
	{
		try {
			String model = System.getProperty("microedition.platform");
			
			if (model != null && model.length() > 0)
			{
		        if (model.indexOf("SonyEricsson") != -1)
		        {
		        	if (model.indexOf("K700") != -1 || model.indexOf("K500") != -1 || model.indexOf("F500") != -1 || model.indexOf("V800") != -1)
		        	{
			        	sonyEricssonDevice = true;
			        	lowMemoryDevice = true;
		        	}
		        }
		        else if (model.indexOf("intent JTE") != -1)
		        {
		        	/* No adjustments for this platform */
		        }
			}
			
		} catch (Throwable tt) {}
	}
	
	/**
	 * Sets productId before saving the token, then writes the default subscriptions. IO and
	 * store-full errors are swallowed, so the caller carries on even if nothing was saved.
	 */
	private static void storeCode(String code, String productId)
	{
		try {
			AppSettings.productId = productId;
			AppSettings.saveToken(code);
			
			SubscriptionList subscriptions = new SubscriptionList();
			subscriptions.initDefaults();
			
		} catch (IOException e) {
		} catch (RecordStoreFullException e) {
		}
	}
	
	/* Application life cycle, called to de-init */
	public final void destroyApp(boolean erase)
	{
		// The erase argument is ignored. notifyDestroyed tells the platform the MIDlet has ended,
		// without calling destroyApp again.
		this.notifyDestroyed();
	}

	/* Application life cycle, no action */
	public final void pauseApp()
	{
	}
	
	/**
	 * Pauses if free memory is below 50000 bytes. It then replaces the top screen with a new list
	 * before disposing the edition reader, so the reader's screen is off the canvas first, and
	 * finally asks for a collection.
	 */
	public final void releaseMemory()
	{
		// Wait for memory to appear
		MMobi.waitForMemory(50000);
		
		/* Create menu screen */
        MobizineListScreen menu = new MobizineListScreen(this);
        
        /* And set to first screen on stack */
        mainCanvas.replaceScreen(menu);
        
        /* Release the edition reader */
		if (editionReader != null) editionReader.dispose();
		
		/* Find any bits it missed */
		System.gc();
	}
	
	/**
	 * Creates the canvas lazily if startApp has not.
	 */
	public static MainCanvas getCanvas()
	{
		if (mainCanvas == null)
		{
			mainCanvas = new MainCanvas();
		}
		
		return mainCanvas;
	}
	
    /**
     * Opens a report session for the edition's app id. If fewer than 400000 bytes are free, for
     * example 350000, it releases the store and waits for 200000 before building the reader. The
     * reader is kept so releaseMemory and the link handler can reach it.
     */
    public final void startUpdate(EditionRecord edition)
    {
		ReportQueue.startSession(edition.getAppId());
		
    	if (Runtime.getRuntime().freeMemory() < 400000L)
    	{
    		MobizineStore.release();
        	MMobi.waitForMemory(200000);
    	}
		
    	editionReader = new EditionReader(this,edition);
    }
	
	public static void showMessage(String msg)
	{
		MMobi.showPopup("Mobizines",msg,EditionReader.themeColor);
	}
	
	/**
	 * Unlike showMessage, this passes the MIDlet as listener and a caller-given title to the
	 * screen.
	 */
	public final void showAlert(String title,String msg)
	{
		if (sonyEricssonDevice)
		{
			getCanvas().setFullScreen(true);
		}

		/* Popup an error message in a dialog */
    	MessageScreen messageScreen = new MessageScreen("Mobizines",title,msg,this);
    	mainCanvas.pushScreen(messageScreen);
	}
	
	/**
	 * Every public dialog helper ends here or in showCommandDialog. Each pushes onto the canvas
	 * stack, so the caller or a command handler must pop it.
	 */
	private static void showPopup(String header,String msg,int style)
	{
		if (sonyEricssonDevice)
		{
			getCanvas().setFullScreen(true);
		}

		/* Popup an error message in a dialog */
    	MessageScreen messageScreen = new MessageScreen(header,msg,style);
    	mainCanvas.pushScreen(messageScreen);
	}
	
	/**
	 * The option and cancel commands are handed to the screen together with target. Presses then
	 * go to target's commandAction, which for this class compares them with the static Command
	 * fields.
	 */
	public static void showCommandDialog(String header,String msg, int style, CommandListener target, Command option, Command cancel)
	{
		if (sonyEricssonDevice)
		{
			getCanvas().setFullScreen(true);
		}

    	MessageScreen messageScreen = new MessageScreen(header,msg,style,target,option,cancel);
    	mainCanvas.pushScreen(messageScreen);
	}
	
	/**
	 * Needs display to be set, which happens in startApp. More than three alpha levels counts as
	 * support.
	 */
	public static boolean supportsAlpha()
	{
		if (display.numAlphaLevels() > 3)
			return true;
		else
			return false;
	}
	
	public final void startConnectivityCheck(String productCode,String testUrl)
	{
		UpgradePrompt up = new UpgradePrompt(this,productCode,testUrl);
		up.show();
	}
	
	/**
	 * For an installed id it opens the edition and then releases the store to free memory.
	 * Otherwise it offers to add the id and keeps it in pendingMobizineId for commandAction.
	 * Running out of memory only shows a notice.
	 */
	private void openMobizine(String mobizineId)
	{
		try {
			MobizineStore store = MobizineStore.getInstance();
			EditionRecord ed = store.findTemplate(mobizineId);
			
			if (ed != null)
			{
				startUpdate(ed);
				MobizineStore.release();
			}
			else
			{
				addMobizineCommand = new Command("Add Mobizine",Command.ITEM,0);
				showCommandDialog("Mobizines","You are not currently subscribed to that Mobizine, would you like to Add it now?",AppSettings.appColor,this,addMobizineCommand,new Command("Cancel",Command.CANCEL,0));
				pendingMobizineId = mobizineId;	
			}
			
		} catch (OutOfMemoryError oom) {
			showMessage("Sorry, out of memory, attempting to recover.");
		}
	}
	
	/* Tokens starting with 'T' are unregistered */
	public static boolean isRegistered()
	{
		String token = AppSettings.getToken();
		
		if (token.charAt(0) != 'T')
			return true;
		else
			return false;
	}
	
	/**
	 * Sets firstRun back to true and persists the given token along with the rest of the settings.
	 * Store errors go to the caller.
	 */
	public static void loadSession(String token) throws IOException,RecordStoreFullException
	{
		firstRun = true;
		AppSettings.saveToken(token);
		AppSettings.saveSettings();
	}
	
	public static String getVersion()
	{
		return VERSION;
	}
	
	/************************
	 * Phone Device Level Functions
	 */
		
	public static void vibrate(int duration)
	{
		try {
			if (display != null)
				if (duration > 0)
					display.vibrate(duration);
		} catch (Exception vibr) {}
	}

	/**
	 * Setting a null current screen asks the platform to put the app in the background. The flag
	 * lets showDisplay know it must put the canvas back.
	 */
	public static void hideDisplay()
	{
		display.setCurrent(null);
		displayHidden = true;
	}

	/**
	 * Restores the canvas only if hideDisplay hid it. It then repaints and waits for the repaint
	 * to finish before returning.
	 */
	public static void showDisplay()
	{
		if (displayHidden)
		{
			display.setCurrent(mainCanvas);
			displayHidden = false;
		}
		
		mainCanvas.repaint();
		mainCanvas.serviceRepaints();
	}
	
	/************************
	 * Message Passing Functions
	 */
	
	public final void handleUrl(String url)
	{
		if (url != null)
		{
			if (url.length() > 5)
			{
				url = url.trim();
			}
			else
			{
				showMessage("Sorry, invalid link.");
				return;
			}
		}
		else
		{
			showMessage("Sorry, invalid link.");
			return;
		}
			
        if (url.startsWith("popup:"))
        {
        	url = url.trim();
        	int urlMatch = url.indexOf("url=");
        	
        	/* Popups without a URL are invalid */
        	if (urlMatch != -1)
        	{
	        	String title = url.substring(6,urlMatch);
	        	String content = url.substring(urlMatch + 4);
        	
	        	this.showAlert(title,content);
        	}
        	else
        	{
        		showMessage("Sorry, invalid link.");
        	}
        }
        else if (url.startsWith("http:") || url.toLowerCase().startsWith("tel"))
        {
        	try {
        		openPlatformLink(url,false);
        	} catch (Exception ex) {
        		showMessage("Sorry, this link type is not currently supported for your device.");
        	}
        }
        else if (url.startsWith("sms") || url.startsWith("SMS"))
        {
        	SmsSender sms = new SmsSender();
        	sms.handleSmsUrl(url);
        }
        else if (url.startsWith("link:") || url.startsWith("mobi:"))
        {
       		// Both prefixes are five characters long, so substring(5) yields the bare Mobizine id
       		// for either.
       		openMobizine(url.substring(5));
        }
        else
        {
        	MMobi.showMessage("Sorry, this link type is not currently supported for your device.");
        }
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the platform can serve the
	 * link. Then, or when force is set, the user is asked to confirm, and confirming destroys the
	 * app. Otherwise the link is handled while running and the canvas is just repainted.
	 */
	private void openPlatformLink(String url,boolean force) throws Exception
	{
		if (this.platformRequest(url) || force)
		{
			linkCommand = new Command("OK",Command.OK,1);
			showCommandDialog("Mobizines","Mobizines needs to close to follow this link, continue?",EditionReader.themeColor,this,linkCommand,new Command("Cancel",Command.CANCEL,1));
		}
		else
		{
			MMobi.getCanvas().repaint();
		}
	}
	
	/**
	 * Branches on the identity of the pressed Command. Any unmatched command of CANCEL type,
	 * including the Cancel buttons made with each dialog and the progress dialog, clears the
	 * pending add and pops the top screen.
	 */
	public final void commandAction(Command c, Displayable d)
    {
        if (c == firstRunCommand)
        {
        	MMobi.mainCanvas.popScreen();
        	runConnectionCheck();
        }
    	else if (c == linkCommand)
        {
			if (editionReader != null) editionReader.refreshAds();
            destroyApp(true);
        }
        else if (c == updateCommand)
        {
        	/* Remove 'sorry' message and refresh list */
        	MMobi.mainCanvas.popScreen();
        	MobizineStore store = MobizineStore.getInstance();
			store.refresh(null);
        }
        else if (c == unsubscribeCommand)
        {
        	MMobi.mainCanvas.popScreen();

        	// The progress dialog is shown and unsubscribing is set before the request starts, so
        	// its callback takes the unsubscribe path. Local data is wiped, and the token is
        	// replaced with a fresh "T" id straight away, without waiting for the server reply.
        	// The store is then rebuilt from the reloaded settings.
        	EggTimerScreen progress = MMobi.getCanvas().showDialog(true,this,new Command("",Command.ITEM,0),new Command("Cancel",Command.CANCEL,0),"Connecting...");
			unsubscribing = true;
	        
	        NetworkFetcher nf = new NetworkFetcher();
	        nf.start(SyncManager.getSyncUrl(),SyncManager.buildUnsubscribeXml(), this, progress, false,true);
	        
			StoreHelper.clearStore();
			
			/* Replace the token with a new unregistered id */
			String token = MMobi.generateId();
			
			AppSettings.saveToken(token);
			AppSettings.loadSettings();
			MobizineStore.release();
			MobizineStore.getInstance();
        }
        else if (c == addMobizineCommand)
        {
        	// The add only happens if openMobizine recorded an id. releaseMemory then rebuilds the
        	// list screen so it shows the new subscription.
        	if (pendingMobizineId != null)
        	{
				MobizineStore store = MobizineStore.getInstance();
				store.install(pendingMobizineId);
				this.releaseMemory();
        	}
        }
        else if (c.getCommandType() == Command.CANCEL)
        {
        	addMobizineCommand = null;
        	pendingMobizineId = null;
        	MMobi.mainCanvas.popScreen();
        }
    }

	/**
	 * Collects and pauses 1.5 s only once and does not recheck. With size 50000, a free figure of
	 * 30000 triggers the collect and pause, while 80000 returns at once.
	 */
	public static void waitForMemory(int size)
    {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();
        
        if (freeMemory < size)
        {
            runtime.gc();
            
            try {
                Thread.currentThread().sleep(1500);
                
            } catch(InterruptedException ie) {
            }
        }
    }
    
	public static void setDisplay(Displayable d)
	{
		if (display != null)
		{
			display.setCurrent(d);
		}
	}
	
	public static void restoreDisplay()
	{
		if (display != null && mainCanvas != null)
		{
			display.setCurrent(mainCanvas);
		}
	}
	
	/**
	 * Clears unsubscribing so that onData or onError reports the connectivity result. No body is
	 * posted.
	 */
	private void runConnectionCheck()
	{
		EggTimerScreen progress = MMobi.getCanvas().showDialog(true,this,new Command("",Command.ITEM,0),new Command("Cancel",Command.CANCEL,0),"Connecting...");
		unsubscribing = false;
		
        NetworkFetcher nf = new NetworkFetcher();
        nf.start("http://downloads.reader.example/cache/java/conncheck.dat", null, this, progress, false,true);
	}
	
	/**
	 * Shows the warning dialog. A press on unsubscribeCommand is handled by the unsubscribe branch
	 * of commandAction.
	 */
	public final void confirmUnsubscribe()
	{
		unsubscribeCommand = new Command("OK",Command.ITEM,0);
		MMobi.showCommandDialog("Mobizines","Are you sure you want to unsubscribe from Mobizines?\n\n Warning:\nThis will delete all of the Mobizines content from your device and reset Mobizines to its initial state.",AppSettings.appColor,this,new Command("Cancel",Command.CANCEL,0),unsubscribeCommand);
	}
	
	/**
	 * The payload is not read: any successful reply counts. The progress dialog is closed first,
	 * then either the unsubscribe is confirmed on a fresh list or the user is offered the list
	 * update tied to updateCommand.
	 */
	public final void onData(byte[] data)
	{
		MMobi.getCanvas().closeDialog();
		
		if (unsubscribing)
		{
        	MobizineListScreen menu = new MobizineListScreen(this);
            
            /* Replace the current screen with the menu */
            mainCanvas.replaceScreen(menu);
            
            MMobi.showMessage("You have unsubscribed from Mobizines, you may now delete Mobizines from your Phone. If you update any content in Mobizines you will automatically resubscribe.");
			unsubscribing = false;
		}
		else
		{
			updateCommand = new Command("OK",Command.OK,1);
			MMobi.showCommandDialog("Mobizines","Congratulations, your phone has internet connectivity, press OK to update the list of available Mobizines. Once this is complete select 'Add Mobizine' to check what is available.",AppSettings.appColor,this,updateCommand,new Command("Cancel",Command.CANCEL,1));
		}
	}
	
	/**
	 * An unsubscribe that failed to reach the server ends the same way as a successful one, since
	 * local data was already cleared in commandAction.
	 */
	public final void onError(String reason)
	{
		MMobi.getCanvas().closeDialog();
		
		if (unsubscribing)
		{
        	MobizineListScreen menu = new MobizineListScreen(this);
            
            /* Replace the current screen with the menu */
            mainCanvas.replaceScreen(menu);
            
            MMobi.showMessage("You have unsubscribed from Mobizines, you may now delete Mobizines from your Phone. If you update any content in Mobizines you will automatically resubscribe.");
            unsubscribing = false;
		}
		else
		{
			MMobi.showMessage("Your phone doesn't seem able to connect to the internet. Please check that you have a good network signal and then check http://www.reader.example/start/index.html for help or call your operator and ask to be provisioned for internet access.");
		}
	}
	
	public final void onStart()
	{
	}
}
