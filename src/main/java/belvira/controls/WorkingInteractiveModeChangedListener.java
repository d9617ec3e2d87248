/*
 * One LeadEvent callback; ImageViewerTest sees it raised twice over a drag.
 */
package belvira.controls;

import belvira.LeadEvent;

public interface WorkingInteractiveModeChangedListener {
	public void onWorkingInteractiveModeChanged(LeadEvent event);
}
