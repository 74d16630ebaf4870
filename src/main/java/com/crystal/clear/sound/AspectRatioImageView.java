/*
 * Sizes the image view so its content box follows the drawable's aspect ratio. The constructor
 * reads styled attributes once into final fields: a bit mask saying which sides may follow the
 * drawable, an optional ancestor id, and two scale factors. onMeasure starts from the incoming
 * spec sizes minus padding. It may shrink that box to a fraction of the named ancestor's size,
 * then scales the drawable's intrinsic size to fit. It falls back to normal ImageView measuring
 * when nothing applies.
 */
package com.crystal.clear.sound;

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
    private final int referenceViewId;
    /**
     * With widthRatio and heightRatio both left at the default of 1, onMeasure skips the
     * reference-view lookup entirely, even if arBoundingView is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // arAdjust is a bit mask. Bit 1 lets the width follow the drawable and bit 2 lets the
        // height follow. With both set, the drawable is fitted inside the available box.
        this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 1) == 1);
        this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 2) == 2);
        // View.NO_ID means there is no reference ancestor.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_arBoundingView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arRatioX, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arRatioY, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Padding is taken off here so maxWidth and maxHeight describe the content box, and it is
        // added back when exact specs are built below. If padding exceeds the spec size, these
        // values go negative.
        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();

        View refView = null;
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        if (this.referenceViewId != View.NO_ID && !(this.widthRatio == 1 && this.heightRatio == 1)) {
            View p = (View) getParent();
            // Walks up from the direct parent and stops at the first ancestor whose id matches.
            // Only that ancestor's size is used.
            while (p != null) {
                if (p.getId() == this.referenceViewId) {
                    refView = p;
                    ViewGroup.LayoutParams lparams = refView.getLayoutParams();
                    if (lparams != null) {
                        // An explicit positive pixel width wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured width, which comes from an
                        // earlier layout pass. For example, 400 px × 0.5 − 20 padding = 180.
                        double parentWidth = lparams.width > 0 ? lparams.width * this.widthRatio - hpadding : refView.getMeasuredWidth() * this.widthRatio - hpadding;
                        double parentHeight = lparams.height > 0 ? lparams.height * this.heightRatio - vpadding : refView.getMeasuredHeight() * this.heightRatio - vpadding;

                        // The reference box can only shrink the limits, never enlarge them, and a
                        // non-positive result is ignored.
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                    }
                    break;
                } else {
                    p = (View) p.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                // adjust both width and height
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report −1, so this guard sends them to
                // default measuring.
                if (w > 0 && h > 0) {
                    // Math.abs keeps the scale non-negative when a limit went negative from
                    // padding.
                    double r1 = Math.abs(maxWidth / w);
                    double r2 = Math.abs(maxHeight / h);
                    // The smaller scale makes the image fit inside both limits. For example, a
                    // 300×200 box and a 100×50 drawable give r1 = 3 and r2 = 4, so r = 3 and the
                    // result is 300×150 plus padding.
                    double r = Math.min(r1, r2);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w * r + 0.5) + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * r + 0.5) + vpadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.adjustWidth) {
                // adjust width only
                double w = drawable.getIntrinsicWidth();
                if (w > 0) {
                    // Width keeps the caller's spec and only height is forced. For example, a max
                    // width of 300 and a 100×50 drawable give h = 50·300/100 = 150.
                    double h = drawable.getIntrinsicHeight() * maxWidth / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + vpadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.adjustHeight) {
                // adjust height only
                double h = drawable.getIntrinsicHeight();
                if (h > 0) {
                    // This mirrors the width-only case: the caller's height spec is kept and the
                    // width is computed from maxHeight.
                    double w = drawable.getIntrinsicWidth() * maxHeight / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + hpadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // simply apply default behavior
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
