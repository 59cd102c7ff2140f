// Stand-in for the Kinvey SDK (com.kinvey.android.callback.KinveyUserManagementCallback).
package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

public interface KinveyUserManagementCallback extends KinveyClientCallback<Void> {
}
