/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. A bit-flag attribute,
 * read once in the constructor, chooses whether the width, the height or both are derived.
 * onMeasure starts from the offered size minus padding and may first cap it at a fraction of a
 * chosen ancestor's size. It then computes the derived dimension and hands EXACTLY specs to
 * ImageView's own measurement.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set when bit 2 of aspectAdjust is on. The width is then computed from the height.
	 */
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	/**
	 * -1 means no ancestor cap is applied.
	 */
	private final int parentViewId;
	/**
	 * Fraction of the ancestor's width that caps this view, defaulting to 1. The cap only runs
	 * when either ratio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
        		attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1: height from width, bit 2: width from height
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x0001) == 0x0001;
        // For example, aspectAdjust 3 sets both flags, which fits the image inside both available
        // dimensions.
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x0002) == 0x0002;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content size comes from the spec size whatever the mode, so an UNSPECIFIED spec
		// contributes its size value as is.
		int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		double widthDouble = width;
		double heightDouble = height;

		// A parentViewId alone does nothing while both ratios stay at 1.
		if ((parentViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			ViewParent parent = getParent();
			// Walks up the ancestors and stops at the first one whose id matches, even if it has
			// no layout params.
			while (parent != null) {
				View parentView = (View)parent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {

						// Parent view found.

						double maxWidth = -1, maxHeight = -1;

						// A positive explicit layout size wins; otherwise the ancestor's last
						// measured size is used. Example: ancestor width 400, widthRatio 0.5 and
						// padding 20 give maxWidth 180.
						double pWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
						maxWidth = pWidth * widthRatio - horizontalPadding;

						double pHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
						maxHeight = pHeight * heightRatio - verticalPadding;

						// The cap only ever shrinks the size, and a non-positive cap is ignored.
						if ((maxWidth > 0) && (widthDouble > maxWidth)) {
							widthDouble = maxWidth;
						}
						if ((maxHeight > 0) && (heightDouble > maxHeight)) {
							heightDouble = maxHeight;
						}
					}

					break;
				}
				parent = parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			// Scales uniformly by the smaller factor so the image fits both ways. Example: 300x300
			// available with a 600x400 drawable gives rw 0.5, rh 0.75, r 0.5, so 300x200 plus
			// padding.
			if (heightFromWidth && widthFromHeight) { // Height from width and width from height
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					double rw = Math.abs(widthDouble / intrinsicWidth);
					double rh = Math.abs(heightDouble / intrinsicHeight);
					double r = Math.min(rw, rh);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					width = (int)(intrinsicWidth * r + 0.5) + horizontalPadding;
					height = (int)(intrinsicHeight * r + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY
									), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report a non-positive value and get
					// ImageView's default measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) { // Height from width
				int intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					int intrinsicHeight = drawable.getIntrinsicHeight();
					// Example: width 300 with a 600x400 drawable gives height 200 plus padding.
					// The width spec passes through unchanged, so an ancestor cap only affects the
					// derived height.
					height = (int)(widthDouble * intrinsicHeight / intrinsicWidth + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) { // Width from height
				int intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					int intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirror of the height-from-width case; an ancestor cap only affects the
					// derived width.
					width = (int)(heightDouble * intrinsicWidth / intrinsicHeight + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
