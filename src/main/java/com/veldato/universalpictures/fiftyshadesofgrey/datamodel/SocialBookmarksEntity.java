package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

import java.util.ArrayList;

/**
 * Entity class used to describe a Social Media Bookmarks object in the Kinvey App Data.
 *
 */
public class SocialBookmarksEntity extends GenericJson {

	@Key("_acl")
	private KinveyMetaData.AccessControlList acl;

	@Key("_kmd")
	private KinveyMetaData meta;
	
	@Key("_id")
	private String id;
	
	@Key
	public ArrayList<String> instagram_likes;

}
