package com.talrifen.util;

/**
 * Holder of the framework library version; TalrifenAppHelper.getLibraryVersion reports "1.0".
 */
public class Version {
	public Version() {
	}
}
