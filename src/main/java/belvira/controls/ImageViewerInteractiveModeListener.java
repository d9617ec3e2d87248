/*
 * Paired LeadEvent callbacks, one as work starts and one as it completes.
 */
package belvira.controls;

import belvira.LeadEvent;

public interface ImageViewerInteractiveModeListener {
	public void workStarted(LeadEvent event);
	public void workCompleted(LeadEvent event);
}
