// Stand-in for the Kinvey SDK (com.kinvey.android.callback.KinveyUserCallback): the answer of a user call.
package com.kinvey.android.callback;

import com.kinvey.java.User;
import com.kinvey.java.core.KinveyClientCallback;

public interface KinveyUserCallback extends KinveyClientCallback<User> {
}
