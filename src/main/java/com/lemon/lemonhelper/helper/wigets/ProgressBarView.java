/*
 * Draws a ring-shaped progress indicator: a light grey full circle, an orange arc over it for the
 * progress share of the turn, and the number with "%" in the centre. setProgress stores the value
 * and invalidates, so onDraw recomputes the geometry from the current size each time.
 */
package com.lemon.lemonhelper.helper.wigets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress bar: a ring that fills clockwise from the top with the progress (0 to 100),
 * with the percentage in its middle.
 */
public class ProgressBarView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // Sizes are in dp scaled by density: 4 dp is 8 px at density 2.
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the radius, so taking off the full width keeps the ring inside
        // the view.
        float r = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, ringPaint);
        ringPaint.setColor(Color.rgb(0xF5, 0x9B, 0x00));
        // -90 degrees is twelve o'clock, and the sweep is 360 * progress / 100, so 25 gives a
        // clockwise quarter of 90 degrees.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, ringPaint);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the digits sit centred on cy.
        canvas.drawText(progress + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
