/*
 * Stand-in for the maker's licence check in its core library (belvira), which cannot be had here.
 * It answers locked for every type, as no licence can be had here. Nothing but a test's own call to
 * setLockedForTests unlocks it.
 */
package belvira;

import java.util.EnumSet;

public final class RasterSupport {
	private static final EnumSet<RasterSupportType> unlocked = EnumSet.noneOf(RasterSupportType.class);

	private RasterSupport() {
	}

	public static synchronized boolean isLocked(RasterSupportType type) {
		return !unlocked.contains(type);
	}

	/** For tests alone: nothing in the library, the stand-ins or the example calls it. */
	public static synchronized void setLockedForTests(RasterSupportType type, boolean locked) {
		if (locked)
			unlocked.remove(type);
		else
			unlocked.add(type);
	}
}
