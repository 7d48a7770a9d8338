/*
 * Builds a vertical tile in code: an ImageView above a horizontally centred TextView, with setters
 * for the icon, the title text and a title length limit.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Grid tile: an icon above a title.
 */
public class item_view extends LinearLayout {
	private final ImageView icon;
	private final TextView title;

	public item_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		icon = new ImageView(context);
		title = new TextView(context);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		// The icon is added first, so the title is child 1, which the grid test reads by that
		// index.
		addView(icon);
		addView(title);
	}

	/**
	 * A null drawable clears the icon.
	 */
	public void setImageIconDrawable(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	/**
	 * Titles longer than maxLength are cut to it.
	 */
	public void setTextTitleMaxLength(int maxLength) {
		// Replaces any filters set earlier with this single length limit.
		title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}
}
