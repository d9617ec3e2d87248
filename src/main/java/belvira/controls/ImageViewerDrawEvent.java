/*
 * Event that carries the Canvas being drawn on along with its source, so draw listeners get both.
 */
package belvira.controls;

import android.graphics.Canvas;

import belvira.LeadEvent;

public class ImageViewerDrawEvent extends LeadEvent{

	private Canvas canvas;
	
	private static final long serialVersionUID = 624160277707096355L;

	public ImageViewerDrawEvent(Object source, Canvas canvas) {
		super(source);
		this.canvas = canvas;
	}

	public Canvas getCanvas(){
		return this.canvas;
	}
	
}
