/*
 * Describes one grid section: its display time, its select-label flag, and the inclusive
 * begin..end range of cell indices it covers.
 */
package com.evtenor.app.camorama.cameraalbum.stickygridheaders;

public class HeaderEntity {
	private String time;
	private boolean bSelect;
	private int begin = -1;
	private int end = -1;
	
	public HeaderEntity(){
		
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isbSelect() {
		return bSelect;
	}

	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
	
	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	/**
	 * Either bound at -1 gives 0; otherwise the inclusive count, e.g. begin 3 and end 5 give 3.
	 */
	public int getCount(){
		if(begin == -1 || end == -1){
			return 0;
		}
		return (end - begin + 1);
	}
	
}
