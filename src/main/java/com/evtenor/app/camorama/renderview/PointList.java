/*
 * Holds the touch points a gesture is measured against, with the first point as the anchor. The
 * coordinate getters and the move test read that anchor, and the rotate test counts how many
 * stored points fall inside each of two areas.
 */
package com.evtenor.app.camorama.renderview;

import android.view.MotionEvent;

import com.evtenor.app.camorama.entity.Area;
import com.evtenor.app.camorama.entity.Point;

import java.util.ArrayList;
import java.util.List;

public class PointList {
	private List<Point> list = new ArrayList<Point>();
	public int size() {
		return list.size();
	}

	public void add(float x,float y) {
		Point point = new Point(x,y);
		list.add(point);
	}

	public void reset(MotionEvent event) {
		list = new ArrayList<Point>();
		try {
			// Keeps only the first pointer that is not the one causing the action, then stops;
			// e.g. with pointers 0, 1, 2 and action index 0, only pointer 1 is stored.
			for (int i = 0; i < event.getPointerCount(); i++) {
				if(i!=event.getActionIndex()){
					list.add(new Point(event.getX(i), event.getY(i)));
					break;
				}
			}		
		} catch (Exception e) {
			// A failure while reading pointers leaves the list empty rather than partly filled.
			list = new ArrayList<Point>();
		}		
	}
	
	public void clean() {
		list = new ArrayList<Point>();
	}

	/**
	 * Returns 0 when empty, the same as a point at the origin; the float coordinate is truncated
	 * toward zero.
	 */
	public int getX() {
		if(list.size()>0){
			return (int) list.get(0).x;
		}else{
			return 0;
		}
	}

	public int getY() {
		if(list.size()>0){
			return (int) list.get(0).y;
		}else{
			return 0;
		}
	}

	public boolean checkModeMove(MotionEvent event) {
		if(list.size()>0){
			Point oldPoint = list.get(0);
			// Distance of the event's primary pointer from the anchor; e.g. anchor (0,0) and touch
			// (18,24) give 30, which is not above 30, so this is not yet a move.
			float len = (float) Math.sqrt((event.getX()-oldPoint.x)*(event.getX()-oldPoint.x)+(event.getY()-oldPoint.y)*(event.getY()-oldPoint.y));
			if (len>30) {
				return true;
			}
		}
		return false;
	}

	public boolean checkModeRotate(Area m_focusArea1, Area m_focusArea2) {
		// Needs exactly one stored point in each area; two points inside the same area count 2 and
		// fail.
		if (checkFocus(m_focusArea1) == 1 && checkFocus(m_focusArea2) == 1) {
			return true;
		}
		return false;
	}

	private int checkFocus(Area m_focusArea) {
		int ret = 0;
		for (int i = 0; i < list.size(); i++) {
			Point point = list.get(i);
			// Bounds are strict, so a point lying on an edge counts as outside.
			if(point.x>m_focusArea.left&&point.x<m_focusArea.right&&point.y>m_focusArea.top&&point.y<m_focusArea.bottom){
				ret++;
			}
		}
		
		return ret;
	}
}
