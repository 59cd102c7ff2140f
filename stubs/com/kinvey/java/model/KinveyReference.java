// Stand-in for the Kinvey SDK (com.kinvey.java.model.KinveyReference): {"_type":"KinveyRef",
// "_collection","_id"}; a resolved reference carries the entity under "_obj".
package com.kinvey.java.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;

public class KinveyReference extends GenericJson {

    @Key("_type")
    private String type = "KinveyRef";

    @Key("_collection")
    private String collection;

    @Key("_id")
    private String id;

    @Key("_obj")
    private GenericJson resolved;

    public KinveyReference() {
    }

    public KinveyReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public GenericJson getResolvedObject() {
        return resolved;
    }

    /** The resolved entity as the given class, or null when the reference is not resolved. */
    public <T extends GenericJson> T getTypedObject(Class<T> cls) {
        if (resolved == null) {
            return null;
        }
        try {
            GsonFactory json = GsonFactory.getDefaultInstance();
            return json.fromString(json.toString(resolved), cls);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
