package belvira.controls;

import java.util.HashMap;

/** 
* Specifies the alignment of an object in a rectangular area, specifies the alignment of an object around the specified point.
* Namespace: {@link belvira.controls}
*/
public enum ControlAlignment {

   /** Specifies the object, or text, should be near the specified origin.*/
   NEAR(0), 
   /** Specifies the object, or text, should be in the center of the specified origin.*/
   CENTER(1), 
   /** Specifies the object, or text, should be far from the specified origin.*/
   FAR(2);

   /**
    * The constructor registers each constant in the lookup map. Constants are built before any
    * static field initializer runs, so the map is created lazily here; an initializer like "= new
    * HashMap()" would run afterwards and wipe the entries.
    */
   private int value;
   ControlAlignment(int value) {
	   this.value = value;
	   getValueLookup().put(value, this);
   }
	
   /**
    * Gets the enum value.
    * @return the enum value as an <code>integer</code>
    */
   public int getValue() {
	   return this.value;
   }

   /** 
    * The valueLookup hashMap.
    */
   private static HashMap<Integer,ControlAlignment> valueLookup;

   /**
    * Find the enum for a given value.
    * @param value the integer value
    * @return the ControlAlignment corresponding to the integer value given
    */
   public static ControlAlignment forValue(int value) {
	   // Returns null for any value with no constant, such as 3 or -1.
	   return getValueLookup().get(value);
   }

   /** 
    * Builds a lookup hashMap on the first call and returns the value in subsequent calls. 
    * @return ControlAlignment lookup hashMap.
    */
   private static HashMap<Integer, ControlAlignment> getValueLookup() {
		// Double-checked lazy creation. The first caller is the constant constructors during class
		// initialization, so the map exists before forValue can run.
		if (valueLookup == null) {
			synchronized (ControlAlignment.class) {
				if (valueLookup == null) {
					valueLookup = new HashMap<Integer,ControlAlignment>();
				}
			}
		}
		return valueLookup;
	}
}
