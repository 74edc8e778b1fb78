/*
 * Stand-in for the circular progress view (com.dinuscxj.progressbar), which is not served here:
 * only the members that the app calls. Draws the remaining share as an arc around the text that
 * its formatter gives.
 */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ProgressFormatter mFormatter = (progress, max) -> progress + "%";
    private int mMax = 100;
    private int mProgress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width, arc colour and text size are fixed here, whereas the library's view reads
        // them from its styled layout attributes, which this stub does not read.
        float density = context.getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(4 * density);
        mArcPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * density);
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mArcPaint.getStrokeWidth();
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, mMax > 0 ? 360f * mProgress / mMax : 0, false, mArcPaint);
        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mFormatter.format(mProgress, mMax).toString(), getWidth() / 2f, baseline, mTextPaint);
    }

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }
}
