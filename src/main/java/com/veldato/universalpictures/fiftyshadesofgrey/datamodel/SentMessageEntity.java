/*
 * Links one message to one recipient. It holds the recipient, a read flag stored under the key
 * "read", and a KinveyReference into the "Messages" collection that points at the message record.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.model.KinveyReference;

/**
 * This class represents the Relationship between the Sent Messages and the Users
 *
 */
public class SentMessageEntity extends GenericJson { 
	@Key("_id")
	private String id; 
	
	@Key("to")
	private String to;
	
	@Key("read")
	private boolean hasRead;
	
	@Key("_kmd")
	private KinveyMetaData meta;
	
	@Key("_message")
	private KinveyReference message;
	
	public void initReference(MessageEntity message) {
		// Takes the message id through GenericJson get on "_id", so the message must already have
		// been saved with an id; a null id makes toString throw.
		this.message = new KinveyReference("Messages", message.get("_id").toString());
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public KinveyMetaData getMeta() {
		return meta;
	}

	public void setMeta(KinveyMetaData meta) {
		this.meta = meta;
	}
	
	public void setMessage(KinveyReference message) {
		this.message = message;
	}
	
	public KinveyReference getMessage() {
		return message;
	}
	
}
