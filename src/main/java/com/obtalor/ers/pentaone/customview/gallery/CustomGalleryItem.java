package com.obtalor.ers.pentaone.customview.gallery;

import java.io.Serializable;

/**
 * One image picked in CustomGalleryActivity, handed back in the "resultList" extra.
 */
public class CustomGalleryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Absolute path of the image file. */
	private final String path;

	public CustomGalleryItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
