/*
 * Draws a RoundedButton into a bitmap and reads single pixels to tell whether its corners were
 * clipped. NATIVE graphics mode makes Robolectric rasterize for real, so transparent corner pixels
 * can be seen.
 */
package me.isdigital.tools.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import me.isdigital.tools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedButtonTest {
    private static final int SIZE = 100;

    /** Lays the button out on a solid red background and draws it as its parent does. */
    private static Bitmap drawFilled(RoundedButton button) {
        // An exact 100 by 100 measure and layout fixes the bounds that the corner radius is
        // applied to.
        int exactly = View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY);
        button.measure(exactly, exactly);
        button.layout(0, 0, SIZE, SIZE);
        button.setBackgroundColor(Color.RED);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // The fresh ARGB_8888 bitmap starts fully transparent, so any pixel left at 0 was clipped
        // away.
        button.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static RoundedButton fromLayout(AttributeSet attrs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new RoundedButton(activity, attrs);
    }

    @Test
    public void cornerRadiusFromAttributesClipsTheDrawing() {
        RoundedButton button = fromLayout(Robolectric.buildAttributeSet().addAttribute(R.attr.corner_radius, "10dp").build());
        Bitmap bitmap = drawFilled(button);

        assertEquals(0, bitmap.getPixel(0, 0));
        assertEquals(0, bitmap.getPixel(SIZE - 1, SIZE - 1));
        assertEquals(Color.RED, bitmap.getPixel(SIZE / 2, SIZE / 2));
        // The top-middle edge pixel stays red, so only the corners are cut, not the whole border.
        assertEquals(Color.RED, bitmap.getPixel(SIZE / 2, 0));
    }

    @Test
    public void withoutTheAttributeNothingIsClippedAndSetRadiusIgnoresOneOrLess() {
        RoundedButton button = fromLayout(Robolectric.buildAttributeSet().build());
        assertEquals(Color.RED, drawFilled(button).getPixel(0, 0));
        // A radius of 1 leaves the corner red, matching the rule that values of one or less are
        // ignored, while 30 clips it.
        button.setRadius(1f);
        assertEquals(Color.RED, drawFilled(button).getPixel(0, 0));
        button.setRadius(30f);
        assertEquals(0, drawFilled(button).getPixel(0, 0));
    }
}
