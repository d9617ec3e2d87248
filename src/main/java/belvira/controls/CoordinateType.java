package belvira.controls;

import java.util.HashMap;

/** 
* Specifies the location coordinate type (e.g. coordinate relative to control's client area versus image).
* Namespace: {@link belvira.controls}
*/
public enum CoordinateType {

	/** Represents control type coordinate; the location coordinate is relative to the control's client area. */
	CONTROL(0), 
	/** Represents image type coordinate; the location coordinate is relative to the full size of the image. */
	IMAGE(1);

	private int value;

	/**
	 * Gets the enum value.
	 * @return the enum value as an <code>integer</code>
	 */
	public int getValue() {
		return value;
	}

	CoordinateType(int value) {
		this.value = value;
		// Registers each constant as it is built. The map must come from the lazy getter because
		// constants are created before static initializers run.
		getValueLookup().put(value, this);
	}

	/** 
	 * The valueLookup hashMap.
	 */
	private static HashMap<Integer, CoordinateType> valueLookup;

	/** 
	 * Builds a lookup hashMap on the first call and returns the value in subsequent calls. 
	 * @return the CoordinateType lookup hashMap.
	 */
	private static HashMap<Integer, CoordinateType> getValueLookup() {
		if (valueLookup == null) {
			synchronized(CoordinateType.class) {
				if (valueLookup == null) {
					valueLookup = new HashMap<Integer, CoordinateType>();
				}
			}
		}
		return valueLookup;
	}

	/**
	 * Find the enum for a given value.
	 * @param value the enum value
	 * @return The enum for the given value
	 */
	public static CoordinateType forValue(int value) {
		// Returns null when no constant has this value, such as 2.
		return getValueLookup().get(value);
	}
}
