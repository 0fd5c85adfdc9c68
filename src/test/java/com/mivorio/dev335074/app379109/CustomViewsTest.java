/*
 * Checks the app's custom views, either inflated from its layouts or built with the attributes a
 * layout would give them, using native graphics so that drawing fills real pixels. A plain
 * Activity serves as the context, and a single test reaches into SlidingPanel's private duration
 * field by reflection. The inset layouts are drawn into bitmaps and their pixels read back, and
 * the divider decoration is checked through the offsets it gives to rows of a small Rows adapter
 * whose holders implement Selectable.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The app's own views, inflated from the app's layouts or built as a layout would build them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void controlsPanelReadsItsDurationAndTitleKeepsScrolling() throws Exception {
        View controls = LayoutInflater.from(activity).inflate(R.layout.radio_controls, null);
        assertTrue(controls instanceof SlidingPanel);
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // The panel inflated from radio_controls must hold 250 in its private duration field.
        assertEquals(250, duration.getInt(controls));

        TextView title = controls.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // After the window loses focus, the title must still report itself focused.
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
    }

    @Test
    public void playlistRecyclerDropsItsAdapterWhenDetached() {
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(3));
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrimLayoutsPaintTheInsetsWithTheirForeground() {
        // All three layouts get insetForeground red, #ffff0000.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Only a top inset of 10 px, so each 40 × 40 layout has a red band in rows 0 to 9 and
        // nothing drawn below it.
        Rect insets = new Rect(0, 10, 0, 0);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        // RelativeLayout's variant is built through its three-argument constructor with defStyle
        // 0.
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs, 0);
        frame.fitSystemWindows(insets);
        linear.fitSystemWindows(insets);
        relative.fitSystemWindows(insets);
        for (View layout : new View[] {frame, linear, relative}) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 40, 40);
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // (20, 5) lies inside the 10 px top inset and must be red; (20, 30) lies below it and
            // must be fully transparent, 0.
            assertEquals(Color.RED, bitmap.getPixel(20, 5));
            assertEquals(0, bitmap.getPixel(20, 30));
        }
    }

    @Test
    public void dividerGoesOnlyBeforeSelectedRows() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        Rows rows = new Rows(4);
        // Row 2 is the one selected row; rows 0, 1 and 3 are not.
        rows.selected = 2;
        recycler.setAdapter(rows);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(100, 400));
        activity.setContentView(root);
        // 100 × 400 px holds all four 40 px rows (160 px), so getChildAt(2) and getChildAt(3) are
        // rows 2 and 3.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        // The offsets Rect is reused; getItemOffsets sets it on each call, and the second call
        // must leave top at 0.
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, new RecyclerView.State());
        assertTrue(offsets.top >= padding);
        decoration.getItemOffsets(offsets, recycler.getChildAt(3), recycler, new RecyclerView.State());
        // Row 3 is not selected, so it gets no top offset; its bottom offset must equal the
        // padding.
        assertEquals(padding, offsets.bottom);
        assertEquals(0, offsets.top);
    }

    /** Rows of fixed height whose holders say whether a divider goes before them. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Fixed row count returned by getItemCount.
         */
        final int count;
        /**
         * -1 leaves every row unselected.
         */
        int selected = -1;

        Rows(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            // Every row is 100 × 40 px, which is what makes the layout arithmetic in the divider
            // test work.
            row.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
            return new Holder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Holder) holder).position = position;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
            /**
             * Set on each bind; isSelected compares it with the adapter's selected field when
             * asked, so changing selected affects holders that are already bound.
             */
            int position;

            Holder(View view) {
                super(view);
            }

            @Override
            public boolean isSelected() {
                return position == selected;
            }
        }
    }
}
