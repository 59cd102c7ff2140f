// Stand-in for the Kinvey SDK (com.kinvey.android.AsyncCustomEndpoints): calls a custom endpoint of
// the in-process backend ("isValidCode", "setSentMessageRead").
package com.kinvey.android;

import com.google.api.client.json.GenericJson;
import com.kinvey.java.core.KinveyClientCallback;

public class AsyncCustomEndpoints<I, O> {

    private final Backend backend;
    private final Class<O> cls;

    AsyncCustomEndpoints(Backend backend, Class<O> cls) {
        this.backend = backend;
        this.cls = cls;
    }

    public void callEndpoint(String name, I input, KinveyClientCallback<O> callback) {
        backend.run(callback, () -> Backend.as(backend.endpoint(name, Backend.as(input, GenericJson.class)), cls));
    }
}
