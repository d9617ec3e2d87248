/*
 * One LeadEvent callback; a batched update raises it only once, at endUpdate.
 */
package belvira.controls;

import belvira.LeadEvent;

public interface TransformChangedListener {
	public void onTransformChanged(LeadEvent event);
}
