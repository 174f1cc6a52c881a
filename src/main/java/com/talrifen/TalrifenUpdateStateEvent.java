/*
 * Event object reporting progress of one resource through a stage of the update (download,
 * synchronize, decompress or process) with an integer status; all three values stay mutable
 * through setters after construction.
 */
package com.talrifen;

import java.util.EventObject;

public class TalrifenUpdateStateEvent extends EventObject {
	public enum StateType {
		DOWNLOAD,
		SYNCHRONIZE,
		DECOMPRESS,
		PROCESS,
	}
	
	private StateType type;
	private TalrifenUpdateResource resource;
	private int status;

	public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int status) {
		super(source);
		this.type = type;
		this.resource = resource; 
		this.status = status;
	}
	
	public TalrifenUpdateResource getResource() {
		return resource;
	}
	
	public int getStatus() {
		return status;
	}
	
	public StateType getType() {
		return type;
	}
	
	public void setResource(TalrifenUpdateResource resource) {
		this.resource = resource;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setType(StateType type) {
		this.type = type;
	}
}
