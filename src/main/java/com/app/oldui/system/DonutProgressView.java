/*
 * Draws a ring-shaped progress indicator with the percentage written in its middle. setPercent
 * clamps the value, stores a formatted label and requests a redraw. onDraw sizes stroke and text
 * from the smaller side of the view, paints a full track ring, then a progress arc from the top,
 * and finally the centered label.
 */
package com.app.oldui.system;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class DonutProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    private float percent = 0f;
    /**
     * Starts as "0%", while setPercent(0) would produce "0.0%".
     */
    private String centerText = "0%";

    public DonutProgressView(Context context) {
        this(context, null);
    }

    public DonutProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.parseColor("#2B3644"));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#3B82F6"));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setPercent(float value) {
        percent = Math.max(0f, Math.min(100f, value));
        // Locale.US keeps a dot as the decimal mark; for example setPercent(150) clamps to 100 and
        // shows "100.0%".
        centerText = String.format(Locale.US, "%.1f%%", percent);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = Math.min(getWidth(), getHeight());
        // Width or height is zero before layout, so nothing is drawn then.
        if (size <= 0) return;

        // Both sizes scale with the smaller side: a 100px view gets a 16px stroke and 24px text.
        float stroke = size * 0.16f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size * 0.24f);

        // Half the stroke plus one pixel keeps the stroke inside the bounds; 100px gives an inset
        // of 9.
        float inset = stroke / 2f + 1f;
        // Full width and height are used, so a non-square view draws an oval.
        ringRect.set(inset, inset, getWidth() - inset, getHeight() - inset);

        canvas.drawArc(ringRect, 0, 360, false, trackPaint);

        if (percent > 0f) {
            // 百分比换算为角度
            float sweep = percent * 3.6f;
            // -90 starts at twelve o'clock and sweeps clockwise; 25 percent sweeps 90 degrees.
            canvas.drawArc(ringRect, -90f, sweep, false, arcPaint);
        }

        float x = getWidth() / 2f;
        // ascent is negative, so this shifts the baseline to center the text vertically.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(centerText, x, y, textPaint);
    }
}
