/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the space
 * available for width, height or both, which the fit attribute selects. The constructor reads the
 * fit mask, an optional ancestor id and two ratios from XML attributes into final fields. Each
 * onMeasure pass computes the content bounds from the incoming specs minus padding, optionally
 * caps them by a fraction of that ancestor's size, and then calls super.onMeasure with sizes
 * derived from the scaled drawable. It falls back to the original specs when there is no drawable
 * or no usable intrinsic size.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int hpadding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();
		double maxContentWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double maxContentHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
		
		// The ancestor cap runs only when a reference id is set and at least one ratio differs
		// from 1.0; the walk stops at the first ancestor whose id matches.
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewParent parent = getParent();
			while (parent != null) {
				View v = (View)parent;
				if(v.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if(lp != null) {
						// A positive layout size is a fixed pixel size and is used as is;
						// otherwise the ancestor's last measured size is used. Example: ancestor
						// width 1000, widthRatio 0.5 and padding 20 give 480, which replaces the
						// spec bound only if it is positive and smaller.
						double mxw = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - hpadding;
						double mxh = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - vpadding;
						if(mxw > 0d && maxContentWidth > mxw) maxContentWidth = mxw;
						if(mxh > 0d && maxContentHeight > mxh) maxContentHeight = mxh;
					}
					break;
				}
				parent = v.getParent();
			}
		}
		Drawable d = getDrawable();
		if(d != null) {
			// With both fits the smaller scale keeps the drawable inside both bounds. Example:
			// bounds 400x300 and drawable 200x100 give scales 2 and 3, so the scale is 2 and the
			// content is 400x200; adding 0.5 before the int cast rounds to the nearest pixel.
			if(fitWidth && fitHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if(drawableWidth > 0.0d && drawableHeight > 0.0d) {
					double scalew = Math.abs(maxContentWidth / drawableWidth);
					double scaleh = Math.abs(maxContentHeight / drawableHeight);
					double scale = Math.min(scalew, scaleh);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)(drawableWidth * scale + 0.5d)) + hpadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int)(drawableHeight * scale + 0.5d)) + vpadding, MeasureSpec.EXACTLY)
							);
					return;
				}
				// A drawable with no intrinsic size, such as a colour reporting -1, measures like
				// a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if(fitWidth) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if(drawableWidth > 0.0d) {
					double scale = maxContentWidth / drawableWidth;
					// Width keeps the incoming mode while height is forced exact. Example: a 300
					// px bound and a 150x100 drawable give scale 2 and a height of 200 plus
					// padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxContentWidth + hpadding, widthMode),
							MeasureSpec.makeMeasureSpec(((int)(drawableHeight * scale + 0.5d)) + vpadding, MeasureSpec.EXACTLY)
							);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if(fitHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if(drawableHeight > 0.0d) {
					double scale = maxContentHeight / drawableHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)(drawableWidth * scale + 0.5d)) + hpadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) maxContentHeight + vpadding, heightMode));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The defaults leave the cap off.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit mask: 0x01 fits the width, 0x02 fits the height
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0, which together with the check in onMeasure leaves the
		// ancestor cap off.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();		
	}

}
