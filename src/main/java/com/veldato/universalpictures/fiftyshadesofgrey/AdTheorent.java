package com.veldato.universalpictures.fiftyshadesofgrey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

/**
 * Activity with no layout: reads campaign settings from assets, reports one action, and finishes
 * after notify.
 */
public class AdTheorent extends Activity {
	
	/****
	 * 
	 * This is an AdTheorent SDK. Don't forget to check for `TODO`! 
	 * Drop adtheorent.properties in the assets and you are good to go!
	 * 
	 ****/
	
	private static final String TAG = "AdTheorent";
			
	/**
	 * These variables are used to deal with the error condition of the silent Ping.
	 * It's always initalized to false and locally it's been set/assigned the correct 
	 * status via the setADTerror(); method.
	 */
	private boolean ADTerror = false;
	
	/**
	 * Atherent SDK Event tracking 
	 * The action to be reported to Athetent; defaults to the `install`
	 * notification. Can be set via Intent.
	 */
     private String ADTaction = "install";
     
	 /**
	  * These are static variable are stored on the device to act as a "switch" 
	  * on the first run. Will track if this the first time the app has been run and 
	  * if so consolidate the important information and then ping Ad Theorent. 
	  * This is done to ensure a one-time install ping for Ad Theorent's Advanced Tracking. 
	  */
	 public static SharedPreferences ADTsettings;
		
	 private static final String FIRST_RUN_COOKIE = "AdTheorent_First_Run";

	 
	  /**
	   * Standard Ad Theorent Campaign ID that will be provided your 
	   * Ad Theorent Account Manager. 
	   */
	 private int ADT_CAMPAIGN_ID = 0; // 0 Default
	  
	  /**
	   * Boolean that if set to true, an `install` is reported as a web (clickat) ping
	   * instead of a silent ping.
	   */
	  private boolean ADT_CLICKID = false; // true or false (default)
	  
	  /**
	   * Default is FALSE. Only one ping should be necessary.
	   */
	  private boolean ADT_PING_EVERYTIME = false;
	  
	  /**
	   * (String) need to declare the variable "android_id" (as a String value) 
	   * that then will be used to capture the device's Android ID. 
	   */
	  
	  private String android_id = null; // android metrics id for reporting
	  private String aaid = "";
	  private boolean isLAT = false;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    
	    /**
	  	 * Process locally stored device and compaign specific variables.
	  	 */
	    Properties p = new Properties();    
	    Resources res = this.getResources();
	    AssetManager assetManager = res.getAssets();
	    
	    try {
	    	// If the file is missing or unreadable, the campaign stays 0 and onCreate only logs,
	    	// with no ping.
	    	InputStream isADT = assetManager.open("adtheorent.properties");
	    	try {
	    		p.load(isADT);
	    	} finally {
	    		isADT.close();
	    	}
	    	
	    	String campaign_id = p.getProperty("campaign_id");
	    	// campaign_id must be present and numeric; otherwise Integer.parseInt throws
	    	// NumberFormatException, caught below.
	    	setCampaignID(Integer.parseInt(campaign_id));
	    	// Boolean.parseBoolean yields false for a missing key or any text other than "true" in
	    	// any case, so absent options stay off.
	    	boolean use_click_id = Boolean.parseBoolean(p.getProperty("use_click_id"));
	    	useClickID(use_click_id);
	    	boolean ping_everytime = Boolean.parseBoolean(p.getProperty("ping_everytime"));
	    	pingEverytime(ping_everytime);
	    		    	
	    }
	    
	    catch (FileNotFoundException e) {
	    	Log.e(TAG,"[x] `adtheorent.properties` file not `/assets` folder");
	    } 
	    catch (IOException e) {
	    	Log.e(TAG,"[x] `adtheorent.properties` file i/o problem");
	    } 
	    catch (NumberFormatException e) {
	    	// The campaign stays 0, which the check below logs as invalid.
	    }
	    
	   /**
	    * If the `campaign_id` is in `adtheorent.properties` then function as intended. 
	    */
	    if (ADT_CAMPAIGN_ID != 0) {	        
	         
	        if(getIntent().hasExtra("action")) {
	        	/**
	        	 * Need to make sure that the 'action' string code is set before initiating a check 
	             * of the device OS version to determine whether an AAID call needs to be made or not. 
	             */
	            setADTaction(this.getIntent().getExtras().getString("action"));
	        }
	        else {
	            setADTaction("install");
	        }

	        /**
	         * For devices running KitKat, do not perform a silent ping for an "install" action until 
	         * the AAID variable is set and can be passed to the Silent Ping method. 
	         */
	        chkDeviceVerAndNotify(getADTaction());
	    }
	    else {
	    	Log.e(TAG,"[x] Invalid `campaign_id` in adtheorent.properties");
	    }
	    
	  }
	  
	  /**
	   * TODO (if needed): This is only required if you need to call Ad Theorent in the event 
	   * that your application makes another event in your code for analytics reporting.
	   */
	  public void notify(String action) {
	    
		  setADTaction(action); // recall incase this was not set previously 
		    
		  /**
		   * Check ADT Cookie. If it's the first run, process until end and set cookie
		   */
		  boolean firstRun = getSharedPreferences("AdTheorent", Activity.MODE_PRIVATE).getBoolean(FIRST_RUN_COOKIE, true);
		  
		  // Only an install on a later run is skipped; any other action always pings, and a failed
		  // install ping leaves the flag true so the next launch tries again.
		  if(firstRun == false && "install".equals(getADTaction())) {
			  
			  // Cookie found, nothing to do. Not the first time the app is being run and it's just an install
			  
			  Log.d(TAG,"[*] Not the first time this app was run...");
			  
			  if(this.ADT_PING_EVERYTIME == true) {
				
				  Log.i(TAG, " Notifing AdTheorent of a reopen");
				  // Stored before the check because the "4.4" path reads the action back through
				  // getADTaction rather than from the argument.
				  setADTaction("reopen");
				  chkDeviceVerAndNotify("reopen");
				  
			  }
		  }		  
		  else{
			
			  Log.d(TAG,"[-] Grabbing device information...");
			  android_id = Secure.getString(getContentResolver(),Secure.ANDROID_ID);
			  Log.i(TAG," ANDROID_ID Found: " + android_id); // debug
			  // A null ID becomes an empty string, so the query carries androidid= rather than the
			  // text "null".
			  if (android_id == null) {
				  // TODO: Log empty Android ID as error ADT error
				  android_id = "";
			  }
			  
			  // Notify Ad Theorent.
			  Log.d(TAG,"[-] Notifying AdTheorent...");	 
			 
	           // Values are concatenated without URL encoding; aaid is empty and islat is "false"
	           // unless GetAaid filled them in first.
	           final String AdTheorentSilentURL = "http://adentifi.com/tracking/track_clickat-cpi-" + ADT_CAMPAIGN_ID + ".php?androidid=" + android_id + "&category=" + getADTaction() + "&aaid=" + aaid + "&islat=" + isLAT;
			  // This branch hands the URL to the browser and clears the first run flag.
			  if(ADT_CLICKID == true && "install".equals(getADTaction()))
			  {
				  Log.i(TAG," Web ping requested: " + AdTheorentSilentURL);
				  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdTheorentSilentURL)));
				  
				  // Assume that once a web (clickat) ping has been requested that the install event was successful. 
				  
				  this.setADTerror(false);          
		          this.setFirstRunFlag(isADTerror()); 
			  }
			  else
			  {
			      Log.i(TAG," Silent ping requested");

			      /**
			    	    * Call to Ad Theorent for 'silent' ping reporting purposes. 
			    	    */
			    	   try {
			    	      URL url = new URL(AdTheorentSilentURL);
			    	      // The request runs asynchronously; finish() below does not wait for it,
			    	      // and its outcome reaches SharedPreferences from the worker thread.
			    	      new SilentPing().execute(url);    	      
			    	   } catch (MalformedURLException e) {
			    	      Log.e(TAG," Silent ping failed");
			             
			              this.setADTerror(true);
			              this.setFirstRunFlag(isADTerror());
			    	   } 
			  }
		  }
		  
		  // Closing activity.
          finish();
	  }
	  
	  /**
	   * This method takes in the 'action' variable and then subsequently AFTER this check 
	   * (in the event of a KitKat device) will the AAID be retrieved. Once it finds the AAID the 
	   * notify() method will be called and the 'action' code passed along. 
	   */
	  public void chkDeviceVerAndNotify(String action) {
		  // Only release strings beginning with "4.4" fetch the advertising ID first; every other
		  // release notifies at once with aaid empty and isLAT false.
		  if (Build.VERSION.RELEASE.startsWith("4.4")) {
			  Log.d(TAG, "Build.VERSION.RELEASE is 4.4.X or greater");
			  new GetAaid().execute();
		  } else {
			  notify(action);
		  }
	  }
	  
	  
	  /**
	   * The value of the ADTerror variable is used to determine whether or not the 
	   * first run flag is set. For an 'install' event AND there wasn't a 
	   * problem with the 'silent' ping (@see SilentPing) the first run value 
	   * will be stored as FALSE. 
	   */
	  
	  public void setFirstRunFlag(Boolean errorflg) {
		  
		  // Must name the same preferences file that notify reads the first run flag from.
		  SharedPreferences ADTsettings = getSharedPreferences("AdTheorent", Activity.MODE_PRIVATE);
		   
	       /**
	        * Need to make sure that the 'action' string code is `install` before setting the flag 
	        * for the first time run flag.
	        */
	       if("install".equals(getADTaction())) {
	                   
	           // Reads the ADTerror field, not the errorflg argument, so every caller must call
	           // setADTerror first; the flag is cleared only for an install with no error.
	           if(ADTerror == false) {
	               // no error on the first run. Setting first run flag. 
	               SharedPreferences.Editor e = ADTsettings.edit();
	               e.putBoolean(FIRST_RUN_COOKIE, false);
	               e.commit(); 
	               Log.i(TAG," First time run flag set [AdTheorent_First_Run]");   
	           }
	           else {
	               // error detected. DO NOT set the first run flag. 
	               Log.w(TAG," Error; First time run flag not set [AdTheorent_First_Run]");   
	           }
	    
	       }
	  }
	        
	  public boolean isADTerror() {
		  return ADTerror;
	  }

	  public void setADTerror(boolean aDTerror) {
		  ADTerror = aDTerror;
	  }
	  
	  public String getADTaction() {
		  return ADTaction;
	  }

	  public void setADTaction(String aDTaction) {
		  ADTaction = aDTaction;
	  }
	  
	  public void setCampaignID(int campaignid)
	  {
		  ADT_CAMPAIGN_ID = campaignid;
	  }
	  
	  public void useClickID(boolean useclickid)
	  {
		  ADT_CLICKID = useclickid;
	  }
	  
	  public void pingEverytime(boolean pingfreq)
	  {
		  ADT_PING_EVERYTIME = pingfreq;
	  }
	  
	   
	  private class SilentPing extends AsyncTask<URL, Void, Boolean> {
	        /**
	         * Runs on a worker thread, so the first run flag is written from there; the returned
	         * Boolean is never read because no onPostExecute is defined.
	         */
	        protected Boolean doInBackground(URL... pingAddress) {
	        	
	        	Boolean pingStatus = false;
	        	
	        	try {
	                System.out.println("do in background");
	                Log.d(TAG,"[-] Silent ping instantiated");
	                Log.i(TAG," URL: " + pingAddress[0]);
	            
	                HttpURLConnection con = (HttpURLConnection) pingAddress[0].openConnection();
	                // Connect and read each allow 5000 ms, so a stalled ping can take about 10
	                // seconds before it fails.
	                con.setConnectTimeout(5000); 
	                con.setReadTimeout(5000);
	            
	                int responseCode = con.getResponseCode();
	                con.disconnect();
	                // Only HTTP 200 counts as success; any other code, including a redirect,
	                // leaves the first run flag unset.
	                if(responseCode == HttpURLConnection.HTTP_OK){
	                         
	                         Log.i(TAG," Silent Ping Success");
	                         
	                         // Silent ping was a success; ADTerror is set to FALSE
	                         setADTerror(false);
	                         
	                         // method call to determine whether to set the first run cookie/flag and if so then do.
	                         setFirstRunFlag(isADTerror());
	                         
	                         pingStatus = true;
	                }
	                else {
	                      Log.w(TAG," Silent Ping Failed; HTTP Response code: "  + responseCode);
	                      
	                      // Silent ping failed; ADTerror is set to TRUE
	                      setADTerror(true);
	                      
	                      // method call to determine whether to set the first run cookie/flag and if so then do.
	                      setFirstRunFlag(isADTerror());
	                      
	                      pingStatus = false;
	                }
	          
	        	} 
	        	catch(SocketTimeoutException e) {
		            // Caught ahead of IOException because SocketTimeoutException is a subclass of
		            // it; swapping the two catch blocks would not compile.
		            Log.w(TAG," Silent Ping Failed; Socket timeout");
		        
		            // Silent ping failed; ADTerror is set to TRUE
		            setADTerror(true);
		            
		            // method call to determine whether to set the first run cookie/flag and if so then do.
	                setFirstRunFlag(isADTerror());
		            
		            pingStatus = false;
		        } 
	        	catch(IOException e) {
	                 Log.w(TAG," Silent Ping Failed; I/O exception");
		        
	                 // Silent ping failed; ADTerror is set to TRUE
	                 setADTerror(true);
		            
	                 // method call to determine whether to set the first run cookie/flag and if so then do.
	                 setFirstRunFlag(isADTerror());
		            
	                 pingStatus = false;
		        }
	            
	            return (pingStatus);
	           }
	  }
	  
	  private class GetAaid extends AsyncTask<String, Void, String> {

		  private AdvertisingIdClient.Info adInfo;
		  private Context mContext;

		  @Override
		  protected String doInBackground(String... params) {

			  try {
				Log.d(TAG, "Retrieving the advertising id for Android Device");
				mContext = getBaseContext();
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				// Written on the worker thread and read by notify after onPostExecute; on any
				// exception aaid stays empty and notify still runs.
				aaid = adInfo.getId();
				isLAT = adInfo.isLimitAdTrackingEnabled();
				Log.d(TAG,"aaid = " + aaid);
				Log.d(TAG,"limit ad tracking is " + isLAT);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		  }
		  
		  @Override
		  protected void onPostExecute(String result) { 
			  Log.d(TAG, "notifying adtheorent with aaid");
			  // Sends the current ADTaction, not the action handed to chkDeviceVerAndNotify, so
			  // that action has to be stored with setADTaction before GetAaid starts.
			  AdTheorent.this.notify(getADTaction());
		  }
	  }
}
