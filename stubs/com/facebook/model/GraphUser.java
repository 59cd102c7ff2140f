// Stands in for the Facebook SDK 3.x Graph user (com.facebook.model.GraphUser, sign-in): the identity's fields.
package com.facebook.model;

import java.util.Map;

public class GraphUser {
    private final Map<String, String> fields;

    public GraphUser(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.get("id");
    }

    public String getUsername() {
        return fields.get("username");
    }

    public String getFirstName() {
        return fields.get("first_name");
    }

    public String getLastName() {
        return fields.get("last_name");
    }

    /**
     * Only String values here; the SDK's JSON-backed user holds any type.
     */
    public Object getProperty(String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
