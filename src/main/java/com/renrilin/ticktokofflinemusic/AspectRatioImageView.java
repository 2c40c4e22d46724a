/*
 * An ImageView that sizes itself to keep its drawable's shape, optionally capped at a fraction of
 * an ancestor view's size. The constructor reads the layout attributes once into final fields.
 * onMeasure starts from the offered size minus padding and shrinks it to the ancestor's scaled
 * size when one is set. It then scales the drawable's intrinsic size into that box and hands
 * ImageView exact specs, falling back to the offered specs when nothing applies.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int targetViewId;

    /**
     * Used when the view is inflated from XML; it passes default style 0 to the full constructor.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        // The TypedArray must be given back with recycle() once the values are copied, which the
        // constructor does after reading the last ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // adjust is a bit mask: 0x01 turns on width adjustment and 0x02 height adjustment, so
        // 3 turns on both and 0 leaves measuring to ImageView.
        adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;

        // Get the id of the view whose dimensions we should use to determine
        // the maximum allowable dimensions of this image view.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);

        // Maximum fraction of the target view's width to occupy; defaults to 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

        // Maximum fraction of the target view's height to occupy; defaults to 1.0.
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int specWidth  = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth  = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // When both ratios are 1.0 no ancestor lookup happens, even if a target id is set.
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View targetView = null;

            // Walks up the ancestor chain from the direct parent and stops at the first View whose
            // id matches. Each non-matching view is cleared, so targetView is null after the loop
            // when no ancestor matches.
            for (ViewParent viewParent = getParent(); viewParent != null; viewParent = viewParent.getParent())
            {
                // The walk ends at the window's root, whose parent is not a View.
                if ((targetView = viewParent instanceof View ? (View) viewParent : null) != null)
                {
                    if (targetView.getId() == targetViewId)
                    {
                        break;
                    }

                    targetView = null;
                }
            }

            if (targetView != null)
            {
                ViewGroup.LayoutParams lp = targetView.getLayoutParams();

                if (lp != null)
                {
                    double w, h;

                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the measured width is used instead. For example, a measured
                    // width of 1000, a ratio of 0.5 and padding of 20 give 480.
                    w = (lp.width > 0 ? lp.width : targetView.getMeasuredWidth()) * widthRatio - paddingWidth;
                    h = (lp.height > 0 ? lp.height : targetView.getMeasuredHeight()) * heightRatio - paddingHeight;

                    // The target can only tighten the limit, and only when its scaled size is
                    // positive.
                    if (w > 0 && maxWidth > w)
                    {
                        maxWidth = w;
                    }

                    if (h > 0 && maxHeight > h)
                    {
                        maxHeight = h;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double intrinsicWidth  = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Both axes use the smaller scale so the image fits the box. For a 300 by 400
                    // box and a 200 by 100 drawable, the factors are 1.5 and 4, so the factor is
                    // 1.5 and the content becomes 300 by 150; adding 0.5 before the cast rounds to
                    // the nearest pixel.
                    double xfactor = Math.abs(maxWidth / intrinsicWidth);
                    double yfactor = Math.abs(maxHeight / intrinsicHeight);
                    double factor  = Math.min(xfactor, yfactor);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int) (factor * intrinsicWidth + 0.5), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(paddingHeight + (int) (factor * intrinsicHeight + 0.5), MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables without an intrinsic size report zero or less, and measuring is
                    // then left to ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0)
                {
                    // Only the height is derived, from the width limit. For example, a 300 wide
                    // limit and a 200 by 100 drawable give a height of 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(paddingHeight + (int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth),
                                                                MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // The mirror of the width case: the width is derived from the height limit,
                    // and the height spec is passed through unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight),
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
