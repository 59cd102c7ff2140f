package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.annotation.SuppressLint;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyReference;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class holds the information regarding the messages. Also the relationship
 * with the Messages Types.
 * 
 */
public class MessageEntity extends GenericJson implements Serializable {

	/** The serialVersionUID : unique field needed to serialize an object */
	private static final long serialVersionUID = 1857151205558919930L;

	@Key("_id")
	private String id;

	@Key("message_body")
	private String body;

	@Key("subject")
	private String subject;

	@Key("from")
	private String from;

	@Key("to")
	private String to;

	@Key("msgdate")
	private String date;

	/*
	 * Used when building the list(the adapter) of messages, so it's possible to
	 * know if a message was read or not.
	 */
	private boolean isRead;

	/*
	 * When creating the a list of Received Messages, the object is not only the
	 * message, but something also containing the message. If a Received message
	 * is successfully removed, it can be identified using this ID.
	 */
	private String sentMessageId;

	@Key("_message_type")
	private transient KinveyReference messageType;

	private MessageTypeEntity messageTypeEntity;

	@Key("important")
	private boolean important;

	public static final String DATE_FIELD = "date_msg";
	public static final String ID_FIELD = "id";
	public static final String BODY_FIELD = "body";
	public static final String SUBJECT_FIELD = "subject";
	public static final String FROM_FIELD = "from_msg";
	public static final String TO_FIELD = "to_msg";
	public static final String SENT_MESSAGE_ID_FIELD = "parent_id";
	public static final String IS_READ_FIELD = "is_read";
	public static final String TABLE_NAME = "messages";
	public static final String IS_IMPORTANT_FIELD = "isImportant";

	/**
	 * Sets empty strings and empty references so getters don't return null. isRead and important
	 * stay false.
	 */
	public MessageEntity init() {
		id = "";
		body = "";
		subject = "";
		from = "";
		to = "";
		date = "";
		messageType = new KinveyReference();
		sentMessageId = "";
		messageTypeEntity = new MessageTypeEntity();
		return this;
	}

	public void initMessageTypeReference(
			MessageTypeEntity messageTypeEntity) {
		// The entity's "_id" entry must be non-null, or toString throws NullPointerException.
		// "MessageType" matches MessageTypeEntity.DATA_STORE_NAME.
		this.setMessageType(new KinveyReference("MessageType",
				messageTypeEntity.get("_id").toString()));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getSentMessageId() {
		return sentMessageId;
	}

	public void setSentMessageId(String sentMessageId) {
		this.sentMessageId = sentMessageId;
	}

	public KinveyReference getMessageType() {
		return messageType;
	}

	public void setMessageType(KinveyReference messageType) {
		this.messageType = messageType;
	}

	public MessageTypeEntity getMessageTypeEntity() {
		return messageTypeEntity;
	}

	public void setMessageTypeEntity(
			MessageTypeEntity messageTypeEntity) {
		this.messageTypeEntity = messageTypeEntity;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	/**
	 * This method returns the creation date converted into a Date Object.
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getCreationDate() {

		Date creationDate = null;
		// Expects a 12-hour time with an English AM/PM marker, as in "03/14/15, 02:30 PM", whatever
		// the device language, read in the device's default time zone. On a parse failure the
		// error is logged and null is returned.
		SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yy, hh:mm a", Locale.US);
		try {
			creationDate = dateformat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		return creationDate;
	}

}
