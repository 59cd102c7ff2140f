// Stand-in for the Kinvey SDK (com.kinvey.android.AsyncUser): the active user, a record of the
// in-process backend's "user" collection. Its id is kept in SharedPreferences, so a logged-in user
// stays logged in across starts. Fields may be put while logged out; create() sends them along.
package com.kinvey.android;

import com.google.api.client.json.GenericJson;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.java.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.KinveyJsonResponseException;

public class AsyncUser extends User {

    /** The request logout() gives; execute() ends the session at once. */
    public class LogoutRequest {
        public void execute() {
            backend.setActiveUserId(null);
            clear();
        }
    }

    private final Backend backend;

    AsyncUser(Backend backend) {
        this.backend = backend;
    }

    /** Replaces the local fields by the backend's record and makes it the active user. */
    User load(GenericJson record) {
        clear();
        putAll(record);
        backend.setActiveUserId(getId());
        return this;
    }

    public boolean isUserLoggedIn() {
        return getId() != null;
    }

    public void login(String username, String password, KinveyUserCallback callback) {
        backend.run(callback, () -> load(backend.login(username, password)));
    }

    public void create(String username, String password, KinveyUserCallback callback) {
        backend.run(callback, () -> load(backend.createUser(this, username, password)));
    }

    public void update(KinveyUserCallback callback) {
        backend.run(callback, () -> load(backend.updateUser(this)));
    }

    public void retrieve(KinveyClientCallback<User> callback) {
        backend.run(callback, () -> load(backend.byId(Backend.USERS, getId())));
    }

    public LogoutRequest logout() {
        return new LogoutRequest();
    }

    public void resetPassword(String usernameOrEmail, KinveyUserManagementCallback callback) {
        backend.run(callback, () -> {
            if (!backend.knownUser(usernameOrEmail)) {
                throw new KinveyJsonResponseException("UserNotFound: " + usernameOrEmail);
            }
            return null;
        });
    }
}
