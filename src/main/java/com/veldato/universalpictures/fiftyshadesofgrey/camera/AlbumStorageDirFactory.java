/*
 * Declares one abstract mapping from an album name to its storage directory.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.camera;

import java.io.File;

abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
