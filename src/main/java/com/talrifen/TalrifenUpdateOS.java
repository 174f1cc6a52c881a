/*
 * Models an OS entry under an update item, holding a flat resource list and a device map alongside
 * inherited settings. newInstance registers the node in the item's OS map under its type,
 * replacing any node with the same type. lookup is what the item's lookup delegates to and yields
 * resources only for the common OS type. print and writeTo descend into resources but not devices.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalrifenUpdateOS extends TalrifenUpdate {
	private String type;
	private TalrifenUpdateItem updateItem;
	/**
	 * Not created by the constructor; it stays null until setUpdateDevices is called, and
	 * TalrifenUpdateDevice.newInstance reads it.
	 */
	private Map<String, TalrifenUpdateDevice> updateDevices;
	private List<TalrifenUpdateResource> updateResources;	
	
	protected TalrifenUpdateOS(String type, TalrifenUpdateItem updateItem) {
		super();
		this.updateItem = updateItem;
		this.type = type;
		this.updateResources = new ArrayList<TalrifenUpdateResource>();
	}
	
	public static TalrifenUpdateOS newInstance(String type, TalrifenUpdateItem updateItem) {
		TalrifenUpdateOS updateOS = new TalrifenUpdateOS(type, updateItem);
		updateItem.getUpdateOSs().put(updateOS.getType(), updateOS);
		return updateOS;
	}
	
	public String getType() {
		return type;
	}
	
	public Map<String, TalrifenUpdateDevice> getUpdateDevices() {
		return updateDevices;
	}
	
	public TalrifenUpdateItem getUpdateItem() {
		return updateItem;
	}
	
	public List<TalrifenUpdateResource> getUpdateResources() {
		return updateResources;
	}
	
	/**
	 * For an OS typed other than Constant.COMMON the working list stays empty, so resourceList
	 * comes back as passed in. For the common OS, each resource whose file ended in jar, zip, xzip
	 * or apk (case-insensitive) is appended in list order; e.g. resources a.zip, b.png, c.APK add
	 * a.zip and c.APK.
	 */
	public List<TalrifenUpdateResource> lookup(String filePath, List<TalrifenUpdateResource> resourceList) {
		// Copies into a separate list so filtering never touches this node's own resources.
		ArrayList<TalrifenUpdateResource> allLists = new ArrayList<TalrifenUpdateResource>();
		
		String type = getType();
		if(type.equals(Constant.COMMON)) {
			allLists.addAll(this.getUpdateResources());				
		}	
		
		TalrifenUpdateResource resource;

		// loop로 select
		for(int i = 0; i < allLists.size(); i++) {
			resource = allLists.get(i);
			if(resource.isArchived()) {	//압축파일인 것만 리스트에 add
				resourceList.add(resource);
			}
		}		
		
		return resourceList;
	}
	
	/**
	 * Dumps inherited fields with null strings skipped, then each resource three spaces deeper.
	 */
	protected void print(String indent, PrintStream printWriter) {
		printWriter.println(indent + "--- TalrifenUpdateOS");
		printWriter.println(indent + "type = \"" + this.getType() + "\"");
		
		String URL = getURL();
		if(URL != null) {
			printWriter.println(indent + "url = \"" + URL + "\"");
		}
		
		String engineURL = getEngineURL();
		if(engineURL != null) {
			printWriter.println(indent + "engineUrl = \"" + engineURL + "\"");
		}		
		
		String engineSetupKey = getEngineSetupKey();
		if(engineSetupKey != null) {
			printWriter.println(indent + "engineSetupKey = \"" + engineSetupKey + "\"");
		}
		
		String engineVersion = getEngineVersion();
		if(engineVersion != null) {
			printWriter.println(indent + "engineVersion = \"" + engineVersion + "\"");
		}
		printWriter.println(indent + "timeout = \"" + getTimeout() + "\"");
		printWriter.println(indent + "retry = \"" + getRetry() + "\"");
		
		// TalrifenUpdateResource print
		for(int i = 0; i < updateResources.size(); i++) {
			TalrifenUpdateResource updateResource = this.updateResources.get(i);
			updateResource.print(indent + "   ", printWriter);
		}		
	}
		
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUpdateDevices(Map<String, TalrifenUpdateDevice> updateDevices) {
		this.updateDevices = updateDevices;
	}
	
	public void setUpdateResources(List<TalrifenUpdateResource> updateResources) {
		this.updateResources = updateResources;
	}

	/**
	 * Timeout and retry are always written, from the inherited fields; resources are nested inside
	 * at five tabs, while devices in the map are not serialised here.
	 */
	protected void writeTo(OutputStreamWriter osw) throws IOException {
		osw.write("\t\t\t<Os type=\"" + this.getType() + "\"");
		
		String URL = getURL();
		if(URL != null) {
			osw.write(" url=\"" + URL + "\"");
		}
		
		String engineURL = getEngineURL();
		if(engineURL != null) {
			osw.write(" engineurl=\"" + engineURL + "\"");
		}		
		
		String engineSetupKey = getEngineSetupKey();
		if(engineSetupKey != null) {
			osw.write(" enginesetupkey=\"" + engineSetupKey + "\"");
		}
		
		String engineVersion = getEngineVersion();
		if(engineVersion != null) {
			osw.write(" engineversion=\"" + engineVersion + "\"");
		}
		osw.write(" timeout=\"" + getTimeout() + "\"");
		osw.write(" retry=\"" + getRetry() + "\"");
		osw.write(">\n");
		
		// TalrifenUpdateResource write
		for(int i = 0; i < updateResources.size(); i++) {
			TalrifenUpdateResource updateResource = updateResources.get(i);
			updateResource.writeTo(osw);
		}
		
		osw.write("\t\t\t</Os>\n");
	}
}
