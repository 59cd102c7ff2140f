// Stand-in for the Kinvey SDK (com.kinvey.android.callback.KinveyListCallback): the answer of a query.
package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

public interface KinveyListCallback<T> extends KinveyClientCallback<T[]> {
}
