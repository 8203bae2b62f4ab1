package edu.stanford.prpl.common.util;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.exception.BrowserLaunchingExecutionException;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.io.IOException;

/**
 * A new BrowserLauncher is built on every call. Every launcher exception goes back to the caller.
 */
public class BrowserUtils {
	
	/** Launches the default browser and displays the given URL.
	 * Uses BrowserLauncher2.
	 * 
	 * @param URL URL to be displayed in the default browser
	 * @throws UnsupportedOperatingSystemException 
	 * @throws IOException 
	 * @throws BrowserLaunchingExecutionException 
	 * @throws BrowserLaunchingInitializingException 
	 */
	public static void launchDefaultBrowser( String URL 
            ) throws BrowserLaunchingInitializingException, UnsupportedOperatingSystemException, BrowserLaunchingExecutionException, IOException{

      BrowserLauncher browserLauncher = new BrowserLauncher(null);
      // A null URL throws NullPointerException here, before any browser is launched.
      browserLauncher.openURLinBrowser( URL.toString() );
			
	}
	
	
}
