/*
 * Entry point of the app: UVserv drives the lifecycle, and start shows a start-up ad through
 * VservManager before the game screen appears. constructorMainApp fills the static midlet and
 * display fields and builds the GameScreen, so it must run before startMainApp shows that canvas.
 * Other classes reach the display through these statics.
 */
package com.ralsano.midlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.UVserv;
import unnamed.GameScreen;

public class GameMIDlet extends UVserv {
	
	public static GameMIDlet midlet;
	public static Display display;
	
    private GameScreen canvas;
    
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning=false;


    public GameMIDlet() {
    }

    
    public void startMainApp() 
    {

        display.setCurrent(canvas);
    }
    
    public void pauseMainApp() {

    }
    

    public void destroyApp(boolean unconditional){
    }

    public void exit() {

        notifyDestroyed();
        destroyApp(true);
    }

  
    public void close() {
        destroyApp(true);
        notifyDestroyed();
    }
    public void pauseApp(){
    // Pauses are passed on only once VservManager.startMainApp is true.
    if(!VservManager.startMainApp) return ;
    pauseMainApp();
    }
    public void constructorMainApp() 
    {
    	midlet = this;
		display = Display.getDisplay(this);
		canvas = new GameScreen();
       
    }
    
	
    protected void start()
	{
    	if(VservManager.startMainApp)
    	{
    		startMainApp();
    		return;
    	}
    	// The flag stops a second start call from building another ad manager while the first is
    	// pending; nothing here sets it back to false.
    	if(isStartInstanceRunning)
    		return;
    	isStartInstanceRunning = true;
		configHashTable = new Hashtable();   
		// special staticAd configuration
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate","staticAd_start.txt");
		configHashTable.put("zoneId","30556");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");
		// show the ad at start
    	new VservManager(this,configHashTable).showAtStart();

	}
}
