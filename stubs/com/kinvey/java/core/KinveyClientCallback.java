// Stand-in for the Kinvey SDK (com.kinvey.java.core.KinveyClientCallback): the answer of an async call.
package com.kinvey.java.core;

public interface KinveyClientCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}
