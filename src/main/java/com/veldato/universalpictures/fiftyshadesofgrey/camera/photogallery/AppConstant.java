package com.veldato.universalpictures.fiftyshadesofgrey.camera.photogallery;

import java.util.Arrays;
import java.util.List;

public class AppConstant {
	
	// Album Name
	public static final String PHOTO_ALBUM = "DCIM/FSOG";
	
	// File extensions which are allowed in the filemanager
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
	
	// GridView image padding
	public static final int GRID_PADDING = 8;
	
	public static final int NUM_OF_COLUMNS = 3;

}
