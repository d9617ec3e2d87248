/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class AsyncCompletedEvent extends LeadEvent {
	private static final long serialVersionUID = 1L;

	public AsyncCompletedEvent(Object source) {
		super(source);
	}
}
