// Stand-in for the Kinvey SDK (com.kinvey.java.model.FileMetaData): a stored file's metadata; the
// in-process file store gives it a file: "_downloadURL". toString() is its JSON.
package com.kinvey.java.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Stub with fewer fields than the SDK's file metadata class: only id, file name, MIME type, ACL
 * and download URL.
 */
public class FileMetaData extends GenericJson {

    @Key("_id")
    private String id;

    @Key("_filename")
    private String fileName;

    @Key("mimeType")
    private String mimetype;

    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;

    @Key("_downloadURL")
    private String downloadURL;

    public FileMetaData() {
    }

    public FileMetaData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public void setAcl(KinveyMetaData.AccessControlList acl) {
        this.acl = acl;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    @Override
    public String toString() {
        try {
            return GsonFactory.getDefaultInstance().toString(this);
        } catch (IOException e) {
            return super.toString();
        }
    }
}
