// Stand-in for the Kinvey SDK (com.kinvey.java.core.UploaderProgressListener): the answer of a file upload.
package com.kinvey.java.core;

import java.io.IOException;

public interface UploaderProgressListener extends KinveyClientCallback<Void> {
    void progressChanged(MediaHttpUploader uploader) throws IOException;
}
