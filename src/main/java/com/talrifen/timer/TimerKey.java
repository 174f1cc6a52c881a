/*
 * Pairs a timer id string with a window handle for use as a hash key.
 */
package com.talrifen.timer;

public class TimerKey {
	private final String timer_id;
	private final long hwnd;
	
	public TimerKey(String timer_id, long hwnd) {
		this.timer_id = timer_id;
		this.hwnd = hwnd;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null){
			return false;	
		}
		if(getClass() != obj.getClass()){
			return false;
		}
		// A key with a null timer_id equals no key, itself included; otherwise hwnd and timer_id
		// must both match.
		if(this.timer_id == null){
			return false;
		}
		TimerKey other = (TimerKey)obj;
		if(other.timer_id == null){
			return false;
		}
		if(this.hwnd != other.hwnd){
			return false;
		}
		if(this.timer_id.equals(other.timer_id)){
			return true;
		}
		
		return false;
	}

	public String getTimer_id() {
		return timer_id;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		// The cast keeps only the low 32 bits of hwnd, which still gives equal keys equal hashes.
		result = prime * result + (int)hwnd;
		result = prime * result +((timer_id == null) ? 0 : timer_id.hashCode());
		
		return result;
	}
}
