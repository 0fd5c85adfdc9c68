/*
 * A LinearLayout panel that reads its animation duration from the SlidingPanel styleable and loads
 * a fade animation when constructed. hideListener sets the panel to GONE when an animation it is
 * attached to ends. SavedState carries an int panel state through a Parcel so the view can save
 * and restore its state.
 */
package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int				duration;
    private boolean			expanded;
    private Animation		fadeAnimation;
    Animation.AnimationListener hideListener;
    
    public SlidingPanel(final Context context, final AttributeSet set) {
        super(context, set);
        // 300 ms is the fallback; the styled attribute read below overrides it when present.
        this.duration = 300;
        this.expanded = false;
        this.fadeAnimation = null;
        // Hides the panel once its animation has finished
        this.hideListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(final Animation animation) {
                SlidingPanel.this.setVisibility(View.GONE);
            }
            
            @Override
            public final void onAnimationRepeat(final Animation animation) {
            }
            
            @Override
            public final void onAnimationStart(final Animation animation) {
            }
        };
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute in the SlidingPanel styleable; 300 is used when the
        // layout does not set it.
        this.duration = obtainStyledAttributes.getInt(0, 300);
        // A TypedArray must be recycled once its values have been read.
        obtainStyledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    /**
     * writeToParcel writes the superclass state and then panelState, and the Parcel constructor
     * reads them back in the same order, so the two must change together.
     */
    static class SavedState extends View.BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR;
        int panelState;
        
        static {
            CREATOR = (Parcelable.Creator)new Parcelable.Creator() {
                @Override
                public final Object createFromParcel(final Parcel parcel) {
                    // Goes through the byte-argument constructor because the Parcel constructor is
                    // private; the byte value is ignored.
                    return new SavedState(parcel, (byte)0);
                }
                
                @Override
                public final Object[] newArray(final int n) {
                    return new SavedState[n];
                }
            };
        }
        
        private SavedState(final Parcel parcel) {
            super(parcel);
            this.panelState = parcel.readInt();
        }
        
        SavedState(final Parcel parcel, final byte b) {
            this(parcel);
        }
        
        @Override
        public void writeToParcel(final Parcel parcel, final int n) {
            super.writeToParcel(parcel, n);
            parcel.writeInt(this.panelState);
        }
    }
}
