/*
 * Holds a menu string with integer state and opt values, built from a comma-separated string or
 * set through setters.
 */
package com.evtenor.app.camorama.entity;

public class MessageItem {

	private String menu;
	private int state;
	private int opt;
	/**
	 * With a null input or a split count other than three, menu stays null and both integers stay
	 * 0. With three parts, menu becomes the empty string and state and opt keep their current
	 * values.
	 */
	public MessageItem(String s){
		if (s == null){
			return ;
		}
		
		String[] st = s.split(",");
		if (st.length != 3){
			return ;
		}
		menu = getMenu(st);
		state = getState(st);
		opt = getOpt(st);
	}
	
	private String getMenu(String[] s){
		String menu = "";
		
		return menu;
	}
	
	private int getState(String[] s){
		return state;
	}
	
	private int getOpt(String[] s){
		return opt;
	}
	public String getMenu() {
		return menu;
	}
	public void setMenu(String menu) {
		this.menu = menu;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getOpt() {
		return opt;
	}
	public void setOpt(int opt) {
		this.opt = opt;
	}
}
