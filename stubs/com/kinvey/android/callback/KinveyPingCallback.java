// Stand-in for the Kinvey SDK (com.kinvey.android.callback.KinveyPingCallback).
package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

public interface KinveyPingCallback extends KinveyClientCallback<Boolean> {
}
