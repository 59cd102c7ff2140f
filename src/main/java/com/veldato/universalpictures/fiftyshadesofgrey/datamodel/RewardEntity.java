/*
 * Models one reward record as a GenericJson object, with @Key fields bound to its JSON keys and
 * simple accessors around them. The acl, meta and rewardType fields are transient, so Java
 * serialization skips them even though the JSON mapping still fills them. imageUrl has no @Key, so
 * it only holds a value set locally. Sunrise and sunset arrive as strings and are turned into Date
 * objects on request. KinveyUser.getAvailableRewards reads publicStatus: a public reward is always
 * listed, and any other reward is listed only when a submitted activity references its id.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.annotation.SuppressLint;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.model.KinveyReference;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RewardEntity extends GenericJson implements Serializable {

	/** The serialVersionUID : unique field needed to serialize an object */
	private static final long serialVersionUID = 6317432643302106904L;

	@Key("_acl")
	private transient KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();

	@Key("_kmd")
	private transient KinveyMetaData meta;

	@Key("_id")
	private String id;
	
	@Key("image")
	private String image;
	
	private String imageUrl;
	
	@Key("title")
	private String title;
	
	@Key("description")
	private String description;
	
	@Key("sunrise_date")
	private String sunriseDate;
	
	@Key("sunset_date")
	private String sunsetDate;
	
	@Key("content_url")
	private String contentUrl;
	
	@Key("reward_type")
	private transient KinveyReference rewardType;
	
	@Key("public")
	private boolean publicStatus;
	
	@Key("sharing_text")
	private String sharingText;
	
	/**
	 * Temp field to get data from json query
	 */
	@Key("name")
	private String name;
	
	public void initRewardTypeReference(RewardTypeEntity typeEntity) {
		// Reads the type's id through GenericJson get on "_id", so the type must already carry an
		// id; a null id makes toString throw.
		this.rewardType = new KinveyReference("RewardTypes",
				typeEntity.get("_id").toString());
	}

	/**
	 * @return the access
	 */
	public KinveyMetaData.AccessControlList getAccess() {
		return acl;
	}

	/**
	 * @param access
	 *            the access to set
	 */
	public void setAccess(KinveyMetaData.AccessControlList access) {
		this.acl = access;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setKvMetaData(KinveyMetaData kvMetaData) {
		this.meta = kvMetaData;
	}

	public KinveyMetaData getKvMetaData() {
		return meta;
	}
	
	public void setImageId(String image) {
		this.image = image;
	}
	
	public String getImageId() {
		return this.image;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setSunRiseDate(String sunRiseDate) {
		this.sunriseDate = sunRiseDate;
	}
	
	/**
	 * This method returns the SunRiseDate converted into a Date Object
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getSunRiseDate() {
		
		Date sunRiseDate = null;
		// The pattern expects a space between date and time, which the next step supplies.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Parsing in UTC means the returned instant does not depend on the device time zone.
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Swaps the character at index 10 for a space, so "2015-02-14T08:00:00.000Z" becomes
			// "2015-02-14 08:00:00.000Z"; parse(String) stops after the seconds and ignores the
			// trailing ".000Z". A null string or one shorter than 11 characters throws here and is
			// not caught.
			sunRiseDate = dateformat.parse(sunriseDate.substring(0, 10) + " " + sunriseDate.substring(11, sunriseDate.length()));
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure is logged and null is returned, so callers must handle a null date.
			Crashlytics.logException(e);
		}

		return sunRiseDate;
	}
	
	/**
	 * This method returns the SunSetDate converted into a Date Object
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getSunSetDate() {
		
		Date sunSetDate = null;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Same conversion as the sunrise date: index 10 becomes a space, the time is read in
			// UTC, and any trailing text is ignored.
			sunSetDate = dateformat.parse(sunsetDate.substring(0, 10) + " " + sunsetDate.substring(11, sunsetDate.length()));
		} catch (ParseException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		return sunSetDate;
	}
	
	public void setContentUrl(String content_url) {
		this.contentUrl = content_url;
	}
	
	public String getContentUrl() {
		return this.contentUrl;
	}
	
	public void setRewardType(KinveyReference reward_type) {
		this.rewardType = reward_type;
	}
	
	public KinveyReference getRewardType() {
		return this.rewardType;
	}
	
	
	/**
	 * Used locally for filtering
	 */
	public boolean getPublicStatus() {
		// Bound to the JSON key "public"; a record that lacks it reads as false.
		return this.publicStatus;
	}
	
	/**
	 * Used locally for filtering
	 */
	public void setPublicStatus(boolean public_status) {
		this.publicStatus = public_status;
	}
	
	public String getSharingText() {
		return this.sharingText;
	}
	
	public void setSharingText(String sharingText) {
		this.sharingText = sharingText;
	}
}
