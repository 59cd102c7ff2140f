/*
 * Models one message type record as a GenericJson object, whose @Key fields bind to the JSON keys
 * _id, color_hexvalue and name and are read and written through plain accessors. Constants pair
 * each JSON key with a separate field name for use by other code.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * This class represents a message type.
 *
 */
public class MessageTypeEntity extends GenericJson {

	/**
	 * Matches the collection name that MessageEntity.initMessageTypeReference passes when it
	 * builds its KinveyReference.
	 */
	public static final String DATA_STORE_NAME = "MessageType";
	
	@Key("_id")
	private String id;
	
	public static final String ID_KEY = "_id";
	public static final String ID_FIELD = "messageEntity_Id";
	
	@Key("color_hexvalue")
	private String colorHexValue;
	
	public static final String COLOR_KEY = "color_hexvalue";
	public static final String COLOR_FIELD = "messageEntity_colorHexValue";

	@Key("name")
	private String name;
	
	public static final String NAME_KEY = "name";
	public static final String NAME_FIELD = "messageEntity_name";
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public String getColorHexValue() {
		return colorHexValue;
	}

	public void setColorHexValue(String colorHexValue) {
		this.colorHexValue = colorHexValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
