package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the MIDlet base class of the Vserv ad SDK, which is not to be had here. It shows
 * no ad: startApp hands straight on to the game's start().
 */
public abstract class UVserv extends MIDlet {

	protected void startApp() {
		start();
	}

	protected abstract void start();

	public abstract void constructorMainApp();

	public abstract void startMainApp();
}
