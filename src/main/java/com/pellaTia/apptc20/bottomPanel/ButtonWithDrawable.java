/*
 * Wraps a FrameLayout rather than extending a view. The constructor puts either an ImageView or a
 * TextView in it, filling the frame, never both. The text setters therefore do nothing on an
 * image-only button, and setImageDrawable does nothing on a text button. Callers add getLayout()
 * to their parent. Tag, background, padding and layout params all apply to the frame, which is
 * also the view the click listener receives.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A menu button: a clickable frame holding a text with optional icons beside it, or only an
 * image (soloImmagine). The tag and the click listener belong to the frame.
 */
public class ButtonWithDrawable {
	/**
	 * The only view the caller adds; testo and immagine stay null unless soloImmagine chose them.
	 */
	private final FrameLayout layout;
	private TextView testo;
	private ImageView immagine;

	public ButtonWithDrawable(Context context, View.OnClickListener listener, boolean soloImmagine) {
		layout = new FrameLayout(context);
		layout.setClickable(true);
		layout.setOnClickListener(listener);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// The choice made here is fixed: no later call can add the missing child.
		if (soloImmagine) {
			immagine = new ImageView(context);
			immagine.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			layout.addView(immagine, lp);
		} else {
			testo = new TextView(context);
			testo.setGravity(Gravity.CENTER);
			layout.addView(testo, lp);
		}
	}

	public View getLayout() {
		return layout;
	}

	public void setTag(Object tag) {
		layout.setTag(tag);
	}

	/**
	 * Takes a Drawable, not a resource id, and sets it on the frame, behind the text or image.
	 */
	public void setBackgroundResource(Drawable sfondo) {
		layout.setBackground(sfondo);
	}

	public void setText(String s) {
		if (testo != null)
			testo.setText(s);
	}

	public void setTextColor(int colore) {
		if (testo != null)
			testo.setTextColor(colore);
	}

	public void setImageDrawable(Drawable d) {
		if (immagine != null)
			immagine.setImageDrawable(d);
	}

	/**
	 * The icons are drawn at their intrinsic size around the text; a null argument leaves that
	 * side empty.
	 */
	public void setCompoundDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (testo != null)
			testo.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public void setLayoutParams(ViewGroup.LayoutParams lp) {
		layout.setLayoutParams(lp);
	}

	public void setPadding(int left, int top, int right, int bottom) {
		layout.setPadding(left, top, right, bottom);
	}
}
