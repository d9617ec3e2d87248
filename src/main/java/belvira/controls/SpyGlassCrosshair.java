/*
 * Numeric codes for the spy glass crosshair style. forValue maps a stored integer back to its
 * constant through a map that each constant fills as it is built.
 */
package belvira.controls;

public enum SpyGlassCrosshair {
	NONE(0),
	FINE(1);

	private int value;
	SpyGlassCrosshair (int value) {
		this.value = value;
        getValueMap().put(value, this);
	}

	public int getValue() { return value; }

    private static java.util.HashMap<Integer, SpyGlassCrosshair> valuesByNumber;

    public static SpyGlassCrosshair forValue(int value) {
        return getValueMap().get(value);
    }

    /**
     * Created lazily because enum constants run their constructors before other static
     * initializers; forValue returns null for an unknown value.
     */
    private static java.util.HashMap<Integer, SpyGlassCrosshair> getValueMap() {
        if (valuesByNumber == null) {
            synchronized (SpyGlassCrosshair.class) {
                if (valuesByNumber == null) {
                    valuesByNumber = new java.util.HashMap<>();
                }
            }
        }
        return valuesByNumber;
    }
}
