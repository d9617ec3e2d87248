/*
 * Bit flags naming what to reset when a new image is loaded, with a lookup from an integer code
 * back to its constant. Each constructor registers itself in a lazily created static map, because
 * enum constants are built before ordinary static initializers run.
 */
package belvira.controls;

import java.util.HashMap;

public enum ImageViewerNewImageResetOptions {
	
	NONE (0x00),
	
	SCROLL_OFFSET (0x01),
	
	SCALE_FACTOR (0x2),
	
	SIZE_MODE (0x4),
	
	REVERSE (0x8),
	
	FLIP (0x10),
	
	ROTATE_ANGLE (0x20),
	
	ASPECT_RATIO_CORRECTION (0x80),
	
	COLOR_FILTER (0x100),
	
	ALL (0xFFF);
	
	private static HashMap<Integer, ImageViewerNewImageResetOptions> valuesByCode;
	private int value;
	public int getValue(){
		return this.value;
	}
	ImageViewerNewImageResetOptions(int value)
	{
		this.value = value;
		getValueMap().put(value, this);
	}
	
	/**
	 * Only exact codes are found, so a combined mask such as 0x3 returns null.
	 */
	public static ImageViewerNewImageResetOptions forValue(int value) {
		return getValueMap().get(value); 
	}
	
	private static HashMap<Integer, ImageViewerNewImageResetOptions> getValueMap() {
		
		if (valuesByCode == null)
		{
			synchronized (ImageViewerNewImageResetOptions.class){
				if(valuesByCode == null)
					valuesByCode = new HashMap<Integer, ImageViewerNewImageResetOptions>();
			}
		}
		
		return valuesByCode;
	}
}
