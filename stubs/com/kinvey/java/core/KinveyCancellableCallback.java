// Stand-in for the Kinvey SDK (com.kinvey.java.core.KinveyCancellableCallback).
package com.kinvey.java.core;

public interface KinveyCancellableCallback<T> extends KinveyClientCallback<T> {
    void onCancelled();

    boolean isCancelled();
}
