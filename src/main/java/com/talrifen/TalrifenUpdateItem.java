/*
 * Represents the root update item for one type definition, owning a map of OS nodes keyed by OS
 * type that in turn own resources and devices. newInstance links the item back into its
 * TalrifenTypeDefinition. The lookup overloads collect archived resources from the common OS node
 * only, optionally filtered by resource type. print and writeTo walk the OS map recursively to
 * produce a debug dump or an Item XML element with nested Os elements.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TalrifenUpdateItem extends TalrifenUpdate {
	/**
	 * Defaults are autoupdate "auto" and updatetype "update", each written only when non-null.
	 */
	private String autoupdate = "auto";
	private String systemType;
	private String updatetype = "update";
	/**
	 * Shadows the base class timeout and retry; the overridden getters and setters below read and
	 * write these copies, so the inherited fields go untouched for an item.
	 */
	private int timeout = 30;
	private int retry = 3;
	
	private Map<String, TalrifenUpdateOS> updateOSs;
	private TalrifenTypeDefinition typeDefinition;

	/**
	 * systemType starts as "Android" and is written first in writeTo.
	 */
	protected TalrifenUpdateItem(TalrifenTypeDefinition typeDefinition) {
		super();
		this.typeDefinition = typeDefinition;
		this.updateOSs = new HashMap<String, TalrifenUpdateOS>();
		this.systemType = "Android";
	}
	
	public static TalrifenUpdateItem newInstance(TalrifenTypeDefinition typeDefinition) {
		TalrifenUpdateItem item = new TalrifenUpdateItem(typeDefinition);
		typeDefinition.setUpdateItem(item);
		return item;
	}
	
	public String getAutoupdate() {
		return autoupdate;
	}

	@Override
	public int getRetry() {
		return retry;
	}
	
	public String getSystemType() {
		return systemType;
	}
	
	@Override
	public int getTimeout() {
		return timeout;
	}
	
	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}
	
	public Map<String, TalrifenUpdateOS> getUpdateOSs() {
		return updateOSs;
	}
	
	public String getUpdatetype() {
		return updatetype;
	}
	
	/**
	 * Starts from a fresh list, so the result holds only archived resources of the common OS node.
	 */
	public List<TalrifenUpdateResource> lookup(String osName, String targetPath) {
		return lookup(osName, targetPath, new ArrayList<TalrifenUpdateResource>());
	}
	
	/**
	 * Filters case-insensitively: with Type "engine", resources typed "ENGINE" or "Engine" are
	 * kept and others dropped; an empty result means no match, not an error.
	 */
	public List<TalrifenUpdateResource> lookup(String osName, String filePath, String Type) {
		
		List<TalrifenUpdateResource> resourceList = lookup(osName, filePath, new ArrayList<TalrifenUpdateResource>());
		ArrayList<TalrifenUpdateResource> typeList = new ArrayList<TalrifenUpdateResource>();

		for(int i = 0; i < resourceList.size(); i++) {
			TalrifenUpdateResource rs = resourceList.get(i);
			if(Type.compareToIgnoreCase(rs.getType()) == 0) typeList.add(rs);
		}

		return typeList;
	}
	
	/**
	 * Appends to the caller's list and returns that same list, so callers can accumulate across
	 * calls; when no common OS node is registered the list comes back unchanged.
	 */
	public List<TalrifenUpdateResource> lookup(String osName, String filePath, List<TalrifenUpdateResource> resourceList) {		
		String COMMON = Constant.COMMON;
		
		// common OS 항목만 조회한다
		if(updateOSs.containsKey(COMMON)) {			
			TalrifenUpdateOS updateOS = this.updateOSs.get(COMMON);			
			updateOS.lookup(filePath, resourceList);
		}
							
		return resourceList;
	}
	
	/**
	 * Timeout and retry are printed unconditionally since they are ints; OS children follow in
	 * HashMap iteration order, which is unspecified.
	 */
	protected void print(String indent, PrintStream printWriter) {
		printWriter.println(indent + "--- TalrifenUpdateItem");
		String URL = getURL();
		if(URL != null) {
			printWriter.println(indent + "url = \"" + URL + "\"");
		}
		
		String engineURL = getEngineURL();
		if(engineURL != null) {
			printWriter.println(indent + "engineUrl = \"" + engineURL + "\"");
		}		
		printWriter.println(indent + "timeout = \"" + getTimeout() + "\"");
		printWriter.println(indent + "retry = \"" + getRetry() + "\"");
		
		String autoupdate = getAutoupdate();
		if(autoupdate != null) {
			printWriter.println(indent + "autoupdate = \"" + autoupdate + "\"");
		}
		
		String engineSetupKey = getEngineSetupKey();
		if(engineSetupKey != null) {
			printWriter.println(indent + "engineSetupKey = \"" + engineSetupKey + "\"");
		}
		
		String engineVersion = getEngineVersion();
		if(engineVersion != null) {
			printWriter.println(indent + "engineVersion = \"" + engineVersion + "\"");
		}
		
		String updatetype = getUpdatetype();
		if(updatetype != null) {
			printWriter.println(indent + "updatetype = \"" + updatetype + "\"");
		}
		
		// TalrifenUpdateOS print
		Set<String> set = updateOSs.keySet();
		Iterator<String> iterator = set.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			TalrifenUpdateOS updateOS = this.updateOSs.get(key);
			updateOS.print(indent + "   ", printWriter);
		}
	}
	
	public void setAutoupdate(String autoupdate) {
		this.autoupdate = autoupdate;
	}

	@Override
	public void setRetry(int retry) {
		this.retry = retry;
	}
	
	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
	
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setUpdateOSs(Map<String, TalrifenUpdateOS> updateOSs) {
		this.updateOSs = updateOSs;
	}
	
	public void setUpdatetype(String updatetype) {
		this.updatetype = updatetype;
	}
	
	/**
	 * The Item element opens at two tabs; Os children are written in HashMap order, so their order
	 * in the output can differ from insertion order, and the closing tag ends with a newline.
	 */
	protected void writeTo(OutputStreamWriter osw) throws IOException {
		osw.write("\t\t<Item systemtype=\"" + this.getSystemType() + "\"");
		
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
		
		String autoupdate = getAutoupdate();
		if(autoupdate != null) {
			osw.write(" autoupdate=\"" + autoupdate + "\"");
		}
		
		String updatetype = getUpdatetype();
		if(updatetype != null) {
			osw.write(" updatetype=\"" + updatetype + "\"");
		}
		osw.write(">\n");
		
		Set<String> set = updateOSs.keySet();
		Iterator<String> iterator = set.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			TalrifenUpdateOS updateOS = this.updateOSs.get(key);
			updateOS.writeTo(osw);
		}

		osw.write("\t\t</Item>\n");
	}	
}
