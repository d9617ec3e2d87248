/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class RasterImageChangedEvent extends LeadEvent {
	private static final long serialVersionUID = 1L;

	private final int flags;

	public RasterImageChangedEvent(Object source, int flags) {
		super(source);
		this.flags = flags;
	}

	/** The RasterImageChangedFlags bits of the change. */
	public int getFlags() {
		return flags;
	}
}
