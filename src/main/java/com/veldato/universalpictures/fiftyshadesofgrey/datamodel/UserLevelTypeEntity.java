/*
 * Describes one user level: its order number, points threshold, display colour and an optional
 * required activity. KinveyUser sorts these entries by level and then works out the current level,
 * the next level and the progress between them. It compares the user's points with each threshold
 * and calls isActivityRequired to decide whether a level is blocked.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

public class UserLevelTypeEntity extends GenericJson {
	
	@Key("_acl")
	private KinveyMetaData.AccessControlList acl;

	@Key("_kmd")
	private KinveyMetaData meta;
	
	@Key("_id")
	private String id;
	
	@Key("level")
	private int level;
	
	@Key("name")
	private String name;
	
	@Key("points_threshold")
	private int points_threshold;

	@Key("is_max_level")
	private boolean is_max_level;
	
	@Key("color_name")
	private String colorName;

	@Key("color_hexvalue")
	private String colorHex;
	
	@Key("required_assignment")
	private ActivityEntity required_assignment;
	
	/**
	 * Fallback that KinveyUser.getUserLevel returns when no levels are loaded; id, meta and
	 * required_assignment stay null, so isActivityRequired returns false.
	 */
	public UserLevelTypeEntity initWithDefaultVals() {
		this.name = "Assistant";
		this.colorName = "green";
		this.colorHex = "0xdaabda";
		this.level = 1;
		this.points_threshold = 0;
		return this;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setKvMetaData(KinveyMetaData meta) {
		this.meta = meta;
	}
	
	public KinveyMetaData getKvMetaData() {
		return this.meta;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return this.level;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		// Returns an empty string for a null name, so display code never receives null.
		return this.name == null ? "" : this.name;
	}
	
	public void setPointsThreshold(int pointsThreshold) {
		this.points_threshold = pointsThreshold;
	}
	
	public int getPointsThreshold() {
		return this.points_threshold;
	}

	public int getColor() {
		
		return getColor(this.colorHex);
	}
	
	public static int getColor(Object colorHex) {
		
		int color = 0;
		
		// A null, non-String or empty value leaves color at 0, which is fully transparent.
		if (colorHex != null && colorHex instanceof String) {
			if (!TextUtils.isEmpty((String)colorHex)) {
				// "0xdaabda" becomes "#daabda", which parseColor reads as the opaque colour
				// 0xFFDAABDA; a value in any other form that parseColor cannot read makes it throw
				// IllegalArgumentException.
				String colorHexRecolored =  ((String)colorHex).replaceAll("0x", "#");
				color = Color.parseColor(colorHexRecolored);
			}
		}
		return color;
	}
	
	public boolean isActivityRequired(Context context) {
		// Returns true only when this level names a required activity that is not yet completed;
		// getUserLevel then keeps the user on the level below.
		return required_assignment != null && !required_assignment.isCompleted(context);
	}
	
	public boolean isMaxLevel() {
		return this.is_max_level;
	}
 }
