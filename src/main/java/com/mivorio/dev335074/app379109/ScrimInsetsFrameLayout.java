/*
 * Paints one drawable over the strips of this frame that lie under the system window insets, while
 * children draw normally in between. The drawable is read from styled attributes at inflation; the
 * insets arrive later through fitSystemWindows, which stores them and requests a redraw. Nothing
 * is painted until both are known.
 */
package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a drawable over the system window insets. Called it insets because the
 * drawable may not be always a scrim.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for every strip in draw so that no Rect is allocated per frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // Index 0 is the styleable's first attribute; if it is not set, the drawable stays null
        // and no scrim is painted.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // The view starts out not drawing itself; fitSystemWindows clears this once insets exist
        // and a drawable is present.
        setWillNotDraw(true);
    }

    /**
     * Draws the scrim drawable over the top, bottom, left and right insets.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }

        int sc = canvas.save();
        // Offsets by the scroll position so the strips stay at the view's visible edges instead of
        // moving with scrolled content.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        tempBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        tempBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Left
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        // Side strips span only between the top and bottom strips, so the corners are painted
        // once; e.g. a 1080x1920 view with insets top 63, bottom 126 and left 0 gets the left
        // strip (0,63,0,1794), which is empty.
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Right
        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // save the insets, will use them in draw()
        this.insets = new Rect(insets);

        // tell ourself to re-draw if necessary
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returns true to mark the insets as consumed, and super is not called, so no padding from
        // the insets is applied.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view while it is attached; the callback is cleared
            // again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetCallback) {
        this.insetsCallback = insetCallback;
    }

    public static interface OnInsetsCallback {
    }
}
