/*
 * Models one device entry beneath an OS node in the update tree, holding its own resources
 * alongside the inherited URL and engine settings. newInstance builds the device and registers it
 * in the parent OS's device map under its type, so that map must exist before the call. print
 * writes an indented debug dump and writeTo emits a Device XML element, each delegating to the
 * child resources in list order.
 */
package com.talrifen;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class TalrifenUpdateDevice extends TalrifenUpdate {
	private String type;
	private TalrifenUpdateOS updateOS;
	private List<TalrifenUpdateResource> updateResources;	
	
	protected TalrifenUpdateDevice(String type, TalrifenUpdateOS updateOS) {
		super();
		this.updateOS = updateOS;
		this.type = type;
		this.updateResources = new ArrayList<TalrifenUpdateResource>();
	}
	
	/**
	 * Registration uses Map.put keyed by type, so a second device with the same type replaces the
	 * first in the OS map, though both objects remain usable.
	 */
	public static TalrifenUpdateDevice newInstance(String type, TalrifenUpdateOS updateOS) {
		TalrifenUpdateDevice updateDevice = new TalrifenUpdateDevice(type, updateOS);
		updateOS.getUpdateDevices().put(updateDevice.getType(), updateDevice);
		return updateDevice;
	}
	
	public String getType() {
		return type;
	}
	
	public TalrifenUpdateOS getUpdateOS() {
		return updateOS;
	}
	
	public List<TalrifenUpdateResource> getUpdateResources() {
		return updateResources;
	}
	
	/**
	 * Null strings are skipped rather than printed as "null"; each child resource is indented
	 * three spaces deeper than this device.
	 */
	protected void print(String indent, PrintStream printWriter) {
		printWriter.println(indent + "--- TalrifenUpdateDevice");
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
		
		// TalrifenUpdateResource print
		for(int i = 0; i < updateResources.size(); i++) {
			TalrifenUpdateResource updateResource = this.updateResources.get(i);
			updateResource.print(indent + "   ", printWriter);
		}
	}
		
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUpdateResources(List<TalrifenUpdateResource> updateResources) {
		this.updateResources = updateResources;
	}
		
	/**
	 * The element sits at four tabs, between Os (three) and Resource (five); the closing tag
	 * carries no trailing newline, so whatever the caller writes next follows on the same line.
	 */
	protected void writeTo(OutputStreamWriter osw) throws IOException {
		osw.write("\t\t\t\t<Device type=\"" + this.getType() + "\"");
		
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
		osw.write(">\n");
		
		// TalrifenUpdateResource write
		for(int i = 0; i < this.updateResources.size(); i++) {
			TalrifenUpdateResource updateResource = this.updateResources.get(i);
			updateResource.writeTo(osw);
		}
		
		osw.write("\t\t\t\t</Device>");
	}
}
