/*
 * Stand-in for the ad service's AdView (an ad service is not rebuilt here): a view that shows no
 * ads and so takes no room.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always zero here, where the real AdView sizes itself to show an ad.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
