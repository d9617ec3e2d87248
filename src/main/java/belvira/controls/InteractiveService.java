/*
 * Once startListening installs the touch listener, every event on the target passes through
 * onTouch in a fixed order. The pinch detector sees it first, then the down, move or up broadcast,
 * then the GestureDetector for taps. All three paths share the listener lists, which are copied
 * before each broadcast. Modes register through the add methods. stopListening detaches the touch
 * listener but keeps those registrations.
 */
package belvira.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import belvira.LeadEvent;

/**
 * Takes the touch events of its target view while listening and hands them on: to the pinch
 * listeners through an InteractivePinchGestureDetector, and to the simple listeners as down, move,
 * up, single tap, single tap up and double tap. The sender given to the listeners is the service.
 */
public class InteractiveService {
	private final View targetView;
	private boolean listening;
	/**
	 * The lists allow duplicates: a listener added twice hears each event twice, and remove takes
	 * out only one occurrence.
	 */
	private final ArrayList<InteractiveSimpleOnGestureListener> simpleListeners = new ArrayList<InteractiveSimpleOnGestureListener>();
	private final ArrayList<InteractiveOnPinchGestureListener> pinchListeners = new ArrayList<InteractiveOnPinchGestureListener>();
	private final InteractivePinchGestureDetector pinchDetector;
	private final GestureDetector gestureDetector;

	/**
	 * A single fixed instance, so starting and stopping install and clear the same listener.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return InteractiveService.this.onTouch(event);
		}
	};

	public InteractiveService(View target) {
		this.targetView = target;

		// The detector's own sender is dropped; listeners always receive the service as the
		// sender.
		this.pinchDetector = new InteractivePinchGestureDetector(new InteractiveOnPinchGestureListener() {
			@Override
			public void onStarted(Object sender, PinchGestureEvent e) {
				for (InteractiveOnPinchGestureListener listener : copy(pinchListeners))
					listener.onStarted(InteractiveService.this, e);
			}

			@Override
			public void onWorking(Object sender, PinchGestureEvent e) {
				for (InteractiveOnPinchGestureListener listener : copy(pinchListeners))
					listener.onWorking(InteractiveService.this, e);
			}

			@Override
			public void onCompleted(Object sender, PinchGestureEvent e) {
				for (InteractiveOnPinchGestureListener listener : copy(pinchListeners))
					listener.onCompleted(InteractiveService.this, e);
			}
		});

		// Because onDoubleTap is overridden, onSingleTapConfirmed fires only after the double-tap
		// timeout passes with no second tap. By then onUp and onSingleTapUp have already been
		// reported.
		this.gestureDetector = new GestureDetector(target.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// e is the tap's down event.
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onSingleTap(InteractiveService.this, e);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onSingleTapUp(InteractiveService.this, e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onDoubleTap(InteractiveService.this, e);
				return true;
			}
		});
	}

	public View getTargetView() {
		return targetView;
	}

	/**
	 * The target's child views that a user or a mode added: all but the viewer's own PanLayout and
	 * scroll bars.
	 */
	public List<View> getUserViews() {
		List<View> result = new ArrayList<View>();

		// Any other kind of target has no user views and yields an empty list.
		if (targetView instanceof ImageViewer) {
			ImageViewer viewer = (ImageViewer) targetView;
			for (int i = 0; i < viewer.getChildCount(); i++) {
				View child = viewer.getChildAt(i);
				// Filtering is by type, so a view that a user adds is left out as well if it is
				// itself a ScrollView or HorizontalScrollView.
				if (!(child instanceof PanLayout || child instanceof ScrollView || child instanceof HorizontalScrollView))
					result.add(child);
			}
		}

		return result;
	}

	public void startListening() {
		// This replaces whatever touch listener the target had. stopListening clears the listener
		// even if another one was set in the meantime.
		targetView.setOnTouchListener(touchListener);
		listening = true;
	}

	public void stopListening() {
		targetView.setOnTouchListener(null);
		listening = false;
	}

	public boolean isListening() {
		return listening;
	}

	/** The viewer's call when its size changes; nothing in the service depends on the size. */
	public void onSizeChanged(LeadEvent event) { }

	public void addSimpleGuestureListener(InteractiveSimpleOnGestureListener listener) {
		simpleListeners.add(listener);
	}

	public void removeSimpleGuestureListener(InteractiveSimpleOnGestureListener listener) {
		simpleListeners.remove(listener);
	}

	public void addPinchGuestureListener(InteractiveOnPinchGestureListener listener) {
		pinchListeners.add(listener);
	}

	public void removePinchGuestureListener(InteractiveOnPinchGestureListener listener) {
		pinchListeners.remove(listener);
	}

	// A copy, as listeners may start or stop modes while they are told.
	private static <T> List<T> copy(List<T> listeners) {
		return new ArrayList<T>(listeners);
	}

	private boolean onTouch(MotionEvent event) {
		// The pinch detector sees every event before the simple listeners do, including
		// pointer-down and pointer-up.
		pinchDetector.onTouchEvent(event);

		// Masked actions drop the pointer index. ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// no case, so a second finger produces no simple callback.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onDown(this, event);
				break;

			case MotionEvent.ACTION_MOVE:
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onMove(this, event);
				break;

			case MotionEvent.ACTION_UP:
			// A cancel is reported as an up; a listener can tell the two apart only from the
			// event's action.
			case MotionEvent.ACTION_CANCEL:
				for (InteractiveSimpleOnGestureListener listener : copy(simpleListeners))
					listener.onUp(this, event);
				break;
		}

		// The gesture detector runs last, so for a tap the listeners hear the up before
		// singleTapUp.
		gestureDetector.onTouchEvent(event);

		// Returning true consumes every event. The target therefore keeps receiving the gesture
		// after the down, and its own onTouchEvent is not called.
		return true;
	}
}
