// Stand-in for the Kinvey SDK (com.kinvey.java.model.KinveyMetaData): an entity's "_kmd" (times) and,
// nested, its "_acl". Serializable because entities holding it travel in fragment arguments.
package com.kinvey.java.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;

public class KinveyMetaData extends GenericJson implements Serializable {

    @Key("lmt")
    private String lastModifiedTime;

    @Key("ect")
    private String entityCreationTime;

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getEntityCreationTime() {
        return entityCreationTime;
    }

    public static class AccessControlList extends GenericJson implements Serializable {

        @Key("creator")
        private String creator;

        @Key("gr")
        private Boolean globallyReadable;

        public void setGloballyReadable(boolean globallyReadable) {
            this.globallyReadable = globallyReadable;
        }
    }
}
