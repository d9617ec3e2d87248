/*
 * One callback receiving a LeadEvent; a single method, so a lambda can implement it.
 */
package belvira.controls;

import belvira.LeadEvent;

public interface ImageChangedListener {
	public void onImageChanged(LeadEvent event);
}
