/*
 * Keeps the second child (the panel) over the first and places it only by its vertical
 * translation: 0 when expanded, the layout's full height when hidden, and the height minus the bar
 * when collapsed. setPanelState changes the state, moves the panel and then tells each listener.
 * setPanelStateInternal moves the panel without telling anyone. onLayout applies the position
 * again once the height is known. A lifted finger is the only touch that can change the state.
 */
package com.pellaTia.apptc20.utils.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A layout of two children: the main content and, above it, a panel that is either expanded
 * (covering the layout), collapsed (only its top BARRA_DP showing at the bottom) or hidden.
 * It starts expanded. While unlocked (canChangePosition), a tap on the collapsed panel expands
 * it and a tap on the expanded panel's top strip collapses it.
 */
public class SlidingUpPanel extends FrameLayout {
	/**
	 * setPanelState ignores DRAGGING; setPanelStateInternal accepts it, and posiziona then leaves
	 * the translation as it was.
	 */
	public enum PanelState { EXPANDED, COLLAPSED, HIDDEN, DRAGGING }

	/**
	 * Only setPanelState calls these, and for each listener onPanelSlide comes before
	 * onPanelStateChanged.
	 */
	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
	}

	private static final int BARRA_DP = 56;
	private final ArrayList<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
	/**
	 * Until a state is set, the panel covers the layout at translation 0.
	 */
	private PanelState stato = PanelState.EXPANDED;
	private boolean puoCambiare = true;
	private View scrollableView;

	public SlidingUpPanel(Context context) {
		super(context);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With fewer than two children this is null, and each method that needs the panel returns
	 * early.
	 */
	private View pannello() {
		return getChildAt(1);
	}

	/**
	 * Converts the dp strip to pixels; density 2.0 gives 112 px, and 1.5 gives 84.
	 */
	private int altezzaBarra() {
		return Math.round(BARRA_DP * getResources().getDisplayMetrics().density);
	}

	public void canChangePosition(boolean puoCambiare) {
		this.puoCambiare = puoCambiare;
	}

	public PanelState getPanelState() {
		return stato;
	}

	public void addPanelSlideListener(PanelSlideListener l) {
		listeners.add(l);
	}

	public void setScrollableView(View v) {
		scrollableView = v;
	}

	/** Sets the state without telling the listeners. */
	public void setPanelStateInternal(PanelState nuovo) {
		stato = nuovo;
		// Before the first layout the height is 0, so onLayout later repositions the panel with
		// the real height.
		posiziona();
	}

	public void setPanelState(PanelState nuovo) {
		// Null, DRAGGING, the current state or a missing panel return with no move and no
		// callbacks, so listeners hear only real transitions.
		if (nuovo == null || nuovo == PanelState.DRAGGING || nuovo == stato || pannello() == null)
			return;
		PanelState prima = stato;
		stato = nuovo;
		posiziona();
		// With a height of 1000 px and a 112 px bar, the collapsed offset is 0.112.
		float offset = nuovo == PanelState.EXPANDED ? 1f : nuovo == PanelState.HIDDEN ? 0f : offsetCollassato();
		// Iterates over a copy so a listener may add listeners during a callback.
		for (PanelSlideListener l : new ArrayList<PanelSlideListener>(listeners)) {
			l.onPanelSlide(pannello(), offset);
			l.onPanelStateChanged(pannello(), prima, nuovo);
		}
	}

	private float offsetCollassato() {
		// A height of 0 (not yet laid out) gives 0 instead of a division by zero.
		return getHeight() == 0 ? 0f : ((float) altezzaBarra()) / getHeight();
	}

	private void posiziona() {
		View p = pannello();
		if (p == null)
			return;
		if (stato == PanelState.EXPANDED)
			p.setTranslationY(0);
		else if (stato == PanelState.HIDDEN)
			p.setTranslationY(getHeight());
		else if (stato == PanelState.COLLAPSED)
			p.setTranslationY(Math.max(0, getHeight() - altezzaBarra()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		posiziona();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down and move events always pass through to the children; a locked panel or a missing
		// panel intercepts nothing.
		if (!puoCambiare || pannello() == null || ev.getAction() != MotionEvent.ACTION_UP)
			return false;
		float y = ev.getY();
		// Taken as the panel's top edge, as the panel is placed only by its translation.
		float cima = pannello().getTranslationY();
		if (stato == PanelState.COLLAPSED && y >= cima) {
			setPanelState(PanelState.EXPANDED);
			return true;
		}
		// With a 112 px bar and a scrollable view whose top is at 80, a tap at y 100 leaves the
		// panel expanded.
		if (stato == PanelState.EXPANDED && y < altezzaBarra() && (scrollableView == null || y < scrollableView.getTop())) {
			setPanelState(PanelState.COLLAPSED);
			return true;
		}
		return false;
	}
}
