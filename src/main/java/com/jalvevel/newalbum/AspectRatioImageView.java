package com.jalvevel.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of ImageView that can adjust its height and/or width to maintain the
 * aspect ratio of its drawable. Adjusting height and/or width is controlled by
 * the bit flags of the first styleable attribute (1 = height, 2 = width).
 *
 * The width and height ratios are applied to the size of the ancestor view whose id
 * is given in XML, and limit the space available to the image.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // Bit 1 of the first attribute turns on height adjustment and bit 2 width; a value of 3
        // sets both and gives the fit-inside branch below.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 2) == 2;

        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_ratio_parent, View.NO_ID);
        // Ratios default to 1, and at 1 for both the ancestor lookup below is skipped entirely.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_width_ratio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_height_ratio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding; in UNSPECIFIED mode the size may
        // be 0, so the drawable scales to nothing.
        double maxReqWidth = widthSpecSize - hPadding;
        double maxReqHeight = heightSpecSize - vPadding;

        double w1 = maxReqWidth;
        double h1 = maxReqHeight;

        // Ratio limits only shrink w1/h1, never grow them; a non-positive scaled size is ignored.
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // applying ratio based scaling; staying within the dimensions of
            // scaled parent container if set; otherwise - of the natural parent's.
            for (ViewParent vp = getParent(); vp != null; vp = vp.getParent()) {
                // Only the nearest ancestor with the matching id is used; the loop stops there
                // even if its layout params are null.
                if (vp instanceof View && ((View)vp).getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = ((View)vp).getLayoutParams();

                    // if layout params are null, not applying any scaling.
                    if (layoutParams != null) {
                        // A fixed layout size wins over the measured one, so
                        // MATCH_PARENT/WRAP_CONTENT (negative) fall back to the last measured
                        // size, which may be 0 on the first pass.
                        double pw = (layoutParams.width > 0) ? layoutParams.width : ((View)vp).getMeasuredWidth();
                        // For example a 400 px parent with ratio 0.5 and 20 px of padding gives
                        // 180 px of content width.
                        double tw = (pw * widthRatio) - hPadding;

                        double ph = (layoutParams.height > 0) ? layoutParams.height : ((View)vp).getMeasuredHeight();
                        double th = (ph * heightRatio) - vPadding;

                        if (tw > 0 && w1 > tw) w1 = tw;
                        if (th > 0 && h1 > th) h1 = th;
                    }

                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustHeight && adjustWidth) {
            // fitting image into the  available space, staying within aspect ratio;
            // effectively the same as fitCenter ImageView scale type.

            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size (such as color drawables) report -1; dividing by
            // them would give a meaningless scale.
            if (dWidth <= 0 || dHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller ratio keeps both sides inside the box; for example 200x100 content and a
            // 100x100 drawable give scale 1, so 100x100.
            double scale = Math.min(Math.abs(w1 / dWidth), Math.abs(h1 / dHeight));

            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            double w2 = (dWidth * scale) + 0.5;
            double h2 = (dHeight * scale) + 0.5;

            // Padding is added back because the spec size covers the whole view, not only the
            // content.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)w2 + hPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)h2 + vPadding, MeasureSpec.EXACTLY);
        } else if (adjustHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();

            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double actualWidth = w1;
            // Height follows the available width; for example a 400x300 drawable in 200 px of
            // width gives 150 px.
            double scaledHeight = (d.getIntrinsicHeight() * actualWidth / intrinsicWidth) + 0.5;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)scaledHeight + vPadding, MeasureSpec.EXACTLY);
        } else if (adjustWidth) {
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double actualHeight = h1;
            double scaledWidth = (d.getIntrinsicWidth() * actualHeight / intrinsicHeight) + 0.5;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)scaledWidth + hPadding, MeasureSpec.EXACTLY);
        }

        // The branches above replace the specs with EXACTLY sizes; with neither flag set, the
        // original specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
