/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

import java.util.EventObject;

public class LeadEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public LeadEvent(Object source) {
		super(source);
	}

	public static LeadEvent getEmpty(Object source) {
		return new LeadEvent(source);
	}
}
