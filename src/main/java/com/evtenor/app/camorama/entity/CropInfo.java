/*
 * Tracks at most one touch pointer bound to a RelativeLayout's horizontal span and reports how far
 * it moves along x between events. checkBind binds a pointer whose x lies between the layout's
 * left and right edges; this happens when no pointer is bound, or when the bound one is absent
 * from the event. getDistance then returns the x change since the last reading. unBind and
 * cleanPointerId release the binding, so a later checkBind can pick a new pointer.
 */
package com.evtenor.app.camorama.entity;

import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CropInfo {

	public static final int LEFT = 1000;
	public static final int RIGHT = 1001;
	public boolean bRed;
	private int pointerId = MotionEvent.INVALID_POINTER_ID;
	private float lastX;
	
	/**
	 * Reads only the bound pointer and returns its x change, truncated to int, then stores the new
	 * x as lastX. For example, lastX 100 and x 112.7 give 12, and lastX becomes 112.7. It returns
	 * 0 when nothing is bound or the bound pointer is not in the event.
	 */
	public int getDistance(MotionEvent e) {		
		float dis = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (e.getPointerId(i) != pointerId)
				continue;
			
			dis = e.getX(i) - lastX;
			lastX = e.getX(i);
		}	
		
		return (int)dis;
	}
	
	/**
	 * Returns false when the bound pointer is still present, so an active drag keeps its pointer.
	 * It returns true only when a new binding was made.
	 */
	public boolean checkBind(MotionEvent e, RelativeLayout l) {
		boolean bResult = false;
		
		if (pointerId == MotionEvent.INVALID_POINTER_ID) {
			bResult = bind(e, l);
		} else {
			boolean isExist = false;
			for (int i = 0; i < e.getPointerCount(); i++) {
				if (pointerId == e.getPointerId(i)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				bResult = bind(e, l);
			}
		}
		
		return bResult;
	}
	
	/**
	 * Takes the first pointer in event order that falls inside the layout. Its starting x is
	 * stored truncated to a whole number.
	 */
	private boolean bind(MotionEvent e, RelativeLayout l) {
		boolean bResult = false;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (isPress((int)e.getX(i), l)) {
				bResult = true;
				pointerId = e.getPointerId(i);
				lastX = (int)e.getX(i);
				break;
			}
		}
		
		return bResult;
	}
	
	/**
	 * The test is inclusive at both ends and uses the layout's left and right values as they are,
	 * with no offset applied.
	 */
	private boolean isPress(int x ,RelativeLayout l) {
		boolean bValid = false;
		if (x >= l.getLeft() && x <= l.getRight())
			bValid = true;
		return bValid;
	}
	
	/**
	 * Ignores ids other than the bound one, so a different finger lifting does not drop the
	 * binding.
	 */
	public void unBind(int id) {
		if (pointerId == id) {
			cleanPointerId();
		}
	}
	
	public void cleanPointerId() {
		pointerId = MotionEvent.INVALID_POINTER_ID;
		lastX = 0;
	}
}
