/*
 * A mutable width and height pair; the constructor takes width first, then height.
 */
package net.jallanor.PCAny.jallanor;

public class ResolutionData {
	public int width;
	public int height;
	
	public ResolutionData(int w, int h){
		this.width 	= w;
		this.height = h;
	}
	
	public int getHeight() {
		return height;
	}
	public int getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	
}
