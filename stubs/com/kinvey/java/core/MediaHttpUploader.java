// Stand-in for the Kinvey SDK (com.kinvey.java.core.MediaHttpUploader): only a parameter type of
// UploaderProgressListener.progressChanged; the in-process file store uploads in one step.
package com.kinvey.java.core;

public class MediaHttpUploader {
}
