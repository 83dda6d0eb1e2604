/*
 * Holds a Path together with an integer stroke, both assigned in the constructor.
 */
package com.melsavik.photos.background.changer.free.data;

import android.graphics.Path;

public class DataClass {
	public int Stroke;
	public Path path;
	
	public DataClass(Path p, int stroke){
		this.path = p;
		this.Stroke = stroke;
	}

}
