/*
 * Measures an ImageView so it follows its drawable's proportions, optionally capped by a fraction
 * of an ancestor's size. The constructor reads five styled attributes once into final fields.
 * onMeasure computes the content space from the incoming specs minus padding. It shrinks that
 * space using the first ancestor whose id equals ratioTarget. It then derives one or both
 * dimensions from the drawable's intrinsic size and passes EXACTLY specs to ImageView's own
 * measuring.
 */
package turtle.oldies.onlinemusic.in;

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
     * Holds -1 when no ratioTarget attribute is set, which turns the ancestor lookup off.
     */
    private final int ratioTargetId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchWidth;
    private final boolean matchHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit 1 matches width, bit 2 matches height, and 3 matches both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // The ratios default to 1, meaning the full size of the target.
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //// Default measurement values.
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int padHorizontal = getPaddingLeft() + getPaddingRight();
        int padVertical = getPaddingTop() + getPaddingBottom();
        // The content space is taken from the spec size whatever the mode.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - padHorizontal;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - padVertical;

        //// Check for custom measurement values.
        if ((ratioTargetId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent viewParent = getParent();

            // Walks up the parents until a non-View parent (the view root) or the first matching
            // id; only that first match is used.
            while (viewParent != null) {
                if (!(viewParent instanceof View)) {
                    break;
                }

                View view = (View) viewParent;

                if (view.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    if (layoutParams != null) {
                        double targetWidth;
                        double targetHeight;

                        // A positive explicit layout size wins; MATCH_PARENT, WRAP_CONTENT or 0
                        // fall back to the target's last measured size.
                        if (layoutParams.width > 0) {
                            targetWidth = layoutParams.width;
                        } else {
                            targetWidth = view.getMeasuredWidth();
                        }

                        if (layoutParams.height > 0) {
                            targetHeight = layoutParams.height;
                        } else {
                            targetHeight = view.getMeasuredHeight();
                        }

                        // Example: target width 400, widthRatio 0.5 and horizontal padding 20 give
                        // 180, which replaces maxWidth only if it is positive and smaller.
                        targetWidth *= widthRatio;
                        targetWidth -= padHorizontal;

                        targetHeight *= heightRatio;
                        targetHeight -= padVertical;

                        if ((targetWidth > 0) && (maxWidth > targetWidth)) {
                            maxWidth = targetWidth;
                        }

                        if ((targetHeight > 0) && (maxHeight > targetHeight)) {
                            maxHeight = targetHeight;
                        }
                    }
                    break;
                } else {
                    viewParent = view.getParent();
                }
            }
        }

        //// Check for drawable measurement values.
        double drawableWidth = 0;
        double drawableHeight = 0;

        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        }

        //// Set the layout dimensions based on measurement values.
        if (drawable != null && matchWidth && matchHeight) {
            // A zero or negative intrinsic size, such as -1 from a drawable with no intrinsic
            // size, falls back to default measuring.
            if ((drawableWidth > 0) && (drawableHeight > 0)) {
                double factor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                widthSize = (int) (drawableWidth * factor + 0.5) + padHorizontal;
                heightSize = (int) (drawableHeight * factor + 0.5) + padVertical;

                super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (drawable != null && matchWidth && drawableWidth > 0) {
            // Keeps the incoming width spec and derives the height: maxWidth 300 with a 100x50
            // drawable gives 150 plus vertical padding, and the 0.5 rounds to nearest.
            heightSize = (int) (0.5 + (maxWidth * drawableHeight / drawableWidth)) + padVertical;

            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY));
        } else if (drawable != null && matchHeight && drawableHeight > 0) {
            // Mirror of the width case, so the width follows the height at the drawable's
            // proportions.
            widthSize = (int) (0.5 + (maxHeight * drawableWidth / drawableHeight)) + padHorizontal;

            super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            // With no drawable, no match flag, or a non-positive intrinsic size, plain ImageView
            // measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
