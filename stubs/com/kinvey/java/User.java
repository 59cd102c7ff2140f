// Stand-in for the Kinvey SDK (com.kinvey.java.User): a user record of the "user" collection as JSON;
// the active user is com.kinvey.android.AsyncUser.
package com.kinvey.java;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class User extends GenericJson {

    @Key("_id")
    private String id;

    @Key("username")
    private String username;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
