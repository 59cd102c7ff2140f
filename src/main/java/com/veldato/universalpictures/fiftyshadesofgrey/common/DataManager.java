/*
 * sharedInstance creates one object on first call and returns it afterwards; it carries sound,
 * vibrate and home flags plus a device id, while screen rates stay static.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

public class DataManager {
	private static DataManager instance;
	public boolean	bSound			= false;
	public boolean	bVibrate		= false;
	public boolean	bHome			= true;

	public String sDeviceId;
	
	private DataManager(){
	}

	public static DataManager sharedInstance(){
		if (instance == null) {
			instance = new DataManager();
		}
		
		return instance;
	}

	// screen density
	public static float mXRate, mYRate, mDensity;
	

}
