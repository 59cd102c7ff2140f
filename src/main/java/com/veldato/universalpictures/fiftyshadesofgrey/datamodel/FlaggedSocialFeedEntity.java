/*
 * Record mapped to backend JSON by @Key annotations that holds a feed_id string in a public field,
 * alongside the id, metadata and access list fields.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

public class FlaggedSocialFeedEntity extends GenericJson{
    @Key("_id")
    private String id;

    @Key("_kmd")
    private KinveyMetaData meta;
    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;

    @Key("feed_id")
    public String feedId;

}
