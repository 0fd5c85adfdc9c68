/*
 * Inserts a divider drawable before RecyclerView items whose view holder implements Selectable and
 * reports true. It also pads the first and last content items of a vertical or horizontal linear
 * list. getItemOffsets reserves the gap for each child and onDraw paints into it. Both use
 * hasDivider and both skip layout position 0, so every drawn divider lands in space that was
 * reserved. The drawable comes from the theme's listDivider attribute, and both paddings come from
 * one dimension resource.
 */
package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface Selectable {
        boolean isSelected();
    }

    private Drawable divider;
    /**
     * Used by hasDivider for holders that do not implement Selectable; it holds the Java default
     * false unless assigned.
     */
    private boolean defaultSelected;
    private int dividerPadding;
    private int orientation;
    private int edgeOffset;
    /**
     * True means layout position 0 is a header, so the first content item, which gets the leading
     * edge offset, is position 1.
     */
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only one attribute is requested, so its drawable is at index 0; recycle returns the
        // TypedArray to the framework and must come after the read.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Only the two LinearLayoutManager constants are accepted; anything else throws after the
        // drawable has already been read.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = dividerPadding;
    }

    /**
     * Returns the holder's own selection state when it implements Selectable, otherwise
     * defaultSelected.
     */
    private boolean hasDivider(View view, RecyclerView parent) {
        boolean selected = defaultSelected;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            selected = ((Selectable)holder).isSelected();
        }

        return selected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();
        int extraTopOffset = 0;
        int extraBottomOffset = 0;
        // With a header and five items, position 1 gets the leading edge offset and position 4 the
        // trailing one. Because this is an else-if, a lone content item at position 1 that is also
        // last gets only the leading offset.
        if (position == (hasHeader ? 1 : 0)) {
            // Offset the first child.
            extraTopOffset = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            // Offset the last child.
            extraBottomOffset = edgeOffset;
        }
        // A divider is drawn before every selected item except the one at position 0
        if (position > 0 && hasDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The gap before a selected item stacks the divider's size, dividerPadding and any
                // edge offset: a 2 px divider with 16 px padding gives 2 + 16 + 16 = 34 px for the
                // first content item and 18 px for a middle one.
                int topOffset = extraTopOffset + dividerPadding;
                int bottomOffset = extraBottomOffset;
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                // In horizontal mode the leading edge offset goes on the left and the trailing one
                // on the right.
                int leftOffset = extraTopOffset + dividerPadding;
                int rightOffset = extraBottomOffset;

                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leftOffset, 0, rightOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, extraTopOffset, 0, extraBottomOffset);
            } else {
                outRect.set(extraTopOffset, 0, extraBottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Skips adapter position 0, which never has space reserved for a divider.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && hasDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider's bottom edge sits at the child's top outside its margin,
                    // shifted by the translation rounded to the nearest pixel for non-negative
                    // values, so it moves with item animations.
                    int bottom = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);
                    divider.setBounds(left, bottom - dividerHeight, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && hasDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement along the x axis: the divider ends at the child's left edge
                    // outside its margin.
                    int right = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);
                    divider.setBounds(right - dividerWidth, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
