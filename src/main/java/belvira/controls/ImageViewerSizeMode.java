/*
 * Lists image size modes, each with a fixed integer code, and maps codes back to constants through
 * a table filled as each constant is built.
 */
package belvira.controls;

import java.util.HashMap;

public enum ImageViewerSizeMode {
	NONE(0),
	ACTUAL_SIZE(1),
	FIT(2),
	FIT_ALWAYS(3),
	FIT_WIDTH(4),
	FIT_HEIGHT(5),
	STRETCH(6);
	
	private int value;
	
	public int getValue() {
		return this.value;
	}
	
	private static HashMap<Integer, ImageViewerSizeMode> valueMap;
	
	/**
	 * Created lazily because enum constants are constructed before static initializers run, so the
	 * constructor could not rely on an initialized field.
	 */
	private static HashMap<Integer, ImageViewerSizeMode> getValueMap() {
		if (valueMap == null) {
			synchronized (ImageViewerSizeMode.class) {
				if (valueMap == null)
					valueMap = new HashMap<Integer, ImageViewerSizeMode>();
			}
		}
		
		return valueMap;
	}
	
	/**
	 * Returns null for a code with no constant, such as 9.
	 */
	public static ImageViewerSizeMode forValue(int value) {
		return getValueMap().get(value);
	}
	
	private ImageViewerSizeMode(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
}
