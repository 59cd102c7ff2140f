// Stand-in for the Kinvey SDK (com.kinvey.java.core.KinveyJsonResponseException): an error answer of
// the in-process backend; the message starts with the backend's error name, e.g. "UserAlreadyExists".
package com.kinvey.java.core;

import java.io.IOException;

public class KinveyJsonResponseException extends IOException {
    public KinveyJsonResponseException(String message) {
        super(message);
    }
}
