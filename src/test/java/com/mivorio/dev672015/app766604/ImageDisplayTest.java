/*
 * Checks the custom view classes and Glide's setup under Robolectric at SDK 35: how
 * AspectRatioImageView sizes itself around a 100x50 drawable, including a cap taken from an
 * ancestor's size; that MaxTextureSizeLinearLayout records a hardware canvas's bitmap limits in
 * TextureLimits; that DetachingRecyclerView loses its adapter once detached; and Glide's decode
 * format. The measure helper builds each view from attribute id and value pairs, so the cases
 * differ only in their attributes and MeasureSpecs.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ImageDisplayTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a 100x50 drawable under the given attributes and specs; returns "WxH". */
    private String measure(ViewGroup parent, int wSpec, int hSpec, String... attrs) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        // attrs must come in pairs: an attribute resource id written as a decimal string, then its
        // value.
        for (int i = 0; i < attrs.length; i += 2) b.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(activity, b.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(100, 50);
        view.setImageDrawable(d);
        // The view goes into the parent before it is measured, so that a referenceView id can be
        // looked up among its ancestors.
        if (parent != null) parent.addView(view);
        view.measure(wSpec, hSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFitsWidthHeightOrBothAndTheAncestorCap() {
        int exactly = MeasureSpec.EXACTLY, atMost = MeasureSpec.AT_MOST, none = MeasureSpec.UNSPECIFIED;
        String fit = "" + R.attr.fit;
        // Width is exactly 300 and height unspecified, so the height follows the drawable's 2:1
        // shape: 300 / 2 = 150.
        assertEquals("300x150", measure(null, MeasureSpec.makeMeasureSpec(300, exactly), MeasureSpec.makeMeasureSpec(0, none), fit, "width"));
        // Height is exactly 200, so the width is 200 * 2 = 400.
        assertEquals("400x200", measure(null, MeasureSpec.makeMeasureSpec(0, none), MeasureSpec.makeMeasureSpec(200, exactly), fit, "height"));
        int w300 = MeasureSpec.makeMeasureSpec(300, atMost);
        // Fitting the 300 width gives 300x150, which is over the 120 limit, so the height decides:
        // 120 high and 240 wide, keeping 2:1.
        assertEquals("240x120", measure(null, w300, MeasureSpec.makeMeasureSpec(120, atMost), fit, "width|height"));
        // An ancestor 400 wide with a width ratio of 0.5 caps the content at 200.
        FrameLayout frame = new FrameLayout(activity), reference = new FrameLayout(activity);
        // The chain is view, then frame, then reference, where reference carries the content id
        // and 400x400 layout params.
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(frame);
        // The cap is 400 * 0.5 = 200, which is below the 300 limit, so the size is 200 wide and
        // 200 / 2 = 100 high.
        assertEquals("200x100", measure(frame, w300, w300, fit, "width|height",
                "" + R.attr.referenceView, "@android:id/content", "" + R.attr.widthRatio, "0.5"));
        // Fitting one side, the cap holds that side too: 200 of the 300 wide, 100 of the 300 high.
        int w300exactly = MeasureSpec.makeMeasureSpec(300, exactly);
        assertEquals("200x100", measure(frame, w300exactly, MeasureSpec.makeMeasureSpec(0, none), fit, "width",
                "" + R.attr.referenceView, "@android:id/content", "" + R.attr.widthRatio, "0.5"));
        // heightRatio 0.25 of 400 caps the height at 100, and the 2:1 drawable then gives a width
        // of 200.
        assertEquals("200x100", measure(frame, MeasureSpec.makeMeasureSpec(0, none), w300exactly, fit, "height",
                "" + R.attr.referenceView, "@android:id/content", "" + R.attr.heightRatio, "0.25"));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareCanvasLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // This canvas claims hardware acceleration and fixed limits; draw hands it to the layout.
        layout.draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        // The limits are read from static fields of TextureLimits rather than from the layout
        // itself.
        assertEquals(4096, TextureLimits.maximumWidth);
        assertEquals(8192, TextureLimits.maximumHeight);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // No items are needed, because the test only checks which adapter the list holds.
            @Override public int getItemCount() { return 0; }
        };
        list.setAdapter(adapter);
        // setContentView attaches the list to the window, which makes the later removal a real
        // detach.
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it, after which it holds no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get initialises Glide for the application, and the private decodeFormat field is
        // read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
