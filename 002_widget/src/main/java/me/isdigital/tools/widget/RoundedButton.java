package me.isdigital.tools.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import me.isdigital.tools.R;

/**
 * Description:
 *    Rounded Button
 */
public class RoundedButton extends AppCompatButton {

    RectF rect = new RectF(0, 0, 0, 0);
    Path clipPath = new Path();
    private float mRadius = 0f;

    public RoundedButton(Context context) {
        super(context);
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedButton);
        // Without the corner_radius attribute the radius stays 0, which turns clipping off.
        mRadius = a.getDimension(R.styleable.RoundedButton_corner_radius, 0);
        a.recycle();
    }

    public void setRadius(float radius) {
        // Values of 1 or less are ignored, and the previous radius is kept.
        if (radius > 1) {
            mRadius = radius;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRadius > 0) {
            rect.set(0, 0, this.getWidth(), this.getHeight());
            // Rebuild the clip shape for the current size instead of appending to the previous one
            clipPath.reset();
            clipPath.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
            // Clipping before super.draw keeps what the button draws, background included, inside
            // the rounded rectangle.
            canvas.clipPath(clipPath);
        }
        super.draw(canvas);
    }
}
