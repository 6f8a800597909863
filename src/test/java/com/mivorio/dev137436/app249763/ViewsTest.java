/*
 * Checks custom views and the Glide setup inside a plain Robolectric activity, with native
 * graphics so that drawing fills real pixels. The scrim test lays out and draws the same layout
 * with and without insets and compares pixels inside and outside the inset strips. The focus and
 * recycler tests attach their views to the activity's content, so that window focus and detaching
 * behave as on a device.
 */
package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Returns the pixels at y 5, 100 and 190 of a 100 by 200 layout: inside the 10-pixel top
     * strip, in the middle, and inside the 20-pixel bottom strip (180 to 199).
     */
    private int[] drawAfterInsets(boolean withInsets) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        if (withInsets) {
            // fitSystemWindows must return true, so the insets are taken by this layout.
            assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(50, 100), bitmap.getPixel(50, 190)};
    }

    @Test
    public void scrimIsDrawnOverTheInsetStripsOnceInsetsArrive() {
        int[] before = drawAfterInsets(false);
        // Without insets nothing is drawn at the top, so the pixel stays fully transparent, 0.
        assertEquals(0, before[0]);
        int[] after = drawAfterInsets(true);
        assertEquals(Color.RED, after[0]);
        assertEquals(0, after[1]);
        assertEquals(Color.RED, after[2]);
    }

    @Test
    public void scrollingTextViewKeepsFocusWhenItIsTakenAway() {
        ScrollingTextView text = new ScrollingTextView(activity);
        TextView other = new TextView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(text);
        root.addView(other);
        activity.setContentView(root);
        other.setFocusableInTouchMode(true);
        // Focus moves to the other view first, so the text view has lost it before the window
        // focus change.
        other.requestFocus();
        text.onWindowFocusChanged(false);
        // After both losses, isFocused still answers true.
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An empty anonymous holder is enough, since the test only checks the adapter
                // reference.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler);
        activity.setContentView(root);
        // Removing the view from its attached parent detaches it from the window, which must clear
        // its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser reads the GlideModule entries from the app manifest's meta-data, so
        // exactly one module, GlideConfiguration, must be listed there.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
