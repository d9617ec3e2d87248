/*
 * Numeric codes for spy glass outlines, from NONE to ELLIPSE. forValue turns a stored integer back
 * into its constant, or null when the value is unknown.
 */
package belvira.controls;

public enum SpyGlassShape {
	NONE(0),
	RECTANGLE(1),
	ROUND_RECTANGLE(2),
	ELLIPSE(3);

	private int value;
	public int getValue() { return value; }

    private static java.util.HashMap<Integer, SpyGlassShape> valuesByNumber;
    /**
     * Lazy creation lets the enum constructors register each constant before ordinary static
     * initializers would run.
     */
    private static java.util.HashMap<Integer, SpyGlassShape> getValueMap() {
        if (valuesByNumber == null) {
            synchronized (SpyGlassShape.class) {
                if (valuesByNumber == null) {
                    valuesByNumber = new java.util.HashMap<>();
                }
            }
        }
        return valuesByNumber;
    }
    
	SpyGlassShape (int value) {
		this.value = value;
        getValueMap().put(value, this);
	}

    public static SpyGlassShape forValue(int value) {
        return getValueMap().get(value);
    }
}
