package com.ralsano.midlet;

import java.util.Hashtable;

import unnamed.UVserv;

/**
 * Stand-in for the ad manager of the Vserv ad SDK, which is not to be had here. It shows no ad:
 * showAtStart goes straight on to the main app, as the SDK does once its start ad is done.
 */
public class VservManager {

	public static boolean startMainApp;

	private final UVserv midlet;

	public VservManager(UVserv midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		midlet.constructorMainApp();
		midlet.startMainApp();
	}
}
