/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio, and can cap the room it
 * uses to a fraction of a chosen ancestor's size. The constructor reads the style attributes once
 * into final fields. onMeasure first subtracts padding from the incoming specs, then may shrink
 * those limits using the ancestor's layout size or measured size. It then builds EXACTLY specs
 * from the drawable's intrinsic size, scaling both sides or deriving one side from the other. When
 * there is no drawable, no positive intrinsic size or no adjust bit, it falls back to ImageView's
 * own measuring.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor whose size caps this view. The two ratios below are the
	 * fractions of that ancestor's height and width that may be used.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit set: bit 1 sets adjustWidth, bit 2 sets adjustHeight, and a value
		// of 3 sets both.
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no reference ancestor. Both ratios default to 1, which also switches the
		// ancestor cap off.
		ratioParentId = arr.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		arr.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// These are the content-area limits the drawable is scaled into. They are kept as doubles
		// so the ratio arithmetic below is not truncated before the final rounding.
		double paddingConstraintWidth = widthSpecSize - (getPaddingLeft() + getPaddingRight());
		double paddingConstraintHeight = heightSpecSize - (getPaddingTop() + getPaddingBottom());

		View parentView = null;
		
		// Find reference parent view for specified ratio
		if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1 || heightRatio != 1)) {
			View view = getParent() instanceof View ? (View)getParent() : null;
			
			while (view != null) {
				if (view.getId() == this.ratioParentId) {
					parentView = view;
					
					ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();
					// Without LayoutParams both values become 0, the caps below come out as 0, and
					// no cap is applied.
					int parentHeightParam = parentParams != null ? parentParams.height : 0;
					int parentWidthParam = parentParams != null ? parentParams.width : 0;
					// A fixed pixel height is used directly; MATCH_PARENT or WRAP_CONTENT
					// (negative values) use the ancestor's last measured height instead. Example:
					// 400px, ratio 0.5 and padding 10+10 give a cap of 180.
					double parentHeightMax = parentHeightParam > 0 ? parentHeightParam * heightRatio - (getPaddingTop() + getPaddingBottom()) : parentParams != null ? parentView.getMeasuredHeight() * heightRatio - (getPaddingTop() + getPaddingBottom()) : 0;
					double parentWidthMax = parentWidthParam > 0 ? parentWidthParam * widthRatio - (getPaddingLeft() + getPaddingRight()) : parentParams != null ? parentView.getMeasuredWidth() * widthRatio - (getPaddingLeft() + getPaddingRight()) : 0;
					
					// Caps only ever shrink the limits, and a cap of zero or less is ignored.
					if (parentHeightMax > 0 && paddingConstraintHeight > parentHeightMax) {
						paddingConstraintHeight = parentHeightMax;
					}
					
					if (parentWidthMax > 0 && paddingConstraintWidth > parentWidthMax) {
						paddingConstraintWidth = parentWidthMax;
					}
					
					// Only the nearest ancestor with a matching id is used.
					break;
				}
				
				// Move up to next parent; the root's parent is not a View
				view = view.getParent() instanceof View ? (View)view.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale factor makes the image fit both limits. Example: limits
					// 300x300 and an intrinsic size of 600x200 give min(0.5, 1.5) = 0.5, so the
					// content is 300x100. Adding .5 before the int cast rounds to the nearest
					// pixel, and padding is added back on each side.
					double d = Math.min(Math.abs(paddingConstraintWidth / intrinsicWidth), Math.abs(paddingConstraintHeight / intrinsicHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((d * intrinsicWidth) + .5) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((d * intrinsicHeight) + .5) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY)  
							);
				}
				else {
					// Drawables with no intrinsic size report a non-positive value, so there is no
					// ratio to keep.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0) {
					// The width spec passes through and the height is derived from the width
					// limit. Example: a limit of 300 with a 600x200 drawable gives 100 plus the
					// vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) ((paddingConstraintWidth * intrinsicHeight / intrinsicWidth) + .5) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY)
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0) {
					// This mirrors the branch above: the height spec passes through and the width
					// is derived from the height limit.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((paddingConstraintHeight * intrinsicWidth / intrinsicHeight) + .5) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
							heightMeasureSpec
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// Neither adjust bit is set, so the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
