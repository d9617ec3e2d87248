/*
 * One LeadEvent callback; ImageViewerTest sees it raised just before the transform callback.
 */
package belvira.controls;

import belvira.LeadEvent;

public interface ScrollChangedListener {
	public void onScrollChanged(LeadEvent event);
}
