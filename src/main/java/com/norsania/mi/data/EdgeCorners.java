/*
 * Stores four corner points LT, RT, RB and LB and converts between them and a flat array of eight
 * floats holding x,y pairs in that order.
 */
package com.norsania.mi.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EdgeCorners {
	@JsonIgnore public Point LT, RT, RB, LB;
	
	/**
	 * Only an array of exactly eight values sets the corners, and null or any other length leaves
	 * all four null. Example: {1,2,3,4,5,6,7,8} gives LT=(1,2), RT=(3,4), RB=(5,6), LB=(7,8).
	 */
	public EdgeCorners(float[] borders){
		if(borders != null && borders.length == 8){
			this.LT = new Point(borders[0], borders[1]);
			this.RT = new Point(borders[2], borders[3]);
			this.RB = new Point(borders[4], borders[5]);
			this.LB = new Point(borders[6], borders[7]);
		}
	}
	
	/**
	 * Builds a new array on each call in the same layout the array constructor reads, so a round
	 * trip gives equal values.
	 */
	public float[] getBorders(){
		float[] result = new float[8];
		result[0] = this.LT.x;
		result[1] = this.LT.y;
		result[2] = this.RT.x;
		result[3] = this.RT.y;
		result[4] = this.RB.x;
		result[5] = this.RB.y;
		result[6] = this.LB.x;
		result[7] = this.LB.y;
		
		return result;
	}
	
	@Override
	public String toString() {
		return "EdgeCorners{LT=(" + LT.x + "," + LT.y + ")" +
		", RT=(" + RT.x + "," + RT.y + ")" +
		", RB=(" + RB.x + "," + RB.y + ")" +
		", LB=(" + LB.x + "," + LB.y + ")" +
		'}';
	}
	public static class Point {
		public float x, y;
		public Point(float x, float y)	{ this.x = x;	this.y = y;	}
	}
	
	public EdgeCorners(Point LT, Point RT, Point RB, Point LB) {
		this.LT = LT;
		this.RT = RT;
		this.RB = RB;
		this.LB = LB;
	}
}
