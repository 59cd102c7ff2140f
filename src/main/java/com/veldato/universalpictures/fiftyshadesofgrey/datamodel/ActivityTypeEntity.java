/*
 * Activity type record mapped to backend JSON by @Key annotations, with no accessors. Its values
 * are reached through GenericJson's key-based get, which is how ActivityEntity reads "_id" when
 * building an "ActivityTypes" reference.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

/**
 * Kinvey activity type data
 */
public class ActivityTypeEntity extends GenericJson {

    @Key("_id")
    private String id;

    @Key("_kmd")
    private KinveyMetaData meta;
    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;

    @Key("template_text")
    private String template_text;
    @Key("name")
    private String name;
    @Key("action_title")
    private String action_title;
    @Key("social_network")
    private String social_network;
    @Key("group_activity")
    private boolean group_activity;
}
