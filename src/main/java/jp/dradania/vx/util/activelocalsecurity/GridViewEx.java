/*
 * Caps a GridView's height at MAX_HEIGHT by replacing the parent's height constraint in onMeasure
 * before the normal GridView measuring runs.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridViewEx  extends GridView {
	
	/**
	 * Measure specs are in pixels, so this cap is 400 px, and its physical size changes with
	 * screen density.
	 */
	public static final int MAX_HEIGHT = 400;
	public GridViewEx(Context context) {
		super(context);
	}
	// for xml api.
	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped: an EXACTLY 1000 becomes AT_MOST 400, and the grid
        // may still come out shorter if its content needs less.
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(MAX_HEIGHT, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

}
