/*
 * Lists scroll modes, each with a fixed integer code, and maps codes back to constants through a
 * table filled as each constant is built.
 */
package belvira.controls;

import java.util.HashMap;

public enum ImageViewerScrollMode {
	AUTO(0),
	HIDDEN(1),
	DISABLED(2);
	
	private int value;
	
	public int getValue() {
		return this.value;
	}
	
	private static HashMap<Integer, ImageViewerScrollMode> valueMap;
	
	/**
	 * Created lazily because enum constants are constructed before static initializers run, so the
	 * constructor could not rely on an initialized field.
	 */
	private static HashMap<Integer, ImageViewerScrollMode> getValueMap() {
		if (valueMap == null) {
			synchronized (ImageViewerScrollMode.class) {
				if (valueMap == null)
					valueMap = new HashMap<Integer, ImageViewerScrollMode>();
			}
		}
		
		return valueMap;
	}
	
	/**
	 * Returns null for a code with no constant, such as 5.
	 */
	public static ImageViewerScrollMode forValue(int value) {
		return getValueMap().get(value);
	}
	
	private ImageViewerScrollMode(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}
}
