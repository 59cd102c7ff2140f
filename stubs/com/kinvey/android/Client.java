// Stand-in for the Kinvey SDK (com.kinvey.android.Client): the entry point. It takes no keys: its
// backend (Backend) runs in the same process and keeps its data under the app's files dir.
package com.kinvey.android;

import android.app.Application;
import android.content.Context;

import com.google.api.client.json.GenericJson;
import com.kinvey.android.callback.KinveyPingCallback;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.UploaderProgressListener;
import com.kinvey.java.model.FileMetaData;

import java.io.File;

public class Client {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Client build() {
            return new Client(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /** Device messaging: nothing to register with in-process; pushes come as intents to KinveyGCMService. */
    public static class Push {
        public void initialize(Application application) {
        }
    }

    /** The file store: a copy of each uploaded file under the files dir, reached by a file: URL. */
    public class Files {
        public void upload(FileMetaData meta, File file, UploaderProgressListener listener) {
            backend.run(listener, () -> {
                backend.upload(meta, file);
                return null;
            });
        }

        public void downloadMetaData(String id, KinveyClientCallback<FileMetaData> callback) {
            backend.run(callback, () -> Backend.as(backend.byId(Backend.FILES, id), FileMetaData.class));
        }
    }

    private final Backend backend;
    private final AsyncUser user;

    private Client(Context context) {
        backend = new Backend(context);
        user = new AsyncUser(backend);
        String id = backend.activeUserId();
        if (id != null) {
            try {
                user.load(backend.byId(Backend.USERS, id));
            } catch (Exception e) {
                backend.setActiveUserId(null);
            }
        }
    }

    public void ping(KinveyPingCallback callback) {
        backend.run(callback, () -> Boolean.TRUE);
    }

    public <T> AsyncAppData<T> appData(String collection, Class<T> cls) {
        return new AsyncAppData<T>(backend, collection, cls);
    }

    public Query query() {
        return new Query();
    }

    public AsyncUser user() {
        return user;
    }

    public Push push() {
        return new Push();
    }

    public Files file() {
        return new Files();
    }

    public <I, O> AsyncCustomEndpoints<I, O> customEndpoints(Class<O> cls) {
        return new AsyncCustomEndpoints<I, O>(backend, cls);
    }
}
