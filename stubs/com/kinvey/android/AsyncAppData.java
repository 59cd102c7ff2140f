// Stand-in for the Kinvey SDK (com.kinvey.android.AsyncAppData): one collection of the in-process
// backend. Async calls answer on the main looper; the blocking requests run on the caller's thread.
package com.kinvey.android;

import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;

import java.io.IOException;

public class AsyncAppData<T> {

    /** A blocking request: execute() does the work on the calling thread. */
    public interface Request<R> {
        R execute() throws IOException;
    }

    private final Backend backend;
    private final String collection;
    private final Class<T> cls;

    AsyncAppData(Backend backend, String collection, Class<T> cls) {
        this.backend = backend;
        this.collection = collection;
        this.cls = cls;
    }

    public void get(Query query, String[] resolves, KinveyListCallback<T> callback) {
        backend.run(callback, () -> Backend.asArray(backend.find(collection, query, resolves, 0), cls));
    }

    public void get(Query query, KinveyListCallback<T> callback) {
        get(query, null, callback);
    }

    public void get(KinveyListCallback<T> callback) {
        get(null, null, callback);
    }

    public void save(T entity, KinveyClientCallback<T> callback) {
        backend.run(callback, () -> Backend.as(backend.save(collection, entity), cls));
    }

    /** References are kept with the entity under "_obj" whatever retainReferences says. */
    public Request<T[]> getBlocking(Query query, String[] resolves, int resolveDepth, boolean retainReferences) {
        return () -> Backend.asArray(backend.find(collection, query, resolves, resolveDepth), cls);
    }

    public Request<T> getEntityBlocking(String id, String[] resolves) {
        return () -> Backend.as(backend.byId(collection, id, resolves), cls);
    }
}
