package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

/**
 * Entity class used to describe a Reward Type object in the Kinvey
 * App Data.
 * 
 */
public class RewardTypeEntity extends GenericJson {

	/**
	 * No accessors exist, so values are read through GenericJson get, as initRewardTypeReference does
	 * with "_id".
	 */
	@Key("_acl")
	private KinveyMetaData.AccessControlList acl;

	@Key("_kmd")
	private KinveyMetaData meta;

	@Key("_id")
	private String id;
	
	@Key("name")
	private String name;
}
