/*
 * Holds the settings shared by the update-tree nodes that extend it (item, OS and device): a
 * content URL, an engine URL, setup key and version, plus a timeout and retry count. The print and
 * writeTo methods of those nodes emit each string field here only when it is non-null.
 */
package com.talrifen;

public class TalrifenUpdate {
	private String URL;
	private String engineURL;
	private String engineSetupKey;
	private String engineVersion;

	// default : timeout = 30 / retry = 3
	private int timeout = 30;
	private int retry = 3;
	
	public String getEngineSetupKey() {
		return engineSetupKey;
	}
	
	public String getEngineURL() {
		return engineURL;
	}
	
	public String getEngineVersion() {
		return engineVersion;
	}
	
	public int getRetry() {
		return retry;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public String getURL() {
		return URL;
	}
	
	public void setEngineSetupKey(String engineSetupKey) {
		this.engineSetupKey = engineSetupKey;
	}
	
	public void setEngineURL(String engineURL) {
		this.engineURL = engineURL;
	}
	
	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}
	
	public void setRetry(int retry) {
		this.retry = retry;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setURL(String URL) {
		this.URL = URL;
	}
	
}
