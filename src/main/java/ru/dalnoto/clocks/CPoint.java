/*
 * Mutable integer x and y pair for screen sizes, banner sizes and positions.
 */
package ru.dalnoto.clocks;

public class CPoint{
	public int x;
	public int y;
	public CPoint() {
	}
	public CPoint(int x,int y) {
		this.x=x;
		this.y=y;
	}
}
