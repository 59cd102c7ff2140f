/*
 * Badge record mapped to backend JSON through @Key annotations and also Serializable, with
 * accessor pairs over its fields. Unlike in ActivityEntity, imageUrl here is a mapped key, so it
 * travels in the JSON alongside the image id. ActivityEntity.hasBadge and getBadgeId read a badge
 * only through a resolved reference and its "_id" key.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;

import java.io.Serializable;

/**
 * Kinvey badge data
 */
public class BadgeEntity extends GenericJson implements Serializable {

    private static final long serialVersionUID = -3540848769972731330L;

    @Key("_id")
    private String id;

    /**
     * Unlike in ActivityEntity, the metadata and ACL are not transient, so Java serialization of a
     * badge tries to write them as well.
     */
    @Key("_kmd")
    private KinveyMetaData meta;
    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;

    @Key("name")
    private String name;
    /**
     * badge_id is a key separate from "_id" and has no accessor in this class.
     */
    @Key("badge_id")
    private String badge_id;
    @Key("image")
    private String image;
    @Key("imageUrl")
    private String imageUrl;
    @Key("color_hexvalue")
    private String color_hexvalue;
    @Key("sharing_text")
    private String sharing_text;
    @Key("sharing_url")
    private String sharing_url;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the hex string as given, without validation or conversion; getColor returns it
     * unchanged.
     */
    public void setColor(String hexValue) {
        color_hexvalue = hexValue;
    }

    public String getColor() {
        return color_hexvalue;
    }

    public void setImageId(String imageId) {
        image = imageId;
    }

    public String getImageId() {
        return image;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setKvMetaData(KinveyMetaData meta) {
        this.meta = meta;
    }

    public KinveyMetaData getKvMetaData() {
        return meta;
    }

    public String getSharing_text() {
        return sharing_text;
    }

    public void setSharing_text(String sharing_text) {
        this.sharing_text = sharing_text;
    }

    public String getSharing_url() {
        return sharing_url;
    }

    public void setSharing_url(String sharing_url) {
        this.sharing_url = sharing_url;
    }

}
