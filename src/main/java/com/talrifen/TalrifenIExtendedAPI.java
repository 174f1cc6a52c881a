package com.talrifen;

/**
 * An extended API object's identity: its name and object id.
 */
public interface TalrifenIExtendedAPI {
	public String getExtendedAPIName();
	public String getObjectId();
}
